/*
 * Handles gamepad input for the exchange window, one frame at a time, and draws its on-screen
 * input grids. Each frame, update runs step, which sends presses to one of three places: the digit
 * keypad while the amount box is open, the letter pad while search is open, or otherwise
 * GeWindow's cursor, tab, page, act and back commands. The focus fields and the wasVisible and
 * wasAmount flags carry state from one frame to the next. closed() must run when the view goes
 * away, so that the next update counts as a fresh opening. draw reads the same focus fields to
 * highlight the key it paints.
 */
package orsc.pad;

import orsc.extras.GeWindow;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * Gamepad control of the Grand Exchange window.
 *
 * <p>
 * The d-pad moves the line cursor, the bumpers switch tabs, the triggers page the listing, and
 * two on-screen grids take text input: a digit keypad while the amount box is open and a letter
 * pad for the search field. See {@link GeWindow}.
 * </p>
 */
final class PadGe {

    /** Digit keypad for the amount box; shares the bank's key layout. */
    static final String[][] DIGITS = PadBank.KEYS;
    /** Letter pad for the search field; Space, Del and OK are keys of their own. */
    static final String[][] LETTERS = {
            {"A", "B", "C", "D", "E", "F", "G"},
            {"H", "I", "J", "K", "L", "M", "N"},
            {"O", "P", "Q", "R", "S", "T", "U"},
            {"V", "W", "X", "Y", "Z", "-", "Spc"},
            {"Del", "OK"},
    };
    // Key sizes and spacing of the digit keypad and the letter pad.
    private static final int KEY_W = 40, KEY_H = 22, GAP = 4;
    /**
     * A full letter row is 7*24 + 8*3 = 192 pixels wide, and that width sizes the whole letter
     * panel.
     */
    private static final int LET_W = 24, LET_H = 17, LET_GAP = 3;
    /** Highlight colour of the focused key. */
    private static final int FOCUS = 0x00FF66;
    /**
     * Columns of a full letter row. Shorter rows keep the focus as a grid column and map it onto
     * their own keys proportionally (see {@link #letterIndex}).
     */
    static final int LETTER_COLS = 7;
    /**
     * The flag is read once, when the class loads. Setting either property to "1" prints a trace
     * line when the letter pad opens and on every letter press.
     */
    private static final boolean LOG = "1".equals(System.getProperty("ge.log"))
            || "1".equals(System.getProperty("pad.calibrate"));

    /**
     * Cleared by closed(), by a fresh opening, by back or OK, and whenever search stops being
     * available.
     */
    private boolean letters;
    /**
     * Focus inside DIGITS. The keypad movement clamps it to the grid, and it goes back to 0,0 each
     * time an amount box opens.
     */
    private int keyRow;
    private int keyCol;
    /**
     * letCol is a column on the LETTER_COLS-wide grid, not a key index. Moving between rows of
     * different lengths therefore keeps roughly the same horizontal position.
     */
    private int letRow;
    private int letCol;
    /** Was the view up last frame: opening it is the one moment a drive belongs to the pad. */
    private boolean wasVisible;
    /** Was the amount box open last frame: a fresh box places the focus, typed digits do not. */
    private boolean wasAmount;
    // Trigger ratchet owned by this view, used for paging.
    private final PadRatchet triggers = new PadRatchet();

    /** The view closed; the next opening drives again from a clean state. */
    void closed() {
        // Resetting wasVisible makes the next step treat the view as newly opened, so it can claim
        // driving again.
        wasVisible = false;
        wasAmount = false;
        letters = false;
    }

    /** Whether the letter pad is open. */
    boolean lettersOpen() {
        return letters;
    }

    /** The digit keypad shows while the amount box is open and the pad is driving the window. */
    boolean keypadShown() {
        return GeWindow.amountOpen() && GeWindow.padDriving();
    }

    String focusedDigit() {
        // There is no bounds check, so the focus must already lie inside DIGITS.
        return DIGITS[keyRow][keyCol];
    }

    /**
     * Which key of a row the focus rests on.
     * @param wantedCol the focus column on the {@link #LETTER_COLS}-wide grid
     * @param len       how many keys the row has
     * @return the key index; full rows use the column directly, shorter rows scale it
     */
    static int letterIndex(int wantedCol, int len) {
        // For the two-key bottom row, column 3 gives 3*2/7 = 0, which is Del, and column 6 gives
        // 12/7 = 1, which is OK. A full row at column 6 returns 6.
        if (len >= LETTER_COLS) return Math.min(wantedCol, len - 1);
        return Math.min(len - 1, wantedCol * len / LETTER_COLS);
    }

    String focusedLetter() {
        return LETTERS[letRow][letterIndex(letCol, LETTERS[letRow].length)];
    }

    /** One frame of input. */
    void update(mudclient c, PadState pad, PadEdges edges, PadBindings bindings) {
        try {
            // The finally block records the box state even after an early return, so a fresh box
            // is seen exactly once.
            step(c, pad, edges, bindings);
        } finally {
            // Remember the box state so the focus placement for a fresh box fires exactly once.
            wasAmount = GeWindow.amountOpen();
        }
    }

    private void step(mudclient c, PadState pad, PadEdges edges, PadBindings bindings) {
        // The ratchet is fed every frame, before any early return, so it sees every trigger
        // sample.
        triggers.update(pad);
        final boolean fresh = !wasVisible;
        wasVisible = true;
        if (fresh) {
            letters = false;
            // Only a connected pad claims the window when it opens.
            if (pad.connected) GeWindow.padDrove(); // (re)opened: the pad drives from here
        }
        final boolean amt = GeWindow.amountOpen();
        if (amt && !wasAmount) {
            // A fresh amount box starts with the focus on the top-left key.
            keyRow = 0;
            keyCol = 0;
        }
        // With no new press or trigger step, the frame ends here, after the bookkeeping above.
        if (!edges.anyPressed() && !triggers.left() && !triggers.right()) return;
        // This press only hands the box to the pad; the next press acts on it.
        if (amt && !GeWindow.padDriving()) {
            // The box was opened without the pad driving: take over and swallow this press.
            GeWindow.padDrove();
            return;
        }

        if (letters && !GeWindow.searchable()) letters = false; // search no longer available
        // An open amount box comes before the letter pad, so while it is open the letter pad gets
        // no input.
        if (amt) { keypad(edges, bindings, c); return; }
        if (letters) { letterPad(c, edges, bindings); return; }

        // ---- move the line cursor ----
        if (edges.pressed(1)) GeWindow.padMove(0, -1);
        else if (edges.pressed(2)) GeWindow.padMove(0, 1);
        else if (edges.pressed(4)) GeWindow.padMove(-1, 0);
        else if (edges.pressed(8)) GeWindow.padMove(1, 0);

        // Bumpers switch tabs.
        if (edges.pressed(PadButton.LB)) GeWindow.padTab(c, -1);
        else if (edges.pressed(PadButton.RB)) GeWindow.padTab(c, 1);
        // Triggers page the listing.
        if (triggers.left()) GeWindow.padPage(-1);
        else if (triggers.right()) GeWindow.padPage(1);

        // Y opens search. Because this is an else-if chain, at most one of open, act or
        // back fires in a frame. Cursor, tab and page moves above can still happen in the same
        // frame.
        if (edges.pressed(PadButton.Y) && GeWindow.searchable()) {
            GeWindow.padDrove();
            // The letter focus starts on the top-left key, A.
            letters = true; letRow = 0; letCol = 0;
            if (LOG) System.out.println("[ge-pad] t=" + System.currentTimeMillis() + " letter pad open, search '"
                    + GeWindow.searchText() + "'");
        } else if (edges.pressed(bindings.act())) {
            GeWindow.padPress();
        } else if (edges.pressed(bindings.back()) || edges.pressed(PadButton.START)) {
            GeWindow.padBack(c);
        }
    }

    // ---- the amount ----

    private void keypad(PadEdges edges, PadBindings bindings, mudclient c) {
        // One direction is taken per frame, and each step is clamped to the grid edge.
        if (edges.pressed(1) && keyRow > 0) keyRow--;
        else if (edges.pressed(2) && keyRow < DIGITS.length - 1) keyRow++;
        else if (edges.pressed(4) && keyCol > 0) keyCol--;
        else if (edges.pressed(8) && keyCol < DIGITS[0].length - 1) keyCol++;
        // Back leaves the box, confirm deletes a digit, act types the focused key.
        if (edges.pressed(bindings.back()) || edges.pressed(PadButton.START)) {
            GeWindow.padBack(c);
        } else if (edges.pressed(bindings.confirm())) {
            // Confirm deletes a digit whatever key has the focus.
            GeWindow.amountDelete();
        } else if (edges.pressed(bindings.act())) {
            final String key = focusedDigit();
            // Del and OK are matched whole. Any other key types its first character.
            if ("Del".equals(key)) GeWindow.amountDelete();
            else if ("OK".equals(key)) GeWindow.amountEnter();
            else GeWindow.amountType(key.charAt(0));
        }
    }

    // ---- the search field ----

    private void letterPad(mudclient c, PadEdges edges, PadBindings bindings) {
        // len is read before any vertical move. Horizontal moves only happen when no vertical move
        // does, so len always belongs to the current row. A step left converts the key index back
        // to a grid column. For example, at letCol 6 on the two-key row, i is 1, and the new
        // letCol is 0*7/2 = 0, which is Del. A step right rounds up, so the column maps back to
        // its key: at Del, i is 0, and the new letCol is (7+1)/2 = 4, which is OK.
        final int len = LETTERS[letRow].length;
        if (edges.pressed(1) && letRow > 0) letRow--;
        else if (edges.pressed(2) && letRow < LETTERS.length - 1) letRow++;
        else if (edges.pressed(4)) { final int i = letterIndex(letCol, len); if (i > 0) letCol = len >= LETTER_COLS ? i - 1 : (i - 1) * LETTER_COLS / len; }
        else if (edges.pressed(8)) { final int i = letterIndex(letCol, len); if (i < len - 1) letCol = len >= LETTER_COLS ? i + 1 : ((i + 1) * LETTER_COLS + len - 1) / len; }

        if (edges.pressed(bindings.back()) || edges.pressed(PadButton.START)) {
            // Back, or START, leaves the letter pad but keeps the amount flow untouched.
            letters = false; // close the pad; the search text stays
        } else if (edges.pressed(bindings.confirm())) {
            // Confirm erases a search character from any focus position.
            GeWindow.searchDelete();
        } else if (edges.pressed(bindings.act())) {
            final String key = focusedLetter();
            // OK only closes the pad; it sends nothing further to GeWindow.
            if ("OK".equals(key)) letters = false;
            else if ("Del".equals(key)) GeWindow.searchDelete();
            else if ("Spc".equals(key)) GeWindow.searchType(c, ' ');
            // letters are typed in lower case
            else GeWindow.searchType(c, Character.toLowerCase(key.charAt(0)));
            // The trace runs after the key is handled, so it prints the updated search text.
            if (LOG) System.out.println("[ge-pad] t=" + System.currentTimeMillis() + " letter " + key
                    + " -> search '" + GeWindow.searchText() + "'");
        }
    }

    // ---- drawing ----

    void draw(mudclient c, PadWorld w) {
        MudClientGraphics g = c.getSurface();
        // With no surface, nothing is drawn this frame.
        if (g == null) return;
        // The keypad takes priority, matching the input order in step.
        if (keypadShown()) drawKeypad(g, c, w);
        else if (letters) drawLetters(g, c, w);
    }

    private void drawKeypad(MudClientGraphics g, mudclient c, PadWorld w) {
        int cols = DIGITS[0].length;
        // The key widths plus a gap before, between and after the keys give cols*40 + (cols+1)*4.
        int totalW = cols * KEY_W + (cols + 1) * GAP;
        int totalH = DIGITS.length * (KEY_H + GAP) + GAP;
        int x = w.gameWidth() / 2 - totalW / 2;
        // The grid hangs one gap below the amount box, centred across the game width.
        int y = GeWindow.amountBoxBottom(c) + GAP;
        // Dark backing box below the amount box.
        g.drawBoxAlpha(x, y, totalW, totalH, 0x0A0A14, 235);
        // The border arguments are ordered x, width, y, height, unlike drawBoxAlpha.
        g.drawBoxBorder(x, totalW, y, totalH, 0x8899AA);
        for (int r = 0; r < DIGITS.length; r++) {
            for (int ci = 0; ci < cols; ci++) {
                int kx = x + GAP + ci * (KEY_W + GAP);
                int ky = y + GAP + r * (KEY_H + GAP);
                boolean focus = r == keyRow && ci == keyCol;
                // The focused key gets the bright colour at low alpha, so it reads as a tint.
                g.drawBoxAlpha(kx, ky, KEY_W, KEY_H, focus ? FOCUS : 0x2A2A38, focus ? 90 : 220);
                g.drawBoxBorder(kx, KEY_W, ky, KEY_H, focus ? FOCUS : 0x8899AA);
                String s = DIGITS[r][ci];
                // The label is centred by its measured width in font 1, with its baseline 6 pixels
                // above the key bottom.
                g.drawString(s, kx + (KEY_W - g.stringWidth(1, s)) / 2, ky + KEY_H - 6, 0xFFFFFF, 1);
            }
        }
    }

    private void drawLetters(MudClientGraphics g, mudclient c, PadWorld w) {
        int rowLen = LETTER_COLS * LET_W + (LETTER_COLS + 1) * LET_GAP; // width set by the full rows
        int title = 16;
        // With five rows this is 16 + 5*(17+3) + 3 = 119 pixels.
        int totalH = title + LETTERS.length * (LET_H + LET_GAP) + LET_GAP;
        // The panel is centred 40 pixels to the right of the screen centre and ends 14 pixels
        // above the window bottom.
        int x = w.gameWidth() / 2 + 40 - rowLen / 2;
        // Placed just above the bottom of the window.
        int y = GeWindow.bottom(c) - 14 - totalH;
        g.drawBoxAlpha(x, y, rowLen, totalH, 0x0A0A14, 235);
        g.drawBoxBorder(x, rowLen, y, totalH, 0x8899AA);
        String hdr = "Search: " + GeWindow.searchText() + "_";
        g.drawString(hdr, x + 5, y + 12, 0xFFFF00, 1);
        // The band is 192 - 6 = 186 pixels. Each of the two bottom keys is (186 - 3)/2 = 91 pixels
        // wide.
        int band = rowLen - 2 * LET_GAP;
        for (int r = 0; r < LETTERS.length; r++) {
            int len = LETTERS[r].length;
            // Other rows get -1, so only the focused row shows a highlight.
            int focus = r == letRow ? letterIndex(letCol, len) : -1;
            // Full rows use the fixed key width; shorter rows stretch their keys across the band.
            int kw = len >= LETTER_COLS ? LET_W : (band - (len - 1) * LET_GAP) / len;
            for (int ci = 0; ci < len; ci++) {
                int kx = x + LET_GAP + ci * (kw + LET_GAP),
                        ky = y + title + r * (LET_H + LET_GAP);
                boolean on = ci == focus;
                g.drawBoxAlpha(kx, ky, kw, LET_H, on ? FOCUS : 0x2A2A38, on ? 90 : 220);
                g.drawBoxBorder(kx, kw, ky, LET_H, on ? FOCUS : 0x8899AA);
                String s = LETTERS[r][ci];
                g.drawString(s, kx + (kw - g.stringWidth(1, s)) / 2, ky + LET_H - 4, 0xFFFFFF, 1);
            }
        }
    }

    // test seams
    void lettersForTest(boolean open, int row, int col) { letters = open; letRow = row; letCol = col; }
    /**
     * These set state directly, skipping input handling, so the caller must pass a valid row and
     * column.
     */
    void keypadForTest(int row, int col) { keyRow = row; keyCol = col; }
}
