/*
 * Tracks whether the bank Sort confirmation box is open and hit-tests the box and its two buttons
 * in panel coordinates. open() stamps the time, and the drawing code calls seen() every frame. A
 * gap of more than STALE_MS between stamps closes the box, so a box that stops being drawn stops
 * counting as open.
 */
package orsc.extras;

/**
 * The client-side Sort confirmation: a box over the bank with a Sort and a
 * Cancel button, in panel coordinates.
 *
 * <p>Every drawn frame stamps the open box, and a box that stops being drawn
 * expires on its own.</p>
 */
public final class BankSortConfirm {

    // Panel coordinates, relative to the panel origin.
    public static final int BOX_X = 144, BOX_Y = 84, BOX_W = 220, BOX_H = 78;
    public static final int SORT_X = 164, CANCEL_X = 264, BUTTON_Y = 132;
    public static final int BUTTON_W = 80, BUTTON_H = 20;

    static final long STALE_MS = 250;

    private static boolean open = false;
    private static long lastSeen = 0;

    private BankSortConfirm() {}

    /** Opens the confirmation. */
    public static void open(final long nowMs) {
        open = true;
        lastSeen = nowMs;
    }

    public static void close() {
        open = false;
    }

    public static boolean isOpen() {
        return open;
    }

    /** Called while drawing the box; a box not seen for {@link #STALE_MS}
     *  closes itself. Whether it is still open. */
    public static boolean seen(final long nowMs) {
        // Example: opened at 1000 and next seen at 1300, the 300 ms gap exceeds 250, so the box
        // closes. The stamp is refreshed even while the box is closed.
        if (open && nowMs - lastSeen > STALE_MS) open = false;
        lastSeen = nowMs;
        return open;
    }

    public static boolean onSort(final int relX, final int relY) {
        return inside(relX, relY, SORT_X, BUTTON_Y, BUTTON_W, BUTTON_H);
    }

    public static boolean onCancel(final int relX, final int relY) {
        return inside(relX, relY, CANCEL_X, BUTTON_Y, BUTTON_W, BUTTON_H);
    }

    /** Inside the box at all: a click here must not reach the panel below. */
    public static boolean onBox(final int relX, final int relY) {
        return inside(relX, relY, BOX_X, BOX_Y, BOX_W, BOX_H);
    }

    private static boolean inside(final int px, final int py, final int x,
            final int y, final int w, final int h) {
        // Half-open on the right and bottom, so a point exactly at x plus w, or y plus h, is
        // outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
