/*
 * Decides whether a player menu offers the similar or the divergent attack row, from both players'
 * combat levels and depths. It also maps the character rows added next to that row onto their low
 * variants when the attack row is the divergent player attack or the second NPC attack. Only
 * addBeside touches Menu; everything else is pure.
 */
package orsc.extras;

import orsc.enumerations.MenuItemAction;
import orsc.graphics.gui.Menu;

/**
 * Which of the two player attack rows applies, and the rows placed beside it,
 * so the attack row and its neighbours cannot disagree.
 *
 * <p>Pure logic apart from adding the menu row.</p>
 */
public final class AttackRows {

    private AttackRows() {}

    /** The wilderness level for a depth; zero at or below depth 0. */
    public static int wildLevel(final int depth) {
        // One level per six depth units, starting at one: depths 1 to 5 give 1, 6 gives 2 and 12
        // gives 3, while zero and negative depths give 0.
        return depth > 0 ? (depth / 6) + 1 : 0;
    }

    /**
     * Whether a player is within combat range: both wilderness levels are at
     * least one, and the combat difference is within each of them.
     */
    public static boolean inRange(final int myCombat, final int theirCombat,
            final int myDepth, final int theirDepth) {
        final int mine = wildLevel(myDepth);
        final int theirs = wildLevel(theirDepth);
        // Both players must be at wilderness level one or more; otherwise the player is out of
        // range and, with known combat levels, gets the divergent row.
        if (mine < 1 || theirs < 1) return false;
        final int diff = Math.abs(myCombat - theirCombat);
        // Example: depths 12 and 18 give levels 3 and 4. Combats 50 and 53 differ by 3, within
        // both, so the result is true; 50 and 54 differ by 4, which fails the lower level.
        return diff <= mine && diff <= theirs;
    }

    /**
     * The attack row for a player: the similar row within range, the divergent
     * row outside it. A combat level that is not yet known (zero or less) gets
     * the similar row.
     */
    public static MenuItemAction attackRowFor(final int myCombat, final int theirCombat,
            final int myDepth, final int theirDepth) {
        // Checked before the range test, so an unknown level never yields the divergent row.
        if (myCombat <= 0 || theirCombat <= 0) return MenuItemAction.PLAYER_ATTACK_SIMILAR;
        return inRange(myCombat, theirCombat, myDepth, theirDepth)
                ? MenuItemAction.PLAYER_ATTACK_SIMILAR
                : MenuItemAction.PLAYER_ATTACK_DIVERGENT;
    }

    /**
     * Adds a character row beside the attack row, in the variant
     * {@link #rowBeside} picks for it.
     */
    public static void addBeside(final Menu menu, final MenuItemAction attack,
            final int entry, final MenuItemAction row, final String title,
            final String status) {
        menu.addCharacterItem(entry, rowBeside(attack, row), title, status);
    }

    /**
     * The low variant of {@code row} when the attack row is the divergent
     * player attack or the second NPC attack; otherwise {@code row} itself.
     */
    public static MenuItemAction rowBeside(final MenuItemAction attack,
            final MenuItemAction row) {
        final boolean low = attack == MenuItemAction.PLAYER_ATTACK_DIVERGENT
                || attack == MenuItemAction.NPC_ATTACK2;
        // Rows with no low variant, and every row beside a similar player attack or a first NPC
        // attack, pass through unchanged.
        if (!low) return row;
        switch (row) {
            case KEY_SET_TARGET_PLAYER: return MenuItemAction.KEY_SET_TARGET_PLAYER_LOW;
            case SUMMON_COMMAND_PLAYER: return MenuItemAction.SUMMON_COMMAND_PLAYER_LOW;
            case KEY_SET_TARGET_NPC:    return MenuItemAction.KEY_SET_TARGET_NPC_LOW;
            case SUMMON_COMMAND_NPC:    return MenuItemAction.SUMMON_COMMAND_NPC_LOW;
            default: return row;
        }
    }
}
