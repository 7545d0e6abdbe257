/*
 * Runs a small modal picker. open records one pending binding, update moves a cursor over the
 * quick arms each frame, and on the act button update hands the pending kind, index, value and
 * label to PadQuick.set. draw renders the arms with their current labels. Closing by back, by
 * confirm or after a save resets all pending state.
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * Map a quick arm from a list: pick which arm a given spell, prayer or item goes on.
 */
final class PadQuickPick {

    private boolean active = false;
    private int slot = 0;
    private int what = PadQuick.NONE;
    private int index = -1;
    private String value = null;
    private String label = null;

    boolean active() { return active; }

    /**
     * Open the picker for one thing to map.
     *
     * @param value the quick value to save; ignored if null or empty.
     * @param label what the list shows; falls back to the name in the value.
     */
    void open(int what, int index, String value, String label) {
        // An empty value leaves the picker exactly as it was, open or closed.
        if (value == null || value.length() == 0) return;
        this.active = true;
        this.slot = 0;
        this.what = what;
        this.index = index;
        this.value = value;
        // With no label given, the list shows the name part of the value.
        this.label = (label != null && label.length() != 0) ? label : KeyBinds.nameOf(value);
    }

    void close() {
        active = false;
        slot = 0;
        what = PadQuick.NONE;
        index = -1;
        value = null;
        label = null;
    }

    /**
     * One frame's verdict: the line to speak, or null.
     */
    String update(PadEdges edges, PadQuick quick) {
        if (!active) return null;
        final int arms = PadBindings.quickCount();

        // The cursor wraps; for example, with 4 arms, button 1 on slot 0 gives (0 + 4 - 1) % 4 =
        // 3.
        if (edges.pressed(2)) slot = (slot + 1) % arms;
        else if (edges.pressed(1)) slot = (slot + arms - 1) % arms;

        // Back and confirm are checked before act, so pressing act on the same frame closes the
        // picker without saving.
        if (edges.pressed(Pad.bindings().back()) || edges.pressed(Pad.bindings().confirm())) {
            close();
            return null;
        }
        if (edges.pressed(Pad.bindings().act())) {
            // The arm is set, and saved, before the picker closes, and the reply is returned for
            // speaking.
            String said = quick.set(slot, what, index, value, label);
            close();
            return said;   // "... is now ..." or the save failure
        }
        return null;
    }

    /** Draw the picker as a list. */
    void draw(mudclient client, PadWorld world, PadQuick quick) {
        if (!active || client == null) return;
        MudClientGraphics g = client.getSurface();
        if (g == null) return;
        PadActions.drawList(g, world, rows(quick), slot, "Map " + label + " to");
    }

    /** The arms, labelled for the picker. */
    String[] rows(PadQuick quick) {
        String[] rows = new String[PadBindings.quickCount()];
        for (int a = 0; a < rows.length; a++) {
            String held = quick.label(a);
            // Each row shows the arm name, then the arm's current label or "empty".
            rows[a] = PadBindings.quickName(a) + "  -  " + (held == null ? "empty" : held);
        }
        return rows;
    }

    int slot() { return slot; }
}
