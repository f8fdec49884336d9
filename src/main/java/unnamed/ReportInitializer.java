package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Prepares the folder that recordings are written to.
 */
public class ReportInitializer {
    /** The recording folder. */
    public static final Path RECORDINGS = Paths.get("application - Example Web Automator", "recordings");

    /** Creates the recording folder when it is missing. */
    public static void initialize() {
        try {
            // Parent folders are created too, and an existing folder is left as it is. A failure
            // is only printed, so later recording writes fail and report their own errors.
            Files.createDirectories(RECORDINGS);
        } catch (IOException e) {
            System.err.println(">>> ERROR creating " + RECORDINGS + ": " + e);
        }
    }
}
