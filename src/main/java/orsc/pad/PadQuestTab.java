/*
 * Lets the pad move a focus over the quest list, the Quests sub-tab of the Stats tab, and open and
 * work the Quest Guide. frame sends input to guide whenever the guide is open, otherwise to quests
 * while the list is showing, and clears pad state once neither is on screen. The focused row goes
 * to QuestNav on every list frame, and openedByPad links the two views so that backing out of a
 * guide the pad opened returns to the quest list.
 */
package orsc.pad;

import orsc.extras.QuestNav;

/** Pad navigation of the quest list and the Quest Guide. */
final class PadQuestTab {

    // Focused row of the quest list, 0..ids-1.
    private int row = 0;
    // True once the pad has taken over the focus; false reads as "no quest focused".
    private boolean driven = false;
    // True when the pad opened the current guide; the back binding then returns to the quest list.
    private boolean openedByPad = false;

    /** True on the quest list (not while the guide is open). */
    private static boolean onQuests(PadWorld world) {
        return world.uiTab() == PadPanel.TAB_SKILLS
            && world.statsSubTab() == 1
            && !world.questGuideOpen();
    }

    void clear() {
        driven = false;
        openedByPad = false;
        row = 0;

        // Also tells QuestNav that no row is marked.
        QuestNav.setPadRow(-1);
    }

    /**
     * Returns true when pad input was handled here: always in the guide, never off the quest
     * list, and otherwise whatever quests reports.
     */
    boolean frame(PadWorld world, PadEdges edges, PadBindings bindings) {
        if (world.questGuideOpen()) {
            guide(world, edges, bindings);

            return true;
        }

        if (!onQuests(world)) {
            // Leaving the list by any other route clears pad focus, so returning starts unfocused
            // at the first quest.
            if (driven) {
                clear();
            }

            return false;
        }

        return quests(world, edges, bindings);
    }

    private boolean quests(PadWorld world, PadEdges edges, PadBindings bindings) {
        int[] ids = world.questIds();

        if (ids.length == 0) {
            QuestNav.setPadRow(-1);

            return false;
        }

        // Clamp keeps the focus legal if the list ever shrank between frames.
        if (row >= ids.length) {
            row = ids.length - 1;
        }

        boolean used = false;

        // Down and Up wrap: from the last quest Down goes to the first.
        if (edges.pressed(2)) {
            row = (row + 1) % ids.length;

            driven = true;
            used = true;
        } else if (edges.pressed(1)) {
            row = (row - 1 + ids.length) % ids.length;

            driven = true;
            used = true;
        }

        // The first press only takes focus; the next one opens the guide for the focused quest.
        if (edges.pressed(bindings.act())) {
            if (!driven) {
                driven = true;
            } else {
                world.openQuestGuide(ids[row]);

                openedByPad = true;
            }

            used = true;
        }

        // Back is honoured only while driven, so an unfocused list leaves the binding alone.
        if (driven && edges.pressed(bindings.back())) {
            clear();

            return true;
        }

        QuestNav.setPadRow(driven ? row : -1);

        return used;
    }

    private void guide(PadWorld world, PadEdges edges, PadBindings bindings) {
        // Back closes the guide and returns before tracking, so a confirm in the same frame is
        // ignored.
        if (edges.pressed(bindings.back())) {
            world.closeQuestGuide();

            // Guide opened from the quest list: return to it.
            if (openedByPad) {
                world.setUiTab(PadPanel.TAB_SKILLS);
                world.setStatsSubTab(1);

                openedByPad = false;
            }

            return;
        }

        // Tracks the quest in the guide, or untracks it when it is already tracked.
        if (edges.pressed(bindings.confirm())) {
            world.toggleQuestTrack();
        }
    }
}
