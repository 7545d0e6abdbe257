/*
 * Holds the quick arms as one entry per arm across the kind, index, value and shown arrays, each
 * bound to a prayer, a spell or an item value. Saved names are resolved lazily: frame calls
 * resolve every frame, and bind only commits once the world reports a non-empty spell or prayer
 * list. After that, set and clearSlot change arms at runtime and persist them through
 * PadBindings.saveQuick. Each frame, frame fires at most one arm whose button was freshly pressed:
 * it toggles a prayer, hands a spell index to the shared PadCast, or passes an item value to
 * KeyBinds.fireValue.
 */
package orsc.pad;

import java.util.Locale;

/**
 * The quick-cast arms: pad buttons bound to a spell, a prayer or an item.
 *
 * <p>A spell or prayer NAME is resolved to an index against the world's lists at bind
 * time, and a spell is cast through {@link PadCast}.
 */
final class PadQuick {

    /**
     * Arm kinds as stored in kind[]. NONE marks an empty arm, which frame, bound and indexOf all
     * pass over.
     */
    static final int NONE = 0;
    static final int SPELL = 1;
    static final int PRAYER = 2;

    /** An item arm. Firing it goes through {@link KeyBinds#fireValue}. */
    static final int ITEM = 3;

    /**
     * What each arm is bound to, as one of the kind constants; all four arrays are indexed by arm
     * and sized from the same quickCount.
     */
    private final int[] kind = new int[PadBindings.quickCount()];

    /** Resolved index: a spell index or a prayer index, depending on kind. */
    private final int[] index = new int[PadBindings.quickCount()];

    /**
     * What an item arm fires - the full binding value, which is what
     * {@link KeyBinds#fireValue} receives - or null for a spell / prayer / empty arm.
     * Also used by {@link #slotHolding} to find which arm already holds an item.
     */
    private final String[] value = new String[PadBindings.quickCount()];

    /** What the resolver matched, for the HUD and the readout. */
    private final String[] shown = new String[PadBindings.quickCount()];

    /**
     * Set by bind once the world lists are non-empty, or by set; while it is false, every frame
     * retries resolve.
     */
    private boolean resolved = false;

    /**
     * Every spell arm shares this one caster; frame updates it each frame and clear resets it.
     */
    private final PadCast cast = new PadCast();

    /**
     * Resolve the saved names against what the world actually has. Does nothing once
     * resolved.
     */
    private void resolve(PadWorld world) {
        if (resolved) return;
        // Saved names are read in arm order, so names[i] binds arm i.
        String[] names = new String[kind.length];
        for (int i = 0; i < names.length; i++) names[i] = Pad.bindings().quick(i);
        bind(world, names);
    }

    /**
     * Bind the arms from a set of names. Split out of {@link #resolve} so it can be
     * driven directly with a given set of names.
     */
    void bind(PadWorld world, String[] names) {
        final int spells = world.spellCount();
        final int prayers = world.prayerCount();

        // Empty lists mean the session is not up yet; leave resolved false so we try again.
        if (spells <= 0 && prayers <= 0) return;
        // Committed before the loop, so a name that fails to match is reported once rather than
        // retried and reported again every frame.
        resolved = true;

        // Records whether any arm had a name at all, so the pad.conf hint prints only when none is
        // set.
        boolean anyNamed = false;
        for (int a = 0; a < kind.length && a < names.length; a++) {
            // Each arm is reset first, so a rebind never leaves a stale kind, label or item value
            // behind.
            kind[a] = NONE;
            shown[a] = null;
            value[a] = null;
            String name = names[a];
            if (name == null || name.length() == 0) continue;
            anyNamed = true;

            // An item arm is not resolved against the world's lists; it fires by value.
            final String itemKind = KeyBinds.kindOf(name);
            // Only these three binding kinds become item arms; any other value falls through and
            // is matched as a prayer or spell name.
            if ("eat".equals(itemKind) || "wield".equals(itemKind) || "bow".equals(itemKind)) {
                kind[a] = ITEM;
                index[a] = -1;
                shown[a] = KeyBinds.nameOf(name);
                value[a] = name;   // what fireValue will receive verbatim
                report(a, itemKind + " " + shown[a]);
                continue;
            }

            // Lower-cased with a fixed English locale, so case folding does not depend on the
            // machine's default locale.
            String want = name.toLowerCase(Locale.ENGLISH);

            // Prayers are tried first, then spells.
            int p = -1;
            for (int i = 0; i < prayers; i++) {
                if (matches(world.prayerName(i), want)) { p = i; break; }
            }
            if (p >= 0) {
                kind[a] = PRAYER;
                index[a] = p;
                shown[a] = world.prayerName(p);
                report(a, "prayer " + shown[a]);
                continue;
            }

            int s = -1;
            for (int i = 0; i < spells; i++) {
                // Spell names pass through bare before matching, and the bared form is also what
                // the arm shows.
                if (matches(bare(world.spellName(i)), want)) { s = i; break; }
            }
            if (s >= 0) {
                kind[a] = SPELL;
                index[a] = s;
                shown[a] = bare(world.spellName(s));
                report(a, "spell " + shown[a]);
                continue;
            }

            // Named, but nothing matched - say so, with suggestions.
            complain(world, a, name);
        }

        if (!anyNamed) {
            System.out.println("[pad] quick slots: none set. Name a spell or prayer"
                    + " against quick.up / quick.down / quick.left / quick.right"
                    + " in pad.conf.");
        }
    }

    /** Same rule as KeyBinds, via {@link BindNames#bare}. */
    private static String bare(String name) { return BindNames.bare(name); }

    /** Whether a listed name matches the lower-cased wanted name, via {@link BindNames#matches}. */
    private static boolean matches(String name, String want) {
        return BindNames.matches(name, want);
    }

    /** One line on the console saying what an arm was bound to. */
    private static void report(int arm, String target) {
        // The arm name from quickName is lower-cased so the line reads like the pad.conf key.
        System.out.println("[pad] quick." + PadBindings.quickName(arm).toLowerCase(Locale.ENGLISH)
                + " = " + target);
    }

    /**
     * Say why a name did not bind, and offer prayers and spells sharing its first
     * three letters.
     */
    private static void complain(PadWorld world, int arm, String typed) {
        StringBuilder near = new StringBuilder();
        String want = typed.toLowerCase(Locale.ENGLISH);
        // Suggestions key on the first three letters, or on the whole name if it is shorter; for
        // example, "heal" looks for names starting "hea" and "fi" looks for names starting "fi".
        String head = want.length() >= 3 ? want.substring(0, 3) : want;

        // The length is checked before each append, so the list stops growing once it reaches 120
        // characters but may run past that by one name.
        for (int i = 0; i < world.prayerCount() && near.length() < 120; i++) {
            String n = world.prayerName(i);
            if (n != null && n.toLowerCase(Locale.ENGLISH).startsWith(head)) {
                near.append(near.length() == 0 ? "" : ", ").append(n);
            }
        }
        for (int i = 0; i < world.spellCount() && near.length() < 120; i++) {
            String n = bare(world.spellName(i));
            if (n != null && n.toLowerCase(Locale.ENGLISH).startsWith(head)) {
                near.append(near.length() == 0 ? "" : ", ").append(n);
            }
        }

        System.out.println(new StringBuilder()
                .append("[pad] quick.").append(PadBindings.quickName(arm).toLowerCase(Locale.ENGLISH))
                .append(": no spell or prayer called \"").append(typed).append("\"")
                .append(near.length() > 0 ? ". Did you mean: " + near : "")
                .toString());
    }

    // ---- Runtime rebinding ---------------------------------------------------------

    /**
     * Put a quick arm onto something specific, and save it.
     *
     * @param value the value to save; for an item arm it is also what gets fired.
     */
    String set(int arm, int kind, int i, String value) {
        // Saves and shows the same string, for when the value is already a readable name.
        return set(arm, kind, i, value, value);
    }

    /**
     * @param value what gets written to pad.conf.
     * @param label what the menu and the HUD show.
     */
    String set(int arm, int kind, int i, String value, String label) {
        // An out-of-range arm changes nothing, saves nothing and returns an empty string.
        if (arm < 0 || arm >= this.kind.length) return "";
        this.kind[arm] = kind;
        this.index[arm] = i;
        this.shown[arm] = label;
        // Only item arms keep a value, so slotHolding never matches a prayer or spell arm.
        this.value[arm] = (kind == ITEM) ? value : null;
        resolved = true;   // no re-resolve from the saved names

        // saveQuick returns null on success or else a reason; the in-memory arm has already
        // changed either way, so it stays bound even when the save fails.
        String fail = PadBindings.saveQuick(arm, value);

        System.out.println("[pad] mapped " + PadBindings.quickName(arm)
                + " -> " + (kind == PRAYER ? "prayer " : (kind == ITEM ? "item " : "spell ")) + value
                + (fail != null ? "  (NOT SAVED: " + fail + ")" : ""));

        // The returned line uses the label and is meant for the user, while the console line above
        // logs the saved value.
        return fail == null
                ? PadBindings.quickName(arm).toUpperCase(Locale.ENGLISH) + " is now " + label + "."
                : "Could not save that: " + fail;
    }

    /** Empty an arm, and save that too. */
    String clearSlot(int arm) {
        if (arm < 0 || arm >= kind.length) return "";
        // Taken before clearing, so the reply can say what the arm held.
        String had = shown[arm];
        kind[arm] = NONE;
        index[arm] = -1;
        shown[arm] = null;
        value[arm] = null;
        // An empty string is saved for an empty arm, which bind later skips as unnamed.
        String fail = PadBindings.saveQuick(arm, "");
        String name = PadBindings.quickName(arm).toUpperCase(Locale.ENGLISH);
        return fail == null ? name + " is now empty" + (had == null ? "." : " (was " + had + ").")
                            : "Could not save that: " + fail;
    }

    /**
     * The arm already holding this item value (compared ignoring case), or -1.
     */
    int slotHolding(String value) {
        // Null or empty returns -1 without scanning.
        if (value == null || value.length() == 0) return -1;
        for (int i = 0; i < this.value.length; i++) {
            // equalsIgnoreCase is false for a null entry, so empty, prayer and spell arms are
            // passed over; the lowest matching arm wins.
            if (value.equalsIgnoreCase(this.value[i])) return i;
        }
        return -1;
    }

    /** The name an arm shows. May be null. */
    String label(int arm) {
        return (arm >= 0 && arm < shown.length) ? shown[arm] : null;
    }

    /** The index an arm resolved to, or -1. */
    int indexOf(int arm) {
        // Item arms made by bind report -1 here, because bind sets their index to -1.
        return (arm >= 0 && arm < index.length && kind[arm] != NONE) ? index[arm] : -1;
    }

    // ---- Firing --------------------------------------------------------------------

    boolean bound() {
        // True as soon as any arm is not NONE.
        for (int a = 0; a < kind.length; a++) if (kind[a] != NONE) return true;
        return false;
    }

    int kindOf(int arm) {
        return (arm >= 0 && arm < kind.length) ? kind[arm] : NONE;
    }

    /** True if the arm is a prayer that is currently on. */
    boolean lit(PadWorld world, int arm) {
        // kindOf bounds-checks the arm before index[arm] is read, because && stops at the first
        // false.
        return kindOf(arm) == PRAYER && world.prayerOn(index[arm]);
    }

    /**
     * Run one frame's worth of quick arms. Returns true if an arm fired this frame.
     */
    boolean frame(PadWorld world, PadEdges edges) {
        // Resolving here keeps every arm inert until the world lists appear, and the call returns
        // at once after that.
        resolve(world);

        // The caster is updated every frame, whether or not a button is pressed, before any new
        // cast is fired.
        cast.update(world);

        for (int a = 0; a < kind.length; a++) {
            if (kind[a] == NONE) continue;
            // Only a press edge fires, so holding the button does not repeat the action.
            if (!edges.pressed(PadBindings.quickButton(a))) continue;

            if (kind[a] == ITEM) {
                KeyBinds.fireValue(world, a, value[a]);
                if ("1".equals(System.getProperty("pad.calibrate"))) {
                    System.out.println("[pad] quick " + PadBindings.quickName(a) + ": " + shown[a]);
                }
            } else if (kind[a] == PRAYER) {
                // The state is read before the toggle, so the log can name the state being
                // switched to.
                boolean was = world.prayerOn(index[a]);
                world.togglePrayer(index[a]);
                if ("1".equals(System.getProperty("pad.calibrate"))) {
                    System.out.println("[pad] quick " + PadBindings.quickName(a) + ": "
                            + shown[a] + " " + (was ? "off" : "on"));
                }
            } else {
                if ("1".equals(System.getProperty("pad.calibrate"))) {
                    System.out.println("[pad] quick " + PadBindings.quickName(a) + ": casting " + shown[a]);
                }
                cast.fire(world, index[a]);
            }
            // Arms are scanned in index order, so if two are pressed on the same frame only the
            // lower-numbered one fires.
            return true;   // one arm per frame
        }
        return false;
    }

    /**
     * Resets only the caster; the arm bindings are kept.
     */
    void clear() { cast.clear(); }
}
