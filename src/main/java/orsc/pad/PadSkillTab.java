/*
 * Lets the pad move a focus over the Stats skill grid, laid out as one or two columns split at an
 * index reported by PadWorld, and open, page and scroll the Skill Guide. frame sends input to
 * guide whenever a guide page is open, otherwise to stats while the grid is showing, and clears
 * pad state once neither is on screen. The focused skill goes to SkillNav on every Stats frame,
 * and openedByPad links the two views so that backing out of a guide the pad opened returns to the
 * Stats tab.
 */
package orsc.pad;

import orsc.extras.SkillNav;

/** Pad navigation of the Stats skill grid and the Skill Guide. */
public final class PadSkillTab {

    private static final int SCROLL_STEP = 3;

    // Focused skill index, 0..skillCount-1.
    private int skill = 0;
    // True once the pad has taken over skill focus; false reads as "no skill focused".
    private boolean driven = false;
    // True when the pad opened the current guide page; the back binding then returns to the Stats tab.
    private boolean openedByPad = false;
    // Last calibration log line, printed only when it changes.
    private String lastLog = "";

    /** True on the Stats grid view (not while a guide page is open). */
    public boolean onStats(PadWorld world) {
        return world.uiTab() == PadPanel.TAB_SKILLS
            && world.statsSubTab() == 0
            && !world.skillGuideOpen();
    }

    /** True while the Skill Guide page is open. */
    public boolean onGuide(PadWorld world) {
        return world.skillGuideOpen();
    }

    public boolean focused(PadWorld world) {
        // On a guide page this always claims focus; on the Stats grid it does so only after the
        // pad has taken over.
        return onGuide(world) || (onStats(world) && driven);
    }

    public int focusedSkill() {
        return skill;
    }

    public boolean driving() {
        return driven;
    }

    public void clear() {
        driven = false;
        openedByPad = false;
        skill = 0;

        // Also tells SkillNav that no skill is marked.
        SkillNav.setPadSkill(-1);
    }

    /**
     * Returns true when pad input was handled here: always on a guide page, never off the Stats
     * grid, and otherwise whatever stats reports.
     */
    public boolean frame(PadWorld world, PadEdges edges, PadBindings bindings) {
        if (onGuide(world)) {
            guide(world, edges, bindings);

            return true;
        }

        if (!onStats(world)) {
            // Leaving the grid by any other route clears pad focus, so returning starts unfocused
            // at skill 0.
            if (driven) {
                clear();
            }

            return false;
        }

        return stats(world, edges, bindings);
    }

    private boolean stats(PadWorld world, PadEdges edges, PadBindings bindings) {
        int skills = world.skillCount();

        if (skills <= 0) {
            SkillNav.setPadSkill(-1);

            return false;
        }

        // Clamp keeps the focus legal if the skill list ever shrank between frames.
        if (skill >= skills) {
            skill = skills - 1;
        }

        int split = world.skillColumnSplit();

        // Example: with 13 skills and a split of 7, the left column holds 0 to 6 and the right 7
        // to 12; a split of 0, or of 13 or more, makes one column of 0 to 12.
        if (split <= 0 || split >= skills) {
            // No two-column layout reported: treat the whole list as one column.
            split = skills;
        }

        boolean used = false;

        if (edges.pressed(2)) {
            skill = stepWithinColumn(skill, 1, skills, split);

            driven = true;
            used = true;
        } else if (edges.pressed(1)) {
            skill = stepWithinColumn(skill, -1, skills, split);

            driven = true;
            used = true;
        } else if (edges.pressed(8) || edges.pressed(4)) {
            skill = crossColumn(skill, skills, split);

            driven = true;
            used = true;
        }

        // The first press only takes focus; the next one opens the guide for the focused skill.
        if (edges.pressed(PadButton.A)) {
            if (!driven) {
                driven = true;
            } else {
                world.openSkillGuide(skill);

                openedByPad = true;
            }

            used = true;
        }

        // Back is honoured only while driven, so an unfocused grid leaves the binding alone;
        // returning true reports the press as used.
        if (driven && edges.pressed(bindings.back())) {
            clear();

            return true;
        }

        SkillNav.setPadSkill(driven ? skill : -1);
        log(world, skills, split);

        return used;
    }

    private void log(PadWorld world, int skills, int split) {
        if (!Pad.calibrating()) {
            return;
        }

        String line = "[pad] skills: skill " + (driven ? skill : -1) + " of " + skills + ", split " + split;

        if (!line.equals(lastLog)) {
            lastLog = line;

            System.out.println(line);
        }
    }

    // Walks `steps` rows inside the column holding `at`, wrapping at that column's top and bottom; never crosses columns.
    private static int stepWithinColumn(int at, int steps, int skills, int split) {
        boolean right = at >= split;
        int base = right
            ? split
            : 0;

        int height = right
            ? skills - split
            : split;

        // An empty column returns the position unchanged rather than taking a modulo by zero.
        if (height <= 0) {
            return at;
        }

        int row = at - base;

        // Example with 13 skills and split 7: skill 12 stepping +1 is row 5 of height 6, (5 + 1 +
        // 6) % 6 = 0, giving skill 7; skill 0 stepping -1 gives (0 - 1 + 7) % 7 = 6. Adding height
        // keeps % non-negative.
        return base + (row + steps + height) % height;
    }

    // Hops to the other column at the same row, clamped to that column's last row.
    private static int crossColumn(int at, int skills, int split) {
        boolean right = at >= split;

        if (right) {
            int row = at - split;

            // A right-column row keeps its index in the left column, capped at that column's last
            // row, split - 1; with split 7, skill 12 (row 5) goes to skill 5.
            return row < split
                ? row
                : split - 1;
        }

        int height = skills - split;

        // A right column of height zero means a single-column layout, so the focus stays where it
        // is.
        if (height <= 0) {
            return at;
        }

        // Left rows within the right column's height map straight across, and deeper rows clamp to
        // its last row: with 13 skills and split 7, skill 3 goes to 10 and skill 6 to 12.
        int row = at < height
            ? at
            : height - 1;

        return split + row;
    }

    private void guide(PadWorld world, PadEdges edges, PadBindings bindings) {
        if (Pad.calibrating()) {
            String line = "[pad] guide: tab " + world.skillGuideTab() + " of " + world.skillGuideTabCount();

            if (!line.equals(lastLog)) {
                lastLog = line;

                System.out.println(line);
            }
        }

        // Back closes the guide and returns before tab and scroll handling, so other presses in
        // the same frame are ignored.
        if (edges.pressed(bindings.back())) {
            world.closeSkillGuide();

            // Guide opened from the Stats grid: return to the Stats tab.
            if (openedByPad) {
                world.setUiTab(PadPanel.TAB_SKILLS);

                // Reset so that a guide opened later by some other route does not send back to
                // Stats on close.
                openedByPad = false;
            }

            return;
        }

        int tabs = world.skillGuideTabCount();

        // Tabs cycle only when there are at least two and wrap both ways: from the last tab +1
        // returns to 0, and from tab 0, -1 goes to tabs - 1.
        if (tabs > 1) {
            if (edges.pressed(8)) {
                world.setSkillGuideTab((world.skillGuideTab() + 1) % tabs);
            } else if (edges.pressed(4)) {
                world.setSkillGuideTab((world.skillGuideTab() - 1 + tabs) % tabs);
            }
        }

        if (edges.pressed(2)) {
            world.scrollSkillGuide(SCROLL_STEP);
        } else if (edges.pressed(1)) {
            world.scrollSkillGuide(-SCROLL_STEP);
        }
    }
}
