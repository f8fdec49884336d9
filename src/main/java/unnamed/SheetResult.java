package unnamed;

/**
 * The tally of one object key in a file: how many of its steps passed and
 * failed.
 */
public class SheetResult {
    private final String objectKey;
    private int passed;
    /**
     * Guarded by the synchronized methods, because steps from parallel rows can add to one shared
     * tally.
     */
    private int failed;

    /** @param objectKey the object key tallied */
    public SheetResult(String objectKey) {
        this.objectKey = objectKey;
    }

    /** Counts one step of this object: a pass or undetermined step passed, any other failed. */
    public synchronized void add(TestResult result) {
        // Every result lands in exactly one count, so passed plus failed equals the steps added.
        if (result.countsAsPass()) passed++;
        else failed++;
    }

    /** @return the object key tallied */
    public String getObjectKey() { return objectKey; }

    /** @return how many of its steps passed */
    public synchronized int getPassed() { return passed; }

    /** @return how many of its steps failed */
    public synchronized int getFailed() { return failed; }
}
