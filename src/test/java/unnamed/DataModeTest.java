package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Fixture.*;

import org.junit.jupiter.api.Test;

/** Test data mode: sheet 2's steps run once per data row of sheet 3, with browser restart, in turn or in parallel. */
class DataModeTest {
    private static void dataSpreadsheet(String id) throws Exception {
        spreadsheet(id, settings("a.html", "Yes", "Yes"),
                sheet("Steps", HEADER,
                        row("Type name", "#name", "type", "Column 1"),
                        row("Greet", "button", "click"),
                        row("Check greeting", "p", "verify", "", "", "Column 2")),
                sheet("Data", row("Name", "Greeting"), row("Alice", "Hello, Alice"), row("Bob", "Hello, Robert"),
                        row("Carol")));
    }

    @Test
    void runsStepsOncePerDataRowWithRestartAndWritesEachRowsResult() throws Exception {
        dataSpreadsheet("data-rows");
        String printed = run("spreadsheets", "data-rows");
        assertTrue(printed.contains("PASS: Data file row 2 (Alice, Hello, Alice): Check greeting"), printed);
        assertTrue(printed.contains("FAIL: Data file row 3 (Bob, Hello, Robert): Check greeting"), printed);
        assertEquals("PASS", cell("data-rows", "Data", 'C', 2));
        assertEquals("FAIL", cell("data-rows", "Data", 'C', 3));
        // A data row without its last cells, as Sheets returns an empty trailing cell, takes them as empty.
        assertEquals("PASS", cell("data-rows", "Data", 'C', 4));
    }

    @Test
    void runsDataRowsInParallel() throws Exception {
        dataSpreadsheet("data-parallel");
        run("spreadsheets", "data-parallel", "parallel", "true");
        assertEquals("PASS", cell("data-parallel", "Data", 'C', 2));
        assertEquals("FAIL", cell("data-parallel", "Data", 'C', 3));
        assertEquals("PASS", cell("data-parallel", "Data", 'C', 4));
    }
}
