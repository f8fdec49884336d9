package unnamed;

/**
 * One test step as read from a test sheet row, after any {@code Column N}
 * references have been resolved against the current data row.
 */
public class TestRow {
    private final String stepName;
    private final String objectKey;
    private final String action;
    private final String actionValue;
    private final String innerText;
    private final String expectedValue;
    private final String flags;
    private final int rowNumber;

    /**
     * @param stepName      label of the step
     * @param objectKey     CSS selector or XPath of the object, may be empty
     * @param action        {@code go to}, {@code click}, {@code type}, {@code wait} or {@code verify}
     * @param actionValue   URL, text to type or seconds to wait
     * @param innerText     text the object must contain to be picked, may be empty
     * @param expectedValue text the object (or page title) must contain, may be empty
     * @param flags         the row's flag letters
     * @param rowNumber     1-based row number in the sheet
     */
    public TestRow(String stepName, String objectKey, String action, String actionValue,
                   String innerText, String expectedValue, String flags, int rowNumber) {
        this.stepName = stepName;
        this.objectKey = objectKey;
        this.action = action;
        this.actionValue = actionValue;
        this.innerText = innerText;
        this.expectedValue = expectedValue;
        this.flags = flags;
        this.rowNumber = rowNumber;
    }

    /** @return the step's label */
    public String getStepName() { return stepName; }

    /** @return the object's CSS selector or XPath, may be empty */
    public String getObjectKey() { return objectKey; }

    /** @return the action to perform */
    public String getAction() { return action; }

    /** @return the action's value */
    public String getActionValue() { return actionValue; }

    /** @return the text the object must contain to be picked */
    public String getInnerText() { return innerText; }

    /** @return the text the object or page title must contain */
    public String getExpectedValue() { return expectedValue; }

    /** @return the row's flag letters */
    public String getFlags() { return flags; }

    /** @return the 1-based row number in the sheet */
    public int getRowNumber() { return rowNumber; }
}
