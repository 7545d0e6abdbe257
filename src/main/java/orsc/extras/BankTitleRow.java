/*
 * Lays out the bank title row in panel coordinates. It works out where the counters start from
 * their drawn widths, where the wealth box goes, what wealth text to draw, and whether the wealth
 * box may show without running into the title. Each frame the title reports its drawn extent
 * through drawn() and the layout records the wealth box through wealthAt(). wealthShows() then
 * compares the two and clears the title reach for the next frame.
 */
package orsc.extras;

import java.util.Locale;

/**
 * The bank title row: the title text, the Have / Limit counters and the
 * wealth label, in panel coordinates. The counters are anchored on the
 * right, at {@link #COUNT_RIGHT}, or {@link #GAP} short of
 * {@link #PRESETS_LEFT} when the presets are shown.
 */
public final class BankTitleRow {

    /** Where the title's own text is drawn. */
    public static final int NAME_X = 7;
    public static final int NAME_Y = 15;
    /** Right edge of the counters without the presets. */
    public static final int COUNT_RIGHT = 410;
    /** Left edge of the presets; the counters end {@link #GAP} before it. */
    public static final int PRESETS_LEFT = 346;
    /** The panel's close X. */
    public static final int CLOSE_X = 420;
    /** Space between neighbouring labels. */
    public static final int GAP = 10;
    /** Space after the Have drawing before the line. */
    public static final int LINE_PAD = 4;

    private BankTitleRow() {}

    /** Offset of the line after the Have drawing, given its width. */
    public static int lineOffset(final int haveWidth) {
        return haveWidth + LINE_PAD;
    }

    /** Offset of the Limit drawing, given the Have drawing's width. */
    public static int maxOffset(final int haveWidth) {
        // The Limit drawing starts 8 past the end of the Have drawing, which is 4 beyond the line
        // at LINE_PAD.
        return haveWidth + 8;
    }

    /** Width of the counters given the Have and Limit drawings' widths. */
    public static int width(final int haveWidth, final int maxWidth) {
        return maxOffset(haveWidth) + maxWidth;
    }

    /** Left edge of the counters without the presets. */
    public static int countStart(final int haveWidth, final int maxWidth) {
        return COUNT_RIGHT - width(haveWidth, maxWidth);
    }

    /** Left edge of the counters, with or without the presets. */
    public static int countStart(final int haveWidth, final int maxWidth,
                                 final boolean presets) {
        // Example: a Have drawing 30 wide and a Limit drawing 40 wide give a width of 78. Without
        // presets the counters start at 410 - 78 = 332; with presets they start at 346 - 10 - 78 =
        // 258.
        return (presets ? PRESETS_LEFT - GAP : COUNT_RIGHT) - width(haveWidth, maxWidth);
    }

    /** The wealth label, shortened when the presets take room. */
    public static String wealthLabel(final boolean presets) {
        return presets ? "Wealth: " : "Total wealth: ";
    }

    /** Left edge of the wealth box: {@link #GAP} before the counters as laid
     *  out beside the presets. */
    public static int wealthStart(final int wealthWidth, final int haveWidth,
                                  final int maxWidth) {
        // Always measured against the presets layout. With a 60-wide wealth box and the widths
        // above, it starts at 258 - 10 - 60 = 188.
        return countStart(haveWidth, maxWidth, true) - GAP - wealthWidth;
    }

    public static String wealthText(final boolean presets, final long gp) {
        // The long form prints the full figure without grouping; the short form comes from
        // shortWealth.
        return (presets ? shortWealth(gp) : "Total wealth: " + gp) + " gp";
    }

    /**
     * Shortened wealth: the full figure with grouping below 100K, whole K
     * below 1M, tenths of M below 1B and tenths of B after; a ".0" is dropped.
     */
    static String shortWealth(final long gp) {
        // Negative amounts also fall here and are printed with grouping.
        if (gp < 100_000) {
            return String.format(Locale.ROOT, "%,d", gp);
        }
        if (gp < 1_000_000) {
            return (gp / 1_000) + "K";
        }
        if (gp < 1_000_000_000) {
            // Dividing by 100,000 gives tenths of a million: 1,250,000 becomes 12, shown as 1.2M,
            // and 3,000,000 becomes 30, shown as 3M. The remainder is truncated, not rounded.
            return tenths(gp / 100_000) + "M";
        }
        return tenths(gp / 100_000_000) + "B";
    }

    /** A tenths value as a decimal, with a ".0" dropped. */
    private static String tenths(final long t) {
        return t % 10 == 0 ? Long.toString(t / 10) : (t / 10) + "." + (t % 10);
    }

    // What the title and the wealth box reported this frame.
    private static int nameRight = 0;
    private static String wealth = null;
    private static int wealthX = 0;

    /** Text drawn in the row reports itself; only the title's reach is kept. */
    public static void drawn(final int relX, final int relY, final int width) {
        if (relX == NAME_X && relY == NAME_Y) {
            // Only text drawn at the title's exact position counts. The furthest right edge among
            // those calls is kept until wealthShows() clears it.
            nameRight = Math.max(nameRight, relX + width);
        }
    }

    /** The wealth box laid out this frame, for {@link #wealthShows()} to test
     *  against the title's reach. */
    public static void wealthAt(final String text, final int relX) {
        wealth = text;
        wealthX = relX;
    }

    /** The wealth text laid out this frame. */
    public static String wealthText() {
        return wealth;
    }

    /** Left edge of the laid-out wealth box. */
    public static int wealthX() {
        return wealthX;
    }

    /**
     * Whether the wealth box may show: it was laid out and the title's
     * reported reach ends clear of its left edge. Resets the reach for the
     * next frame.
     */
    public static boolean wealthShows() {
        final boolean shows = wealth != null && fits(nameRight, wealthX);
        // The wealth text and position are not cleared, so they stay until the next wealthAt().
        nameRight = 0;
        return shows;
    }

    /** The reach test: no title reported, or it ends at least {@link #GAP}
     *  before the wealth box. */
    public static boolean fits(final int nameEnd, final int wealthLeft) {
        return nameEnd == 0 || nameEnd + GAP <= wealthLeft;
    }
}
