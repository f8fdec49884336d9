package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Fixture.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules by which the runner picks, runs and stops steps, and the trial limits. */
class StepRulesTest {
    private static final List<Object> PASSING = row("Check heading", "h1", "verify", "", "", "Welcome");

    @Test
    void picksRowsBySuiteFlagsAndViewport() throws Exception {
        spreadsheet("rules", settings("a.html", "No", "No"), sheet("Rules", HEADER,
                row("Functional", "h1", "verify", "", "", "Welcome", "f"),
                row("Smoke only", "h1", "verify", "", "", "Welcome", "s"),
                row("Never", "h1", "verify", "", "", "Welcome", "fn"),
                row("Quiet failure", "h1", "verify", "", "", "Goodbye", "fq"),
                row("Tablet", "h1", "verify", "", "", "Welcome", "ft"),
                row("Desktop", "h1", "verify", "", "", "Welcome", "fd"),
                row("Mobile", "h1", "verify", "", "", "Welcome", "fm"),
                row("Unflagged", "h1", "verify", "", "", "Welcome", ""),
                row("Unknown action", "h1", "hover", "", "", "", "f")));
        String printed = run("spreadsheets", "rules", "files", "headless:Functional", "ada", "tablet");
        assertEquals("PASS", cell("rules", "Rules", 'H', 2));
        assertNull(cell("rules", "Rules", 'H', 3));
        assertNull(cell("rules", "Rules", 'H', 4));
        assertEquals("PASS", cell("rules", "Rules", 'H', 5));
        assertFalse(printed.contains("Quiet failure"), printed);
        assertEquals("PASS", cell("rules", "Rules", 'H', 6));
        assertNull(cell("rules", "Rules", 'H', 7));
        assertNull(cell("rules", "Rules", 'H', 8));
        assertNull(cell("rules", "Rules", 'H', 9));
        assertEquals("ERROR", cell("rules", "Rules", 'H', 10));
    }

    @Test
    void failingStepFlaggedXEndsItsSheetAndFlaggedZEndsTheFile() throws Exception {
        for (String flag : new String[] {"x", "z"}) {
            spreadsheet("stop-" + flag, settings("a.html", "No", "No"),
                    sheet("First", HEADER, row("Missing", "#missing", "click", "", "", "", flag), PASSING),
                    sheet("Second", HEADER, PASSING));
        }
        run("spreadsheets", "stop-x,stop-z");
        assertEquals("FAIL", cell("stop-x", "First", 'H', 2));
        assertNull(cell("stop-x", "First", 'H', 3));
        assertEquals("PASS", cell("stop-x", "Second", 'H', 2));
        assertEquals("FAIL", cell("stop-z", "First", 'H', 2));
        assertNull(cell("stop-z", "First", 'H', 3));
        assertNull(cell("stop-z", "Second", 'H', 2));
    }

    @Test
    void trialRunsNoThirdTestSheetNorThirdFile() throws Exception {
        spreadsheet("trial-sheets", settings("a.html", "No", "No"),
                sheet("One", HEADER, PASSING), sheet("Two", HEADER, PASSING), sheet("Three", HEADER, PASSING));
        spreadsheet("trial-second", settings("a.html", "No", "No"), sheet("One", HEADER, PASSING));
        spreadsheet("trial-third", settings("a.html", "No", "No"), sheet("One", HEADER, PASSING));
        String printed = run("spreadsheets", "trial-sheets,trial-second,trial-third");
        assertEquals("PASS", cell("trial-sheets", "Two", 'H', 2));
        assertNull(cell("trial-sheets", "Three", 'H', 2));
        assertEquals("PASS", cell("trial-second", "One", 'H', 2));
        assertNull(cell("trial-third", "One", 'H', 2));
        assertTrue(printed.contains("Trial version does not support more than 2 test sheets"), printed);
        assertTrue(printed.contains("Trial version does not support more than 2 test files"), printed);
    }
}
