/*
 * Holds the on/off setting, the table of watched animations, the outline colour test and a
 * per-frame demon proximity flag for a bloom drawn on certain worn layers. scan() is meant to run
 * each frame and writes the volatile demonNear; breathe() and flare() read that flag to speed up
 * and brighten the effect. The toggle is read from PadBindings once, then cached, and toggle()
 * writes it back. The demon table is built from EntityHandler on first need. selfTest() checks the
 * layer, colour, row and flare rules and restores demonNear afterwards.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.NPCDef;

import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.mudclient;
import orsc.pad.PadBindings;

/**
 * The bloom drawn around the Banishing worn layers. With a demon within
 * {@link #REACH} tiles it glows {@link #FLARE} times as strongly and breathes
 * {@link #FLARE_SPEED} times as fast. Toggleable, on by default, with custom
 * sprites only.
 */
public final class BanishingBloom {

    /** Setting key for the toggle. */
    public static final String KEY = "show.banishbloom";
    static final String DEFAULT = "on";

    /** How many tiles away, on each axis, a demon counts as near. */
    static final int REACH = 8;
    /** The outline brightness factor with a demon near. */
    static final double FLARE = 1.7;
    /** The breathing speed factor with a demon near. */
    static final double FLARE_SPEED = 2.0;
    /** The graphics row this bloom's toggle belongs to. */
    public static final int ID = 820;

    /** The drawn outline colour. */
    static final int AURA_RGB = 0xE6E6E8;

    /* ---- the watched layers -------------------------------------------- */

    /** The watched worn layers, one-based; {@link #ANIM} is indexed zero-based. */
    static final int[] WORN = {640, 641, 642, 643, 644, 645, 646, 647, 648, 649, 650, 663};
    /**
     * Indexed by animation id. Each WORN entry sets the slot one below it, so 640 marks id 639 and
     * 663 marks id 662; ids outside 0 to 1023 are never watched.
     */
    private static final boolean[] ANIM = new boolean[1024];
    static {
        for (final int a : WORN) ANIM[a - 1] = true;
    }

    /** Glow and ember colours as RGB components. */
    static final int[] GLOW = {235, 240, 255};
    static final int[] EMBER = {255, 112, 48};

    static volatile boolean demonNear;
    /** Npc ids whose name contains "demon", built on first use. */
    private static boolean[] demonIds;

    private static Boolean enabled;

    public static boolean enabled() {
        // Read from settings only on the first call. Any value other than "off", in any case and
        // with spaces trimmed, means on.
        if (enabled == null) {
            enabled = !"off".equalsIgnoreCase(PadBindings.readSetting(KEY, DEFAULT).trim());
        }
        return enabled;
    }

    /** Flip the toggle and persist it. */
    public static void toggle() {
        // The in-memory state flips even if saving fails, so the toggle still works for this
        // session and only the printed line reports the problem.
        enabled = !enabled();
        final String problem = PadBindings.saveSetting(KEY, enabled ? "on" : "off");
        if (problem != null) {
            System.out.println("[atmosphere] could not save " + KEY + ": " + problem);
        }
    }

    /** The current state for the row: white name, coloured state. */
    public static String label() {
        return enabled()
                ? "@whi@Banishing bloom - @gre@on"
                : "@whi@Banishing bloom - @red@off";
    }

    /** Whether an animation is one of the watched layers, with custom sprites on. */
    static boolean isLayer(final int animId, final boolean customSprites) {
        // Bounds are checked first, so a negative or too-large id returns false instead of
        // throwing.
        return customSprites && animId >= 0 && animId < ANIM.length && ANIM[animId];
    }

    /** Whether a pixel is the drawn outline colour. */
    static boolean isAura(final int rgb) {
        // The alpha byte is masked off, so 0xFFE6E6E8 and 0x00E6E6E8 both match; only that exact
        // RGB does.
        return (rgb & 0xFFFFFF) == AURA_RGB;
    }

    /* ---- the proximity scan -------------------------------------------- */

    /** Looks for a demon near the local player; run once per frame. */
    static void scan(final mudclient client) {
        boolean near = false;
        try {
            if (client != null && enabled()) {
                final ORSCharacter me = client.getLocalPlayer();
                // Stops at the first demon found near. A null local player skips the loop and
                // leaves near false.
                for (int i = 0, n = client.getNpcCount(); me != null && i < n && !near; i++) {
                    final ORSCharacter c = client.getNpc(i);
                    if (c != null && isDemon(c.npcId)) {
                        // Positions are divided by 128 to get tiles. Integer division truncates
                        // toward zero, so up to 127 extra units on each side still count as within
                        // REACH.
                        final int dx = (c.currentX - me.currentX) / 128;
                        final int dz = (c.currentZ - me.currentZ) / 128;
                        near = Math.abs(dx) <= REACH && Math.abs(dz) <= REACH;
                    }
                }
            }
        } catch (Throwable ignored) {
            // a failed scan counts as no demon near
            near = false;
        }
        // Written once at the end, so readers never see a half-finished scan. With the toggle off
        // the flag is always false.
        demonNear = near;
    }

    /** Whether an npc id is a demon: its name contains "demon", or it is one of
     *  a few listed ids. The table is built on first use. */
    static boolean isDemon(final int npcId) {
        boolean[] d = demonIds;
        if (d == null) {
            try {
                final int count = EntityHandler.npcCount();
                d = new boolean[count];
                for (int i = 0; i < count; i++) {
                    final NPCDef def = EntityHandler.getNpcDef(i);
                    final String name = def == null ? null : def.getName();
                    d[i] = name != null && name.toLowerCase().contains("demon");
                }
                final int[] named = {35, 645, 646, 647, 769, 925};
                // Listed ids beyond the npc count are skipped rather than growing the table.
                for (final int id : named) if (id < d.length) d[id] = true;
                demonIds = d; // published only on success
            } catch (Throwable ignored) {
                // Nothing is cached on failure, so the next call tries the build again.
                return false;
            }
        }
        return npcId >= 0 && npcId < d.length && d[npcId];
    }

    /** Sundering's breathe, faster with a demon near. */
    static double breathe(final double t) {
        // Scaling time by FLARE_SPEED doubles the rate: with a demon near, breathe(0.21) equals
        // SunderingBloom.breathe(0.42).
        return SunderingBloom.breathe(demonNear ? t * FLARE_SPEED : t);
    }

    /** The outline brightness factor. */
    static double flare() {
        return demonNear ? FLARE : 1.0;
    }

    /**
     * Checks the watched layers, the outline colour, the toggle row and the
     * demon flare.
     */
    static void selfTest(final BiConsumer<String, Boolean> check) {
        check.accept("DLR-036 the eleven Banishing layers (animations 639-649) and the 2-hander's long swing (662) are watched with custom sprites on, nothing else",
                WORN.length == 12
                        && isLayer(639, true) && isLayer(649, true) && isLayer(662, true)
                        && !isLayer(649, false)
                        && !isLayer(638, true)
                        && !isLayer(650, true)
                        && !isLayer(-1, true) && !isLayer(5000, true));

        check.accept("DLR-036 the outline is its drawn colour exactly, and never Sundering's",
                isAura(0xFFE6E6E8)
                        && !isAura(0xE8E8EA)
                        && !isAura(0xC6C6C8)
                        && !SunderingBloom.isAura(0xE6E6E8));

        check.accept("DLR-036 Banishing bloom is GFX+ row 820, on by default, in the bloom rows, clear of 818 and 819",
                "on".equals(DEFAULT)
                        && GfxTab.handles(ID) && !GeneralExtras.handles(ID));

        // The flag is forced both ways for the check and put back in finally, so the test leaves
        // the live scan result untouched.
        final boolean saved = demonNear;
        try {
            demonNear = false;
            final double quiet = flare();
            demonNear = true;
            check.accept("DLR-037 with a demon near it glows 1.7x as strongly and breathes twice as fast",
                    quiet == 1.0 && flare() == FLARE
                            && Math.abs(breathe(0.21) - SunderingBloom.breathe(0.42)) < 1e-9);
        } finally {
            demonNear = saved;
        }
    }
}
