package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The start: runs the test spreadsheets of the {@code .properties} run file
 * named by its argument.
 */
public class Main {

    /** @param args the run file's path */
    public static void main(String[] args) throws IOException {
        // Exactly one argument is required. Otherwise the program exits with status 2 before
        // anything is read.
        if (args.length != 1) {
            System.err.println("Usage: Main RUN_FILE.properties");
            System.exit(2);
        }
        Properties properties = new Properties();
        // A missing or unreadable run file ends the program with the IOException.
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(in);
        }
        TestReporter reporter = new TestReporter();
        new SpreadsheetTestRunner(reporter, new RunSettings(properties)).runAll();
    }
}
