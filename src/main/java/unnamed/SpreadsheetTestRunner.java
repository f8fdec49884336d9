/*
 * Runs browser tests described in Google Sheets. The constructor authenticates and resolves the
 * spreadsheet IDs, and runAll spreads the IDs across one or more runFiles calls. runFiles loads
 * each spreadsheet, reads the home URL and two Yes/No switches from the first value range, runs
 * the optional accessibility audit, then passes a suite letter to runSheetTests. runSheetTests
 * either walks every sheet after the first, or replays the second sheet once per row of the third
 * sheet; in that data mode, "Column N" cells are filled from the current row. Each step's result
 * is logged and turned into write-back code 1, 2 or 3 for ResultWriter; the FileReport, recorder
 * and write-back list are shared by every step of a file.
 */
package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import io.github.bonigarcia.wdm.WebDriverManager;
import io.github.sridharbandi.Accessibility;
import io.github.sridharbandi.AccessibilityRunner;
import io.github.sridharbandi.modal.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LoggingPreferences;

/**
 * Runs the configured test spreadsheets: resolves the spreadsheet IDs, reads
 * each spreadsheet's value ranges, resolves the home URL, optionally runs an
 * ADA accessibility audit, then drives {@link TestExecutor} over every test
 * step with a {@link BrowserFactory}-created WebDriver and, when write-back is
 * enabled, records the results through {@link ResultWriter}.
 *
 * <p>Constructed once per suite, then driven via {@link #runAll()}. Per-file
 * failures are caught and logged without aborting the rest of the batch.
 */
public class SpreadsheetTestRunner {
    /**
     * Receives every error, result, issue and report event, and is called from parallel stream
     * threads when parallel mode is on.
     */
    private final TestReporter reporter;
    /**
     * Read throughout the run; setViewport also writes to it before steps run, so all drivers of a
     * run share the viewport value last stored.
     */
    private final RunSettings settings;
    /**
     * Starts empty so that runAll does nothing, rather than failing on null, when ID resolution in
     * the constructor throws.
     */
    private List<String> spreadsheetIds = Collections.emptyList();

    /**
     * Wires up the runner: initializes the report writer if recording is on,
     * authenticates with Google Sheets and resolves the configured spreadsheet
     * IDs.
     *
     * @param reporter sink for all log/report/output events
     * @param settings user-selected run configuration
     */
    public SpreadsheetTestRunner(TestReporter reporter, RunSettings settings) {
        // The report writer is set up before authentication and ID resolution, so a later failure
        // still has an initialized report to go to.
        if (settings.isRecording()) ReportInitializer.initialize();
        this.reporter = reporter;
        this.settings = settings;
        // Authentication runs before resolveIds because resolving the configured spreadsheet IDs
        // goes through the same Sheets client.
        SheetsClient.authenticate(reporter);
        try {
            // If resolution throws, the error is reported and spreadsheetIds stays empty, so runAll
            // runs no file.
            this.spreadsheetIds = SheetsClient.resolveIds(settings.getSpreadsheetIds());
        } catch (Exception e) {
            // The exception is swallowed after reporting, so construction still succeeds and the
            // caller can call runAll, which then sees the empty ID list.
            reporter.reportFatal("FATAL DRIVE ERROR: " + e.toString());
        }
    }

    /**
     * Executes every configured test file. Runs one spreadsheet ID per
     * parallel stream element when {@link RunSettings#isParallel()} is set and
     * there is more than one ID, otherwise runs them sequentially, then calls
     * {@link TestReporter#finish()}.
     */
    public void runAll() {
        // Parallelism needs at least two IDs; with one ID the sequential branch runs the same work
        // without stream overhead.
        if (settings.isParallel() && spreadsheetIds.size() > 1) {
            // Each stream element runs the whole file list against a single ID, so two IDs run
            // every entry twice, once per spreadsheet.
            spreadsheetIds.parallelStream()
                    .forEach(id -> runFiles(settings.getFiles(), Collections.singletonList(id)));
        } else {
            // Sequentially, each entry loops over all IDs in order before the next entry starts.
            runFiles(settings.getFiles(), spreadsheetIds);
        }
        // forEach on a parallel stream returns only after every element has finished, so finish
        // runs once, after all files in both branches.
        reporter.finish();
    }

    /**
     * Runs every {@link TestFileEntry} in {@code files} against each
     * spreadsheet ID in {@code ids}. Routes each file to the matching suite
     * filter ({@code functional}, {@code smoke}, or none), reports the file's
     * results, writes them back when enabled, and stops after two files when
     * {@link LicenseConfig#isTrial} is set.
     *
     * @param files the entries to execute, in order
     * @param ids   the spreadsheet IDs each entry should run against
     */
    private void runFiles(List<TestFileEntry> files, List<String> ids) {
        // Counts only files that got past loading and home URL resolution in this call. It is the
        // sole input to the trial cap below.
        int filesCompleted = 0;
        for (TestFileEntry entry : files) {
            // A null or empty browser name becomes "Unknown". The value is only a label for
            // reports and step contexts; driver creation reads the entry itself.
            String fileBrowser = entry.getBrowser() == null || entry.getBrowser().length() == 0
                    ? "Unknown"
                    : entry.getBrowser();
            // Matched case-insensitively, so "HEADLESS" also becomes "Headless Chrome".
            if (fileBrowser.equalsIgnoreCase("headless")) {
                fileBrowser = "Headless Chrome";
            }

            // An exception escaping the ID loop ends the remaining IDs of this entry only; the
            // outer loop moves on to the next entry.
            try {
                for (String id : ids) {
                    // The cap is reached after two completed files. break leaves only the ID loop,
                    // so every later entry prints this message again and runs nothing.
                    if (LicenseConfig.isTrial && filesCompleted >= 2) {
                        System.out.println(">>> Trial version does not support more than 2 test files. Please contact ExampleQA to license and support the development of our codeless automation framework");
                        reporter.reportError("Trial version does not support more than 2 test files. Please contact ExampleQA to license and support the development of our codeless automation framework");
                        break;
                    }
                    // Assigned only inside the try; the catch continues, so the code below never
                    // sees an unassigned spreadsheet.
                    Spreadsheet spreadsheet;
                    try {
                        // A failed fetch skips this ID without counting it toward filesCompleted.
                        spreadsheet = SheetsClient.getSpreadsheet(id);
                    } catch (Exception e) {
                        reporter.reportError("ERROR getting spreadsheet with ID = " + id + ": " + e.toString());
                        continue;
                    }
                    // The spreadsheet title is used as the file name in every message, report and
                    // recorder entry below.
                    String filename = spreadsheet.getProperties().getTitle();
                    System.out.println(">>> Starting " + filename + " test...");

                    List<ValueRange> valueRanges;
                    try {
                        // Value ranges are fetched separately from the spreadsheet metadata; sheet
                        // index n is later paired with value range n.
                        valueRanges = SheetsClient.getValues(spreadsheet);
                    } catch (Exception e) {
                        reporter.reportError("ERROR getting values for File = " + filename + ": " + e.toString());
                        continue;
                    }

                    // The file report is stamped with the reporter's shared timestamp, so every
                    // file of a run carries the same one.
                    FileReport report = new FileReport(reporter, settings, filename, reporter.getTimestamp());
                    // Taken before the home URL lookup and the ADA audit, so the duration passed
                    // to finishFile includes the audit.
                    long start = System.currentTimeMillis();
                    String homeURL = getHomeUrl(spreadsheet, valueRanges, settings);
                    // Both switches default to false when the config cell is missing or
                    // unreadable.
                    boolean restartBrowser = isBrowserRestartEnabled(valueRanges);
                    boolean useTestData = isTestDataEnabled(valueRanges);
                    // The recorder is created before the null check, so a file skipped for a
                    // missing home URL still allocates one but never flushes it.
                    ExecutionRecorder recorder = new ExecutionRecorder(filename, homeURL, settings, reporter);
                    // getHomeUrl has already reported the cause; this adds a skip message, and
                    // continue leaves filesCompleted unchanged.
                    if (homeURL == null) {
                        reporter.reportError("Skipping tests for file " + spreadsheet.getProperties().getTitle() + " due to missing homeURL");
                        continue;
                    }
                    // Runs before the suite switch, so audit issues reach the report even if every
                    // test step is filtered out.
                    runAdaAudit(report, homeURL, filename);
                    // A fresh list per file; it is handed to every step context and later passed
                    // to writeBack for this spreadsheet.
                    List<ValueRange> valueRangesWriteBack = new ArrayList<>();
                    try {
                        // Spaces are removed and case is lowered, so " Smoke" and "SMOKE" both
                        // select "s". Any other name gives the empty filter, which runs steps
                        // whatever their suite letters.
                        switch (entry.getSuite().replace(" ", "").toLowerCase()) {
                            case "functional":
                                runSheetTests(report, spreadsheet, valueRanges, valueRangesWriteBack, homeURL, restartBrowser, useTestData, "f", fileBrowser, filename, recorder, entry);
                                break;
                            case "smoke":
                                runSheetTests(report, spreadsheet, valueRanges, valueRangesWriteBack, homeURL, restartBrowser, useTestData, "s", fileBrowser, filename, recorder, entry);
                                break;
                            default:
                                runSheetTests(report, spreadsheet, valueRanges, valueRangesWriteBack, homeURL, restartBrowser, useTestData, "", fileBrowser, filename, recorder, entry);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        reporter.reportFatal("ERROR: " + e.toString());
                    }

                    // Flushes after the try/catch, so recorded steps are written even when the run
                    // ended with an exception.
                    if (settings.isRecording()) recorder.flush();

                    if (report.isEnabled()) {
                        // Elapsed time is measured from start, so it covers the audit and all
                        // sheets. Example: start 1000 and now 61000 give 60000 ms.
                        report.finishFile(filename, fileBrowser, System.currentTimeMillis() - start);
                    }
                    if (settings.isWriteBack()) {
                        // Totals are logged only in write-back mode, from the pass and fail counts
                        // the report gathered during the steps.
                        reporter.logTotals(report.getPassCount(), report.getFailCount());
                    }

                    filesCompleted++;

                    // The report is written whether or not the steps succeeded; only home URL or
                    // fetch failures skip it.
                    reporter.writeReport(report, fileBrowser, filename);

                    if (settings.isWriteBack()) {
                        try {
                            // The counter is raised before the write. The decrement sits outside
                            // the try, so a failed write still lowers the counter again.
                            ResultWriter.activeWrites += 1;
                            SheetsClient.writeBack(spreadsheet, valueRangesWriteBack);
                        } catch (Exception e) {
                            reporter.reportError("ERROR writing back to google sheets: " + e.toString());
                        }
                        ResultWriter.activeWrites -= 1;
                    }
                }
            } catch (Exception e) {
                reporter.reportFatal("FATAL ERROR: " + e.toString());
            }
        }
    }

    // ── home URL ──────────────────────────────────────────────────────────────

    /**
     * Resolves the test home URL from the second cell of the first row of the
     * first value range and stitches it onto the configured base URL when the
     * value is a relative path.
     *
     * @param spreadsheet source spreadsheet (used for error messages)
     * @param valueRanges the spreadsheet's value ranges
     * @param settings    run settings, providing the base URL
     * @return the absolute URL to navigate to, or {@code null} on missing input
     */
    private String getHomeUrl(Spreadsheet spreadsheet, List<ValueRange> valueRanges, RunSettings settings) {
        String rawURL;
        try {
            // Reads row 0, column 1 of the first value range. A missing range, row or cell throws,
            // and the catch turns that into a reported error and null.
            rawURL = valueRanges.get(0).getValues().get(0).get(1).toString();
        } catch (Exception e) {
            reporter.reportError("ERROR while getting homeURL for file = " + spreadsheet.getProperties().getTitle() + ": " + e.toString());
            return null;
        }
        // Reached only if toString returns null.
        if (rawURL == null) {
            reporter.reportError("ERROR: Missing homeURL for file = " + spreadsheet.getProperties().getTitle());
            return null;
        }
        String websiteURL = settings.getBaseUrl();
        // A value is kept as-is only if it has at least four characters and starts with "http".
        // Everything else is treated as a path on the base URL.
        if (rawURL.length() < 4 || !rawURL.startsWith("http")) {
            // An empty cell, a single space or "." means the site root, so the base URL is used
            // unchanged.
            if (rawURL.length() == 0 || rawURL.equals(" ") || rawURL.equals(".")) {
                rawURL = websiteURL;
            } else {
                // The "domain/" prefix (7 characters) and one leading slash are removed before
                // joining. Example: "domain//login" becomes "login", which joins to base "B/" as
                // "B/login" and to base "B" also as "B/login".
                if (rawURL.startsWith("domain/")) rawURL = rawURL.substring(7);
                if (rawURL.startsWith("/")) rawURL = rawURL.substring(1);
                // The join adds a slash only when the base lacks one, so exactly one slash
                // separates base and path.
                if (websiteURL.endsWith("/")) rawURL = websiteURL + rawURL;
                else rawURL = websiteURL + "/" + rawURL;
            }
        }
        return rawURL;
    }

    /**
     * @return {@code true} if the second cell of the second row of the first
     *         value range is {@code Yes}, meaning the browser is re-created
     *         before each data row or sheet after the first
     */
    private boolean isBrowserRestartEnabled(List<ValueRange> valueRanges) {
        String flag;
        try {
            // Reads row 1, column 1 of the config range. A missing row or cell throws and falls
            // through to false.
            flag = SheetCells.asText(valueRanges.get(0).getValues().get(1).get(1));
        } catch (Exception e) {
            return false;
        }
        // Surrounding whitespace and case are ignored, so " YES " enables restarts; any other
        // text, including "Y", does not.
        return flag.trim().equalsIgnoreCase("yes");
    }

    /**
     * @return {@code true} if the second cell of the third row of the first
     *         value range is {@code Yes}, meaning the steps are run once per
     *         test data row
     */
    private boolean isTestDataEnabled(List<ValueRange> valueRanges) {
        String flag;
        try {
            // Same cell rules as the restart switch, one row lower: row 2, column 1 of the config
            // range.
            flag = SheetCells.asText(valueRanges.get(0).getValues().get(2).get(1));
        } catch (Exception e) {
            return false;
        }
        // Only a trimmed, case-insensitive "yes" enables data mode; an empty cell leaves the
        // sheet-by-sheet path in use.
        return flag.trim().equalsIgnoreCase("yes");
    }

    // ── ADA audit ─────────────────────────────────────────────────────────────

    /**
     * Runs an ADA accessibility audit of the home URL in headless Chrome when
     * the configured ADA level asks for one, and passes every found issue to
     * the reporter. Runs before any test cases.
     */
    private void runAdaAudit(FileReport report, String homeURL, String filename) {
        // These static settings are applied on every call, before the level check, so they take
        // effect even when no audit runs.
        Accessibility.LOG_RESULTS = false;
        Accessibility.REPORT_PATH = "application - Example Web Automator/accessibility";
        String adaLevel = settings.getAdaLevel();
        // Only these four exact lowercase values start an audit. Any other value, such as "no" or
        // "Yes", skips it silently.
        if (adaLevel.equals("yes") || adaLevel.equals("web")
                || adaLevel.equals("tablet") || adaLevel.equals("mobile")) {
            System.out.println(">>> Running ADA audit for " + filename + " file");
            reporter.startAdaAudit();

            // The audit always uses a separately managed headless Chrome, whatever browser the
            // test entry names.
            WebDriverManager.chromedriver().setup();
            System.setProperty("webdriver.chrome.args", "--disable-logging");
            System.setProperty("webdriver.chrome.silentOutput", "true");
            ChromeOptions options = new ChromeOptions();
            LoggingPreferences logPrefs = new LoggingPreferences();
            // Browser console logging is enabled at all levels through the goog:loggingPrefs
            // capability.
            logPrefs.enable("browser", Level.ALL);
            options.setCapability("goog:loggingPrefs", logPrefs);
            options.setHeadless(true);

            WebDriver driver = new ChromeDriver(options);
            BrowserFactory.prepareBrowser(driver);

            Dimension viewportSize;
            // Mobile audits at 480x800 and tablet at 800x600; "yes" and "web" both fall to the
            // 1920x1080 desktop size.
            if (adaLevel.equals("mobile")) viewportSize = new Dimension(480, 800);
            else if (adaLevel.equals("tablet")) viewportSize = new Dimension(800, 600);
            else viewportSize = new Dimension(1920, 1080);
            // The window is sized before the page loads, so the audited layout matches the chosen
            // level.
            driver.manage().window().setSize(viewportSize);

            AccessibilityRunner runner = new AccessibilityRunner(driver);
            try {
                // A load failure quits the audit driver and returns without issues. The caller
                // then goes on to run the tests anyway.
                driver.get(homeURL);
            } catch (Exception e) {
                reporter.reportError("ERROR loading page: " + homeURL + "\nMake sure url is valid");
                try { driver.quit(); } catch (Exception ex) { /* no-op */ }
                return;
            }

            try {
                // The page title is read as text after the load and passed to the runner's execute
                // call.
                runner.execute(SheetCells.asText(driver.getTitle()));
            } catch (Exception e) {
                reporter.reportError("ERROR RUNNING ADA for [" + homeURL + "]: " + e.toString());
                try { driver.quit(); } catch (Exception ex) { /* no-op */ }
                return;
            }
            // Every issue found is attached to this file's report, under the file name.
            for (Issue issue : runner.getIssueList()) {
                reporter.addIssue(report, filename, issue);
            }

            // On the success path the driver is quit here; both error paths quit it themselves
            // before returning.
            driver.quit();
            System.out.println(">>> ADA audit complete. Executing tests...");
        }
    }

    // ── core test execution ───────────────────────────────────────────────────

    /**
     * Runs the test steps of one file.
     *
     * <p>When {@code useTestData} and {@code restartBrowser} are both on and
     * {@link RunSettings#isParallel()} is true, every data row runs on its own
     * driver via {@link #runDataRow}. Otherwise one driver is created, sized
     * and pointed at the home URL, and then either
     * <ul>
     *   <li>the steps of the second sheet run once per data row of the third
     *       sheet, with {@code "Column N"} references resolved against that
     *       row, when {@code useTestData} is on, or</li>
     *   <li>every sheet after the first runs in turn.</li>
     * </ul>
     * With {@code restartBrowser} on, the driver is re-created before each data
     * row or sheet after the first. The driver is quit on every exit.
     */
    private void runSheetTests(FileReport report, Spreadsheet spreadsheet,
                                List<ValueRange> valueRanges, List<ValueRange> valueRangesWriteBack,
                                String homeURL, boolean restartBrowser, boolean useTestData,
                                String suiteFilter, String fileBrowser, String filename,
                                ExecutionRecorder recorder, TestFileEntry entry) {
        // Only when all three switches are on does each data row get its own parallel task and
        // driver. Without parallel mode, restarts run one row at a time on the shared path below.
        if (useTestData && restartBrowser && settings.isParallel()) {
            List<List<Object>> testSheet = valueRanges.get(1).getValues();
            List<List<Object>> testData = valueRanges.get(2).getValues();
            int numDataRows = SheetsClient.countRows(testData, 0);
            List<Integer> rowIndices = new ArrayList<>();
            // Row 0 of the data sheet is its header. Example: a count of 4 gives tasks for rows 1,
            // 2 and 3.
            for (int i = 1; i < numDataRows; i++) rowIndices.add(i);
            // All row tasks share the report, recorder, write-back list and settings, and forEach
            // waits for every task before the return.
            rowIndices.parallelStream()
                    .forEach(i -> runDataRow(testSheet, testData, i, report, spreadsheet, valueRanges,
                            valueRangesWriteBack, homeURL, suiteFilter, fileBrowser, filename, recorder, entry));
            // This return skips the sequential path, so no driver is created or quit in this
            // method for parallel runs.
            return;
        }

        // ── Sequential path ──────────────────────────────────────────────────
        WebDriver driver;
        if (settings.usesRemoteDriver()) {
            driver = BrowserFactory.createRemote(reporter, settings);
        } else {
            driver = BrowserFactory.createLocal(entry, reporter);
        }
        // A null driver returns before the try, so the finally below never calls quit on it.
        if (driver == null) return;

        // This finally quits whichever driver the variable holds at exit. After a restart, that is
        // the newest one; the driver replaced earlier was already quit.
        try {
            try {
                BrowserFactory.configure(driver, entry, settings);
                // The viewport class comes from the width after configure. Example: 1024 is at
                // least 720 but below 1280, so it is TABLET; 719 is MOBILE; 1280 is DESKTOP.
                int dw = driver.manage().window().getSize().width;
                BrowserFactory.ViewportSize vs;
                if (dw < 720) vs = BrowserFactory.ViewportSize.MOBILE;
                else if (dw < 1280) vs = BrowserFactory.ViewportSize.TABLET;
                else vs = BrowserFactory.ViewportSize.DESKTOP;
                settings.setViewport(vs);
            } catch (Exception e) {
                reporter.reportError("Error setting browser size for file " + filename);
                report.markBrowserError();
                return;
            }

            try {
                // The page is loaded once before any step. A failure returns early, and the
                // finally quits the driver.
                driver.get(homeURL);
            } catch (Exception e) {
                reporter.reportError("ERROR loading page: " + homeURL + "\nMake sure url is valid");
                return;
            }

            // Starting at PASS makes the data-row loop start; only a step returning STOP_FILE ends
            // that loop early.
            TestResult result = TestResult.PASS;

            if (useTestData) {
                // Test Data mode
                List<List<Object>> testSheet = valueRanges.get(1).getValues();
                List<List<Object>> testData  = valueRanges.get(2).getValues();
                // Rows are counted from column 0 of each sheet, and both loops skip index 0 as a
                // header.
                int numDataRows = SheetsClient.countRows(testData, 0);
                int numTestRows = SheetsClient.countRows(testSheet, 0);
                // STOP_FILE from any step ends all remaining data rows. STOP_SHEET ends only the
                // steps of the current row.
                for (int i = 1; i < numDataRows && result != TestResult.STOP_FILE; i++) {
                    // dataResult holds this row's summary for write-back and is reset to PASS for
                    // every data row.
                    TestResult dataResult = TestResult.PASS;
                    // The first data row reuses the driver opened above. From the second row on,
                    // with restarts enabled, a fresh driver is loaded and then configured.
                    if (i > 1 && restartBrowser) {
                        try { driver.quit(); } catch (Exception ex) { /* no-op */ }
                        if (settings.usesRemoteDriver()) driver = BrowserFactory.createRemote(reporter, settings);
                        else driver = BrowserFactory.createLocal(entry, reporter);
                        try {
                            driver.get(homeURL);
                        } catch (Exception e) {
                            reporter.reportError("ERROR loading page: " + homeURL + "\nMake sure url is valid");
                            return;
                        }
                        BrowserFactory.configure(driver, entry, settings);
                        int dw = driver.manage().window().getSize().width;
                        BrowserFactory.ViewportSize vs;
                        if (dw < 720) vs = BrowserFactory.ViewportSize.MOBILE;
                        else if (dw < 1280) vs = BrowserFactory.ViewportSize.TABLET;
                        else vs = BrowserFactory.ViewportSize.DESKTOP;
                        settings.setViewport(vs);
                    }
                    // Resetting to UNDETERMINED clears a STOP_SHEET from the previous row, so each
                    // data row starts its steps again.
                    result = TestResult.UNDETERMINED;
                    for (int t = 1; t < numTestRows && result != TestResult.STOP_FILE && result != TestResult.STOP_SHEET; t++) {
                        List<Object> row = testSheet.get(t);
                        String stepName = SheetCells.cellText(row, 0);
                        String objectKey = SheetCells.cellText(row, 1);
                        // The match must be the whole cell: "Column 12" is replaced, but "Column
                        // 12a" or "column 3" is used literally.
                        if (objectKey.matches("^Column [0-9]+$")) {
                            // "Column N" is 1-based, so "Column 3" reads index 2 of data row i. A
                            // column past the end of that row, as Sheets leaves off empty trailing
                            // cells, reads as empty.
                            int c = Integer.parseInt(objectKey.replace("Column ", "")) - 1;
                            objectKey = SheetCells.cellText(testData.get(i), c);
                        }
                        // The action cell itself is never replaced from the data row; only object
                        // key, action value and expected value are.
                        String action = SheetCells.cellText(row, 2);
                        String actionValue = SheetCells.cellText(row, 3);
                        if (actionValue.matches("^Column [0-9]+$")) {
                            int c = Integer.parseInt(actionValue.replace("Column ", "")) - 1;
                            actionValue = SheetCells.cellText(testData.get(i), c);
                        }
                        String innerText = SheetCells.cellText(row, 4);
                        String expectedValue = SheetCells.cellText(row, 5);
                        if (expectedValue.matches("^Column [0-9]+$")) {
                            int c = Integer.parseInt(expectedValue.replace("Column ", "")) - 1;
                            expectedValue = SheetCells.cellText(testData.get(i), c);
                        }
                        // i + 1 turns the 0-based index into the sheet's 1-based row number, so
                        // index 1 is labelled row 2.
                        String testDataLabel = String.format("Data file row %s%s: %s", i + 1, SheetsClient.describeRow(testData.get(i)), stepName);
                        String flags = SheetCells.cellText(row, 6);

                        // In data mode this is called before every step with the second sheet's
                        // rows; the sheet-by-sheet path calls it once per sheet.
                        BrowserFactory.applyTestData(driver, testSheet, report, fileBrowser, filename);
                        if (settings.isRecording()) {
                            // Every sheet result in the report is recorded under the second
                            // sheet's title, and this is repeated on each step.
                            for (SheetResult sr : report.getSheetResults().values()) {
                                recorder.recordSheet(sr, spreadsheet.getSheets().get(1).getProperties().getTitle());
                            }
                        }
                        TestRow testRow = new TestRow(testDataLabel, objectKey, action, actionValue,
                                innerText, expectedValue, flags, t + 1);
                        TestContext ctx = new TestContext(driver, fileBrowser, filename, homeURL, spreadsheet,
                                spreadsheet.getSheets().get(1), testSheet, valueRangesWriteBack, testRow,
                                report.getSheetResults().get(objectKey), settings, report);
                        try {
                            String s = ctx.getRow().getFlags().toLowerCase();
                            // A step is skipped when its lowercased flags contain "n". With a
                            // suite filter, the flags must also contain "f" or "s"; a step flagged
                            // "fs" runs in both suites.
                            if (!(s.contains("n")) && (suiteFilter.isEmpty() || s.contains(suiteFilter))
                                    && SheetCells.shouldRun(ctx, s)) {
                                result = settings.isRecording()
                                        ? TestExecutor.create(ctx, reporter, recorder).run()
                                        : TestExecutor.create(ctx, reporter).run();
                                // The step counter is raised only for steps that actually ran, not
                                // for filtered ones.
                                report.recordStep();
                                if (settings.isWriteBack()
                                        && !(ctx.getRow().getFlags().toLowerCase().contains("q"))) {
                                    reporter.logResult(testDataLabel, result, report);
                                    // PASS and UNDETERMINED leave the summary alone. Any other
                                    // result overwrites it, so the last failing kind wins: FAIL
                                    // then ERROR ends as ERROR, ERROR then FAIL ends as
                                    // STANDARD_FAIL.
                                    switch (result) {
                                        case PASS:
                                        case UNDETERMINED:
                                            break;
                                        case ERROR:
                                            dataResult = TestResult.ERROR;
                                            break;
                                        default:
                                            dataResult = TestResult.STANDARD_FAIL;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The exception is reported as an ERROR step failure. result keeps its
                            // previous value, so the loop moves on to the next step.
                            reporter.reportStepFailure(ctx, new StepFailure(TestResult.ERROR, "Execution error: " + e));
                        }
                    }
                    if (settings.isWriteBack()) {
                        // A summary row for data row i, written to the third sheet at 1-based row
                        // i + 1, with the sheet result stored under the empty key.
                        TestRow testRow = new TestRow("Data Test", "", "", "", "", "", "", i + 1);
                        TestContext ctx = new TestContext(driver, fileBrowser, filename, homeURL, spreadsheet,
                                spreadsheet.getSheets().get(2), testData, valueRangesWriteBack, testRow,
                                report.getSheetResults().get(""), settings, report);
                        // The summary maps to the same codes as single steps: PASS or UNDETERMINED
                        // gives 1, ERROR gives 3, and anything else gives 2.
                        switch (dataResult) {
                            case UNDETERMINED:
                            case PASS:
                                ResultWriter.record(ctx, reporter, 1);
                                break;
                            case ERROR:
                                ResultWriter.record(ctx, reporter, 3);
                                break;
                            default:
                                ResultWriter.record(ctx, reporter, 2);
                                break;
                        }
                    }
                }
            } else {
                // Sheet 0 holds the configuration cells, so only sheets from index 1 onward are
                // test sheets.
                for (int idx = 1; idx < spreadsheet.getSheets().size(); idx++) {
                    // idx 1 and 2 run; the third test sheet, at idx 3, triggers the stop.
                    if (LicenseConfig.isTrial && idx >= 3) {
                        System.out.println(">>> Trial version does not support more than 2 test sheets. Please contact ExampleQA to license and support the development of our codeless automation framework");
                        reporter.reportError("Trial version does not support more than 2 test sheets. Please contact ExampleQA to license and support the development of our codeless automation framework");
                        break;
                    }
                    // STOP_FILE from the previous sheet ends the file. STOP_SHEET does not,
                    // because result is reset just below.
                    if (result == TestResult.STOP_FILE) break;
                    result = TestResult.UNDETERMINED;
                    // The first test sheet reuses the opening driver. Each later sheet gets a
                    // fresh one when restarts are on.
                    if (idx > 1 && restartBrowser) {
                        try { driver.quit(); } catch (Exception ex) { /* no-op */ }
                        if (settings.usesRemoteDriver()) driver = BrowserFactory.createRemote(reporter, settings);
                        else driver = BrowserFactory.createLocal(entry, reporter);
                        try {
                            driver.get(homeURL);
                        } catch (Exception e) {
                            reporter.reportError("ERROR loading page: " + homeURL + "\nMake sure url is valid");
                            return;
                        }
                        BrowserFactory.configure(driver, entry, settings);
                        int dw = driver.manage().window().getSize().width;
                        BrowserFactory.ViewportSize vs;
                        if (dw < 720) vs = BrowserFactory.ViewportSize.MOBILE;
                        else if (dw < 1280) vs = BrowserFactory.ViewportSize.TABLET;
                        else vs = BrowserFactory.ViewportSize.DESKTOP;
                        settings.setViewport(vs);
                    }
                    Sheet sheet = spreadsheet.getSheets().get(idx);
                    // Assumes value range idx belongs to sheet idx, which holds when getValues
                    // returns one range per sheet in sheet order.
                    List<List<Object>> testSheet = valueRanges.get(idx).getValues();
                    BrowserFactory.applyTestData(driver, testSheet, report, fileBrowser, filename);
                    if (settings.isRecording()) {
                        for (SheetResult sr : report.getSheetResults().values()) {
                            recorder.recordSheet(sr, sheet.getProperties().getTitle());
                        }
                    }
                    // Rows are counted per sheet, so sheets of different lengths are each read to
                    // their own end.
                    int numTestRows = SheetsClient.countRows(testSheet, 0);
                    for (int t = 1; t < numTestRows && result != TestResult.STOP_FILE && result != TestResult.STOP_SHEET; t++) {
                        List<Object> row = testSheet.get(t);
                        String stepName = SheetCells.cellText(row, 0);
                        String objectKey = SheetCells.cellText(row, 1);
                        String action = SheetCells.cellText(row, 2);
                        String actionValue = SheetCells.cellText(row, 3);
                        String innerText = SheetCells.cellText(row, 4);
                        String expectedValue = SheetCells.cellText(row, 5);
                        String flags = SheetCells.cellText(row, 6);
                        // Without test data, cells are used exactly as written; "Column N" text is
                        // not substituted here.
                        TestRow testRow = new TestRow(stepName, objectKey, action, actionValue,
                                innerText, expectedValue, flags, t + 1);
                        TestContext ctx = new TestContext(driver, fileBrowser, filename, homeURL, spreadsheet, sheet,
                                testSheet, valueRangesWriteBack, testRow,
                                report.getSheetResults().get(objectKey), settings, report);
                        try {
                            String s = ctx.getRow().getFlags().toLowerCase();
                            if (!(s.contains("n")) && (suiteFilter.isEmpty() || s.contains(suiteFilter))
                                    && SheetCells.shouldRun(ctx, s)) {
                                result = settings.isRecording()
                                        ? TestExecutor.create(ctx, reporter, recorder).run()
                                        : TestExecutor.create(ctx, reporter).run();
                                report.recordStep();
                                if (settings.isWriteBack()) {
                                    // In sheet mode a "q" step is still written back, always with
                                    // code 1 whatever its result, but it is not logged.
                                    if (ctx.getRow().getFlags().toLowerCase().contains("q")) {
                                        ResultWriter.record(ctx, reporter, 1);
                                    } else {
                                        reporter.logResult(stepName, result, report);
                                        // Each step is written to its own row here, unlike data
                                        // mode, which writes one summary per data row.
                                        switch (result) {
                                            case UNDETERMINED:
                                            case PASS:
                                                ResultWriter.record(ctx, reporter, 1);
                                                break;
                                            case ERROR:
                                                ResultWriter.record(ctx, reporter, 3);
                                                break;
                                            default:
                                                ResultWriter.record(ctx, reporter, 2);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A step exception is reported, and the sheet loop goes on with the
                            // next row, keeping the last result.
                            reporter.reportStepFailure(ctx, new StepFailure(TestResult.ERROR, "Execution error: " + e));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Anything escaping the loops, such as a restart configure failure, ends the file
            // here, and the finally still quits the driver.
            reporter.reportError("Error while running file " + filename + ": " + e);
        } finally {
            try { driver.quit(); } catch (Exception ex) { /* no-op */ }
        }
    }

    /**
     * Runs one parallel-mode data-row iteration: creates a driver for this
     * row, executes all test steps for the row, writes the row's overall
     * result back when enabled, and quits the driver on every exit.
     */
    private void runDataRow(List<List<Object>> testSheet, List<List<Object>> testData,
            int i, FileReport report, Spreadsheet spreadsheet, List<ValueRange> valueRanges,
            List<ValueRange> valueRangesWriteBack, String homeURL, String suiteFilter,
            String fileBrowser, String filename, ExecutionRecorder recorder, TestFileEntry entry) {
        // Counted again in each row task, from column 0 of the shared test sheet.
        int numTestRows = SheetsClient.countRows(testSheet, 0);
        // As in the sequential path, dataResult holds the row's overall outcome for write-back, while
        // result holds the latest step result that drives the loop.
        TestResult dataResult = TestResult.PASS;
        WebDriver rowDriver;
        // Each row task creates its own driver, so no browser restart switch is checked here.
        if (settings.usesRemoteDriver()) rowDriver = BrowserFactory.createRemote(reporter, settings);
        else rowDriver = BrowserFactory.createLocal(entry, reporter);
        // A row whose driver can't be created is dropped silently, with no write-back for it.
        if (rowDriver == null) return;
        try {
            try {
                BrowserFactory.configure(rowDriver, entry, settings);
                int dw = rowDriver.manage().window().getSize().width;
                BrowserFactory.ViewportSize vs;
                if (dw < 720) vs = BrowserFactory.ViewportSize.MOBILE;
                else if (dw < 1280) vs = BrowserFactory.ViewportSize.TABLET;
                else vs = BrowserFactory.ViewportSize.DESKTOP;
                // The viewport goes into the shared settings object, so parallel rows overwrite
                // each other's value.
                settings.setViewport(vs);
            } catch (Exception e) {
                reporter.reportError("Error setting browser size for file " + filename);
                report.markBrowserError();
                // Only this row stops; other row tasks continue, and the finally quits this row's
                // driver.
                return;
            }

            try {
                rowDriver.get(homeURL);
            } catch (Exception e) {
                // Unlike the sequential path, the load error message also includes the exception
                // and prints its stack trace.
                reporter.reportError("ERROR loading page: " + homeURL + "\nMake sure url is valid\n" + e);
                e.printStackTrace();
                return;
            }

            TestResult result = TestResult.PASS;
            // result starts at PASS, so only STOP_FILE or STOP_SHEET from a step ends this row
            // early.
            for (int t = 1; t < numTestRows && result != TestResult.STOP_FILE && result != TestResult.STOP_SHEET; t++) {
                List<Object> row = testSheet.get(t);
                String stepName = SheetCells.cellText(row, 0);
                String objectKey = SheetCells.cellText(row, 1);
                // Substitution follows the sequential data mode: "Column N" reads index N - 1 of
                // this task's data row i.
                if (objectKey.matches("^Column [0-9]+$")) {
                    int c = Integer.parseInt(objectKey.replace("Column ", "")) - 1;
                    objectKey = SheetCells.cellText(testData.get(i), c);
                }
                String action = SheetCells.cellText(row, 2);
                String actionValue = SheetCells.cellText(row, 3);
                if (actionValue.matches("^Column [0-9]+$")) {
                    int c = Integer.parseInt(actionValue.replace("Column ", "")) - 1;
                    actionValue = SheetCells.cellText(testData.get(i), c);
                }
                String innerText = SheetCells.cellText(row, 4);
                String expectedValue = SheetCells.cellText(row, 5);
                if (expectedValue.matches("^Column [0-9]+$")) {
                    int c = Integer.parseInt(expectedValue.replace("Column ", "")) - 1;
                    expectedValue = SheetCells.cellText(testData.get(i), c);
                }
                String testDataLabel = String.format("Data file row %s%s: %s", i + 1, SheetsClient.describeRow(testData.get(i)), stepName);
                String flags = SheetCells.cellText(row, 6);

                // The driver passed here belongs to this row, while the report is shared by all
                // row tasks.
                BrowserFactory.applyTestData(rowDriver, testSheet, report, fileBrowser, filename);
                if (settings.isRecording()) {
                    for (SheetResult sr : report.getSheetResults().values()) {
                        // Sheet results are recorded under the second sheet's title, as in
                        // sequential data mode.
                        recorder.recordSheet(sr, spreadsheet.getSheets().get(1).getProperties().getTitle());
                    }
                }
                TestRow testRow = new TestRow(testDataLabel, objectKey, action, actionValue,
                        innerText, expectedValue, flags, t + 1);
                TestContext ctx = new TestContext(rowDriver, fileBrowser, filename, homeURL, spreadsheet,
                        spreadsheet.getSheets().get(1), testSheet, valueRangesWriteBack, testRow,
                        report.getSheetResults().get(objectKey), settings, report);
                try {
                    String s = ctx.getRow().getFlags().toLowerCase();
                    // The same filter as the sequential paths: no "n" flag, the suite letter when
                    // a filter is set, and shouldRun agreeing.
                    if (!(s.contains("n")) && (suiteFilter.isEmpty() || s.contains(suiteFilter))
                            && SheetCells.shouldRun(ctx, s)) {
                        result = settings.isRecording()
                                ? TestExecutor.create(ctx, reporter, recorder).run()
                                : TestExecutor.create(ctx, reporter).run();
                        report.recordStep();
                        if (settings.isWriteBack()
                                && !(ctx.getRow().getFlags().toLowerCase().contains("q"))) {
                            reporter.logResult(testDataLabel, result, report);
                            // As in sequential data mode, the last non-passing result becomes the
                            // row's summary.
                            switch (result) {
                                case PASS:
                                case UNDETERMINED:
                                    break;
                                case ERROR:
                                    dataResult = TestResult.ERROR;
                                    break;
                                default:
                                    dataResult = TestResult.STANDARD_FAIL;
                            }
                        }
                    }
                } catch (Exception e) {
                    // The step exception is reported as ERROR; the row keeps running its next
                    // steps.
                    reporter.reportStepFailure(ctx, new StepFailure(TestResult.ERROR, "Execution error: " + e));
                }
            }
            if (settings.isWriteBack()) {
                // i + 1 is this data row's 1-based row on the third sheet, where its summary code
                // goes.
                TestRow testRow = new TestRow("Data Test", "", "", "", "", "", "", i + 1);
                TestContext ctx = new TestContext(rowDriver, fileBrowser, filename, homeURL, spreadsheet,
                        spreadsheet.getSheets().get(2), testData, valueRangesWriteBack, testRow,
                        report.getSheetResults().get(""), settings, report);
                // The summary maps to code 1 for PASS or UNDETERMINED, 3 for ERROR and 2 for
                // anything else.
                switch (dataResult) {
                    case UNDETERMINED:
                    case PASS:
                        ResultWriter.record(ctx, reporter, 1);
                        break;
                    case ERROR:
                        ResultWriter.record(ctx, reporter, 3);
                        break;
                    default:
                        ResultWriter.record(ctx, reporter, 2);
                        break;
                }
            }
        } catch (Exception e) {
            reporter.reportError("Error while running file " + filename + ": " + e);
        } finally {
            // The finally quits this row's driver on every exit after creation, including the
            // early returns above.
            try { rowDriver.quit(); } catch (Exception ex) { /* no-op */ }
        }
    }
}
