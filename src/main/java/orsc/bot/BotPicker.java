/*
 * Draws a centred overlay listing the targets held by BotClient, with a Cancel row at the end, and
 * turns the chosen row into a command sent through BotClient.send. open clears old picks, shows
 * the overlay and asks for "targets". onRender pumps BotClient, paints the box, stores its
 * geometry and passes left clicks to handleMouse; keyboard callers use moveFocus and activate.
 * Both paths end in press, which sends "kind arg" for a target row and closes the overlay in every
 * case. While the bot window is open, onRender draws that window instead and hides the overlay.
 */
package orsc.bot;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * Shared target picker: one overlay listing reachable targets, Up/Down to move,
 * Enter to act (Cancel closes). The overlay sends the chosen target itself, from the action kind
 * and arg the line carried, so a consumer never wires the send.
 */
public final class BotPicker {

    private static final String CANCEL = "Cancel";
    private static final int ROW_HEIGHT = 13;
    /* Highlight of the row under the cursor. */
    private static final int PICKED = 0x00ff66;
    private static final int TEXT = 0xffffff;
    private static final int DIM = 0x6a6a72;
    private static final int EDGE = 0x8899aa;
    private static final int PANEL = 0x0a0a14;
    private static final int FONT = 1;
    /* Each kind of listing gets its own explanation when it is empty. */
    private static final String NOTHING_HERE = "Nothing in reach.";
    private static final String NOTHING_CHEST = "No chest beside you that can be thieved.";
    private static final String NOTHING_POCKET = "Nobody near you whose pocket can be picked.";
    /* "none" means the picker was opened with no kind of target to aim at. */
    private static final String NOTHING_MODE = "Pick the Chest Thief or the Pickpocket first.";

    /** The box last painted, in screen space, so a click on the canvas can be answered. */
    private static int boxX;
    /**
     * Written by onRender just before the rows are drawn and read by handleMouse in the same call;
     * they are 0 until the first paint.
     */
    private static int boxY;
    private static int boxWidth;
    private static int firstRowY;

    /**
     * A row index that counts the Cancel row; open, close and show all reset it to 0.
     */
    private static int focus;
    private static boolean visible;

    private BotPicker() {}

    public static void open(final mudclient client) {
        BotClient.clearPick();
        focus = 0;
        visible = true;
        BotClient.send(client, "targets");
    }

    public static void close() {
        visible = false;
        focus = 0;
        BotClient.clearPick();
    }

    /* Shows the picker without asking for targets; nothing is sent. */
    static void show() {
        focus = 0;
        visible = true;
    }

    public static boolean isVisible() {
        // Also true while the bot window is open, so it covers both overlays, while isPicking
        // covers only this one.
        return visible || BotWindow.isOpen();
    }

    /** The canvas menu specifically, not the bot window. */
    public static boolean isPicking() {
        return visible;
    }

    /** Every candidate plus the Cancel row, which always acts by closing. */
    public static int rowCount() {
        // Never below 1, so moveFocus always has a row to land on and never takes % 0.
        return BotClient.pickCount() + 1;
    }

    /** Whether a row holds a target rather than Cancel. */
    private static boolean isCandidate(int row) {
        return row >= 0 && row < BotClient.pickCount();
    }

    public static int focus() {
        return focus;
    }

    public static void moveFocus(final int delta) {
        final int rows = rowCount();
        // With 2 targets there are 3 rows, so from focus 0 a delta of -1 gives (-1 % 3 + 3) % 3 =
        // 2, the Cancel row.
        focus = ((focus + delta) % rows + rows) % rows;
    }

    public static void activate(final mudclient client) {
        press(client, focus);
    }

    /**
     * Answers one row: the keyboard path (activate) and the mouse both end here, so Cancel
     * and the acting rows are decided in one place.
     */
    private static void press(final mudclient client, final int row) {
        // The Cancel row, and any row past the list, close without sending.
        if (!isCandidate(row)) {
            close();
            return;
        }
        String arg = BotClient.pickArg(row);

        if (arg == null || arg.isEmpty()) {
            close();
            return;
        }

        String kind = BotClient.pickKind();
        // For kind "chest" and arg "613 568" the line sent is "chest 613 568"; an empty or "none"
        // kind sends nothing, and the row only closes.
        if (kind != null && !kind.isEmpty() && !"none".equals(kind)) {
            BotClient.send(client, kind + " " + arg);
        }
        // close also clears the picks, so the list must be asked for again through open.
        close();
    }

    public static void onRender(final mudclient client) {
        if (client == null) {
            return;
        }

        /* While the bot window is open it takes the place of the canvas picker. */
        if (BotWindow.isOpen()) {
            // Clearing visible means the picker does not reappear with old rows when the window
            // later closes.
            visible = false;
            BotWindow.render(client);
            return;
        }
        if (!visible) {
            return;
        }

        /* Pumped here so the consumer never has to. */
        BotClient.pump(client);

        final MudClientGraphics surface = client.getSurface();
        if (surface == null) {
            return;
        }

        /*
         * The title travels in the line when the sender gives one; the kind is only the fallback.
         */
        final String kind = BotClient.pickKind();
        final int candidates = BotClient.pickCount();
        final String sent = BotClient.pickTitle();
        final String title = (sent != null && !sent.isEmpty())
                ? sent
                : "chest".equals(kind)
                        ? "Choose a chest"
                        : "pocket".equals(kind)
                                ? "Choose who to pickpocket"
                                : "Choose a target";
        // One slot more than there are targets; the last one always holds Cancel.
        final String[] rows = new String[rowCount()];
        for (int i = 0; i < candidates; i++) {
            rows[i] = BotClient.pickLabel(i);
        }
        rows[rows.length - 1] = CANCEL;

        /*
         * An empty list gets a note where the first row would be, still above Cancel.
         */
        final String empty = candidates > 0
                ? null
                : "chest".equals(kind)
                        ? NOTHING_CHEST
                        : "pocket".equals(kind)
                                ? NOTHING_POCKET
                                : "none".equals(kind) ? NOTHING_MODE : NOTHING_HERE;

        int width = 8;
        for (int i = 0; i < rows.length; i++) {
            // Each line gets 18 pixels of padding, and the box is never narrower than 8.
            width = Math.max(width, surface.stringWidth(FONT, rows[i]) + 18);
        }

        // The title is the first line of the box, so a long one must widen it too.
        width = Math.max(width, surface.stringWidth(FONT, title) + 18);
        if (empty != null) {
            width = Math.max(width, surface.stringWidth(FONT, empty) + 18);
        }
        /* One line per row, plus the note when there is one, plus the title. */
        final int lines = rows.length + (empty == null ? 0 : 1);
        // With 2 targets and no note there are 3 lines: 3 * 13 + 6 + 13 = 58 pixels.
        final int height = lines * ROW_HEIGHT + 6 + ROW_HEIGHT ;
        int x = client.getGameWidth() / 2 - width / 2;
        int y = client.getGameHeight() / 2 - height / 2;
        // Only the top and left are clamped, so a box bigger than the game area runs past the
        // right or bottom edge.
        if (y < 2) {
            y = 2;
        }
        if (x < 2) {
            x = 2;
        }

        surface.drawBoxAlpha(x, y, width, height, PANEL, 220);
        surface.drawBoxBorder(x, width, y, height, EDGE);
        surface.drawString(title, x + 5, y + ROW_HEIGHT - 1, EDGE, FONT);

        int line = 0;
        if (empty != null) {
            // The note sits on the baseline two rows below y, after the title, and bumping line
            // moves every row down one.
            surface.drawString("  " + empty, x + 5, y + ROW_HEIGHT + ROW_HEIGHT + line * ROW_HEIGHT, DIM, FONT);
            line++;
        }

        boxX = x;
        boxY = y;
        boxWidth = width;
        // A text baseline: with no note it is y + 26, and every row baseline is 13 below the one
        // before.
        firstRowY = y + ROW_HEIGHT + ROW_HEIGHT  + line * ROW_HEIGHT;

        for (int i = 0; i < rows.length; i++) {
            int rowY = firstRowY + i * ROW_HEIGHT;
            boolean on = i == focus;

            // The tint marks the cursor row.
            if (on) {
                // The tint starts 10 pixels above the baseline and is 12 high, so it covers the
                // row's text.
                surface.drawBoxAlpha(x + 2, rowY - 10, width - 4, ROW_HEIGHT - 1, PICKED, 60);
            }
            surface.drawString((on ? "> " : "  ") + rows[i], x + 5, rowY, on ? PICKED : TEXT, FONT);
        }
        // Called after drawing, so hit-testing uses this frame's geometry and row count.
        handleMouse(client, rows.length);
    }

    /**
     * The mouse equivalent of press(int): a left click on a row acts exactly as pressing
     * Enter there.
     */
    private static void handleMouse(final mudclient client, final int rows) {
        if (client.mouseButtonClick != 1) {
            return;
        }
        int mx = client.getMouseX();
        int my = client.getMouseY();
        if (mx < boxX || mx > boxX + boxWidth) {
            return;
        }

        // Shifting up 10 lines the hit area up with the tints; with firstRowY 126, top is 116 and
        // a click at y 131 picks row (131 - 116) / 13 = 1.
        int top = firstRowY - 10;
        if (my < top || my >= top + rows * ROW_HEIGHT) {
            return;
        }
        int row = (my - top) / ROW_HEIGHT;

        /* A click on a row is consumed, so it does not reach the world under the menu. */
        client.mouseButtonClick = 0;
        focus = row;
        press(client, row);
    }
}
