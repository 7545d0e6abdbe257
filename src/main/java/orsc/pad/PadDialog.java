/*
 * Lets pad buttons drive open shop, trade and duel windows. update finds which window is open and
 * routes presses to the first of these that applies: the quantity chooser, the duel rule list,
 * accept or decline on a confirm screen, or else toggling, slot movement and actions on the slot.
 * Slot, side and mode persist between frames, and clear resets them whenever no window is open.
 * pointerX and pointerY turn the slot into screen coordinates through PadWorld, and draw outlines
 * the slot or shows a list. Log lines print only when the system property pad.calibrate is "1".
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

final class PadDialog {

    static final int NONE = 0;
    static final int SHOP = 1;
    static final int TRADE = 2;
    static final int DUEL = 3;

    static final int BUY = 0;
    static final int SELL = 1;

    /**
     * The shop grid has 40 cells in rows of SHOP_COLUMNS, so 5 rows.
     */
    static final int SHOP_CELLS = 40;

    private static final int SHOP_COLUMNS = 8;

    private static final int SIDE_MINE = 0;
    private static final int SIDE_OFFER = 1;

    /**
     * Parallel to SHOP_COUNTS: the chooser shows an entry here and buys or sells the count at the
     * same index.
     */
    private static final String[] SHOP_QUANTITIES = {"1", "5", "10", "50"};
    private static final int[] SHOP_COUNTS = {1, 5, 10, 50};

    /**
     * The index in this array is the index passed to duelRule and duelToggleRule.
     */
    private static final String[] DUEL_RULES = {"No retreating", "No magic", "No prayer", "No weapons"};

    /**
     * The last window kind logged, so the calibration line prints once each time a window opens.
     */
    private int announced = 0;

    private int side = SIDE_MINE;
    private int shopMode = BUY;
    private int slot = 0;

    private boolean choosing = false;
    private int choice = 0;

    private boolean rulesOpen = false;
    private int ruleAt = 0;

    /**
     * Checks run in a fixed order, so an open shop wins over trade, and trade wins over duel.
     */
    static int kindOf(PadWorld world) {
        if (world.shopOpen()) return SHOP;
        if (world.tradeOpen() || world.tradeConfirmOpen()) return TRADE;
        if (world.duelOpen() || world.duelConfirmOpen()) return DUEL;
        return NONE;
    }

    static boolean confirming(PadWorld world) {
        return world.tradeConfirmOpen() || world.duelConfirmOpen();
    }

    boolean choosing() {
        return choosing;
    }

    boolean rules() {
        return rulesOpen;
    }

    int rule() {
        return ruleAt;
    }

    int side() {
        return side;
    }

    int shopMode() {
        return shopMode;
    }

    String shopVerb() {
        return shopMode == BUY ? "Buy" : "Sell";
    }

    int slot() {
        return slot;
    }

    void clear() {
        side = SIDE_MINE;
        shopMode = BUY;
        slot = 0;
        choosing = false;
        choice = 0;
        rulesOpen = false;
        ruleAt = 0;
    }

    void update(PadWorld world, PadState pad, PadEdges edges) {
        final int kind = kindOf(world);
        if (kind == NONE) {
            announced = NONE;
            clear();
            return;
        }

        if (announced != kind && "1".equals(System.getProperty("pad.calibrate"))) {
            announced = kind;
            final String what = kind == SHOP ? "SHOP" : kind == TRADE ? "TRADE" : "DUEL";
            System.out.println("[pad] " + what + " open - "
                    + (kind == SHOP ? world.shopSlots() + " shop slots" : world.inventoryUsed() + " carried")
                    + ", " + world.inventoryUsed() + " in inventory");
        }

        // While the chooser or the rule list is open, it takes every press in that frame.
        if (choosing) {
            shopChooser(world, edges);
            return;
        }
        if (rulesOpen) {
            duelRules(world, edges);
            return;
        }

        // Confirm screens accept on either confirm or act, and decline on back.
        if (confirming(world)) {
            if (edges.pressed(Pad.bindings().confirm()) || edges.pressed(Pad.bindings().act())) {
                if (world.tradeConfirmOpen()) {
                    if ("1".equals(System.getProperty("pad.calibrate"))) System.out.println("[pad] trade: confirmed");
                    world.tradeAccept();
                } else if (world.duelConfirmOpen()) {
                    if ("1".equals(System.getProperty("pad.calibrate"))) System.out.println("[pad] duel: confirmed");
                    world.duelAccept();
                }
            } else if (edges.pressed(Pad.bindings().back())) {
                if (world.tradeConfirmOpen()) world.tradeDecline();
                else world.duelDecline();
            }
            return;
        }

        // Either target button toggles buy and sell in a shop, or switches sides elsewhere. The
        // slot restarts at 0 because the two grids differ in size.
        if (edges.pressed(Pad.bindings().targetPrev()) || edges.pressed(Pad.bindings().targetNext())) {
            if (kind == SHOP) {
                shopMode = shopMode == BUY ? SELL : BUY;
                if ("1".equals(System.getProperty("pad.calibrate"))) System.out.println("[pad] shop: " + shopVerb() + " mode");
            } else {
                side = side == SIDE_MINE ? SIDE_OFFER : SIDE_MINE;
                slot = 0;
            }
        }

        move(world, edges, kind);

        if (kind == SHOP) {
            // The shop slot is reselected every frame, after move may have changed it.
            world.shopSelect(slot);
            if (edges.pressed(Pad.bindings().act())) {
                // Act trades one item at once; options opens the chooser for the larger counts.
                shopAct(world, 1);
            } else if (edges.pressed(Pad.bindings().options())) {
                choosing = true;
                choice = 0;
            }
            return;
        }

        if (edges.pressed(Pad.bindings().confirm())) {
            if ("1".equals(System.getProperty("pad.calibrate"))) System.out.println("[pad] " + (kind == TRADE ? "trade" : "duel") + ": accepted offer");
            if (kind == TRADE) world.tradeAccept();
            else world.duelAccept();
        } else if (kind == DUEL && edges.pressed(Pad.bindings().options())) {
            rulesOpen = true;
            ruleAt = 0;
        } else if (edges.pressed(Pad.bindings().back())) {
            if (kind == TRADE) world.tradeDecline();
            else world.duelDecline();
        } else if (edges.pressed(Pad.bindings().act())) {
            if (kind == TRADE) {
                if (side == SIDE_MINE) world.tradeOffer(slot);
                else world.tradeRemove(slot);
            } else {
                if (side == SIDE_MINE) world.duelStake(slot);
                else world.duelRemove(slot);
            }
        }
    }

    /**
     * Presses 8 and 4 step by +1 and -1 along a row, and 2 and 1 step by a whole row forward and
     * back.
     */
    private void move(PadWorld world, PadEdges edges, int kind) {
        if (kind == SHOP) {
            int dx = 0, dy = 0;
            if (edges.pressed(8)) dx = 1;
            else if (edges.pressed(4)) dx = -1;
            else if (edges.pressed(2)) dy = 1;
            else if (edges.pressed(1)) dy = -1;

            final boolean[] used = new boolean[SHOP_CELLS];
            for (int i = 0; i < SHOP_CELLS; i++) used[i] = world.shopSlotUsed(i);
            // The slot snaps to a used cell even with no press when it is out of range or its cell
            // has emptied.
            if (slot < 0 || slot >= SHOP_CELLS || !used[slot] || dx != 0 || dy != 0) {
                slot = shopStep(used, slot, dx, dy);
            }
            return;
        }

        final int columns, limit;
        if (side == SIDE_MINE) {
            columns = 5;
            limit = world.inventoryUsed();
        } else {
            columns = 4;
            limit = kind == TRADE ? world.tradeOfferCount() : world.duelOfferCount();
        }

        // The inventory uses 5 columns and the offer side 4. The result is clamped to the filled
        // count: a limit of 7 with slot 5 and a row press to 10 gives 6. A limit of 0 skips the
        // upper clamp.
        int move = 0;
        if (edges.pressed(8)) move = 1;
        else if (edges.pressed(4)) move = -1;
        else if (edges.pressed(2)) move = columns;
        else if (edges.pressed(1)) move = -columns;
        if (move == 0) return;

        int at = slot + move;
        if (at < 0) at = 0;
        if (limit > 0 && at >= limit) at = limit - 1;
        slot = at;
    }

    /**
     * A horizontal step scans the flat index, so it runs on into the next row, and stays put if no
     * used cell is found. A vertical step takes the first row in that direction with a used cell,
     * at the column nearest the current one, keeping the lower column on ties. From 10 (row 1, col
     * 2) going down, with cols 0 and 5 used in row 2, it returns 16. With no step, it takes the
     * nearest used cell, checking the lower side first.
     */
    static int shopStep(boolean[] used, int from, int dx, int dy) {
        final int n = used.length;
        int at = from < 0 ? 0 : (from >= n ? n - 1 : from);
        if (dx != 0) {
            for (int i = at + dx; i >= 0 && i < n; i += dx) {
                if (used[i]) return i;
            }
            return at;
        }
        if (dy != 0) {
            final int col = at % SHOP_COLUMNS;
            for (int row = at / SHOP_COLUMNS + dy; row >= 0 && row * SHOP_COLUMNS < n; row += dy) {
                int best = -1;
                for (int c = 0; c < SHOP_COLUMNS && row * SHOP_COLUMNS + c < n; c++) {
                    if (!used[row * SHOP_COLUMNS + c]) continue;
                    if (best < 0 || Math.abs(c - col) < Math.abs(best - col)) best = c;
                }
                if (best >= 0) return row * SHOP_COLUMNS + best;
            }
            return at;
        }
        if (used[at]) return at;
        for (int d = 1; d < n; d++) {
            if (at - d >= 0 && used[at - d]) return at - d;
            if (at + d < n && used[at + d]) return at + d;
        }
        return at;
    }

    private void shopAct(PadWorld world, int howMany) {
        if ("1".equals(System.getProperty("pad.calibrate"))) {
            System.out.println("[pad] shop: " + shopVerb().toLowerCase() + " " + howMany + " from slot " + slot
                    + "  (shop has " + world.shopSlotStock(slot) + ", you have " + world.shopSlotOwned(slot) + ")");
        }
        if (shopMode == BUY) world.shopBuy(howMany);
        else world.shopSell(howMany);
    }

    /**
     * 2 and 1 cycle the choice with wrap-around: from 0, pressing 1 gives 3, the "50" entry. Back
     * closes the chooser without buying; act uses the choice, then closes.
     */
    private void shopChooser(PadWorld world, PadEdges edges) {
        if (edges.pressed(2)) choice = (choice + 1) % SHOP_QUANTITIES.length;
        else if (edges.pressed(1)) choice = (choice + SHOP_QUANTITIES.length - 1) % SHOP_QUANTITIES.length;

        if (edges.pressed(Pad.bindings().back())) {
            choosing = false;
        } else if (edges.pressed(Pad.bindings().act())) {
            shopAct(world, SHOP_COUNTS[choice]);
            choosing = false;
        }
    }

    /**
     * The rule cursor cycles the same way. Back or options closes the list, and act toggles the
     * rule under the cursor.
     */
    private void duelRules(PadWorld world, PadEdges edges) {
        if (edges.pressed(2)) ruleAt = (ruleAt + 1) % DUEL_RULES.length;
        else if (edges.pressed(1)) ruleAt = (ruleAt + DUEL_RULES.length - 1) % DUEL_RULES.length;

        if (edges.pressed(Pad.bindings().back()) || edges.pressed(Pad.bindings().options())) {
            rulesOpen = false;
        } else if (edges.pressed(Pad.bindings().act())) {
            if ("1".equals(System.getProperty("pad.calibrate"))) {
                System.out.println("[pad] duel: toggle rule " + ruleAt + " " + DUEL_RULES[ruleAt]);
            }
            world.duelToggleRule(ruleAt);
        }
    }

    /**
     * The shop asks for the shop slot position, and trade and duel ask for the offer grid on the
     * current side.
     */
    int pointerX(PadWorld world) {
        final int kind = kindOf(world);
        if (kind == SHOP) return world.shopSlotX(slot);
        return world.offerSlotX(slot, side == SIDE_MINE);
    }

    int pointerY(PadWorld world) {
        final int kind = kindOf(world);
        if (kind == SHOP) return world.shopSlotY(slot);
        return world.offerSlotY(slot, side == SIDE_MINE);
    }

    /**
     * Nothing is drawn on confirm screens; the rule list replaces the slot outline while open.
     */
    void draw(mudclient client, PadWorld world) {
        final MudClientGraphics g = client.getSurface();
        if (g == null) return;

        if (confirming(world)) return;

        if (rulesOpen) {
            final String[] shown = new String[DUEL_RULES.length];
            for (int i = 0; i < DUEL_RULES.length; i++) {
                shown[i] = (world.duelRule(i) ? "[x] " : "[ ] ") + DUEL_RULES[i];
            }
            PadActions.drawList(g, world, shown, ruleAt, "Duel rules");
            return;
        }

        // double outline centred on the selected slot
        final int px = pointerX(world) - 24;
        final int py = pointerY(world) - 17;
        // The second border sits one pixel further in and two smaller each way, giving a double
        // line.
        g.drawBoxBorder(px, 49, py, 34, 65382);
        g.drawBoxBorder(px + 1, 47, py + 1, 32, 65382);

        // The quantity list is drawn over the outline, titled with the current verb.
        if (choosing) PadActions.drawList(g, world, SHOP_QUANTITIES, choice, shopVerb());
    }
}
