/*
 * Performs a quick cast in two steps: fire selects the spell and starts a countdown, then update,
 * called each frame, scans the menu for a row whose label starts with 'Cast ' and clicks the first
 * one. The wait ends on a click, when the spell is no longer armed, or after WINDOW calls; clear
 * ends it at once.
 */
package orsc.pad;

/**
 * A quick cast selects the spell, then over the next few frames clicks
 * the first menu row that offers to cast it.
 */
final class PadCast {

    /** How many frames to wait for a Cast row before giving up. */
    private static final int WINDOW = 12;

    private int waiting = 0;
    private String armed = null;

    boolean fire(PadWorld world, int slot) {
        if (!world.selectSpell(slot)) return false;
        Pad.spellArmedAt(slot);
        armed = world.armedSpell();
        waiting = WINDOW;
        return true;
    }

    boolean pending() {
        return waiting > 0;
    }

    boolean update(PadWorld world) {
        if (waiting <= 0) return false;
        // The count drops before the scan, so the last frame of the window still scans and then
        // logs the give-up line.
        waiting--;

        if (world.armedSpell() == null) {
            // the spell is no longer armed, so there is nothing to click
            waiting = 0;
            return false;
        }

        int n = world.menuCount();
        for (int i = 0; i < n; i++) {
            String label = world.menuLabel(i);
            if (label == null || !label.startsWith("Cast ")) continue;

            world.menuClick(i);
            PadActions.noteIfCast(label);
            waiting = 0;
            if ("1".equals(System.getProperty("pad.calibrate"))) {
                System.out.println("[pad] quick cast: " + label);
            }
            return true;
        }

        if (waiting == 0 && "1".equals(System.getProperty("pad.calibrate"))) {
            System.out.println("[pad] quick cast: " + armed + " stayed armed, nothing offered a Cast row");
        }
        return false;
    }

    void clear() {
        waiting = 0;
        armed = null;
    }
}
