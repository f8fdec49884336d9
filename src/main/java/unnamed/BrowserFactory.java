package unnamed;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Creates and prepares the browsers that test steps run in.
 */
public class BrowserFactory {

    /** The device class of a browser window, from its width. */
    public enum ViewportSize { MOBILE, TABLET, DESKTOP }

    /**
     * Starts a local Chrome: {@code chrome} visible, {@code headless} without
     * a window. An unknown browser or a failed start is reported.
     *
     * @return the browser, or {@code null}
     */
    public static WebDriver createLocal(TestFileEntry entry, TestReporter reporter) {
        // A null browser becomes "" and is reported as unknown below instead of throwing. Case and
        // surrounding spaces are ignored, so " Chrome " starts a visible Chrome.
        String browser = entry.getBrowser() == null ? "" : entry.getBrowser().trim().toLowerCase();
        if (!browser.equals("chrome") && !browser.equals("headless")) {
            reporter.reportError("Unknown browser: " + entry.getBrowser());
            return null;
        }
        try {
            // Provides a chromedriver binary for the local Chrome before the driver starts.
            WebDriverManager.chromedriver().setup();
            ChromeOptions options = new ChromeOptions();
            // Only "headless" hides the window; "chrome" gets a visible one.
            options.setHeadless(browser.equals("headless"));
            return new ChromeDriver(options);
        } catch (Exception e) {
            reporter.reportError("ERROR starting " + entry.getBrowser() + ": " + e);
            return null;
        }
    }

    /**
     * Opens a Chrome session on the WebDriver server named by the settings.
     * A failure is reported.
     *
     * @return the browser, or {@code null}
     */
    public static WebDriver createRemote(TestReporter reporter, RunSettings settings) {
        try {
            // A malformed URL throws here as well, and it is reported the same way as a refused
            // connection.
            return new RemoteWebDriver(new URL(settings.getWebDriverUrl()), new ChromeOptions());
        } catch (Exception e) {
            reporter.reportError("ERROR connecting to WebDriver server " + settings.getWebDriverUrl() + ": " + e);
            return null;
        }
    }

    /** Sets the browser's timeouts: an implicit wait for objects and a page-load limit. */
    public static void prepareBrowser(WebDriver driver) {
        // The implicit wait also covers findElements, so a step whose object is missing waits
        // about 3 seconds before it fails.
        driver.manage().timeouts().implicitlyWait(3, TimeUnit.SECONDS);
        driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);
    }

    /**
     * Prepares the browser, then sizes its window for the ADA level's device:
     * 480x800 for {@code mobile}, 800x600 for {@code tablet}, else 1920x1080.
     */
    public static void configure(WebDriver driver, TestFileEntry entry, RunSettings settings) {
        prepareBrowser(driver);
        // Only "mobile" and "tablet" change the size. Every other level, such as "no", "yes" or
        // "web", gets 1920x1080.
        String level = settings.getAdaLevel();
        if (level.equals("mobile")) driver.manage().window().setSize(new Dimension(480, 800));
        else if (level.equals("tablet")) driver.manage().window().setSize(new Dimension(800, 600));
        else driver.manage().window().setSize(new Dimension(1920, 1080));
    }

    /**
     * Makes sure the report holds a {@link SheetResult} for every object key
     * in {@code rows}, row 0 being the header.
     */
    public static void applyTestData(WebDriver driver, List<List<Object>> rows, FileReport report,
                                     String browser, String filename) {
        // Starting at 1 skips the header. Column 1 holds the object key, and a shorter row yields
        // key "". computeIfAbsent keeps an existing tally, so rows repeating a key share one
        // SheetResult.
        for (int i = 1; i < rows.size(); i++) {
            report.getSheetResults().computeIfAbsent(SheetCells.cellText(rows.get(i), 1), SheetResult::new);
        }
    }
}
