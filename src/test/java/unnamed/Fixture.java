package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Test helper: the Sheets stand-in and a page server started in-process,
 * spreadsheets written for the stand-in, and runs started as {@link Main} does.
 */
class Fixture {
    static final Path SHEETS;
    static final Map<String, String> PAGES = new HashMap<>();
    static final String SITE;
    static final List<Object> HEADER = row("Step", "Object", "Action", "Value", "Inner text", "Expected", "Flags");

    static {
        try {
            SHEETS = Files.createTempDirectory("sheets");
            SheetsStandIn standIn = new SheetsStandIn(SHEETS, 0);
            Path credentials = SHEETS.resolveSibling(SHEETS.getFileName() + "-credentials.json");
            standIn.writeCredentials(credentials);
            System.setProperty("sheets.rootUrl", standIn.rootUrl());
            System.setProperty("sheets.credentials", credentials.toString());
            HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            site.createContext("/", exchange -> {
                String html = PAGES.get(exchange.getRequestURI().getPath());
                byte[] bytes = (html == null ? "<title>Not found</title>" : html).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(html == null ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            site.start();
            PAGES.put("/a.html", "<title>Page A</title><h1>Welcome</h1><input id='name'>"
                    + "<button onclick=\"document.querySelector('p').textContent='Hello, '+document.querySelector('#name').value\">Greet</button><p></p>");
            SITE = "http://localhost:" + site.getAddress().getPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static List<Object> row(Object... cells) {
        return Arrays.asList(cells);
    }

    /** @return a settings sheet with B1 to B3 */
    static Map<String, Object> settings(String homeUrl, String restart, String testData) {
        return sheet("Settings", row("Home URL", homeUrl), row("Restart browser", restart), row("Test data", testData));
    }

    static Map<String, Object> sheet(String title, List<?>... rows) {
        return Map.of("title", title, "values", Arrays.asList(rows));
    }

    /** Writes spreadsheet {@code id}, titled the same, for the stand-in. */
    @SafeVarargs
    static String spreadsheet(String id, Map<String, Object>... sheets) throws Exception {
        Files.writeString(SHEETS.resolve(id + ".json"), new Gson().toJson(Map.of("title", id, "sheets", sheets)));
        return id;
    }

    /** @return cell {@code col}{@code row} (1-based) of the stand-in's sheet, or {@code null} when unset */
    static String cell(String id, String sheet, char col, int row) throws Exception {
        for (JsonElement s : JsonParser.parseString(Files.readString(SHEETS.resolve(id + ".json"))).getAsJsonObject().getAsJsonArray("sheets")) {
            if (!s.getAsJsonObject().get("title").getAsString().equals(sheet)) continue;
            JsonArray rows = s.getAsJsonObject().getAsJsonArray("values");
            if (rows.size() < row) return null;
            JsonArray cells = rows.get(row - 1).getAsJsonArray();
            return cells.size() <= col - 'A' ? null : cells.get(col - 'A').getAsString();
        }
        throw new IllegalArgumentException(sheet);
    }

    /** Runs the run file's {@code keys} (pairs) as {@link Main} does, with write-back on; @return what it printed */
    static String run(String... keys) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("baseUrl", SITE);
        properties.setProperty("files", "headless:all");
        properties.setProperty("writeBack", "true");
        for (int i = 0; i < keys.length; i += 2) properties.setProperty(keys[i], keys[i + 1]);
        Path file = Files.createTempFile(SHEETS, "run", ".properties");
        try (var out = Files.newBufferedWriter(file)) {
            properties.store(out, null);
        }
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream both = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        try {
            Main.main(new String[] {file.toString()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        System.out.print(text);
        return text;
    }

    /** @return the text of the newest file in {@code folder} whose name starts with {@code prefix} */
    static String newest(Path folder, String prefix) throws Exception {
        try (var files = Files.list(folder)) {
            Path file = files.filter(f -> f.getFileName().toString().startsWith(prefix))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified())).orElseThrow();
            return Files.readString(file);
        }
    }
}
