/*
 * Runs the pad's option list over the client's right-click menu, with update called once per
 * frame. While closed, act clicks the first option PadMenu deems eligible, and options freezes the
 * filtered labels along with each row's live index and duplicate count. While open, the list
 * swallows all input and moves its highlight with step. On act, or a named choice, it maps the row
 * back to the live menu through liveIndex before clicking. draw renders the frozen rows with
 * drawList, and the static draw helpers also serve other lists.
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * The right-click option list, drawn and driven by the pad.
 *
 * <p>The client's menu is copied and frozen when the list opens. A choice is
 * clicked at the index its label has in the live menu at the moment it is
 * made, so a menu that changed while the list was open cannot have the wrong
 * option pressed.
 */
final class PadActions {

    private static final int PICKED = 0xFF66;
    private static final int TEXT = 0xFFFFFF;
    private static final int DISABLED = 0x6A6A72;
    private static final int PANEL = 0x0A0A14;
    private static final int EDGE = 0x8899AA;
    /**
     * Pixel height of each row: a list is rows times this plus 6, plus one more row when it has a
     * title.
     */
    private static final int ROW_HEIGHT = 13;
    /** Frames between repeats when the stick or a direction is held, so the
     * list scrolls rather than racing to the end. */
    private static final int REPEAT_FRAMES = 9;

    /**
     * index is the highlighted row in frozen; repeat counts down the frames left before a held
     * direction moves again.
     */
    private boolean open = false;
    private int index = 0;
    private int repeat = 0;
    /** Frozen copy of the menu, taken once when the list opens. */
    private String[] frozen = new String[0];
    /** Real menu index for each row of {@code frozen}, captured at freeze
     * time. */
    private int[] realIndex = new int[0];
    /** Per row, how many earlier rows carry exactly this label - what lets
     * the row be found again in the live menu by its text. See
     * {@link #liveIndex}. */
    private int[] occurrence = new int[0];
    /** Whether the calibrate log has said the open list is being drawn. */
    private boolean saidDrawing = false;

    boolean isOpen() { return open; }

    /**
     * Also safe to call when already closed: it then only resets the fields, and nothing is
     * logged.
     */
    void close() {
        if (open && "1".equals(System.getProperty("pad.calibrate"))) {
            System.out.println("[pad] option list closed");
        }
        open = false;
        index = 0;
        // Release the frozen copy and its index tables; they are rebuilt in
        // full on the next open.
        frozen = new String[0];
        realIndex = new int[0];
        occurrence = new int[0];
    }

    // ================================================================ //
    //  Per frame
    // ================================================================ //

    /**
     * Advances the menu and reports whether it consumed this frame's input.
     * When this returns {@code true} the game must not act on the buttons.
     */
    boolean update(PadWorld world, PadState pad, PadEdges edges) {
        return update(world, pad, edges, null);
    }

    /**
     * Advances the menu. {@code choose}, when not {@code null} and the list
     * is open, selects and clicks the first frozen row whose label contains
     * it, ignoring case.
     */
    boolean update(PadWorld world, PadState pad, PadEdges edges, String choose) {
        // Read once per frame; the closed-list paths and the gone-option check below rely on it.
        int count = world.menuCount();

        // Matching is a case-insensitive substring test over the frozen rows, top first. A choose
        // that matches nothing is logged and falls through to the normal open-list handling.
        if (choose != null && open) {
            for (int i = 0; i < frozen.length; i++) {
                if (frozen[i] != null && frozen[i].toLowerCase()
                        .indexOf(choose.toLowerCase()) >= 0) {
                    index = i;
                    if ("1".equals(System.getProperty("pad.calibrate"))) System.out.println("[pad] CHOOSE \"" + choose + "\" matched [" + i + "] " + frozen[i]);
                    int real = liveIndex(world, i);
                    // When the matched row is gone from the live menu, nothing is clicked and the
                    // list stays open, but the frame is still consumed.
                    if (real >= 0) {
                        System.out.println("[pad] chose [" + real + "] " + frozen[i]);
                        noteIfCast(frozen[i]);
                        noteIfInteraction(frozen[i]);
                        world.menuClick(real);
                        close();
                    }
                    return true;
                }
            }
            System.out.println("[pad] CHOOSE \"" + choose + "\" matched nothing in " + frozen.length + " rows");
        }
        if (open) {
            // An open list whose filter kept nothing closes at once and lets this frame's input
            // through to the game.
            if (frozen.length == 0) { close(); return false; }

            step(pad, edges, frozen.length);

            if (edges.pressed(Pad.bindings().act())) {
                // Find the option by label in the live menu and click its
                // live index, so the thing pressed and the thing highlighted
                // cannot disagree.
                int real = liveIndex(world, index);
                // With real < 0 and an empty live menu, neither branch runs: the list stays open
                // and the press is consumed.
                if (real < 0 && count > 0) {
                    // The option is no longer offered; pressing another row
                    // would press somebody else's option.
                    if ("1".equals(System.getProperty("pad.calibrate"))) System.out.println(
                            "[pad] option gone from the client's menu: "
                            + (index < frozen.length ? frozen[index] : "?"));
                    close();
                    return true;
                }
                if (real >= 0) {
                    if ("1".equals(System.getProperty("pad.calibrate"))) System.out.println("[pad] chose [" + real
                            + "] " + (index < frozen.length ? frozen[index] : "?"));
                    noteIfCast(frozen[index]);
                    noteIfInteraction(frozen[index]);
                    world.menuClick(real);
                    close();
                }
                return true;
            }
            // Cancels without clicking anything.
            if (edges.pressed(Pad.bindings().back())
                    || edges.pressed(Pad.bindings().options())) {
                // Cancel: back, or options pressed again.
                close();
                return true;
            }
            return true; // swallow everything while a menu is up
        }

        // Diagnostics only, printed when pad.calibrate is "1"; they do not change what the press
        // does.
        if ((edges.pressed(Pad.bindings().options())
                || edges.pressed(Pad.bindings().act()))
                && "1".equals(System.getProperty("pad.calibrate"))) {
            System.out.println("[pad] button with "
                    + count + " menu option(s)"
                    + (count > 0 ? ": " + world.menuLabel(0) : "") + "  [uiTab "
                    + world.uiTab() + " invTab " + world.inventoryTab()
                    + " used " + world.inventoryUsed() + " pointer "
                    + PadPointer.x() + "," + PadPointer.y()
                    + (PadPointer.owned() ? " padOwned" : " MOUSE")
                    + " targets " + Pad.targetCount() + " focus "
                    + Pad.focusLabel() + (world.inCombat() ? " COMBAT" : " calm")
                    + " opp npc=" + world.opponentNpc() + " player="
                    + world.opponentPlayer() + "]");
            System.out.println("[pad]   gate: " + world.menuGate());
        }

        // With nothing in the client's menu the buttons are left to the game.
        if (count <= 0) return false;

        if (edges.pressed(Pad.bindings().act())) {
            // One tap clicks the first option that can work from here,
            // passing over those {@link PadMenu} finds ineligible.
            int pick = firstEligible(world, count);
            // Also used when no option is eligible, because firstEligible then returns 0.
            noteIfCast(world.menuLabel(pick));
            noteIfInteraction(world.menuLabel(pick));
            world.menuClick(pick);
            return true;
        }
        if (edges.pressed(Pad.bindings().options())) {
            String[] rows = new String[count];
            for (int i = 0; i < count; i++) rows[i] = world.menuLabel(i);
            // Hide the rows {@link PadMenu} filters out. The real position
            // survives the filter - the click still goes out by it.
            boolean[] keep = new boolean[count];
            // filter marks keep[i] for each row and returns how many it kept. The loop copies the
            // kept rows in order, and row < kept stops it at the sizes just allocated.
            int kept = PadMenu.filter(world, rows, keep);
            frozen = new String[kept];
            realIndex = new int[kept];
            occurrence = new int[kept];
            for (int i = 0, row = 0; i < count && row < kept; i++) {
                if (!keep[i]) continue;
                frozen[row] = rows[i];
                realIndex[row] = i;
                // Counted over the full unfiltered labels, the same way liveIndex counts in the
                // live menu. Example: rows Attack, Walk here, Attack give the second Attack
                // occurrence 1.
                occurrence[row] = copiesBefore(rows, i);
                row++;
            }
            // Each opening starts at the top row with no repeat delay pending.
            open = true;
            index = 0;
            repeat = 0;
            if ("1".equals(System.getProperty("pad.calibrate"))) {
                StringBuilder opened = new StringBuilder("[pad] option list:");
                for (int i = 0; i < frozen.length; i++) opened.append(" [")
                        .append(realIndex[i]).append("] ").append(frozen[i]);
                // Say when rows were passed over, and how many.
                if (frozen.length < count) opened.append("  (")
                        .append(count - frozen.length)
                        .append(" filtered out - nothing carried for them)");
                System.out.println(opened);
            }
            return true;
        }
        return false;
    }

    /**
     * Maps a frozen row to the live menu's current index for it, or
     * {@code -1} when the option is no longer offered.
     *
     * <p>The position captured at freeze time is tried first; otherwise the
     * row is the live one carrying the same label with the same number of
     * identical labels before it.
     */
    private int liveIndex(PadWorld world, int row) {
        if (row < 0 || row >= frozen.length) return -1;
        String want = frozen[row];
        int count = world.menuCount();
        String[] live = new String[count];
        for (int i = 0; i < count; i++) live[i] = world.menuLabel(i);
        int was = realIndex[row];
        // The stored position wins only while the same label still sits there with the same count
        // of identical labels before it; was < live.length covers a menu that has shrunk.
        // Otherwise the scan returns the occurrence-th match. Example: a frozen Attack with
        // occurrence 1 in a live menu of Walk here, Attack, Examine, Attack returns 3.
        if (was < live.length && same(live[was], want)
                && copiesBefore(live, was) == occurrence[row]) return was;
        for (int i = 0, seen = 0; i < live.length; i++) {
            if (!same(live[i], want)) continue;
            if (seen++ == occurrence[row]) return i;
        }
        return -1;
    }

    /**
     * Counts equal labels above row, using same, so null labels count as equal to each other.
     */
    private static int copiesBefore(String[] rows, int row) {
        int n = 0;
        for (int i = 0; i < row; i++) if (same(rows[i], rows[row])) n++;
        return n;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The first option {@link PadMenu} finds eligible, or index 0 when none
     * is.
     */
    private static int firstEligible(PadWorld world, int count) {
        // Eligibility is judged by label alone, top to bottom.
        for (int i = 0; i < count; i++) {
            if (PadMenu.eligible(world, world.menuLabel(i))) return i;
        }
        return 0;
    }

    /** Tells the pad a cast was dispatched, when the chosen label is one. */
    static void noteIfCast(String label) {
        // Matched case-sensitively, unlike the approach and window checks, which lower-case the
        // label first.
        if (label != null && label.startsWith("Cast ")) Pad.castDispatched();
    }

    /** Tells the pad when the chosen option walks the player up to
     * something, or opens a conversation or the bank. */
    static void noteIfInteraction(String label) {
        // Both checks run, so a talk-to label both locks the focus and notes a conversation.
        if (startsAnApproach(label)) Pad.lockFocusForInteraction();
        if (opensAWindow(label)) Pad.conversationDispatched();
    }

    /** Whether {@code label} talks to someone or opens the bank. */
    static boolean opensAWindow(String label) {
        if (label == null) return false;
        String row = label.toLowerCase();
        return row.startsWith("talk-to") || row.startsWith("talk to")
                || row.startsWith("bank");
    }

    /** Whether {@code label} attacks or talks to someone. */
    static boolean startsAnApproach(String label) {
        if (label == null) return false;
        String row = label.toLowerCase();
        return row.startsWith("attack") || row.startsWith("talk-to")
                || row.startsWith("talk to");
    }

    /** Moves the highlight: one row per press of Down or Up,
     * repeating every {@link #REPEAT_FRAMES} frames while the stick or the
     * button is held. Wraps at both ends. */
    private void step(PadState pad, PadEdges edges, int count) {
        int move = 0;
        // A fresh press moves one row and starts the delay: while held, repeat counts 9 down to 0
        // over nine frames, so the row moves again on every tenth frame.
        if (edges.pressed(PadButton.DPAD_DOWN)) {
            move = 1;
            repeat = REPEAT_FRAMES;
        } else if (edges.pressed(PadButton.DPAD_UP)) {
            move = -1;
            repeat = REPEAT_FRAMES;
        } else {
            // The stick counts only past half deflection, with negative leftY moving down. When
            // down and up are both held, down wins.
            boolean down = pad.leftY < -0.5F || edges.heldFor(PadButton.DPAD_DOWN, 1);
            boolean up = pad.leftY > 0.5F || edges.heldFor(PadButton.DPAD_UP, 1);
            // Letting go resets the delay, so the next hold moves on its first frame.
            if (!down && !up) {
                repeat = 0;
            } else if (repeat <= 0) {
                move = down ? 1 : -1;
                repeat = REPEAT_FRAMES;
            } else {
                repeat--;
            }
        }
        // The second modulo keeps the result non-negative: from row 0 of 5, moving up gives ((-1 %
        // 5) + 5) % 5 = 4. count is never 0 here, because update closes an empty list first.
        if (move != 0) index = ((index + move) % count + count) % count;
    }

    // ================================================================ //
    //  Drawing
    // ================================================================ //

    void draw(mudclient client, PadWorld world) {
        // Resetting the flag while closed makes the calibrate log say "drawing" once per opening.
        if (!open) {
            saidDrawing = false;
            return;
        }
        if (!saidDrawing && "1".equals(System.getProperty("pad.calibrate"))) {
            saidDrawing = true;
            System.out.println("[pad] drawing the option list");
        }
        MudClientGraphics g = client.getSurface();
        if (g == null) return;
        if (frozen.length <= 0) return;
        drawList(g, world, frozen, index, null);
    }

    static void drawList(MudClientGraphics g, PadWorld world, String[] rows, int selected, String title) {
        drawList(g, world, rows, selected, title, null);
    }

    /** Draws the list centred on the game view, no higher than y = 2. */
    static void drawList(MudClientGraphics g, PadWorld world, String[] rows, int selected, String title,
            boolean[] enabled) {
        if (rows.length <= 0) return;
        int width = listWidth(g, rows, title);
        int height = listHeight(rows, title);
        // Centred on the game view: a 100-wide list in a 512-wide view gets x = 256 - 50 = 206. y
        // is clamped to 2, so a list taller than the view starts near the top.
        int x = world.gameWidth() / 2 - width / 2;
        int y = world.gameHeight() / 2 - height / 2;
        if (y < 2) y = 2;
        drawListAt(g, x, y, rows, selected, title, enabled);
    }

    static int listWidth(MudClientGraphics g, String[] rows, String title) {
        // At least 8 pixels; each row and the title add 18 to their text width in font 1, and the
        // widest one wins.
        int width = 8;
        for (int i = 0; i < rows.length; i++) {
            width = Math.max(width, g.stringWidth(1, rows[i]) + 18);
        }
        if (title != null) width = Math.max(width, g.stringWidth(1, title) + 18);
        return width;
    }

    static int listHeight(String[] rows, String title) {
        // Example: three rows with a title give 3 * 13 + 6 + 13 = 58 pixels.
        return rows.length * ROW_HEIGHT + 6 + (title == null ? 0 : ROW_HEIGHT);
    }

    /** Draws the list at {@code x, y}: the selected row highlighted, rows
     * whose {@code enabled} entry is {@code false} greyed out. */
    static void drawListAt(MudClientGraphics g, int x, int y, String[] rows, int selected, String title,
            boolean[] enabled) {
        int count = rows.length;
        if (count <= 0) return;
        int width = listWidth(g, rows, title);
        int header = title == null ? 0 : ROW_HEIGHT;
        int height = listHeight(rows, title);
        // Panel, then border, then title, then rows, so the text lands over the boxes.
        g.drawBoxAlpha(x, y, width, height, PANEL, 220);
        g.drawBoxBorder(x, width, y, height, EDGE);
        if (title != null) g.drawString(title, x + 5, y + 12, EDGE, 1);
        for (int i = 0; i < count; i++) {
            // The first row's baseline is y + 13 without a title and y + 26 with one; the
            // highlight box starts 10 pixels above the baseline.
            int rowY = y + ROW_HEIGHT + header + i * ROW_HEIGHT;
            boolean on = i == selected;
            if (on) g.drawBoxAlpha(x + 2, rowY - 10, width - 4, ROW_HEIGHT - 1, PICKED, 60);
            // A null or short enabled array leaves the rows it does not cover enabled.
            boolean can = enabled == null || i >= enabled.length || enabled[i];
            g.drawString((on ? "> " : "  ") + rows[i], x + 5, rowY,
                    can ? (on ? PICKED : TEXT) : DISABLED, 1);
        }
    }
}
