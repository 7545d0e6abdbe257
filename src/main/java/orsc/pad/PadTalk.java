/*
 * Picks and answers a reply in an open conversation. Each frame, update rebuilds the rows from
 * PadWorld, marks the usable ones through PadMenu.filter, keeps the highlighted choice on a usable
 * row and sends it when the act binding is pressed. draw rebuilds the same rows on its own to
 * render the list with that choice highlighted. The choice is the only state the two share, and it
 * goes back to 0 once an answer is sent or no conversation is open.
 */
package orsc.pad;

import orsc.extras.QuestGuideHud;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * The conversation-reply box.
 */
final class PadTalk {

    private int choice = 0;
    // Reported once per conversation rather than once per frame.
    private boolean announced = false;
    // Which rows are usable. Replaced, not cleared.
    private boolean[] usable = new boolean[0];

    int choice() {
        return choice;
    }

    void clear() {
        choice = 0;
    }

    void update(PadWorld world, PadEdges edges) {
        int count = world.dialogueCount();

        // No options means no conversation, so everything resets: the next conversation starts at
        // row 0 and is announced again.
        if (count <= 0) {
            choice = 0;
            announced = false;
            usable = new boolean[0];
            return;
        }
        String[] rows = new String[count];
        for (int i = 0; i < count; i++) rows[i] = world.dialogueOption(i);
        usable = new boolean[count];
        PadMenu.filter(world, rows, usable);

        if (!announced && "1".equals(System.getProperty("pad.calibrate"))) {
            announced = true;
            StringBuilder say = new StringBuilder("[pad] conversation:");
            for (int i = 0; i < count; i++) say.append(" [").append(i).append("] ").append(world.dialogueOption(i));
            System.out.println(say);
        }
        // Clamp before the usable check, because the list may be shorter than last frame; for
        // example 4 rows with choice 5 gives 3, and only then is an unusable row skipped forward.
        if (choice >= count) choice = count - 1;
        if (!usable[choice]) choice = step(choice, +1, count);

        // Edge 2 steps forward and edge 1 steps back, both wrapping; when both are pressed only
        // the forward step is taken.
        if (edges.pressed(2)) choice = step(choice, +1, count);
        else if (edges.pressed(1)) choice = step(choice, -1, count);

        if (edges.pressed(Pad.bindings().act())) {
            if ("1".equals(System.getProperty("pad.calibrate")))
                System.out.println("[pad] answered [" + choice + "] " + world.dialogueOption(choice));
            world.dialogueChoose(choice);
            // Resetting here means the next conversation starts on its first row rather than on
            // the index just answered.
            choice = 0;
            announced = false;
        }
    }

    /**
     * The nearest usable row in {@code dir}, wrapping round either end.
     *
     * @param from the row to start at, which is also returned if no row is usable
     */
    private int step(int from, int dir, int count) {
        int at = from;
        for (int i = 0; i < count; i++) {
            // The double modulo keeps a negative step in range: stepping back from 0 over 4 rows
            // gives ((-1) % 4 + 4) % 4 = 3.
            at = ((at + dir) % count + count) % count;
            if (usable[at]) return at;
        }
        return from;
    }

    void draw(mudclient client, PadWorld world) {
        MudClientGraphics g = client.getSurface();
        if (g == null) return;

        int count = world.dialogueCount();
        if (count <= 0) return;

        String[] rows = new String[count];
        for (int i = 0; i < count; i++) rows[i] = world.dialogueOption(i);
        boolean[] enabled = new boolean[count];
        PadMenu.filter(world, rows, enabled);
        // Rows the quest guide colours green are drawn green here too.
        for (int i = 0; i < count; i++)
            if (rows[i] != null && QuestGuideHud.optionColour(rows[i], 0) == 0x00FF00) rows[i] = "@gre@" + rows[i];

        PadActions.drawList(g, world, rows, choice, "Say", enabled);
    }


}
