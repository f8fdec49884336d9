package unnamed;

import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.util.List;

import org.openqa.selenium.WebDriver;

/**
 * Everything one test step needs: the browser, the file and sheet it comes
 * from, where its result is written back and tallied, and the run settings.
 */
public class TestContext {
    private final WebDriver driver;
    private final String browser;
    private final String filename;
    private final String homeUrl;
    private final Spreadsheet spreadsheet;
    private final Sheet sheet;
    /**
     * Shared by every row of the sheet. Row 0's width sets the column that results are written
     * back to.
     */
    private final List<List<Object>> sheetRows;
    /**
     * Shared by every step of the file and appended to from parallel rows. Writers lock on the
     * list itself.
     */
    private final List<ValueRange> writeBack;
    private final TestRow row;
    /**
     * Null when the step's key is not tallied, and readers check for that.
     */
    private final SheetResult sheetResult;
    /**
     * Shared across the run, so a viewport change is seen by every step holding these settings.
     */
    private final RunSettings settings;
    private final FileReport report;

    /**
     * @param driver      the browser the step runs in
     * @param browser     the browser's label
     * @param filename    the spreadsheet's title
     * @param homeUrl     the file's home URL
     * @param spreadsheet the spreadsheet
     * @param sheet       the sheet the row belongs to
     * @param sheetRows   the sheet's rows, row 0 being its header
     * @param writeBack   the ranges to write back once the file has finished
     * @param row         the step
     * @param sheetResult the tally of the step's object key, may be {@code null}
     * @param settings    the run settings
     * @param report      the file's report
     */
    public TestContext(WebDriver driver, String browser, String filename, String homeUrl,
                       Spreadsheet spreadsheet, Sheet sheet, List<List<Object>> sheetRows,
                       List<ValueRange> writeBack, TestRow row, SheetResult sheetResult,
                       RunSettings settings, FileReport report) {
        // The lists and objects are kept as given, not copied, so changes made through them are
        // shared with everyone holding them.
        this.driver = driver;
        this.browser = browser;
        this.filename = filename;
        this.homeUrl = homeUrl;
        this.spreadsheet = spreadsheet;
        this.sheet = sheet;
        this.sheetRows = sheetRows;
        this.writeBack = writeBack;
        this.row = row;
        this.sheetResult = sheetResult;
        this.settings = settings;
        this.report = report;
    }

    /** @return the browser the step runs in */
    public WebDriver getDriver() { return driver; }

    /** @return the browser's label */
    public String getBrowser() { return browser; }

    /** @return the spreadsheet's title */
    public String getFilename() { return filename; }

    /** @return the file's home URL */
    public String getHomeUrl() { return homeUrl; }

    /** @return the spreadsheet */
    public Spreadsheet getSpreadsheet() { return spreadsheet; }

    /** @return the sheet the row belongs to */
    public Sheet getSheet() { return sheet; }

    /** @return the sheet's rows, row 0 being its header */
    public List<List<Object>> getSheetRows() { return sheetRows; }

    /** @return the ranges to write back once the file has finished */
    public List<ValueRange> getWriteBack() { return writeBack; }

    /** @return the step */
    public TestRow getRow() { return row; }

    /** @return the tally of the step's object key, may be {@code null} */
    public SheetResult getSheetResult() { return sheetResult; }

    /** @return the run settings */
    public RunSettings getSettings() { return settings; }

    /** @return the file's report */
    public FileReport getReport() { return report; }
}
