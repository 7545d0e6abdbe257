/*
 * Lists the teleport spells for the pad and hands the chosen one to PadCast. frame runs every
 * frame: it updates the cast, toggles the list on the teleport binding, and while the list is open
 * refills it from PadWorld so changes in readiness and runes show at once. It also moves the
 * selection over affordable rows and fires on act. Its result tells the caller whether this
 * frame's input is taken; draw renders the same list and selection.
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/** The teleport picker: the spellbook filtered to the teleports the player can cast.
 *
 * <p>Casting is {@link PadCast}'s. */
final class PadTeleport {

    // Most teleports listed.
    private static final int MAX = 16;

    /** The spell indices of the listed teleports, in spellbook order. */
    private final int[] spells = new int[MAX];
    /** Parallel to {@link #spells}: whether the runes are there to cast it now. Unaffordable ones stay
     *  listed; {@link #step} passes over them. */
    private final boolean[] affordable = new boolean[MAX];
    private int count = 0, at = 0;
    private boolean open = false;

    private final PadCast cast = new PadCast();


    boolean open() { return open; }

    void clear() { open = false; at = 0; count = 0; cast.clear(); }

    /**
     * @return true while it is open, so that nothing else gets to answer this frame's gesture
     */
    boolean frame(PadWorld world, PadEdges edges) {
        // PadCast is updated every frame, whether or not the list is open.
        cast.update(world);

        if (edges.pressed(Pad.bindings().teleport())) {
            // The press toggles the list. Opening fills it and starts on the first affordable row,
            // returning true so the press is consumed; closing returns false.
            if (open ^= true) { fill(world); at = firstCastable(); }
            return open;
        }
        if (!open) return false;

        fill(world);
        if (count == 0) {
            // Nothing to choose from: back, act or teleport closes it.
            if (edges.pressed(Pad.bindings().back()) || edges.pressed(Pad.bindings().act()) || edges.pressed(Pad.bindings().teleport())) open = false;
            return open;
        }
        // The list can shrink between frames as spells stop being ready or castable, so the
        // selection is clamped to it.
        if (at >= count) at = count - 1;

        if      (edges.pressed(2)) at = step(+1);
        else if (edges.pressed(1)) at = step(-1);

        if (edges.pressed(Pad.bindings().back())) { open = false; return false; }
        if (edges.pressed(Pad.bindings().act()))  {
            if ("1".equals(System.getProperty("pad.calibrate")))
                System.out.println("[pad] teleport: " + world.spellName(spells[at]));
            cast.fire(world, spells[at]);
            open = false;
            return false;
        }
        return true;
    }

    /** The spellbook's ready teleports, in its order, with whether each is affordable. */
    private void fill(PadWorld world) {
        count = 0;
        int n = world.spellCount();
        // Filling stops at MAX, so teleports beyond the sixteenth in spellbook order are never
        // listed.
        for (int i = 0; i < n && count < MAX; i++) {
            if (world.spellIsTeleport(i) && world.spellReady(i)) {
                spells[count] = i;
                affordable[count] = world.spellHasRunes(i);
                count++;
            }
        }
    }

    /** Start on something castable; index 0 if nothing is. */
    private int firstCastable() {
        for (int i = 0; i < count; i++) if (affordable[i]) return i;
        return 0;
    }

    /** The next {@code affordable} row, this direction, round either end; any row when none is
     *  affordable. */
    private int step(int dir) {
        boolean any = false;
        // When no row is affordable, every row qualifies, so the selection still moves to the
        // adjacent row.
        for (int i = 0; i < count; i++) if (affordable[i]) { any = true; break; }
        int c = at;
        for (int i = 0; i < count; i++) {
            c = ((c + dir) % count + count) % count;
            // For example, with 3 rows, only row 0 affordable, at 0 and dir +1: rows 1 and 2 are
            // passed over, and the loop comes back round to 0.
            if (!any || affordable[c]) return c;
        }
        return at;
    }


    void draw(mudclient client, PadWorld world) {
        if (!open) return;
        MudClientGraphics g = client.getSurface();
        if (g == null) return;

        if (count == 0) {
            PadActions.drawList(g, world, new String[] { "No teleport you can cast", "(level, or no law runes)" }, -1, "Teleport");
            return;
        }
        String[] rows = new String[count];
        for (int i = 0; i < count; i++) {
            String name = world.spellName(spells[i]);
            rows[i] = affordable[i] ? name : name + "  - no runes";
        }
        PadActions.drawList(g, world, rows, at, "Teleport");
    }
}
