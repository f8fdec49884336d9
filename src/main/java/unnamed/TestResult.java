package unnamed;

/**
 * The outcome of one test step, and of a data row or file built from steps.
 */
public enum TestResult {
    /** The step did what it was asked and its check held. */
    PASS,
    /** The step's object was missing or its check failed. */
    STANDARD_FAIL,
    /** The step could not be run: an unknown action or a browser error. */
    ERROR,
    /** The step failed and its flags ({@code x}) end the current sheet. */
    STOP_SHEET,
    /** The step failed and its flags ({@code z}) end the whole file. */
    STOP_FILE,
    /** No step has decided the outcome yet. */
    UNDETERMINED;

    /** @return whether this result counts as a pass: {@link #PASS} or {@link #UNDETERMINED} */
    public boolean countsAsPass() {
        return this == PASS || this == UNDETERMINED;
    }
}
