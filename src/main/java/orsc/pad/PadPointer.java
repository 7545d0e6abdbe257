/*
 * Holds the point where the pad wants the mouse. Pad aims it every frame at the highlighted
 * dialogue line, the focused grid cell, the tab area or the focused target's pick point, and
 * clears it whenever the open layer needs no pointer. It is taken only while a controller is
 * connected or a replay script drives the pad, so a mouse user keeps the mouse. The client reads
 * owned, x and y each frame and, while owned, uses x and y as the mouse for hover and menu
 * building, so the menu rows the pad clicks belong to what the pad is aimed at.
 */
package orsc.pad;

/** The pad's pointer, which the client uses in place of the mouse while the pad owns it. */
public final class PadPointer {

    // The last point aimed at, in game-view pixels; kept after clear for the diagnostics.
    private static int x = 0;
    private static int y = 0;
    // True while the pad drives the pointer.
    private static boolean owned = false;

    /**
     * All members are static; no instance is ever made.
     */
    private PadPointer() {
    }

    /**
     * Puts the pointer at game-view pixel (atX, atY), and takes it only while a controller is
     * connected. ui is true for an interface spot (a dialogue line, a grid cell, the tab area)
     * and false for a target's pick point in the scene; both are aimed alike.
     */
    public static void aimAt(int atX, int atY, boolean ui) {
        x = atX;
        y = atY;
        // Read every call, so the pointer goes back to the mouse on the first frame without a
        // controller. A replay's one-frame TARGET and CHOOSE steps read as disconnected but are
        // still the pad's, so the menu built that frame is for the aimed target.
        owned = Pad.connected() || Pad.replaying();
    }

    /** Hands the pointer back to the mouse; the last point is kept. */
    public static void clear() {
        owned = false;
    }

    public static int x() {
        return x;
    }

    public static int y() {
        return y;
    }

    /** Whether the pad drives the pointer, so the client takes x and y as the mouse. */
    public static boolean owned() {
        return owned;
    }
}
