package unnamed;

/**
 * One run line of the settings: the browser to use and the suite to run.
 */
public class TestFileEntry {
    private final String browser;
    private final String suite;

    /**
     * @param browser {@code chrome} or {@code headless}
     * @param suite   {@code functional}, {@code smoke}, or anything else for all steps
     */
    public TestFileEntry(String browser, String suite) {
        this.browser = browser;
        this.suite = suite;
    }

    /** @return the browser name */
    public String getBrowser() { return browser; }

    /** @return the suite name */
    public String getSuite() { return suite; }
}
