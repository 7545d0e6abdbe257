/*
 * Decides, frame by frame, whether the gamepad or the mouse drives the bank cursor, and keeps the
 * item name and font the grid published for the pad cursor. The grid calls publish() while
 * drawing, then frame() is called once per bank frame. All of this state is static and shared.
 */
package orsc.extras;

/**
 * The bank item name the pad cursor is on, and whether the pad or the mouse
 * currently owns the cursor.
 *
 * <p>The bank grid publishes the name each frame it draws; a publication older
 * than {@link #STALE_MS} ends the session.</p>
 */
public final class BankPadName {

    static final long STALE_MS = 250;

    private static String name = null;
    private static int font = 1;
    /**
     * Half of Long.MIN_VALUE, so nowMs minus it cannot overflow yet is far past STALE_MS. frame()
     * therefore reports no session before the first publish.
     */
    private static long publishedAt = Long.MIN_VALUE / 2;
    private static boolean pressed = false;

    // Per-session mouse state: once the mouse moves away from where it was
    // last seen, the mouse owns the cursor until the pad is pressed again.
    private static boolean session = false;
    private static boolean padOwns = false;
    private static int mouseX = Integer.MIN_VALUE, mouseY = Integer.MIN_VALUE;

    private BankPadName() {}

    /** The bank grid announces the cell under the pad cursor each frame it draws. */
    public static void publish(final String itemName, final int fontId,
                               final boolean buttonPressed, final long nowMs) {
        name = itemName;
        font = fontId;
        publishedAt = nowMs;
        if (buttonPressed) pressed = true;
    }

    /**
     * Whether the pad owns the cursor this frame. Called once per bank frame.
     */
    public static boolean frame(final int mx, final int my, final long nowMs) {
        // Example: published at 1000, a frame at 1300 is 300 ms old, over 250, so the whole
        // session resets and the mouse owns the cursor.
        if (nowMs - publishedAt > STALE_MS) {
            session = false;
            padOwns = false;
            pressed = false;
            return false;
        }
        if (!session) {
            // First fresh frame: the pad owns the cursor, and the mouse
            // position is remembered.
            session = true;
            padOwns = true;
            mouseX = mx;
            mouseY = my;
        }
        // A press wins over mouse movement in the same frame.
        if (pressed) {
            // A pad press hands the cursor back to the pad.
            pressed = false;
            padOwns = true;
            mouseX = mx;
            mouseY = my;
        } else if (mx != mouseX || my != mouseY) {
            padOwns = false; // a real mouse is at the wheel
            mouseX = mx;
            mouseY = my;
        }
        return padOwns;
    }

    public static String name() {
        return name;
    }

    public static int font() {
        return font;
    }
}
