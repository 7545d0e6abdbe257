/*
 * Fills the bot panel's list with rows built from BotClient state and turns clicks or pad presses
 * on those rows into actions. drawStrip paints the tab strip and the panel background, and tabAt
 * maps a point on the strip back to a tab id. draw asks for status at most every five seconds
 * while it is drawn, rebuilds the list and paints it. click and activate both resolve to an id for
 * press, which opens the bot window or sends "off"; rows with no action carry ID_INERT. The row
 * count and texts follow BotClient.isOn, so the Stop row exists only while the bot is on.
 */
package orsc.bot;

import orsc.graphics.gui.Panel;
import orsc.mudclient;

/**
 * The client's bot options, held in their own panel on the tab strip.
 *
 * Rows:
 *
 *   Open bot window  opens the bot window.
 *   Bot on/off       reports the state.
 *   Job              what is running, or none.
 *   Time left        refreshed while the tab is on screen.
 *   Stop the bot     only while the bot is on.
 *
 * A click is read back with getControlSelectedListIndex and then getControlSelectedListInt on
 * the index it returned, so a row acts only by its own id.
 */
public final class BotTab {
    // The tab id of the bot panel.
    public static final int TAB = 3;

    private static final int ROW_OPEN = 0;
    private static final int ROW_STATE = 1;
    private static final int ROW_JOB = 2;
    private static final int ROW_TIME = 3;
    /**
     * The fifth row, present only when rowCount returns 5.
     */
    private static final int ROW_STOP = 4;

    /**
     * Stored with each list entry and read back in click, so an action follows the entry clicked
     * rather than its position.
     */
    private static final int ID_OPEN = 900;
    private static final int ID_STOP = 901;

    /** Id of a row with no action. */
    private static final int ID_INERT = 999;

    /** Re-asked this often while the tab is on screen, and not otherwise. */
    private static final long REFRESH_INTERVAL_MS = 5000;

    // The row wearing the pad arrow, or -1.
    private static int padRow = -1;
    /**
     * Starts at 0, so the first draw always asks for status.
     */
    private static long lastRefreshMs;

    /*
     * The tabs on the strip, and the name painted on each one.
     */
    static final int[] STRIP = {0, 1, TAB, 4};
    static final String[] STRIP_NAMES = {"Social", "General", "Bot", "GFX+"};

    /**
     * Fonts tried for the strip, largest first; the first one in which all names fit is used.
     */
    private static final int[] STRIP_FONTS = {4, 2, 1};

    private BotTab() {
    }

    /**
     * Paints the tab strip and the panel background below it.
     */
    public static void drawStrip(
            final mudclient client,
            int x,
            int y,
            short width,
            int chosen,
            int unchosen,
            int tab) {
        // With a width of 196 each cell is 49 pixels.
        int cell = width / STRIP.length;

        // A name too wide for its cell steps the size down, and the size has to hold for all names.
        int font = 1;
        // A font fits when every name leaves at least 4 pixels spare in its cell; if none fits,
        // font stays 1.
        for (int f : STRIP_FONTS) {
            boolean fits = true;
            for (String name : STRIP_NAMES) {
                fits &= client.getSurface().stringWidth(f, name) <= cell - 4;
            }
            if (fits) {
                font = f;
                break;
            }
        }

        for (int i = 0; i < STRIP.length; i++) {
            int cellX = i * cell + x;

            // Integer division leaves a remainder, and the last cell reaches the strip's right
            // edge instead of leaving a sliver of empty strip beyond it.
            int cellWidth = (i == STRIP.length - 1) ? width - i * cell : cell;

            // The strip is drawn in the 25 pixels above y, with the chosen tab in the chosen
            // colour.
            client.getSurface().drawBoxAlpha(cellX, y - 25, cellWidth, 24, tab == STRIP[i] ? chosen : unchosen, 128);

            if (i > 0) {
                // Separators go only between cells, none at the left edge.
                client.getSurface().drawLineVert(cellX, y - 25, 0, 24);
            }
            client.getSurface()
                    .drawColoredStringCentered(cellX + cellWidth / 2, STRIP_NAMES[i], 0, 0, font, y - 9);
        }

        /*
         * The line under the strip, then the panel background in two shades of grey.
         */
        client.getSurface().drawLineHoriz(x, y - 1, width, 0);
        // The panel is a 200-pixel area and a 40-pixel band below it, each filled with a grey from
        // buildGrey.
        client.getSurface().drawBoxAlpha(x, y, width, 200, buildGrey (181), 160);
        client.getSurface().drawBoxAlpha(x, y + 200, width, 40, buildGrey (201), 160);
    }

    /**
     * The tab under a point on the strip, clamped to the first and last cell.
     */
    public static int tabAt(int relativeX, int width) {
        int cell = width / STRIP.length;
        // With a width of 196, x 120 gives 120 / 49 = 2, the bot tab; points in the remainder past
        // the last cell clamp to it.
        int i = Math.max(0, Math.min(STRIP.length - 1, relativeX / cell));
        return STRIP[i];
    }

    /**
     * Paints the tab's contents on the shared panel.
     */
    public static void draw(final mudclient client, final int baseX, final short boxWidth, final int x, final int y) {
        // Runs before the panel check, so status may be asked for even when there is no panel to
        // draw.
        refreshIfStale(client);

        final Panel panel = client.botSettingsPanel();
        final int control = client.botSettingsControl();
        if (panel == null) return;

        // Clearing first drops the fifth entry when the row count falls from 5 to 4.
        panel.clearList(control);

        int row = 0;
        // Heading above the rows.
        client.getSurface().drawString("Bot", baseX + 3, y, 0, 1);
        for (int i = 0; i < BotTab.rowCount(); i++) {
            row = entry(
                    panel,
                    control,
                    row,
                    rowText(i),
                    BotTab.rowId(i));
        }
        panel.drawPanel();
    }

    private static final String PAD_FOCUS = " @cya@<";

    private static int entry(final Panel panel, final int control, int row, String label, final int id) {
        // The pad's row gets a cyan arrow appended to its label.
        panel.setListEntry(control, row, row == padRow ? label + PAD_FOCUS : label, id, null, null);
        return row + 1;
    }

    /** Marks the row the pad is on; an out-of-range row clears the mark. */
    public static void setPadRow(final int row) {
        // Bounded by the current rowCount, so row 4 is accepted only while the bot is on.
        padRow = (row >= 0 && row < rowCount()) ? row : -1;
    }

    /** Where the arrow rests, or -1 when no row has it. */
    public static int padRow() {
        return padRow;
    }

    public static void click(final mudclient client, final short boxWidth, final int x, final int y) {
        final Panel panel = client.botSettingsPanel();
        final int control = client.botSettingsControl();

        if (panel != null && client.mouseButtonClick == 1) {
            int selected = panel.getControlSelectedListIndex(control);
            // A negative index means no entry was selected.
            if (selected < 0) {
                return;
            }

            int id = panel.getControlSelectedListInt(control, selected);
            press(client, id);
        }
    }

    /**
     * What a row id does, shared by the panel click and the pad. Any other id does nothing.
     */
    private static void press(final mudclient client, final int id) {
        if (id == ID_OPEN) {
            BotWindow.open(client);
        } else if (id == ID_STOP) {
            BotClient.send(client, "off");
        }
    }

    /** Forces the next paint to refresh. */
    public static void invalidate() {
        // With 0 stored, the next draw finds at least REFRESH_INTERVAL_MS elapsed and refreshes.
        lastRefreshMs = 0;
    }

    /**
     * Asks for the status at most once per REFRESH_INTERVAL_MS, only while the tab is drawn.
     */
    private static void refreshIfStale(final mudclient client) {
        long now = System.currentTimeMillis();
        if ((now - lastRefreshMs) < REFRESH_INTERVAL_MS) {
            return;
        }
        lastRefreshMs = now;
        BotClient.refresh(client);
    }

    private static int buildGrey(final int level) {
        // Repeats one level in all three colour bytes: 181 gives 0xB5B5B5.
        return (level << 16) + (level << 8) + level;
    }

    // The tab's rows, asked by a pad as well as by the panel above.
    public static int rowCount() {
        return BotClient.isOn() ? 5 : 4;
    }

    /** The row's id, or an id no row can answer (ID_INERT) for a row with no action. */
    public static int rowId(final int row) {
        if (row == ROW_OPEN) {
            return ID_OPEN;
        }
        // The Stop row acts only while the bot is on; otherwise it is inert like the state, job
        // and time rows.
        if ((row == ROW_STOP) && BotClient.isOn()) {
            return ID_STOP;
        }
        return ID_INERT;
    }

    public static boolean rowActionable(final int row) {
        return rowId(row) != ID_INERT;
    }

    public static void activate(final mudclient client, final int row) {
        press(client, rowId(row));
    }

    private static String rowText(final int row) {
        switch (row) {
            case ROW_OPEN:
                return "@gre@Open bot window";
            case ROW_STATE:
                return BotClient.isOn() ? ("@whi@Bot - @gre@ON") : ("@whi@Bot - @red@off");
            case ROW_JOB:
                return "@whi@Job - @yel@" + (BotClient.isOn() ? BotClient.runLabel() : ("none"));
            case ROW_TIME:
                // Shows "..." until the status is known, while rowLabel always shows the figure.
                return BotClient.isKnown()
                        ? ("@whi@Time left today - @yel@" + BotClient.describe(BotClient.remainingMs()))
                        : ("@whi@Time left today - @yel@...");
            // Covers ROW_STOP and any number past it.
            default:
                return "@red@Stop the bot";
        }
    }

    /** Same rows, no colour tags: what the pad paints. */
    public static String rowLabel(final int row) {
        switch (row) {
            case ROW_OPEN:
                return "Open bot window";
            case ROW_STATE:
                return BotClient.isOn() ? ("Bot ON") : ("Bot off");
            case ROW_JOB:
                return "Job " + (BotClient.isOn() ? BotClient.runLabel() : ("none"));
            case ROW_TIME:
                return "Time left " + BotClient.describe(BotClient.remainingMs());
            default:
                return "Stop the bot";
        }
    }
}
