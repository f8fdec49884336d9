package unnamed;

import java.util.List;

/**
 * Reads cells of sheet rows as text, and decides whether a row runs at the
 * current viewport.
 */
public class SheetCells {

    /** @return the cell's text, or {@code ""} for {@code null} */
    public static String asText(Object cell) {
        return cell == null ? "" : cell.toString();
    }

    /** @return the text of cell {@code i} of {@code row}, or {@code ""} past the row's end */
    public static String cellText(List<Object> row, int i) {
        // A null row or an index past the row's end gives "", so short sheet rows never throw.
        return row == null || i >= row.size() ? "" : asText(row.get(i));
    }

    /**
     * Viewport flags {@code m}, {@code t} and {@code d} (mobile, tablet,
     * desktop) limit a row to those viewports; a row naming none runs at
     * every viewport.
     *
     * @param ctx   the step's context, whose settings hold the current viewport
     * @param flags the row's flags, in lower case
     * @return whether the row runs at the current viewport
     */
    public static boolean shouldRun(TestContext ctx, String flags) {
        // A letter anywhere in the flags counts, so "xm" runs only on mobile. Flags without m, t
        // or d, like "x" alone, leave the row running everywhere.
        if (!flags.contains("m") && !flags.contains("t") && !flags.contains("d")) return true;
        switch (ctx.getSettings().getViewport()) {
            case MOBILE: return flags.contains("m");
            case TABLET: return flags.contains("t");
            // DESKTOP, the default viewport.
            default: return flags.contains("d");
        }
    }
}
