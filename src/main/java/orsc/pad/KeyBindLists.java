/*
 * Builds the parallel value and label arrays that the hotkey menu offers for food and weapons,
 * from what PadWorld reports as carried and worn. Each list fills arrays sized for the worst case
 * and drops case-insensitive duplicates. KeyBindPick.trim then cuts the arrays to the count
 * actually used. Weapons that AmmoTable knows become bow bindings, and bestAmmo walks AmmoTable's
 * ranking to find ammunition actually held.
 */
package orsc.pad;

import java.util.Locale;

/**
 * What the food and weapon submenus offer. Built whole, shown one page at a time.
 */
final class KeyBindLists {

    /** Food that is always offered, carried or not. */
    static final String[] STAPLES = {"Shark", "Swordfish", "Lobster", "Tuna"};

    private KeyBindLists() { }

    static String[][] food(PadWorld w) {
        // The arrays hold every staple plus one entry per carried slot, the most that can be
        // added. A null world counts as carrying nothing, so only the staples are offered.
        String[] v = new String[STAPLES.length + carried(w)];
        String[] l = new String[v.length];
        int n = 0;
        for (int i = 0; i < STAPLES.length; i++) {
            v[n] = "eat:" + STAPLES[i];
            l[n] = "@lre@" + STAPLES[i];
            n++;
        }
        int carried = carried(w);
        for (int s = 0; s < carried; s++) {
            String name = w.itemName(w.carriedId(s));
            if (name != null && name.length() != 0 && w.itemEdible(w.carriedId(s))
                    && !isStaple(name) && !held(v, n, "eat:" + name)) {
                v[n] = "eat:" + name;
                l[n] = "@lre@" + name;
                n++;
            }
        }
        return KeyBindPick.trim(v, l, n);
    }

    /**
     * The weapons worth binding: wieldable carried items and worn items. A ranged
     * weapon is offered as a {@code bow:} binding together with its arrows.
     */
    static String[][] weapons(PadWorld w) {
        int carried = carried(w);
        int worn = w == null ? 0 : w.wornCount();
        // Worn items come after carried ones. offer drops a name already listed, so an item that
        // is both carried and worn appears once.
        String[] v = new String[carried + worn];
        String[] l = new String[v.length];
        int n = 0;
        for (int s = 0; s < carried; s++) {
            int id = w.carriedId(s);
            if (w.itemWieldable(id)) {
                n = offer(v, l, n, w.itemName(id));
            }
        }
        for (int s = 0; s < worn; s++) {
            n = offer(v, l, n, w.wornName(s));
        }
        return KeyBindPick.trim(v, l, n);
    }

    private static int offer(String[] v, String[] l, int n, String name) {
        if (name == null || name.length() == 0) {
            return n;
        }
        // The value prefix says what the key does: "bow:" for any weapon AmmoTable lists and
        // "wield:" otherwise. Only the first n entries are checked for a repeat.
        boolean ranged = AmmoTable.isRanged(name);
        String value = (ranged ? "bow:" : "wield:") + name;
        if (held(v, n, value)) {
            return n;
        }
        v[n] = value;
        l[n] = "@lre@" + name + (ranged ? " @whi@and arrows" : "");
        return n + 1;
    }

    private static boolean isStaple(String name) {
        for (int i = 0; i < STAPLES.length; i++) {
            if (STAPLES[i].equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean held(String[] v, int n, String value) {
        for (int i = 0; i < n; i++) {
            if (value.equalsIgnoreCase(v[i])) {
                return true;
            }
        }
        return false;
    }

    private static int carried(PadWorld w) {
        return w == null ? 0 : w.carriedCount();
    }

    /**
     * The best ammunition the character carries or wears for {@code weapon}.
     *
     * @return the ammunition name, or null when it is not a bow or holds none of it
     */
    static String bestAmmo(PadWorld w, String weapon) {
        if (w == null) {
            return null;
        }
        String[] ranked = AmmoTable.ammoFor(weapon);
        for (int i = 0; i < ranked.length; i++) {
            // Rank decides, not quantity. With a "Longbow" and both "Arrows" and "Poison Iron
            // Arrows" held, this returns "Poison Iron Arrows", because it ranks earlier.
            if (KeyBinds.slotOfItem(w, ranked[i]) >= 0 || wearing(w, ranked[i])) {
                return ranked[i];
            }
        }
        return null;
    }

    static boolean wearing(PadWorld w, String name) {
        int worn = w.wornCount();
        for (int s = 0; s < worn; s++) {
            // name must be non-null. It is lower-cased because matches expects its second argument
            // in lower case.
            if (BindNames.matches(w.wornName(s), name.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

}
