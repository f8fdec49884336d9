package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The user's run configuration, read from a {@code .properties} run file:
 * <ul>
 *   <li>{@code spreadsheets}: spreadsheet IDs or URLs, comma-separated;</li>
 *   <li>{@code baseUrl}: the site that relative home URLs are joined to;</li>
 *   <li>{@code files}: test file entries {@code browser:suite}, comma-separated;</li>
 *   <li>{@code parallel}, {@code writeBack}, {@code recording}: {@code true} or {@code false};</li>
 *   <li>{@code ada}: {@code no}, {@code yes}, {@code web}, {@code tablet} or {@code mobile};</li>
 *   <li>{@code webDriverUrl}: a WebDriver server; empty for a local browser.</li>
 * </ul>
 */
public class RunSettings {
    private final List<String> spreadsheetIds = new ArrayList<>();
    private final List<TestFileEntry> files = new ArrayList<>();
    private final String baseUrl;
    private final boolean parallel;
    private final boolean writeBack;
    private final boolean recording;
    private final String adaLevel;
    private final String webDriverUrl;
    /**
     * Volatile, so a viewport set by one thread is seen by the threads running its steps.
     */
    private volatile BrowserFactory.ViewportSize viewport = BrowserFactory.ViewportSize.DESKTOP;

    /**
     * @param properties the run file's keys
     */
    public RunSettings(Properties properties) {
        // Blank entries, as from "a,,b" or a trailing comma, are skipped. A missing key yields no
        // IDs.
        for (String id : properties.getProperty("spreadsheets", "").split(",")) {
            if (!id.isBlank()) spreadsheetIds.add(id.trim());
        }
        for (String file : properties.getProperty("files", "").split(",")) {
            if (file.isBlank()) continue;
            // A limit of 2 lets the suite contain colons, so "chrome:a:b" gives browser "chrome"
            // and suite "a:b". With no colon, the suite is "".
            String[] parts = file.trim().split(":", 2);
            files.add(new TestFileEntry(parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""));
        }
        baseUrl = properties.getProperty("baseUrl", "").trim();
        // Only "true", in any case, is true. "yes", "1" or a typo read as false.
        parallel = Boolean.parseBoolean(properties.getProperty("parallel", "false").trim());
        writeBack = Boolean.parseBoolean(properties.getProperty("writeBack", "false").trim());
        recording = Boolean.parseBoolean(properties.getProperty("recording", "false").trim());
        // The value is not checked against the listed levels; any other text is kept as given.
        adaLevel = properties.getProperty("ada", "no").trim();
        // Trimmed, so a value of only spaces counts as empty and selects a local browser.
        webDriverUrl = properties.getProperty("webDriverUrl", "").trim();
    }

    /** @return the spreadsheet IDs or URLs to run */
    public List<String> getSpreadsheetIds() { return spreadsheetIds; }

    /** @return the site that relative home URLs are joined to */
    public String getBaseUrl() { return baseUrl; }

    /** @return the test file entries to run against each spreadsheet */
    public List<TestFileEntry> getFiles() { return files; }

    /** @return whether spreadsheets, and data rows with browser restart, run in parallel */
    public boolean isParallel() { return parallel; }

    /** @return whether results are written back into the spreadsheets */
    public boolean isWriteBack() { return writeBack; }

    /** @return whether each file's steps are recorded */
    public boolean isRecording() { return recording; }

    /** @return the ADA level: {@code no}, {@code yes}, {@code web}, {@code tablet} or {@code mobile} */
    public String getAdaLevel() { return adaLevel; }

    /** @return the WebDriver server URL, empty for a local browser */
    public String getWebDriverUrl() { return webDriverUrl; }

    /** @return whether browsers come from the WebDriver server */
    public boolean usesRemoteDriver() { return !webDriverUrl.isEmpty(); }

    /** @return the viewport of the current browser */
    public BrowserFactory.ViewportSize getViewport() { return viewport; }

    /** @param viewport the viewport of the current browser, set before its steps run */
    public void setViewport(BrowserFactory.ViewportSize viewport) { this.viewport = viewport; }
}
