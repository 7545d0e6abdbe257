/*
 * Lets the pad pick one item out of a pile on the player's own tile. frame, called every world
 * frame, counts the items underfoot while the list may open and the focus is on one of them, so
 * the hint strip offers Take and Underfoot only then. With the list closed, the options binding opens the
 * "Underfoot" list when more than one item lies there and the focus is on one of them, so the
 * pointer, and with it the client's menu, is on the pile. With the list open, Up and Down move the
 * highlight, act clicks the live menu row "Take <name>" of the highlighted item and closes the
 * list, and back closes it; every open frame swallows the input. The list also closes once it is
 * no longer allowed or the pile changes size.
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/** The list of items underfoot, drawn and driven by the pad. */
final class PadPile {

    private static final String TITLE = "Underfoot";

    // Items on the player's tile as of the last frame, 0 unless the focus was on one of them.
    private int count = 0;
    private boolean open = false;
    // The item names in pile order, taken when the list opens.
    private String[] names = new String[0];
    // The highlighted row of names.
    private int selected = 0;

    boolean listOpen() {
        return open;
    }

    /**
     * How many items lay on the player's tile at the last {@link #frame}; 0 when the list could not
     * open there (not allowed, or the focus off the pile).
     */
    int count() {
        return count;
    }

    /**
     * Advances the list and reports whether it took this frame's input. allowed is false while
     * another list, the magic tab, a focused grid or any tab but 0 has the pad.
     */
    boolean frame(PadWorld world, PadEdges edges, PadFocus focus, boolean allowed) {
        count = allowed && onPile(world, focus.index()) ? world.pileCount() : 0;
        if (!open) {
            if (count <= 1 || !edges.pressed(Pad.bindings().options())) {
                return false;
            }
            names = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = world.itemName(world.pileId(i));
            }
            selected = 0;
            open = true;
            return true;
        }
        // A closing frame leaves its input to the rest of the world controls.
        if (!allowed || count != names.length) {
            clear();
            return false;
        }
        if (edges.pressed(2)) {
            selected = (selected + 1) % names.length;
        } else if (edges.pressed(1)) {
            selected = (selected - 1 + names.length) % names.length;
        }
        if (edges.pressed(Pad.bindings().act())) {
            int row = takeRow(world);
            if (row >= 0) {
                world.menuClick(row);
            } else if (Pad.calibrating()) {
                System.out.println("[pad] underfoot: no Take row for " + names[selected]);
            }
            clear();
        } else if (edges.pressed(Pad.bindings().back())) {
            clear();
        }
        return true;
    }

    // Whether target index is an item on the player's own tile.
    private static boolean onPile(PadWorld world, int index) {
        return index >= 0 && index < PadTargets.count() && PadTargets.kindOf(index) == PadTargets.KIND_ITEM
                && world.targetX(index) == world.playerX()
                && world.targetZ(index) == world.playerZ();
    }

    // The live menu row taking the highlighted item, or -1. Items of the same name are matched in
    // order: the second of two Coins rows takes the second Coins of the pile.
    private int takeRow(PadWorld world) {
        String want = "Take " + names[selected];
        int before = 0;
        for (int i = 0; i < selected; i++) {
            if (names[i].equals(names[selected])) {
                before++;
            }
        }
        int rows = world.menuCount();
        for (int i = 0, seen = 0; i < rows; i++) {
            if (want.equals(world.menuLabel(i)) && seen++ == before) {
                return i;
            }
        }
        return -1;
    }

    void draw(mudclient client, PadWorld world) {
        if (!open) {
            return;
        }
        MudClientGraphics g = client.getSurface();
        if (g == null) {
            return;
        }
        PadActions.drawList(g, world, names, selected, TITLE);
    }

    /** Closes the list. */
    void clear() {
        open = false;
        names = new String[0];
        selected = 0;
    }
}
