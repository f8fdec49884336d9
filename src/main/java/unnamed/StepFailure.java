package unnamed;

/**
 * What failed in a test step, and why.
 */
public class StepFailure {
    /**
     * Both fields are final, so a failure never changes once built.
     */
    private final TestResult result;
    private final String message;

    /**
     * @param result  the failing result
     * @param message why the step failed
     */
    public StepFailure(TestResult result, String message) {
        this.result = result;
        this.message = message;
    }

    /** @return the failing result */
    public TestResult getResult() { return result; }

    /** @return why the step failed */
    public String getMessage() { return message; }
}
