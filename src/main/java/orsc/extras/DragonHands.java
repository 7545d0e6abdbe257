/*
 * Gives pixel offsets that move the held-item layers, shield (3) and weapon (4), so they line up
 * with the hands of the dragon body animation. shift reads a side letter for the body frame from
 * SHIELD_SIDE or WEAPON_SIDE, takes that frame's {x, y} from LEFT or RIGHT, and handles mirroring
 * by swapping sides and negating x. twoHanderExtra stores full totals for two-handed weapons and
 * returns only the part beyond layer 4's ordinary shift.
 */
package orsc.extras;

/**
 * Per-frame shifts for the held layers (3 and 4) when the dragon body is
 * worn, so the items sit in the hands. A frame out of range shifts 0.
 */
public final class DragonHands {
    /** the dragon body animation name */
    public static final String BODY = "dragonbody";
    /**
     * per body frame, which row layer 3 (SHIELD_SIDE) and layer 4
     * (WEAPON_SIDE) take: 'L' the LEFT row, 'R' the RIGHT row, '-' no shift.
     */
    private static final String SHIELD_SIDE = "RRRRRR---LLLLLL---";
    /**
     * Both strings have 18 characters, one per body frame, matching the lengths of LEFT, RIGHT and
     * TWO_HANDER.
     */
    private static final String WEAPON_SIDE = "LLLLLL---RRRRRRRRR";
    /**
     * Entries are {x, y}; the first value is the one negated for mirrored frames.
     */
    private static final int[][] LEFT = {
            {-2, 2}, {-1, 3}, {0, 6}, {-3, 0}, {-2, -1}, {-3, 1}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {2, 3}, {1, 2}, {0, -1},
            {0, 0}, {0, 0}, {0, 0}};
    private static final int[][] RIGHT = {
            {0, 5}, {2, 3}, {2, 3}, {4, 2}, {7, 1}, {7, -1}, {0, 0}, {0, 0},
            {0, 0}, {2, 1}, {1, 0}, {1, 0}, {0, -1}, {-1, 1}, {-2, 2}, {0, 0},
            {3, -2}, {3, 0}};

    /**
     * weapon animations held in both hands; they use the TWO_HANDER table
     */
    public static final String[] TWO_HANDERS = {
            "2hander_dragon", "2hander_dragon_sundering",
            "2hander_dragon_banishing"};
    /**
     * 18 frames, each with an unmirrored and a mirrored {x, y} total.
     */
    private static final int[][][] TWO_HANDER = {
            // per body frame: {unmirrored, mirrored} total shift
            {{-3, 4}, {0, 5}}, {{-1, 5}, {-2, 3}}, {{0, 7}, {-2, 3}},
            {{-3, 2}, {-5, 5}}, {{-3, 1}, {-7, 3}}, {{-3, 3}, {-10, 2}},
            {{0, 0}, {0, 8}}, {{0, 0}, {0, 8}}, {{0, 0}, {0, 8}},
            {{2, 2}, {4, 0}}, {{1, 1}, {2, -3}}, {{1, 1}, {1, 1}},
            {{0, 0}, {-2, 3}}, {{-1, 3}, {-1, 2}}, {{-2, 4}, {0, -1}},
            {{0, 0}, {0, 0}}, {{3, -2}, {-3, -2}}, {{3, 0}, {-3, 0}}};

    private DragonHands() {
    }

    /** is this a two-handed dragon weapon animation? */
    public static boolean twoHander(final String weaponAnimName) {
        // Exact, case-sensitive match; null never matches.
        for (final String name : TWO_HANDERS) if (name.equals(weaponAnimName)) return true;
        return false;
    }

    /** the extra two-hander shift for a frame, on top of the weapon layer's
     *  own shift; 0 for a frame out of range. */
    public static int[] twoHanderExtra(final int bodyFrame, final boolean mirror) {
        if (bodyFrame < 0 || bodyFrame >= TWO_HANDER.length) return new int[]{0, 0};
        final int[] total = TWO_HANDER[bodyFrame][mirror ? 1 : 0];
        final int[] base = shift(4, bodyFrame, mirror);
        // Frame 0, unmirrored: total {-3, 4}; layer 4 reads 'L', so LEFT[0] gives {-2, 2}, and the
        // extra is {-1, 2}.
        return new int[]{total[0] - base[0], total[1] - base[1]};
    }

    /** whether the body animation is the dragon body */
    public static boolean worn(final String bodyAnimName) {
        // Exact match; null gives false.
        return BODY.equals(bodyAnimName);
    }

    /**
     * the sprite shift for one layer of one frame; bodyFrame is the body's
     * frame. Only layers 3/4 have rows.
     */
    public static int[] shift(final int layer, final int bodyFrame, final boolean mirror) {
        // Any other layer, and any frame outside 0..17, shifts by {0, 0}.
        if (layer != 3 && layer != 4 || bodyFrame < 0 || bodyFrame >= LEFT.length) return new int[]{0, 0};
        // mirrored frames before 15 take the other side's row, and x is negated
        char side = (layer == 4 ? WEAPON_SIDE : SHIELD_SIDE).charAt(bodyFrame);
        if (side == '-') return new int[]{0, 0};
        // Layer 3, frame 1, mirrored: 'R' becomes 'L', LEFT[1] = {-1, 3} gives {1, 3}. Only the
        // weapon layer has rows at frames 15 to 17, and those keep RIGHT and only negate x: frame
        // 16 gives {-3, -2}.
        if (mirror && bodyFrame < 15) side = side == 'L' ? 'R' : 'L';
        final int[] o = side == 'L' ? LEFT[bodyFrame] : RIGHT[bodyFrame];
        // Always a new array, so callers cannot change the tables.
        return new int[]{mirror ? -o[0] : o[0], o[1]};
    }
}
