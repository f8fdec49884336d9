package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Fixture.*;

import org.junit.jupiter.api.Test;

/** The main job: a spreadsheet's test sheets run in a browser and their results are written back. */
class RunnerTest {
    /** Runs a spreadsheet with two test sheets on the given WebDriver server (empty: local) and checks the cells written back. */
    private static void assertTwoSheetsRunAndWriteBack(String id, String webDriverUrl) throws Exception {
        spreadsheet(id, settings("a.html", "No", "No"),
                sheet("Greeting", HEADER,
                        row("Type name", "#name", "type", "Alice"),
                        row("Greet", "//button", "click"),
                        row("Check greeting", "p", "verify", "", "", "Hello, Alice")),
                sheet("Heading", HEADER,
                        row("Check heading", "h1", "verify", "", "", "Welcome"),
                        row("Check missing text", "h1", "verify", "", "", "Goodbye"),
                        row("Check title", "", "verify", "", "", "Page A")));
        run("spreadsheets", id, "webDriverUrl", webDriverUrl);
        assertEquals("PASS", cell(id, "Greeting", 'H', 2));
        assertEquals("PASS", cell(id, "Greeting", 'H', 3));
        assertEquals("PASS", cell(id, "Greeting", 'H', 4));
        assertEquals("PASS", cell(id, "Heading", 'H', 2));
        assertEquals("FAIL", cell(id, "Heading", 'H', 3));
        assertEquals("PASS", cell(id, "Heading", 'H', 4));
    }

    @Test
    void runsTestSheetsAndWritesResultsBack() throws Exception {
        assertTwoSheetsRunAndWriteBack("two-sheets", "");
    }

    @Test
    void runsTestSheetsOnWebDriverServer() throws Exception {
        assertTwoSheetsRunAndWriteBack("two-sheets-remote", "http://localhost:9515");
        spreadsheet("no-server", settings("a.html", "No", "No"), sheet("Tests", HEADER, row("Check title", "", "verify", "", "", "Page A")));
        String printed = run("spreadsheets", "no-server", "webDriverUrl", "http://localhost:1");
        assertTrue(printed.contains("ERROR connecting to WebDriver server http://localhost:1"), printed);
        assertNull(cell("no-server", "Tests", 'H', 2));
    }

    /** Runs two files whose B1 is each given home URL, against the base URL; both must reach page A. */
    private static void assertHomeUrlsReachPageA(String baseUrl, String first, String second) throws Exception {
        String[] ids = {"home-" + first.hashCode(), "home-" + second.hashCode()};
        spreadsheet(ids[0], settings(first, "No", "No"), sheet("Tests", HEADER, row("Check title", "", "verify", "", "", "Page A")));
        spreadsheet(ids[1], settings(second, "No", "No"), sheet("Tests", HEADER, row("Check title", "", "verify", "", "", "Page A")));
        run("spreadsheets", ids[0] + "," + ids[1], "baseUrl", baseUrl);
        assertEquals("PASS", cell(ids[0], "Tests", 'H', 2), first + " on " + baseUrl);
        assertEquals("PASS", cell(ids[1], "Tests", 'H', 2), second + " on " + baseUrl);
    }

    @Test
    void resolvesEachFormOfHomeUrl() throws Exception {
        assertHomeUrlsReachPageA(SITE, "a.html", "/a.html");
        assertHomeUrlsReachPageA(SITE + "/", "a.html", "domain/a.html");
        assertHomeUrlsReachPageA(SITE + "/a.html", ".", SITE + "/a.html");
    }

    @Test
    void skipsSpreadsheetWithoutHomeUrlAndUnknownIdButRunsTheNext() throws Exception {
        var checkTitle = sheet("Tests", HEADER, row("Check title", "", "verify", "", "", "Page A"));
        spreadsheet("no-home", sheet("Settings", row("Home URL")), checkTitle);
        spreadsheet("bare-domain", settings("domain/", "No", "No"), checkTitle);
        spreadsheet("after-skips", settings("a.html", "No", "No"), checkTitle);
        String printed = run("spreadsheets", "no-home,unknown-id,bare-domain,after-skips");
        assertTrue(printed.contains("Skipping tests for file no-home due to missing homeURL"), printed);
        assertTrue(printed.contains("ERROR getting spreadsheet with ID = unknown-id"), printed);
        assertNull(cell("no-home", "Tests", 'H', 2));
        assertEquals("FAIL", cell("bare-domain", "Tests", 'H', 2));
        assertEquals("PASS", cell("after-skips", "Tests", 'H', 2));
        // Without a base URL a relative home URL cannot load, and the next spreadsheet still runs.
        spreadsheet("relative-no-base", settings("a.html", "No", "No"), checkTitle);
        spreadsheet("after-no-base", settings(SITE + "/a.html", "No", "No"), checkTitle);
        printed = run("spreadsheets", "relative-no-base,after-no-base", "baseUrl", "");
        assertTrue(printed.contains("ERROR loading page: /a.html"), printed);
        assertEquals("PASS", cell("after-no-base", "Tests", 'H', 2));
    }
}
