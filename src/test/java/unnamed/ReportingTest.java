package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Fixture.*;

import org.junit.jupiter.api.Test;

/** What a run reports: the ADA audit's issues, each file's report and its recording. */
class ReportingTest {
    static {
        PAGES.put("/no-alt.html", "<html lang='en'><title>No alt</title><h1>Welcome</h1><img src='data:image/gif;base64,R0lGODlhAQABAAAAACw='></html>");
    }

    @Test
    void adaAuditListsThePagesIssuesOnlyWhenAsked() throws Exception {
        for (String level : new String[] {"mobile", "no"}) {
            spreadsheet("ada-" + level, settings("no-alt.html", "No", "No"), sheet("Tests", HEADER, row("Check title", "", "verify", "", "", "No alt")));
            run("spreadsheets", "ada-" + level, "ada", level);
        }
        String audited = newest(TestReporter.REPORTS, "ada-mobile_");
        assertTrue(audited.contains("H37"), audited);
        String unaudited = newest(TestReporter.REPORTS, "ada-no_");
        assertFalse(unaudited.contains("H37"), unaudited);
    }

    @Test
    void writesReportAndRecordingWithTheFailingStep() throws Exception {
        spreadsheet("recorded", settings("a.html", "No", "No"), sheet("Checks", HEADER,
                row("Check heading", "h1", "verify", "", "", "Welcome"),
                row("Check missing text", "h1", "verify", "", "", "Goodbye")));
        run("spreadsheets", "recorded", "recording", "true");
        String report = newest(TestReporter.REPORTS, "recorded_");
        assertTrue(report.contains("Steps run: 2"), report);
        assertTrue(report.contains("Checks row 3: STANDARD_FAIL - Expected 'Goodbye' but found 'Welcome'"), report);
        String recording = newest(ReportInitializer.RECORDINGS, "recorded_");
        assertTrue(recording.contains("Checks row 3: Check missing text STANDARD_FAIL - Expected 'Goodbye' but found 'Welcome'"), recording);
        assertTrue(recording.contains("Checks [h1]: 1 passed, 1 failed"), recording);
    }
}
