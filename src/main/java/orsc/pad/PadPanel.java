/*
 * Lets the pad drive the client's side panel: the panel button opens or closes it, the triggers
 * page through its tabs, and the directional buttons move a ring over the inventory or equipment
 * slots. frame must run once per frame before draw or the pointer methods are used, since it
 * clamps and moves the focused slots that they read. Tab and subtab are always read from the world
 * and never cached, so only the two slot indexes and a repeat counter are kept here. Any tab
 * change resets both slots to zero.
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * The parts of the panel a pad can use - inventory, equipment, and the tab pages.
 *
 * The state is only which slot is focused. Everything else is read back from the client every frame
 * (active tab, inventory subtab, the inventory itself), so if a tab is clicked the focus follows it.
 */
public final class PadPanel
{
    /** Frames a held direction counts down after a press. */
    private static final int REPEAT_FRAMES = 9;

    /**
     * The ring's colour over a filled slot.
     */
    private static final int RING = 0x00FF66;

    /** The ring's colour over an empty slot. */
    private static final int RING_EMPTY = 0x8899AA;

    public static final int TAB_NONE = 0;
    public static final int TAB_INVENTORY = 1;
    public static final int TAB_MAP = 2;
    public static final int TAB_SKILLS = 3;
    public static final int TAB_MAGIC = 4;
    public static final int TAB_FRIENDS = 5;
    public static final int TAB_OPTIONS = 6;

    /**
     * Indexes into the backpack and equipment grids; both go back to zero on any toggle or page
     * change.
     */
    private int slot = 0;
    private int equipSlot = 0;

    /** Frames left on the current held direction. */
    private int repeat = 0;

    /** Edge detection for the triggers, which page the tabs. */
    private final PadRatchet triggers = new PadRatchet();

    /** Inventory tab open on its backpack subtab (0). */
    public boolean inventoryFocused(final PadWorld world)
    {
        return world.uiTab() == TAB_INVENTORY && world.inventoryTab() == 0;
    }

    /** Inventory tab open on its equipment subtab (1). */
    public boolean equipmentFocused(final PadWorld world)
    {
        return world.uiTab() == TAB_INVENTORY && world.inventoryTab() == 1;
    }

    /** Either panel that reads as a grid of slots the ring steps through. */
    public boolean gridFocused(final PadWorld world)
    {
        return inventoryFocused(world) || equipmentFocused(world);
    }

    public int focusedEquipSlot()
    {
        return equipSlot;
    }

    public boolean panelFocused(final PadWorld world)
    {
        return world.uiTab() != TAB_NONE;
    }

    public int focusedSlot()
    {
        return slot;
    }

    public void frame(final PadWorld world, final PadState pad, final PadEdges edges)
    {
        // Toggle comes first, so a panel opened this frame already pages and moves on the same
        // frame.
        toggle(world, edges);

        // Fed every frame, even with the panel closed, so trigger edges stay current and a trigger
        // held while opening does not page at once.
        triggers.update(pad);

        // The triggers page the panel one tab each way.
        if (world.uiTab() != TAB_NONE)
            pageTabs(world);

        // The equipment grid handles its own buttons and skips the backpack code.
        if (equipmentFocused(world))
        {
            equipment(world, edges);
            return;
        }

        if (!inventoryFocused(world))
        {
            // Any other tab, or a closed panel, drops the held-direction countdown.
            repeat = 0;
            return;
        }

        final int used = world.inventoryUsed();
        if (used <= 0)
        {
            // An empty bag parks the ring on slot 0, which draw then dims.
            slot = 0;
            return;
        }

        // Pulls the ring back onto the last item when the bag has shrunk under it.
        slot = Math.min(slot, used - 1);

        int move = 0;

        // Buttons: 8 right, 4 left, 2 down, 1 up.
        if (edges.pressed(8))
        {
            // Each fresh press moves once and restarts the countdown; a frame without a press only
            // counts it down.
            move = 1;
            repeat = REPEAT_FRAMES;
        }
        else if (edges.pressed(4))
        {
            move = -1;
            repeat = REPEAT_FRAMES;
        }
        else if (edges.pressed(2))
        {
            // The bag is five slots wide.
            move = 5;
            repeat = REPEAT_FRAMES;
        }
        else if (edges.pressed(1))
        {
            move = -5;
            repeat = REPEAT_FRAMES;
        }
        else if (repeat > 0)
        {
            repeat--;
        }

        if (move != 0)
            slot = Math.max(0, Math.min(used - 1, slot + move));
    }

    /** Right or down steps to the next equipment slot, left or up to the previous, wrapping. */
    private void equipment(final PadWorld world, final PadEdges edges)
    {
        final int used = world.equipSlots();
        if (used <= 0)
            return;

        int move = 0;
        if (edges.pressed(8) || edges.pressed(2))
            move = 1;
        else if (edges.pressed(4) || edges.pressed(1))
            move = -1;
        if (move != 0)
            equipSlot = (equipSlot + move % used + used) % used;
    }

    private void toggle(final PadWorld world, final PadEdges edges)
    {
        // The panel button comes from the bindings on each frame.
        if (!edges.pressed(Pad.bindings().panel()))
            return;

        if (world.uiTab() == TAB_NONE)
        {
            world.setInventoryTab(0);
            world.setUiTab(TAB_INVENTORY);
            say(world, "select: opened");
        }
        else
        {
            world.setUiTab(TAB_NONE);
            world.setInventoryTab(0);
            say(world, "select: closed");
        }

        // Opening or closing always starts the ring back at the first slot.
        resetSlots();
    }

    private void pageTabs(final PadWorld world)
    {
        if (triggers.right())
            pageRight(world);
        if (triggers.left())
            pageLeft(world);
    }

    private void say(final PadWorld world, final String how)
    {
        if ("1".equals(System.getProperty("pad.calibrate")))
            System.out.println("[pad] tab " + how + " -> uiTab " + world.uiTab() + " invTab " + world.inventoryTab());
    }

    private static final int TAB_FIRST = TAB_INVENTORY;
    /**
     * Six tabs from inventory to options.
     */
    private static final int TAB_RING = TAB_OPTIONS - TAB_FIRST + 1;

    /** Six pages, wrapping. */
    private static int step(final int tab, final int by)
    {
        // floorMod keeps a step below the first tab in range: step(1, -1) is 1 + 5 = 6 and step(6,
        // 1) is 1 + 0 = 1.
        return TAB_FIRST + Math.floorMod(tab - TAB_FIRST + by, TAB_RING);
    }

    /** From the backpack to the equipment subtab; otherwise to the next page, on its backpack. */
    private void pageLeft(final PadWorld world)
    {
        // pageLeft and pageRight undo each other, so the inventory page reads as two pages:
        // backpack, then equipment.
        if (world.uiTab() == TAB_INVENTORY && world.inventoryTab() == 0)
        {
            world.setInventoryTab(1);
        }
        else
        {
            world.setInventoryTab(0);
            world.setUiTab(step(world.uiTab(), 1));
        }
        say(world, "left");
        resetSlots();
    }

    /**
     * From the equipment subtab to the backpack; otherwise to the previous page, landing on the
     * equipment subtab when that page is the inventory.
     */
    private void pageRight(final PadWorld world)
    {
        if (world.uiTab() == TAB_INVENTORY && world.inventoryTab() == 1)
        {
            world.setInventoryTab(0);
        }
        else
        {
            // Stepping back onto the inventory lands on its equipment subtab, so pageRight from
            // the map shows equipment, then backpack, then options.
            final int next = step(world.uiTab(), -1);
            world.setUiTab(next);
            world.setInventoryTab(next == TAB_INVENTORY ? 1 : 0);
        }
        say(world, "right");
        resetSlots();
    }

    private void resetSlots()
    {
        slot = 0;
        equipSlot = 0;
    }

    /** Where the ring is, on whichever grid is open. */
    public int pointerX(final PadWorld world)
    {
        // Outside the equipment subtab this reports the backpack slot, even with no grid open.
        return equipmentFocused(world) ? world.equipSlotX(equipSlot) : world.inventorySlotX(slot);
    }

    public int pointerY(final PadWorld world)
    {
        return equipmentFocused(world) ? world.equipSlotY(equipSlot) : world.inventorySlotY(slot);
    }

    public void draw(final mudclient client, final PadWorld world)
    {
        final MudClientGraphics g = client.getSurface();
        if (g == null)
            return;

        if (equipmentFocused(world))
        {
            // A 33x33 ring around the slot's centre, dimmed when the slot is empty.
            final int size = 33;
            // Offset by 16 from the slot's centre so the 33-pixel square is centred on it.
            final int x = world.equipSlotX(equipSlot) - 16;
            final int y = world.equipSlotY(equipSlot) - 16;

            final int colour = world.equipOccupied(equipSlot) ? RING : RING_EMPTY;

            g.drawBoxBorder(x, size, y, size, colour);
            // A second border one pixel inside makes the ring two pixels thick.
            g.drawBoxBorder(x + 1, size - 2, y + 1, size - 2, colour);
            return;
        }

        if (!inventoryFocused(world))
            return;

        // A 49x34 ring around the cell's centre, dimmed when the slot is empty.
        final int x = world.inventorySlotX(slot) - 24;
        // Offsets of 24 and 17 centre the 49 by 34 ring on the cell.
        final int y = world.inventorySlotY(slot) - 17;

        // A slot at or beyond the item count is drawn dim, which after frame's clamp happens only
        // for an empty bag.
        final int colour = world.inventoryUsed() > slot ? RING : RING_EMPTY;

        g.drawBoxBorder(x, 49, y, 34, colour);
        g.drawBoxBorder(x + 1, 47, y + 1, 32, colour);
    }

    public void clear()
    {
        // Like resetSlots, but it also drops the held-direction countdown.
        slot = 0;
        equipSlot = 0;
        repeat = 0;
    }
}
