package unnamed;

import io.github.sridharbandi.modal.Issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One file's results: the tally per object key, the steps run, the passes
 * and fails logged, each failure, the ADA issues and the duration. Safe for
 * data rows running in parallel.
 */
public class FileReport {
    private final String filename;
    private final String timestamp;
    private final String adaLevel;
    /**
     * A concurrent map, so parallel data rows can computeIfAbsent tallies without taking the
     * report's lock.
     */
    private final Map<String, SheetResult> sheetResults = new ConcurrentHashMap<>();
    /**
     * These plain lists and counters are only touched inside synchronized methods.
     */
    private final List<String> failures = new ArrayList<>();
    private final List<Issue> issues = new ArrayList<>();
    private int steps;
    private int passes;
    private int fails;
    private boolean browserError;
    /**
     * -1 means finishFile has not run, and toText prints "not finished" for it.
     */
    private long duration = -1;

    /**
     * @param reporter  the run's reporter
     * @param settings  the run settings
     * @param filename  the spreadsheet's title
     * @param timestamp the run's start
     */
    public FileReport(TestReporter reporter, RunSettings settings, String filename, String timestamp) {
        this.filename = filename;
        this.timestamp = timestamp;
        // The ADA level is taken once, here, for the report's issue header.
        this.adaLevel = settings.getAdaLevel();
    }

    /** @return the tally per object key */
    public Map<String, SheetResult> getSheetResults() { return sheetResults; }

    /** Counts one step run. */
    public synchronized void recordStep() { steps++; }

    /** Counts a logged result: a pass or undetermined step passed, any other failed. */
    public synchronized void countResult(TestResult result) {
        // TestResult decides what counts as a pass. Per its contract, an undetermined step counts
        // as passed.
        if (result.countsAsPass()) passes++;
        else fails++;
    }

    /** @return how many logged steps passed */
    public synchronized int getPassCount() { return passes; }

    /** @return how many logged steps failed */
    public synchronized int getFailCount() { return fails; }

    /** Adds a failure line: its sheet, row, result and message. */
    public synchronized void addFailure(String failure) { failures.add(failure); }

    /** Adds an issue found by the ADA audit. */
    public synchronized void addIssue(Issue issue) { issues.add(issue); }

    /** Marks the file's browser as not set up: the file is not finished. */
    public synchronized void markBrowserError() { browserError = true; }

    /** @return whether the file's browser was set up */
    public synchronized boolean isEnabled() { return !browserError; }

    /** Finishes the file: keeps its duration and prints its line. */
    public synchronized void finishFile(String filename, String browser, long millis) {
        duration = millis;
        // The millisecond count is shown in seconds, e.g. 1500 prints "1.5 s".
        System.out.println(">>> Finished " + filename + " in " + browser + ": " + steps + " steps in " + millis / 1000.0 + " s");
    }

    /** @return the report's text */
    public synchronized String toText(String browser) {
        StringBuilder text = new StringBuilder();
        text.append("File: ").append(filename).append("\nBrowser: ").append(browser)
                .append("\nRun started: ").append(timestamp)
                .append("\nSteps run: ").append(steps).append("\nPassed: ").append(passes).append("\nFailed: ").append(fails)
                .append("\nDuration: ").append(duration < 0 ? "not finished" : duration / 1000.0 + " s")
                .append("\n\nFailures:\n");
        for (String failure : failures) text.append("  ").append(failure).append('\n');
        text.append("\nADA issues (level ").append(adaLevel).append("):\n");
        // Each issue prints as its code and message, then the offending element on an indented
        // line.
        for (Issue issue : issues) {
            text.append("  ").append(issue.getIssueCode()).append(": ").append(issue.getIssueMsg())
                    .append("\n    ").append(issue.getIssueElement()).append('\n');
        }
        return text.toString();
    }
}
