/*
 * Resolves a typed prayer or spell name to its index in the lists reported by PadWorld. Names are
 * compared lower-cased in the English locale through one shared matcher. Spell names are first
 * passed through bare, so a parenthesised suffix is ignored, while prayer names are compared
 * whole. nearMisses gathers names that start like the request.
 */
package orsc.pad;

import java.util.Locale;

/**
 * Name resolution for prayers and spells.
 *
 * <p>Spell names may carry a trailing " (...)" suffix, so spells are compared on
 * the name returned by {@link #bare}.</p>
 */
final class BindNames {
    private BindNames() { }

    /** @return {@code name} with its trailing " (...)" part removed: {@code "Tavly cure (10)"} -> {@code "Tavly cure"}. */
    static String bare(String name) {
        if (name == null) {
            return null;
        }
        // Only the last " (" is cut, so "A (b) (c)" becomes "A (b)". A name that starts with " ("
        // (index 0) is left whole.
        int at = name.lastIndexOf(" (");
        return at > 0 ? name.substring(0, at) : name;
    }

    /** A match done the way every matcher in this file does it, in one place. */
    static boolean matches(String name, String lower) {
        // Only the first argument is lower-cased here, so callers must pass lower already
        // lower-cased. A null name never matches.
        return name != null && name.toLowerCase(Locale.ENGLISH).equals(lower);
    }

    /** @return the index of the prayer named {@code want} (case-insensitive), or -1. */
    static int prayerIndex(PadWorld world, String want) {
        if (world == null || want == null || want.length() == 0) {
            return -1;
        }
        String name = want.toLowerCase(Locale.ENGLISH);
        int count = world.prayerCount();
        for (int i = 0; i < count; i++) {
            // When two prayers share a name, the lowest index wins.
            if (matches(world.prayerName(i), name)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the spell named {@code want}, comparing the bare name, or -1. */
    static int spellIndex(PadWorld world, String want) {
        if (world == null || want == null || want.length() == 0) {
            return -1;
        }
        String name = want.toLowerCase(Locale.ENGLISH);
        int count = world.spellCount();
        for (int i = 0; i < count; i++) {
            // The spell list side is stripped with bare but the request is not, so typing "Tavly
            // cure (10)" never matches, while "tavly cure" does.
            if (matches(bare(world.spellName(i)), name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prayer and spell names sharing a three letter stem with {@code want}, joined by
     * commas; collection stops once the list reaches 120 characters.
     */
    static String nearMisses(PadWorld world, String want) {
        StringBuilder near = new StringBuilder();
        if (world == null || want == null || want.length() == 0) {
            return "";
        }
        String name = want.toLowerCase(Locale.ENGLISH);
        // The stem is the first three letters, or the whole request when it is shorter: "Heal"
        // gives "hea" and "Ra" gives "ra".
        String stem = name.length() >= 3 ? name.substring(0, 3) : name;
        // The 120-character limit is checked before each candidate, so the last name added can
        // push the list past it. Prayers are listed before spells.
        for (int i = 0; i < world.prayerCount() && near.length() < 120; i++) {
            String candidate = world.prayerName(i);
            if (candidate != null && candidate.toLowerCase(Locale.ENGLISH).startsWith(stem)) {
                near.append(near.length() == 0 ? "" : ", ").append(candidate);
            }
        }
        for (int i = 0; i < world.spellCount() && near.length() < 120; i++) {
            String candidate = bare(world.spellName(i));
            if (candidate != null && candidate.toLowerCase(Locale.ENGLISH).startsWith(stem)) {
                near.append(near.length() == 0 ? "" : ", ").append(candidate);
            }
        }
        return near.toString();
    }
}
