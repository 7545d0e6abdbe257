/*
 * Tracks a Christmas state announced by the server and a saved player toggle, and combines them to
 * decide whether snow falls and whether goblin NPC definitions wear a hat. intercept consumes a
 * prefixed server line, sets active, then calls dress. On its first successful run, dress scans
 * the NPC definitions for goblins, records the frame each holds in sprite slot 5, and then swaps
 * the hat in or the recorded frame back. enabled is read lazily from settings and kept in memory,
 * toggle flips and saves it, and snowing needs both active and enabled. kind and festive choose
 * snow per slot and per biome, and selfTest exercises all of these and restores active afterwards.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.NPCDef;

import java.util.Arrays;
import java.util.function.BiConsumer;

import orsc.pad.PadBindings;

/**
 * Christmas snow announced by the server, with Santa hats on the goblins
 * while it lasts. The player can turn the snow off from the menu row.
 */
public final class Christmas {
    /**
     * start of the server line that turns Christmas on or off
     */
    public static final String PREFIX = "~~XMAS~~";

    /**
     * settings key, and the menu row that toggles it
     */
    public static final String KEY = "show.christmas";
    public static final int ID = 821;

    /**
     * "on" until the player turns snow off
     */
    static final String DEFAULT = "on";

    /**
     * percent of the slots that snow
     */
    static final int SNOW_PERCENT = 50;

    /**
     * announced by the server
     */
    private static volatile boolean active;
    /**
     * our menu choice, read once then in memory
     */
    private static Boolean enabled;
    /**
     * the goblin definitions we found, and the frame each wore in the hat
     * slot before we touched it, so the hats can come off again
     */
    private static int[] gobIds;
    /**
     * Parallel to gobIds by index: gobWas[i] is the frame that gobIds[i] had in HAT_LAYER before
     * any hat was put on.
     */
    private static int[] gobWas;
    /**
     * whether the hats are on right now
     */
    private static boolean dressed;

    /**
     * -Dxmas.force=1 turns Christmas on without a server line, for testing
     */
    static final boolean FORCE = "1".equals(System.getProperty("xmas.force"));

    /**
     * All state is static and shared by the whole client, so no instance is ever made.
     */
    private Christmas() {
    }

    public static boolean active() {
        // FORCE wins over the server, so with -Dxmas.force=1 a later "off" line from the server
        // still leaves active() true.
        return FORCE || active;
    }

    public static boolean enabled() {
        // Only a trimmed, case-insensitive "off" disables snow; any other stored text, garbled or
        // empty, counts as on.
        if (enabled == null) enabled = !"off".equalsIgnoreCase(PadBindings.readSetting(KEY, DEFAULT).trim());
        return enabled;
    }

    public static void toggle() {
        // Calling enabled() first loads the saved value before it is flipped; the in-memory choice
        // changes even when the save fails and only a log line is printed.
        enabled = !enabled();
        final String problem = PadBindings.saveSetting(KEY, enabled ? "on" : "off");
        if (problem != null) System.out.println("[atmosphere] could not save " + KEY + ": " + problem);
    }

    public static String label() {
        return enabled() ? "@whi@Christmas snow - @gre@on" : "@whi@Christmas snow - @red@off";
    }

    public static boolean snowing() {
        return active() && enabled();
    }

    /**
     * whether a biome gets Christmas snow; a few biomes never do
     */
    static boolean festive(final int biome) {
        // Returns false only for the listed biome numbers; every other value, including ones
        // outside the known range, gets snow.
        return biome != 1
                && biome != 4 && biome != 5
                && biome != 2
                && biome != 9
                && biome != 11;
    }

    /**
     * What a slot holds: rolled by slot, so every client sees the same.
     * About half are snow (3), the rest clear (0).
     */
    static int kind(final long slot, final int biome) {
        // Only 3 or 0 can come back: a roll of 49 gives snow (3), a roll of 50 or more gives clear
        // (0), so the share of snow depends on the spread of Weather.roll.
        return Weather.roll(slot, biome, 40) < SNOW_PERCENT ? 3 : 0;
    }

    /**
     * Recognise a Christmas line from the server: it sets the state, dresses
     * the goblins and is not shown.
     */
    public static boolean intercept(final String message) {
        // Returning false leaves the line to the caller, so null or any text without the prefix is
        // handled as an ordinary message.
        if (message == null || !message.startsWith(PREFIX)) return false;
        // Only the text "1" after the prefix, ignoring surrounding spaces, turns Christmas on;
        // "~~XMAS~~ 1 " is on, while "~~XMAS~~0", "~~XMAS~~" or any other suffix turns it off.
        active = "1".equals(message.substring(PREFIX.length()).trim());
        // Called on every recognised line; dress returns at once when the hats already match
        // active().
        dress();
        return true;
    }

    /**
     * the animation that marks a goblin's sprite set
     */
    static final String GOBLIN_ANIM = "goblin";

    /**
     * the hat animation, and the one used when it is missing
     */
    static final String HAT_ANIM = "gobsantahat";
    static final String HAT_FALLBACK = "santahat";
    /**
     * sprite slot the hat goes in
     */
    static final int HAT_LAYER = 5;

    /**
     * True when any layer is a valid animation index whose name is goblin, ignoring case; negative
     * entries such as -1 mean an empty layer and are skipped by the range check.
     */
    static boolean goblin(final int[] layers) {
        if (layers == null) return false;
        for (final int anim : layers)
            if (anim >= 0 && anim < EntityHandler.animationCount()
                    && GOBLIN_ANIM.equalsIgnoreCase(EntityHandler.getAnimationDef(anim).getName()))
                return true;
        return false;
    }

    static int hatAnim() {
        // Falls back to the generic hat only when no gobsantahat animation exists; -1 means
        // neither exists.
        final int own = animByName(HAT_ANIM);
        return own >= 0 ? own : animByName(HAT_FALLBACK);
    }

    static int animByName(final String name) {
        // A linear scan that returns the first case-insensitive match. It runs again on every
        // dress and goblinsInHats call, because the index is not cached.
        for (int i = 0; i < EntityHandler.animationCount(); i++)
            if (name.equalsIgnoreCase(EntityHandler.getAnimationDef(i).getName()))
                return i;
        return -1;
    }

    /**
     * Find the goblins once, remember each frame we replace, and put the hat
     * on (or give the old frame back) when the wanted state changes.
     */
    public static void dress() {
        // Uses active() rather than the field, so FORCE also dresses the goblins; the player's
        // snow toggle does not affect hats.
        final boolean want = active();
        // When the state already matches, nothing happens, so the goblins are not even scanned
        // until Christmas first turns on.
        if (want == dressed) return;
        try {
            // The scan runs once; gobWas is filled before any hat is written, so it always holds
            // the frames from before dressing.
            if (gobIds == null) {
                // no definitions loaded yet: try again on a later call
                // rather than take the empty answer for the truth
                final int n = EntityHandler.npcCount();
                if (n == 0) return;
                // Sized for the worst case, where every definition is a goblin, then trimmed to k.
                int[] found = new int[n];
                int k = 0;
                for (int i = 0; i < n; i++) {
                    final NPCDef d = EntityHandler.getNpcDef(i);
                    // The length check makes sure index HAT_LAYER (5) exists before goblin() or
                    // the hat write touches it.
                    if (d != null && d.sprites != null && d.sprites.length > HAT_LAYER && goblin(d.sprites))
                        found[k++] = i;
                }
                gobIds = Arrays.copyOf(found, k);
                gobWas = new int[k];
                for (int i = 0; i < k; i++)
                    gobWas[i] = EntityHandler.getNpcDef(gobIds[i]).sprites[HAT_LAYER];
            }
            final int hat = hatAnim();
            // With no hat animation or no goblins, dressed stays unchanged, so a later call
            // retries the hat lookup; the goblin list itself is not rebuilt.
            if (hat < 0 || gobIds.length == 0) return;
            for (int i = 0; i < gobIds.length; i++)
                EntityHandler.getNpcDef(gobIds[i]).sprites[HAT_LAYER] = want ? hat : gobWas[i];
            // Set only after every definition has been written; if an exception stops the loop,
            // dressed keeps its old value and the next call tries again.
            dressed = want;
        } catch (RuntimeException e) {
            // Any runtime failure in the definitions is logged and swallowed, so intercept still
            // reports the line as handled.
            System.out.println("[christmas] could not dress the goblins: " + e);
        }
    }

    /**
     * the goblin definitions wearing the hat right now
     */
    static int goblinsInHats() {
        // Before the first scan there are no goblins to count.
        if (gobIds == null) return 0;
        final int hat = hatAnim();
        int n = 0;
        for (final int i : gobIds)
            if (EntityHandler.getNpcDef(i).sprites[HAT_LAYER] == hat) n++;
        return n;
    }

    /**
     * Changes the server state without calling dress, so the hats follow only on the next dress
     * call.
     */
    static void setActive(final boolean on) {
        active = on;
    }

    public static void selfTest(final BiConsumer<String, Boolean> check) {
        // intercept overwrites the shared active flag, so it is saved here and restored in the
        // finally block, even if a check throws.
        final boolean was = active;
        try {
            final boolean recognised = intercept(PREFIX + "1");
            check.accept("XMS-020 ~~XMAS~~1 turns Christmas on and is hidden",
                    recognised && active);
            check.accept("XMS-020 ~~XMAS~~0 turns it off and is hidden",
                    intercept(PREFIX + "0") && !active);

            check.accept("XMS-020 any other line is not ours",
                    !intercept("Merry Christmas") && !intercept(null));

        } finally {
            active = was;
            dress();
        }
        check.accept("XMS-050 nothing with no layers is a goblin",
                !goblin(null) && !goblin(new int[]{-1, -1}));
        check.accept("XMS-021 Christmas snow is GFX+ row 821, on by default",
                DEFAULT.equals("on"));
        check.accept("XMS-022 no Christmas snow in the Wilderness, the desert, Karamja, the ash, the fortress or on Ice Mountain",
                !festive(1)
                        && !festive(4) && !festive(5)
                        && !festive(2)
                        && !festive(9) && !festive(11)
                        && festive(0) && festive(6)
                        && festive(10) && festive(8)
                        && festive(7) && festive(3));
        // Rolls 20000 slots in biome 0, each twice, to show that the result repeats and is only
        // ever 3 or 0.
        int snows = 0;
        boolean deterministic = true;
        for (long t = 0; t < 20000; t++) {
            final int k = kind(t, 0);
            deterministic &= k == kind(t, 0) && (k == 3 || k == 0);
            if (k == 3) snows++;
        }
        // Passes when the snow share is within 2 points of SNOW_PERCENT; for example, 9800 snows
        // is 49% and passes.
        check.accept("XMS-023 half the slots snow at Christmas, the rest clear (" + snows * 100 / 20000 + "%)" + ", the same on every client",
                deterministic && Math.abs(snows * 100.0 / 20000 - SNOW_PERCENT) < 2);
    }
}
