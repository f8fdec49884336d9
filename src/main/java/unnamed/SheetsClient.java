package unnamed;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Google Sheets API client of the run: signs in with a service account,
 * then reads spreadsheets and writes results back.
 *
 * <p>System property {@code sheets.credentials} names the service-account
 * credentials file and {@code sheets.rootUrl} the API's root URL.
 */
public class SheetsClient {
    /**
     * Captures the path segment after "/spreadsheets/d/" up to the next /, ? or #, e.g.
     * ".../spreadsheets/d/abc123/edit" gives "abc123".
     */
    private static final Pattern URL_ID = Pattern.compile("/spreadsheets/d/([^/?#]+)");
    /**
     * Set only by authenticate. It stays null when sign-in fails, and every request below needs
     * it.
     */
    private static Sheets service;

    /**
     * Signs in and builds the Sheets service; a failure is reported as fatal.
     *
     * @param reporter sink for the failure
     */
    public static void authenticate(TestReporter reporter) {
        // The default path is relative to the working folder.
        String path = System.getProperty("sheets.credentials", "application - Example Web Automator/credentials.json");
        try (InputStream in = new FileInputStream(path)) {
            // The SPREADSHEETS scope allows both reading sheets and writing results back.
            GoogleCredentials credentials = GoogleCredentials.fromStream(in).createScoped(SheetsScopes.SPREADSHEETS);
            service = new Sheets.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                    new HttpCredentialsAdapter(credentials))
                    .setRootUrl(System.getProperty("sheets.rootUrl", Sheets.DEFAULT_ROOT_URL))
                    .setApplicationName("Example Web Automator")
                    .build();
        } catch (Exception e) {
            // Reported as fatal rather than thrown. Nothing here stops the caller.
            reporter.reportFatal("FATAL GOOGLE SHEETS SIGN-IN ERROR: " + e);
        }
    }

    /** @return the IDs of {@code idsOrUrls}: spreadsheet URLs turned into their IDs, plain IDs kept */
    public static List<String> resolveIds(List<String> idsOrUrls) {
        List<String> ids = new ArrayList<>();
        for (String value : idsOrUrls) {
            Matcher m = URL_ID.matcher(value);
            // find allows the pattern anywhere in the value. A value without it is kept unchanged
            // as an ID.
            ids.add(m.find() ? m.group(1) : value);
        }
        return ids;
    }

    /** @return the spreadsheet with its title and sheets */
    public static Spreadsheet getSpreadsheet(String id) throws IOException {
        return service.spreadsheets().get(id).execute();
    }

    /** @return one value range per sheet, in sheet order */
    public static List<ValueRange> getValues(Spreadsheet spreadsheet) throws IOException {
        List<String> ranges = new ArrayList<>();
        for (Sheet sheet : spreadsheet.getSheets()) {
            // A sheet title alone, with no cell range, asks for all of that sheet's values.
            ranges.add(quote(sheet.getProperties().getTitle()));
        }
        // The API returns value ranges in request order, so entry i belongs to sheet i.
        return service.spreadsheets().values().batchGet(spreadsheet.getSpreadsheetId())
                .setRanges(ranges).execute().getValueRanges();
    }

    /** Writes {@code ranges} into the spreadsheet in one request. */
    public static void writeBack(Spreadsheet spreadsheet, List<ValueRange> ranges) throws IOException {
        // RAW stores the values as given, so "PASS" is never parsed as a formula or number.
        BatchUpdateValuesRequest request = new BatchUpdateValuesRequest().setValueInputOption("RAW").setData(ranges);
        service.spreadsheets().values().batchUpdate(spreadsheet.getSpreadsheetId(), request).execute();
    }

    /** @return the sheet title quoted for an A1 range, such as {@code 'It''s'} */
    static String quote(String title) {
        // Quotes inside a title are doubled, as A1 notation requires.
        return "'" + title.replace("'", "''") + "'";
    }

    /** @return how many rows from the top have a non-blank cell {@code col}; {@code null} rows have none */
    public static int countRows(List<List<Object>> rows, int col) {
        int n = 0;
        while (rows != null && n < rows.size() && !SheetCells.cellText(rows.get(n), col).isBlank()) n++;
        return n;
    }

    /** @return the row's cells for a label, such as {@code " (alice, pw1)"}, or {@code ""} for none */
    public static String describeRow(List<Object> row) {
        List<String> cells = new ArrayList<>();
        for (Object cell : row) cells.add(SheetCells.asText(cell));
        // An empty row gives "" so labels get no empty parentheses.
        return cells.isEmpty() ? "" : " (" + String.join(", ", cells) + ")";
    }
}
