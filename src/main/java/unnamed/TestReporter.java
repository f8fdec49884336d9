package unnamed;

import io.github.sridharbandi.modal.Issue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The sink of every message of a run: prints results and errors, writes each
 * file's report, and prints the run's summary.
 */
public class TestReporter {
    /** The folder that file reports are written to. */
    public static final Path REPORTS = Paths.get("application - Example Web Automator", "reports");
    private final String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    private int passes;
    private int fails;
    private int errors;
    private int files;
    private int audits;
    private int issues;

    /** Reports an error that stops a run or a file. */
    public synchronized void reportFatal(String message) {
        errors++;
        System.err.println(">>> " + message);
    }

    /** Reports an error. */
    public synchronized void reportError(String message) {
        errors++;
        System.err.println(">>> " + message);
    }

    /** @return the run's start, as used in report file names */
    public String getTimestamp() { return timestamp; }

    /** Counts an ADA audit. */
    public synchronized void startAdaAudit() { audits++; }

    /** Adds an ADA issue to the file's report. */
    public synchronized void addIssue(FileReport report, String filename, Issue issue) {
        issues++;
        report.addIssue(issue);
    }

    /** Prints a step's result, and counts it as a pass or fail in the run and the file's report. */
    public synchronized void logResult(String label, TestResult result, FileReport report) {
        boolean passed = result.countsAsPass();
        if (passed) passes++;
        else fails++;
        report.countResult(result);
        System.out.println((passed ? "PASS" : result == TestResult.ERROR ? "ERROR" : "FAIL") + ": " + label);
    }

    /** Prints a step's failure and adds it to the file's report. */
    public void reportStepFailure(TestContext ctx, StepFailure failure) {
        String line = ctx.getSheet().getProperties().getTitle() + " row " + ctx.getRow().getRowNumber() + ": "
                + failure.getResult() + " - " + failure.getMessage();
        ctx.getReport().addFailure(line);
        System.out.println("    " + line);
    }

    /** Prints a file's totals. */
    public void logTotals(int pass, int fail) {
        System.out.println(">>> Passed: " + pass + ", Failed: " + fail);
    }

    /** Writes the file's report under {@link #REPORTS}. */
    public void writeReport(FileReport report, String browser, String filename) {
        synchronized (this) { files++; }
        Path path = REPORTS.resolve(safeName(filename) + "_" + safeName(browser) + "_" + timestamp + ".txt");
        try {
            Files.createDirectories(REPORTS);
            Files.writeString(path, report.toText(browser));
            System.out.println(">>> Report written to " + path);
        } catch (IOException e) {
            reportError("ERROR writing report for " + filename + ": " + e);
        }
    }

    /** Prints the run's summary. */
    public synchronized void finish() {
        System.out.println(">>> Run finished: " + files + " files, " + passes + " passed, " + fails + " failed, "
                + errors + " errors, " + audits + " ADA audits with " + issues + " issues");
    }

    /** @return {@code name} with the characters that a file name cannot hold replaced */
    static String safeName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
