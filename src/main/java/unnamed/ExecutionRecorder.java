package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records one file's run: each step with its result, and the tally of each
 * object key per sheet, written by {@link #flush()} into the recording
 * folder.
 */
public class ExecutionRecorder {
    private final String filename;
    private final String homeURL;
    private final TestReporter reporter;
    private final List<String> steps = new ArrayList<>();
    /**
     * Maps sheet title to object key to tally. The linked maps keep first-seen order, so the
     * written file lists sheets and keys in the order they arrived.
     */
    private final Map<String, Map<String, SheetResult>> tallies = new LinkedHashMap<>();

    /**
     * @param filename the spreadsheet's title
     * @param homeURL  the file's home URL
     * @param settings the run settings
     * @param reporter sink for a failed write, and the run's timestamp
     */
    public ExecutionRecorder(String filename, String homeURL, RunSettings settings, TestReporter reporter) {
        this.filename = filename;
        this.homeURL = homeURL;
        this.reporter = reporter;
    }

    /** Keeps the tally of an object key for the sheet, replacing an earlier one. */
    public synchronized void recordSheet(SheetResult sheetResult, String sheetTitle) {
        // Recording a key again replaces its tally but keeps the key's first position.
        tallies.computeIfAbsent(sheetTitle, t -> new LinkedHashMap<>()).put(sheetResult.getObjectKey(), sheetResult);
    }

    /** Adds a step run: its sheet, row, label, result and any failure message. */
    public synchronized void recordStep(TestContext ctx, TestResult result, String message) {
        // The sheet title and row number let a line be traced back to its spreadsheet cell. A null
        // message adds nothing.
        steps.add(ctx.getSheet().getProperties().getTitle() + " row " + ctx.getRow().getRowNumber() + ": "
                + ctx.getRow().getStepName() + " " + result + (message == null ? "" : " - " + message));
    }

    /** Writes the file's recording into the recording folder. */
    public synchronized void flush() {
        // Runs under the instance lock, so no step or tally is added while the text is built.
        StringBuilder text = new StringBuilder("Recording of " + filename + "\nHome URL: " + homeURL + "\n\nSteps:\n");
        for (String step : steps) text.append("  ").append(step).append('\n');
        text.append("\nObject tallies:\n");
        tallies.forEach((sheet, results) -> results.values().forEach(r -> text.append("  ").append(sheet)
                .append(" [").append(r.getObjectKey()).append("]: ").append(r.getPassed()).append(" passed, ")
                .append(r.getFailed()).append(" failed\n")));
        try {
            // The run timestamp in the name keeps separate runs from overwriting each other.
            // Flushing the same file twice in one run replaces the earlier text.
            Files.writeString(ReportInitializer.RECORDINGS.resolve(
                    TestReporter.safeName(filename) + "_" + reporter.getTimestamp() + ".txt"), text);
        } catch (IOException e) {
            // A failed write is reported rather than thrown, so the run goes on.
            reporter.reportError("ERROR writing recording for " + filename + ": " + e);
        }
    }
}
