/*
 * Runs a pad-driven cursor over three lists: spells, prayers and summons. Each list keeps its own
 * remembered position. A combat-style chooser and a quick-pick sub-mode sit on top of it. Each
 * frame, update and draw check style mode first, then an active quick pick, and only then the
 * current list, so an open sub-mode takes all input and drawing. Button presses come from
 * PadEdges, so each action fires once per press.
 */
package orsc.pad;

import orsc.extras.SummonTab;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

final class PadSpells {

    private static final int LIST_SPELLS = 0;
    private static final int LIST_PRAYERS = 1;
    private static final int LIST_SUMMONS = 2;
    private static final int LISTS = 3;
    private static final int WINDOW = 10;
    static final String[] STYLES = {"Controlled", "Aggressive", "Accurate", "Defensive"};

    /**
     * Which list is shown. The values cycle 0, 1, 2 through LISTS.
     */
    private int list = LIST_SPELLS;
    private int spell;
    private int prayer;
    private int summon;
    private boolean styleMode;
    private int style;

    boolean styleMode() {
        return styleMode;
    }

    boolean mapMode() {
        return pick.active();
    }

    boolean onPrayers() {
        return list == LIST_PRAYERS;
    }

    boolean onSummons() {
        return list == LIST_SUMMONS;
    }

    void clear() {
        spell = 0;
        prayer = 0;
        summon = 0;
        styleMode = false;
        pick.close();
    }

    private int count(PadWorld world) {
        if (list == LIST_SUMMONS) {
            return SummonTab.padCount();
        }
        return (list == LIST_PRAYERS) ? world.prayerCount() : world.spellCount();
    }

    private int at() {
        if (list == LIST_SUMMONS) {
            return summon;
        }
        return (list == LIST_PRAYERS) ? prayer : spell;
    }

    private void setAt(int value) {
        if (list == LIST_SUMMONS) {
            summon = value;
        } else if (list == LIST_PRAYERS) {
            prayer = value;
        } else {
            spell = value;
        }
    }

    /**
     * Spell names lose their last " (…)" suffix, so "Name (x)" becomes "Name". A name that starts
     * with " (" is kept whole because paren must be above 0.
     */
    private String nameAt(PadWorld world) {
        if (list == LIST_PRAYERS) {
            return world.prayerName(at());
        }

        String spellName = world.spellName(at());
        int paren = spellName == null ? -1 : spellName.lastIndexOf(" (");
        return paren > 0 ? spellName.substring(0, paren) : spellName;
    }

    void update(PadWorld world, PadEdges edges, PadQuick quick) {
        if (styleMode) {
            styles(world, edges);
            return;
        }
        if (pick.active()) {
            String said = pick.update(edges, quick);
            if (said != null && said.length() > 0) {
                world.questSay(said);
            }
            return;
        }

        // Changing lists sends the summon sync command, if there is one, and skips cursor handling
        // for this frame.
        if (edges.pressed(Pad.bindings().targetNext())) {
            list = (list + 1) % LISTS;
            sync(world);
            return;
        }
        if (edges.pressed(Pad.bindings().targetPrev())) {
            list = (list + LISTS - 1) % LISTS;
            sync(world);
            return;
        }

        int count = count(world);
        if (count <= 0) {
            return;
        }
        // clamp the cursor when the list has shrunk
        if (at() >= count) {
            setAt(count - 1);
        }

        // Buttons 2 and 1 step by one and wrap. Buttons 8 and 4 jump ten and clamp. For example,
        // with 25 entries at 20, button 8 gives 24, while button 2 from 24 gives 0.
        if (edges.pressed(2)) {
            setAt((at() + 1) % count);
        } else if (edges.pressed(1)) {
            setAt((at() + count - 1) % count);
        } else if (edges.pressed(8)) {
            setAt(Math.min(count - 1, (at() + 10)));
        } else if (edges.pressed(4)) {
            setAt(Math.max(0, (at() - 10)));
        }

        // The summons list only runs commands and opens the style chooser. It has no quick pick.
        if (list == LIST_SUMMONS) {
            if (edges.pressed(Pad.bindings().act())) {
                String command = SummonTab.padCommand(summon);
                if (command != null) {
                    world.sendCommand(command);
                }
            } else if (edges.pressed(Pad.bindings().options())) {
                styleMode = true;
                style = world.combatStyle();
            }
            return;
        }

        if (edges.pressed(Pad.bindings().act())) {
            if (list == LIST_PRAYERS) {
                world.togglePrayer(prayer);
            } else if (world.selectSpell(spell)) {
                // Pad.spellArmedAt is told only when selectSpell reports success.
                Pad.spellArmedAt(spell);
            }
        } else if (edges.pressed(Pad.bindings().confirm())) {
            pick.open((list == LIST_PRAYERS) ? PadQuick.PRAYER : PadQuick.SPELL, at(), nameAt(world), nameAt(world));
        } else if (edges.pressed(Pad.bindings().options())) {
            styleMode = true;
            style = world.combatStyle();
        }
    }

    /**
     * Moves to the next style while in combat and returns it, or returns -1 when not in combat or
     * confirm was not pressed. For example, style 3 wraps to 0.
     */
    static int stepStyleInCombat(PadWorld world, PadEdges edges) {
        if (!world.inCombat() || !edges.pressed(Pad.bindings().confirm())) {
            return -1;
        }
        int next = (world.combatStyle() + 1) % STYLES.length;
        world.setCombatStyle(next);
        return next;
    }

    private void styles(PadWorld world, PadEdges edges) {
        if (edges.pressed(2)) {
            style = (style + 1) % STYLES.length;
        } else if (edges.pressed(1)) {
            style = (style + STYLES.length - 1) % STYLES.length;
        }

        // Back and options are checked before act, so pressing both in one frame cancels without
        // applying the style.
        if (edges.pressed(Pad.bindings().back()) || edges.pressed(Pad.bindings().options())) {
            styleMode = false;
        } else if (edges.pressed(Pad.bindings().act())) {
            world.setCombatStyle(style);
            styleMode = false;
        }
    }

    private static void sync(PadWorld world) {
        String command = SummonTab.syncCommand();
        if (command != null) {
            world.sendCommand(command);
        }
    }

    void draw(mudclient client, PadWorld world, PadQuick quick) {
        MudClientGraphics g = client.getSurface();
        if (g == null) {
            return;
        }

        if (styleMode) {
            PadActions.drawList(g, world, STYLES, style, "Combat style");
            return;
        }
        if (pick.active()) {
            pick.draw(client, world, quick);
            return;
        }

        int count = count(world);
        if (count <= 0) {
            return;
        }

        // Shows a ten-row window roughly centred on the cursor and clamped to the list. With 25
        // entries and the cursor at 23, first goes 18 then 15, so 10 rows are drawn and the
        // highlighted row is 8.
        int first = at() - 5;
        if (first < 0) {
            first = 0;
        }
        if (first + WINDOW > count) {
            first = Math.max(0, (count - WINDOW));
        }
        int rows = Math.min(WINDOW, (count - first));

        String[] view = new String[rows];
        for (int i = 0; i < rows; ++i) {
            int index = first + i;
            if (list == LIST_SUMMONS) {
                view[i] = SummonTab.padLabel(index, world.magicLevel(), world::bagCount);
            } else if (list == LIST_PRAYERS) {
                view[i] = (world.prayerOn(index) ? "[x] " : "[ ] ") + ((!world.prayerReady(index)) ? "- " : "") + world.prayerName(index);
            } else {
                // spells that are not ready get a dash
                view[i] = ((!world.spellReady(index)) ? "- " : "") + world.spellName(index);
            }
        }

        int sel = at() - first;
        StringBuilder head = new StringBuilder();

        PadActions.drawList(g, world, view, sel,
                head.append(list == LIST_SUMMONS ? "Summons  " : ((list == LIST_PRAYERS) ? "Prayers  " : "Spells  ")).append((at() + 1)).append("/").append(count).toString());
    }

    int focusedSpell() {
        return spell;
    }

    int focusedStyle() {
        return style;
    }
    /**
     * Field initializers run before any method can be called, so pick is ready even though it is
     * declared last.
     */
    private final PadQuickPick pick = new PadQuickPick();
}
