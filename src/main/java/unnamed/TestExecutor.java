package unnamed;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Runs one test step: finds its object, does its action, checks its
 * expected value, and tallies, reports and records the result.
 */
public class TestExecutor {
    private final TestContext ctx;
    private final TestReporter reporter;
    private final ExecutionRecorder recorder;

    /**
     * A null recorder means steps are not recorded.
     */
    private TestExecutor(TestContext ctx, TestReporter reporter, ExecutionRecorder recorder) {
        this.ctx = ctx;
        this.reporter = reporter;
        this.recorder = recorder;
    }

    /** @return an executor for the step in {@code ctx} */
    public static TestExecutor create(TestContext ctx, TestReporter reporter) {
        return new TestExecutor(ctx, reporter, null);
    }

    /** @return an executor for the step in {@code ctx} that also records the step */
    public static TestExecutor create(TestContext ctx, TestReporter reporter, ExecutionRecorder recorder) {
        return new TestExecutor(ctx, reporter, recorder);
    }

    /**
     * Runs the step. A missing object or a failed check is
     * {@link TestResult#STANDARD_FAIL}, or {@link TestResult#STOP_SHEET} with
     * flag {@code x}, {@link TestResult#STOP_FILE} with flag {@code z}; an
     * unknown action or a browser error is {@link TestResult#ERROR}.
     *
     * @return the step's result
     */
    public TestResult run() {
        TestRow row = ctx.getRow();
        WebDriver driver = ctx.getDriver();
        String failure = null;
        String error = null;
        try {
            String key = row.getObjectKey();
            // An empty key means the step acts on the page itself: there is no lookup and the
            // element stays null.
            WebElement element = key.isEmpty() ? null : find(driver, key, row.getInnerText());
            if (!key.isEmpty() && element == null) {
                failure = "Object not found: " + key;
            } else {
                String value = row.getActionValue();
                switch (row.getAction().trim().toLowerCase()) {
                    case "go to":
                        // An empty value opens the file's home URL.
                        driver.get(value.isEmpty() ? ctx.getHomeUrl() : value);
                        break;
                    case "click":
                        // With an empty key the element is null. The NullPointerException is
                        // caught below and becomes ERROR.
                        element.click();
                        break;
                    case "type":
                        element.clear();
                        element.sendKeys(value);
                        break;
                    case "wait":
                        // The value is in seconds and may be decimal, e.g. "1.5" sleeps 1500 ms. A
                        // non-number throws and becomes ERROR.
                        Thread.sleep((long) (Double.parseDouble(value) * 1000));
                        break;
                    // Verify does nothing itself; only the expected-value check below applies.
                    case "verify":
                        break;
                    default:
                        error = "Unknown action: " + row.getAction();
                }
                String expected = row.getExpectedValue();
                // The check runs after any known action, including go to and click, and is skipped
                // after an unknown one.
                if (error == null && !expected.isEmpty()) {
                    // Without an object, the page title is compared. The match is a substring
                    // test, so "Home" passes against "Home - Site".
                    String actual = element == null ? driver.getTitle() : element.getText();
                    if (!actual.contains(expected)) failure = "Expected '" + expected + "' but found '" + actual + "'";
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, the action or the check becomes ERROR.
            error = "Browser error: " + e;
        }

        String flags = row.getFlags().toLowerCase();
        // An error outranks a failure, and z outranks x. Flags only turn failures into stops;
        // errors stay ERROR.
        TestResult result = error != null ? TestResult.ERROR
                : failure == null ? TestResult.PASS
                : flags.contains("z") ? TestResult.STOP_FILE
                : flags.contains("x") ? TestResult.STOP_SHEET
                : TestResult.STANDARD_FAIL;
        String message = error != null ? error : failure;
        // Only non-passing steps carry a message, so only those are reported.
        if (message != null) reporter.reportStepFailure(ctx, new StepFailure(result, message));
        // The tally counts every result, passes included.
        if (ctx.getSheetResult() != null) ctx.getSheetResult().add(result);
        if (recorder != null) recorder.recordStep(ctx, result, message);
        return result;
    }

    /** @return the first object matching {@code key} whose text contains {@code innerText}, or {@code null} */
    private static WebElement find(WebDriver driver, String key, String innerText) {
        // A key starting with / or ( is XPath, such as "//button" or "(//a)[2]". Anything else is
        // a CSS selector.
        By by = key.startsWith("/") || key.startsWith("(") ? By.xpath(key) : By.cssSelector(key);
        // No match gives an empty list rather than an exception.
        List<WebElement> elements = driver.findElements(by);
        for (WebElement element : elements) {
            // An empty inner text takes the first match.
            if (innerText.isEmpty() || element.getText().contains(innerText)) return element;
        }
        return null;
    }
}
