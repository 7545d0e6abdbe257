/*
 * Holds a fixed catalogue of jobs as parallel arrays indexed by job number, plus a separate
 * catalogue of bar types, and answers lookups by index or by key. Job getters check the index with
 * in() and give a neutral value when it is out of range: an empty string, -1, OPTION_NONE, an
 * empty array or null. Bar getters instead fold any index into range with wrapBar. indexOf and
 * barIndex turn a key back into a position, and step cycles through jobs for left and right
 * navigation.
 */
package orsc.bot;

/**
 * The single job list. Everything that varies per job lives here, one entry in each array.
 *
 * OPTION decides what the window's first button offers:
 *
 *   OPTION_NONE    nothing to pick.
 *   OPTION_BAR     the type of bar to smelt.
 *   OPTION_TARGET  one specific person or chest, picked from the world.
 */
public final class BotJobs {

    public static final int OPTION_NONE = 0;
    public static final int OPTION_BAR = 1;
    public static final int OPTION_TARGET = 2;

    /**
     * A job's number is its position here, and every other per-job array must keep the same length
     * and order, because in() checks only KEYS.length.
     */
    private static final String[] KEYS = {
        "guildminer", "karamjalobsters", "faladorsmelter", "chestthief", "pocketthief"
    };
    private static final String[] LABELS = {
        "Guild Miner", "Karamja Lobsters", "Falador Smelter", "Chest Thief", "Pickpocket"
    };
    private static final String[] SKILLS = {
        "Mining", "Fishing", "Smithing", "Thieving", "Thieving"
    };
    /** Sprite icon of each job. */
    private static final int[] ICONS = {155, 372, 171, 714, 10};
    /** What each job's first button offers (see OPTION_* above). */
    private static final int[] OPTIONS = {OPTION_NONE, OPTION_NONE, OPTION_BAR, OPTION_TARGET, OPTION_TARGET};
    /** What the player sees about each job. */
    private static final String[][] WORDS = {
        {"Mines coal in the Mining Guild.", "Tips each load into the cart."},
        {"Cages lobsters at Musa Point.", "Packs each load in the icebox."},
        {"Takes ore from Falador west bank,",
         "smelts it and banks the bars.",
         "Banks everything in your bag."},
        {"Robs one chest, again and again.",
         "Stand beside the chest first."},
        {"Picks the pockets of one kind of",
         "person near where you stand."},
    };

    /** "chest", "pocket", or null when the job has nobody to aim at. */
    private static final String[] TARGET_KINDS = {null, null, null, "chest", "pocket"};

    /*
     * The types of bar. An unknown key falls back to the first bar, and any index is folded into
     * range, so a bad value never crashes.
     */
    private static final String[] BAR_KEYS = {
        "bronze", "iron", "silver", "steel", "gold", "mithril", "adamantite", "runite"
    };
    /**
     * BAR_LABELS and BAR_ICONS must match BAR_KEYS entry for entry, since wrapBar folds by
     * BAR_KEYS.length alone.
     */
    private static final String[] BAR_LABELS = {
        "Bronze", "Iron", "Silver", "Steel", "Gold", "Mithril", "Adamantite", "Runite"
    };
    private static final int[] BAR_ICONS = {169, 170, 384, 171, 172, 173, 174, 408};

    private BotJobs() {
    }

    public static int count() {
        return KEYS.length;
    }

    public static String key(int job) {
        return in(job) ? KEYS[job] : "";
    }

    public static String label(int job) {
        return in(job) ? LABELS[job] : "";
    }

    public static String skill(int job) {
        return in(job) ? SKILLS[job] : "";
    }

    public static int icon(int job) {
        return in(job) ? ICONS[job] : -1;
    }

    public static int option(int job) {
        return in(job) ? OPTIONS[job] : OPTION_NONE;
    }

    /**
     * The array handed back for a valid job is the shared one held here, so a caller writing into
     * it changes what every later call returns.
     */
    public static String[] words(int job) {
        return in(job) ? WORDS[job] : new String[0];
    }

    /** "chest", "pocket", or null; see TARGET_KINDS. */
    public static String targetKind(int job) {
        return in(job) ? TARGET_KINDS[job] : null;
    }

    /** The position of {@code key}, or -1 when it is not a job this client knows. */
    public static int indexOf(String key) {
        // KEYS[i].equals(key) is false for a null key, so null ends at -1 instead of throwing.
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The next job in that direction. Wraps, so left/right always does something visible. Works
     * from "no job chosen" so the first press lands somewhere.
     */
    public static int step(int current, int delta) {
        int count = KEYS.length;
        // Any out-of-range current counts as job 0, so from -1 a delta of +1 gives 1 and a delta
        // of -1 gives 4.
        int at = in(current) ? current : 0;
        // Java's % keeps the sign of the left side, so count is added and % taken again; with at
        // 0, delta -1 and 5 jobs: (-1 % 5 + 5) % 5 = 4, the last job.
        return ((at + delta) % count + count) % count;
    }

    // --- The types of bar -----------------------------------------------------

    public static int barCount() {
        return BAR_KEYS.length;
    }

    /** The position of {@code key}; an unknown key is the FIRST bar, not an error (see above). */
    public static int barIndex(String key) {
        for (int i = 0; i < BAR_KEYS.length; i++) {
            if (BAR_KEYS[i].equals(key)) {
                return i;
            }
        }
        // A null or unknown key also lands here and gives 0, so the first bar is the fallback.
        return 0;
    }

    public static String barKey(int bar) {
        return BAR_KEYS[wrapBar(bar)];
    }

    public static String barLabel(int bar) {
        return BAR_LABELS[wrapBar(bar)];
    }

    public static int barIcon(int bar) {
        return BAR_ICONS[wrapBar(bar)];
    }

    /** Any index folded into range, so a corrupt value draws something rather than nothing. */
    public static int wrapBar(int bar) {
        int count = BAR_KEYS.length;
        // Folds with the same double-% trick as step: with 8 bars, -1 gives ((-1 % 8) + 8) % 8 = 7
        // and 9 gives 1.
        return ((bar % count) + count) % count;
    }

    private static boolean in(int job) {
        // Only KEYS.length is checked, so the other job arrays are indexed on the assumption that
        // they are at least as long.
        return job >= 0 && job < KEYS.length;
    }
}
