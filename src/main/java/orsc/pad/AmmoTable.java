/*
 * Maps a bow or crossbow name to the ammunition it fires, ranked best first, using one fixed table
 * whose rows each begin with the weapon name. A private row lookup finds a weapon
 * case-insensitively after trimming the argument, and every public query builds on it. isRanged
 * tests whether a row exists, ammoFor returns the ranked ammunition, and size with weapon walk the
 * rows by position. The table is never written after it is built, so the same name always gives
 * the same answer.
 */
package orsc.pad;

/**
 * Which ammunition each bow and crossbow takes, best first.
 *
 * <p>The item names must match the game's item names exactly, because they are
 * looked up by name.</p>
 */
public final class AmmoTable {

    /** Each row: the bow, then its ammunition best first. */
    private static final String[][] TABLE = {
        {"Crossbow",        "Oyster pearl bolts", "Crossbow bolts", "Poison Crossbow bolts"},
        {"Dragon crossbow", "Dragon bolts", "Poison dragon bolts", "Oyster pearl bolts", "Crossbow bolts", "Poison Crossbow bolts"},
        {"Dragon longbow",  "Dragon arrows", "Poison dragon arrows", "Rune Arrows", "Poison Rune Arrows",
         "Adamantite Arrows", "Poison Adamantite Arrows", "Mithril Arrows", "Poison Mithril Arrows",
         "Steel Arrows", "Poison Steel Arrows", "Iron Arrows", "Poison Iron Arrows",
         "Arrows", "Poison Bronze Arrows", "Ice Arrows"},
        {"Longbow",         "Iron Arrows", "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows"},
        {"Magic Longbow",   "Rune Arrows", "Poison Rune Arrows", "Adamantite Arrows", "Poison Adamantite Arrows",
         "Mithril Arrows", "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows",
         "Iron Arrows", "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows", "Ice Arrows"},
        {"Magic Shortbow",  "Rune Arrows", "Poison Rune Arrows", "Adamantite Arrows", "Poison Adamantite Arrows",
         "Mithril Arrows", "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows",
         "Iron Arrows", "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows", "Ice Arrows"},
        {"Maple Longbow",   "Adamantite Arrows", "Poison Adamantite Arrows", "Mithril Arrows",
         "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows", "Iron Arrows",
         "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows"},
        {"Maple Shortbow",  "Adamantite Arrows", "Poison Adamantite Arrows", "Mithril Arrows",
         "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows", "Iron Arrows",
         "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows"},
        {"Oak Longbow",     "Steel Arrows", "Poison Steel Arrows", "Iron Arrows", "Poison Iron Arrows",
         "Arrows", "Poison Bronze Arrows"},
        {"Oak Shortbow",    "Steel Arrows", "Poison Steel Arrows", "Iron Arrows", "Poison Iron Arrows",
         "Arrows", "Poison Bronze Arrows"},
        {"Phoenix Crossbow", "Oyster pearl bolts", "Crossbow bolts", "Poison Crossbow bolts"},
        {"Shortbow",        "Iron Arrows", "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows"},
        {"Willow Longbow",  "Mithril Arrows", "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows",
         "Iron Arrows", "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows"},
        {"Willow Shortbow", "Mithril Arrows", "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows",
         "Iron Arrows", "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows"},
        {"Yew Longbow",     "Rune Arrows", "Poison Rune Arrows", "Adamantite Arrows", "Poison Adamantite Arrows",
         "Mithril Arrows", "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows",
         "Iron Arrows", "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows", "Ice Arrows"},
        {"Yew Shortbow",    "Adamantite Arrows", "Poison Adamantite Arrows", "Mithril Arrows",
         "Poison Mithril Arrows", "Steel Arrows", "Poison Steel Arrows", "Iron Arrows",
         "Poison Iron Arrows", "Arrows", "Poison Bronze Arrows", "Ice Arrows"}
    };

    private AmmoTable() { }

    /** @return true when {@code weapon} names a bow or a crossbow. */
    public static boolean isRanged(String weapon) {
        // Only row heads count as ranged. " longbow " is ranged once trimmed, while an ammunition
        // name such as "Oyster pearl bolts" is not.
        return row(weapon) >= 0;
    }

    /** @return the ammunition for {@code weapon}, best first, or an empty array for a melee weapon. */
    public static String[] ammoFor(String weapon) {
        // A name with no row, null included, yields a fresh empty array rather than null, so
        // callers can loop over the result without a check.
        int row = row(weapon);
        if (row < 0) {
            return new String[0];
        }
        // The first cell of a row is the weapon itself, so the copy starts at index 1. For
        // "Longbow" the row has five cells and the result holds four, with "Iron Arrows" first.
        String[] r = TABLE[row];
        String[] out = new String[r.length - 1];
        // Because a new array is returned, callers cannot reorder or overwrite the shared table
        // through it.
        System.arraycopy(r, 1, out, 0, out.length);
        return out;
    }

    /** @return how many bows the table carries. */
    public static int size() {
        return TABLE.length;
    }

    /** @return the bow on row {@code i}, or an empty string out of range. */
    public static String weapon(int i) {
        // An out-of-range position returns an empty string instead of throwing, so any index from
        // 0 to size() minus one gives a real weapon name.
        return (i < 0 || i >= TABLE.length) ? "" : TABLE[i][0];
    }

    /** @return the row for {@code weapon}, or -1 when it is not a ranged weapon. */
    private static int row(String weapon) {
        // Null never matches; the trim() below would throw on it.
        if (weapon == null) {
            return -1;
        }
        for (int i = 0; i < TABLE.length; i++) {
            // Only the argument is trimmed, and the whole name must match, so "longbow" finds
            // "Longbow" but never "Dragon longbow". If two rows shared a name, the earlier row
            // would always win.
            if (TABLE[i][0].equalsIgnoreCase(weapon.trim())) {
                return i;
            }
        }
        return -1;
    }
}
