package unnamed;

import com.google.api.services.sheets.v4.model.ValueRange;

import java.util.Collections;
import java.util.List;

/**
 * Queues a step's or data row's result for write-back: the cell beside the
 * row, in the column after the sheet's header row.
 */
public class ResultWriter {
    /** How many write-backs are under way. */
    public static int activeWrites = 0;

    /**
     * Adds the result cell to the context's write-back list.
     *
     * @param ctx      the step or data row, with its sheet, rows and write-back list
     * @param reporter sink for an unknown code
     * @param code     1 for {@code PASS}, 2 for {@code FAIL}, 3 for {@code ERROR}
     */
    public static void record(TestContext ctx, TestReporter reporter, int code) {
        // Codes outside 1..3 are reported and nothing is queued.
        if (code < 1 || code > 3) {
            reporter.reportError("Unknown result code " + code + " for row " + ctx.getRow().getRowNumber());
            return;
        }
        String value = new String[] {"PASS", "FAIL", "ERROR"}[code - 1];
        // The result column is the header row's width, i.e. the first column right of the header.
        // A 3-cell header gives index 3, column D, so row 7 writes to D7.
        String range = SheetsClient.quote(ctx.getSheet().getProperties().getTitle()) + "!"
                + columnName(ctx.getSheetRows().get(0).size()) + ctx.getRow().getRowNumber();
        List<ValueRange> writeBack = ctx.getWriteBack();
        // Parallel rows share this list, so appends lock on the list itself.
        synchronized (writeBack) {
            writeBack.add(new ValueRange().setRange(range).setValues(
                    Collections.singletonList(Collections.singletonList(value))));
        }
    }

    /** @return the A1 name of the 0-based column {@code index} */
    private static String columnName(int index) {
        String name = "";
        // Bijective base 26: index 0 gives A, 25 gives Z, 26 gives AA, 27 gives AB.
        for (int n = index + 1; n > 0; n = (n - 1) / 26) name = (char) ('A' + (n - 1) % 26) + name;
        return name;
    }
}
