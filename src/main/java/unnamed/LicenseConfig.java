package unnamed;

/**
 * The licence state of this build. A trial runs at most two test files per
 * run and two test sheets per file.
 */
public class LicenseConfig {
    /** {@code true} for a trial build. */
    public static boolean isTrial = true;
}
