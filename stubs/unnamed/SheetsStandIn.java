package unnamed;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Sheets API and Google sign-in, for tests and tries on
 * a machine without them; not part of the program. Each spreadsheet is a JSON
 * file {@code <id>.json} in a folder: {@code {"title": ..., "sheets": [{"title": ...,
 * "values": [[...], ...]}, ...]}}. It answers the calls that {@link SheetsClient}
 * makes: {@code GET /v4/spreadsheets/{id}}, {@code GET .../values:batchGet},
 * {@code POST .../values:batchUpdate} (saves the file), and {@code POST /token},
 * which gives any caller a bearer token. At start it writes a service-account
 * credentials file whose {@code token_uri} is its own.
 *
 * <p>Start by hand: {@code SheetsStandIn FOLDER [PORT [CREDENTIALS_FILE]]}.
 */
public class SheetsStandIn {
    private static final Pattern PATH = Pattern.compile("/v4/spreadsheets/([^/]+)(/values:(batchGet|batchUpdate))?");
    private static final Pattern CELL = Pattern.compile("([A-Z]+)([0-9]+)");
    private final Path folder;
    private final HttpServer server;

    /** Starts serving the spreadsheets in {@code folder} on {@code port} (0 for any free port). */
    public SheetsStandIn(Path folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the root URL to give as {@code sheets.rootUrl} */
    public String rootUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Writes a service-account credentials file, with a fresh key, that signs in here. */
    public void writeCredentials(Path file) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        JsonObject credentials = new JsonObject();
        credentials.addProperty("type", "service_account");
        credentials.addProperty("project_id", "standin");
        credentials.addProperty("private_key_id", "standin");
        credentials.addProperty("private_key", key);
        credentials.addProperty("client_email", "runner@standin.local");
        credentials.addProperty("client_id", "1");
        credentials.addProperty("token_uri", rootUrl() + "token");
        Files.writeString(file, credentials.toString());
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/token")) {
                respond(exchange, 200, "{\"access_token\": \"standin\", \"token_type\": \"Bearer\", \"expires_in\": 3600}");
                return;
            }
            Matcher m = PATH.matcher(path);
            Path file = m.matches() ? folder.resolve(m.group(1) + ".json") : null;
            if (file == null || !Files.exists(file)) {
                respond(exchange, 404, "{\"error\": {\"code\": 404, \"message\": \"Requested entity was not found.\", \"status\": \"NOT_FOUND\"}}");
                return;
            }
            JsonObject spreadsheet = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject answer = new JsonObject();
            answer.addProperty("spreadsheetId", m.group(1));
            if (m.group(3) == null) {
                answer.add("properties", properties("title", spreadsheet.get("title").getAsString(), -1));
                JsonArray sheets = new JsonArray();
                JsonArray all = spreadsheet.getAsJsonArray("sheets");
                for (int i = 0; i < all.size(); i++) {
                    JsonObject sheet = new JsonObject();
                    sheet.add("properties", properties("title", title(all.get(i)), i));
                    sheets.add(sheet);
                }
                answer.add("sheets", sheets);
            } else if (m.group(3).equals("batchGet")) {
                JsonArray ranges = new JsonArray();
                for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                    if (!param.startsWith("ranges=")) continue;
                    String range = URLDecoder.decode(param.substring(7), StandardCharsets.UTF_8);
                    JsonObject sheet = sheet(spreadsheet, range.split("!")[0]);
                    JsonObject valueRange = new JsonObject();
                    valueRange.addProperty("range", range);
                    valueRange.addProperty("majorDimension", "ROWS");
                    if (sheet.getAsJsonArray("values").size() > 0) valueRange.add("values", sheet.get("values"));
                    ranges.add(valueRange);
                }
                answer.add("valueRanges", ranges);
            } else {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
                JsonObject request = JsonParser.parseString(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                int cells = 0;
                for (JsonElement data : request.getAsJsonArray("data")) {
                    String range = data.getAsJsonObject().get("range").getAsString();
                    int bang = range.lastIndexOf('!');
                    Matcher cell = CELL.matcher(range.substring(bang + 1));
                    if (!cell.matches()) throw new IllegalArgumentException("Unsupported range " + range);
                    int col = 0;
                    for (char c : cell.group(1).toCharArray()) col = col * 26 + c - 'A' + 1;
                    JsonArray rows = sheet(spreadsheet, range.substring(0, bang)).getAsJsonArray("values");
                    JsonArray values = data.getAsJsonObject().getAsJsonArray("values");
                    for (int r = 0; r < values.size(); r++) {
                        JsonArray cellsIn = values.get(r).getAsJsonArray();
                        for (int c = 0; c < cellsIn.size(); c++) {
                            set(rows, Integer.parseInt(cell.group(2)) - 1 + r, col - 1 + c, cellsIn.get(c));
                            cells++;
                        }
                    }
                }
                Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(spreadsheet));
                answer.addProperty("totalUpdatedCells", cells);
            }
            respond(exchange, 200, answer.toString());
        } catch (Exception e) {
            respond(exchange, 400, "{\"error\": {\"code\": 400, \"message\": \"" + e.toString().replace("\"", "'") + "\", \"status\": \"INVALID_ARGUMENT\"}}");
        }
    }

    private static JsonObject properties(String name, String value, int index) {
        JsonObject properties = new JsonObject();
        properties.addProperty(name, value);
        if (index >= 0) {
            properties.addProperty("sheetId", index);
            properties.addProperty("index", index);
        }
        return properties;
    }

    private static String title(JsonElement sheet) {
        return sheet.getAsJsonObject().get("title").getAsString();
    }

    /** @return the sheet named by an A1 sheet part, quoted ({@code 'It''s'}) or not */
    private static JsonObject sheet(JsonObject spreadsheet, String name) {
        if (name.startsWith("'")) name = name.substring(1, name.length() - 1).replace("''", "'");
        for (JsonElement sheet : spreadsheet.getAsJsonArray("sheets")) {
            if (title(sheet).equals(name)) {
                if (!sheet.getAsJsonObject().has("values")) sheet.getAsJsonObject().add("values", new JsonArray());
                return sheet.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("Unable to parse range: " + name);
    }

    private static void set(JsonArray rows, int row, int col, JsonElement value) {
        while (rows.size() <= row) rows.add(new JsonArray());
        JsonArray cells = rows.get(row).getAsJsonArray();
        while (cells.size() <= col) cells.add("");
        cells.set(col, value);
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the stand-in and prints the system properties that point the program at it. */
    public static void main(String[] args) throws Exception {
        SheetsStandIn standIn = new SheetsStandIn(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        Path credentials = args.length > 2 ? Paths.get(args[2]) : Files.createTempFile("standin-credentials", ".json");
        standIn.writeCredentials(credentials);
        System.out.println("Sheets stand-in serving " + args[0] + ": -Dsheets.rootUrl=" + standIn.rootUrl()
                + " -Dsheets.credentials=" + credentials.toAbsolutePath());
    }
}
