/*
 * Turns an array of lit prayer flags into the names of the lit prayers. The names come either from
 * an array the caller passes or from looking each lit slot up in EntityHandler. The one-argument
 * form fills a name array slot by slot and hands it to the two-argument form, which does the
 * filtering.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.PrayerDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Names a set of lit prayers. Pure logic: the caller hands in the lit flags
 * and, optionally, the names those flags mean.
 */
public final class ActivePrayers {

    /** The colour for the names: green. */
    public static final int COLOUR = 0x00FF00;

    private ActivePrayers() {}

    /**
     * The names of the lit prayers, in flag order. Unnamed entries are skipped
     * rather than rendered as blanks.
     */
    public static List<String> names(final boolean[] on, final String[] names) {
        final List<String> out = new ArrayList<String>();
        if (on == null || names == null) return out;
        // Only indexes present in both arrays are read, so a shorter name array silently drops the
        // trailing flags.
        final int n = Math.min(on.length, names.length);
        for (int i = 0; i < n; i++) {
            if (on[i] && names[i] != null && names[i].length() > 0) out.add(names[i]);
        }
        return out;
    }

    /**
     * Names resolved through EntityHandler. A def that will not resolve keeps
     * its flag slot but loses its name.
     */
    public static List<String> names(final boolean[] on) {
        if (on == null) return new ArrayList<String>();
        final String[] names = new String[on.length];
        for (int i = 0; i < on.length; i++) {
            // Unlit slots stay null and are never looked up. A failure during a lookup leaves only
            // that slot unnamed.
            if (!on[i]) continue;
            try {
                final PrayerDef def = EntityHandler.getPrayerDef(i);
                names[i] = def == null ? null : def.getName();
            } catch (Throwable ignored) {
                names[i] = null;
            }
        }
        return names(on, names);
    }
}
