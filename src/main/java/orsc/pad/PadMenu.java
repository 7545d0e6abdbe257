/*
 * Decides which menu rows stay visible from the items the player carries or wears. eligible folds
 * one label, sends a fishing-prefix row to PadSkills.carrying with its paired value and an exact
 * shape row to a name search for its mould, and lets everything else through. filter runs eligible
 * over a whole menu into a caller-supplied keep array and returns how many rows survive.
 */
package orsc.pad;

/* Menu filtering: hides option rows the player cannot use with what they
   carry. Fishing rows ("net ...", "bait ...", ...) need the matching tool,
   and jewellery shape rows ("ring", "amulet", ...) need the matching
   mould. Eligibility comes from each row's own label, so a spot offering
   several methods keeps the rows the player can use. Rows that match no
   known token are always shown. */
public final class PadMenu {

    private PadMenu() {
    }

    // Fishing row prefixes, each paired with the need checked below.
    private static final String[] FISHING = {
        "net ", "bait ", "lure ", "harpoon ", "cage "
    };
    /**
     * Parallel to FISHING: the prefix at index i is checked with FISHING_NEEDS[i] through
     * PadSkills.carrying, so the two arrays must keep the same length and order.
     */
    private static final int[] FISHING_NEEDS = {
        3, 4, 5, 6, 7
    };

    /* Shape rows are matched exactly, not by prefix, and each needs the
       mould of the same name. */
    private static final String[] SHAPES = {
        "ring", "necklace", "amulet", "crown", "holy symbol", "unholy symbol"
    };
    /**
     * Parallel to SHAPES by index, and searched as name fragments by carryingNamed.
     */
    private static final String[] SHAPE_MOULDS = {
        "ring mould", "necklace mould", "amulet mould", "crown mould",
        "holy symbol mould", "unholy symbol mould"
    };

    /** True when the row may be shown. Only fishing and shape rows are
        checked; every other row, and a null label, is eligible. */
    public static boolean eligible(PadWorld world, String label) {
        if (label == null) {
            return true;
        }
        // Labels are folded by PadSkills.fold before matching, and carryingNamed folds item names
        // the same way, so both sides are compared in one form.
        String token = PadSkills.fold(label);
        for (int i = 0; i < FISHING.length; i++) {
            // Each prefix includes its trailing space, so a label that folds to just "net" matches
            // no prefix and is shown.
            if (token.startsWith(FISHING[i])) {
                return PadSkills.carrying(world, FISHING_NEEDS[i]);
            }
        }
        for (int i = 0; i < SHAPES.length; i++) {
            // An exact match only: a row with any words beyond the shape itself is not checked
            // here and stays shown.
            if (token.equals(SHAPES[i])) {
                return carryingNamed(world, SHAPE_MOULDS[i]);
            }
        }
        return true;
    }

    // True when a carried or worn item's name contains the fragment.
    private static boolean carryingNamed(PadWorld world, String name) {
        // Carried items are named through their id and worn items by index; a mould in either
        // place counts.
        int carried = world.carriedCount();
        for (int i = 0; i < carried; i++) {
            // Any item whose folded name contains the mould name, starting at a word boundary,
            // passes.
            if (containsAtWord(PadSkills.fold(world.itemName(world.carriedId(i))), name)) {
                return true;
            }
        }
        int worn = world.wornCount();
        for (int i = 0; i < worn; i++) {
            if (containsAtWord(PadSkills.fold(world.wornName(i)), name)) {
                return true;
            }
        }
        return false;
    }

    // True when name occurs in text at the start or after a non-letter.
    private static boolean containsAtWord(String text, String name) {
        int at = text.indexOf(name);
        while (at >= 0) {
            if (at == 0 || !Character.isLetter(text.charAt(at - 1))) {
                return true;
            }
            at = text.indexOf(name, at + 1);
        }
        return false;
    }

    /** Mark in keep which labels may be shown, returning how many. If none
        would survive, every row is kept so the menu is never empty. */
    public static int filter(PadWorld world, String[] labels, boolean[] keep) {
        int kept = 0;
        for (int i = 0; i < labels.length; i++) {
            // keep must be at least as long as labels; every slot up to labels.length is written,
            // including those that end up false.
            keep[i] = eligible(world, labels[i]);
            if (keep[i]) {
                kept++;
            }
        }
        // Fallback: with three rows all ineligible, all three are marked kept and 3 is returned.
        // An empty labels array also lands here and returns 0.
        if (kept == 0) {
            for (int i = 0; i < labels.length; i++) {
                keep[i] = true;
            }
            return labels.length;
        }
        return kept;
    }
}
