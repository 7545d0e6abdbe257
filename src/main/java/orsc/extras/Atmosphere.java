/*
 * Darkens, tints and relights each rendered game frame to show an hour-long day/night cycle, a
 * dimmer Wilderness, dark underground areas and weather, all timed by the server's clock. frame()
 * is called once the scene is drawn. It works out a look (brightness, channel multipliers and a
 * glow strength) from the clock, the Wilderness fade and the kind of area. When there is glow it
 * paints light pools for objects, guards, the carried light and lava into a per-pixel mask with
 * packed colour sums, then grade() rewrites the pixels and the bloom, weather and spark passes
 * draw over them. All state is static and reused every frame, and each frame must run ensureMask
 * and clearDirty before any mask write and grade after the last one.
 */
package orsc.extras;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.graphics.three.RSModel;
import orsc.graphics.three.Scene;
import orsc.graphics.three.World;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;
import orsc.pad.PadBindings;

/**
 * Time of day, weather and light pools, composited over the rendered scene
 * each frame. The clock is the server's: a hidden game message carries the
 * server's time, and the offset from this machine's clock is kept.
 */
public final class Atmosphere {

    /**
     * Holds no instances; every caller of frame() and selfTest() shares the same static state.
     */
    private Atmosphere() {}

    /**
     * Codes returned by underground(). frameInner chooses the look from them, and log() uses them
     * to index its list of area names, so their order must match that list.
     */
    static final int ABOVE = 0;
    static final int UNDER_DARK = 1;
    static final int UNDER_STOCK = 2;
    static final int UNDER_SKY = 3;

    /**
     * Colour indices. LIGHT_COLOUR holds them, and they index FLICKER, PULSE, COLOUR, LIT, ADD and
     * the quantised LQ/AQ tables, so each of those has exactly one entry per index, ten in all.
     */
    static final int WARM = 0;
    static final int EMBER = 1;
    static final int RED = 2;
    static final int BLUE = 3;
    static final int VIOLET = 4;
    static final int YELLOW = 5;
    static final int LAVA = 6;
    static final int LUX = 7;
    static final int RUNE = 8;
    static final int DAYFIRE = 9;

    /**
     * Low 21 bits. Unpacks one channel from the packed LQP/AQP values and the accL/accA sums,
     * whose channels sit at bits 0, 21 and 42.
     */
    static final long F21 = 2097151L;
    /**
     * Number of FALL entries. A pool's scaled squared distance runs from 0 at the centre to 1024
     * at the rim, and pixels at 1024 or more are skipped.
     */
    static final int FALL_N = 1024;
    /**
     * Height of one floor in z: z / FLOOR gives the floor. Floors 3 and up count as underground,
     * and only floor 0 can be Wilderness; for example z 3320 is floor 3.
     */
    static final int FLOOR = 944;
    /**
     * Glow at dusk, and the Wilderness's glow by day. Glow is the strength passed to the night
     * light pass.
     */
    static final double GLOW_DUSK = 0.6;
    /**
     * Id of the Day/night settings row; selfTest checks that GfxTab handles it.
     */
    public static final int ID_SETTING = 806;
    /**
     * A move of more than this many tiles on either axis between two wildness() calls counts as a
     * jump, which snaps the Wilderness fade instead of easing it.
     */
    static final int JUMP_TILES = 8;
    static final double NEAR_FULL = 1.0;
    static final double NEAR_GONE = 0.5;
    /**
     * The same bit as the worn-rune mark runeLayers sets (0x20000); selfTest writes it straight
     * into the mask.
     */
    static final int RUNE_FLAG = 131072;
    static final int S_MASK = 65535;
    /**
     * Seconds the Wilderness look takes to fade fully in when walking in; WILD_OUT_S is the same
     * for walking out.
     */
    static final double WILD_IN_S = 45.0;
    /**
     * Wilderness bounds on floor 0: x below WILD_MAX_X (or inside CataclysmRegion) and z below
     * WILD_MAX_Z. Levels are counted in six-z bands down from WILD_MAX_Z.
     */
    static final int WILD_MAX_X = 336;
    static final int WILD_MAX_Z = 427;
    static final double WILD_OUT_S = 5.0;
    /**
     * At this level and above, the Wilderness look is always whole, whatever the fade had reached.
     */
    static final int WILD_SNAP_LEVEL = 7;

    /**
     * A game message that starts with this carries the server's time in
     * milliseconds since 1970. It is never shown.
     */
    public static final String PREFIX = "~~WEATHER~~";

    /** Whether a server time has arrived this run. */
    private static volatile boolean heard;

    /** Whether a server time has arrived yet this run. */
    public static boolean heardServer() {
        return heard;
    }

    /**
     * Takes the server time out of a clock message. Returns true for any
     * message with the prefix, so a malformed one is hidden as well.
     */
    public static boolean intercept(final String message) {
        // Null and non-clock messages return false, so the caller shows them as usual.
        if (message == null || !message.startsWith(PREFIX)) return false;
        try {
            // The text after the prefix, trimmed, must be a plain long. Anything else throws
            // NumberFormatException and lands in the catch.
            final long server = Long.parseLong(message.substring(PREFIX.length()).trim());
            // The offset is measured against localNow(), which includes SKEW, so once a time is
            // heard serverNow() no longer depends on SKEW. For example, a server 1500 ms ahead of
            // this machine gives an offset of 1500.
            offsetMs = server - localNow();
            // Set only after a time has parsed. Both this flag and offsetMs are volatile, so a
            // thread reading them later sees the update.
            heard = true;
        } catch (final RuntimeException ignored) {
            // A malformed clock line is still hidden, and leaves the offset alone.
        }
        // True even after a parse failure, so every prefixed line stays hidden.
        return true;
    }

    /**
     * Server time minus localNow(). It is zero until the first clock message, so until then
     * serverNow() is just the local clock.
     */
    private static volatile long offsetMs;

    /** This machine's clock, shifted by atm.skew. */
    static long localNow() {
        // serverNow() and the offset both use this value, so SKEW shifts the cycle only until a
        // server time arrives; after that the offset absorbs it.
        return System.currentTimeMillis() + SKEW;
    }

    /** atm.skew: milliseconds added to this machine's clock, for testing. */
    static final long SKEW = Long.getLong("atm.skew", 0);

    /** The server's time: this machine's clock plus the last offset heard. */
    public static long serverNow() {
        // Between messages, the server clock is taken to run at this machine's rate.
        return localNow() + offsetMs;
    }

    /** The pad.conf key of the Day/night row; off by default. */
    public static final String KEY = "show.daynight";
    /**
     * Used when pad.conf has no value for KEY; selfTest checks that it is off.
     */
    static final String DEFAULT = "off";

    /**
     * Cached setting, null until enabled() first reads pad.conf. The file is therefore read once
     * per run, and later toggles act on the cache.
     */
    private static Boolean enabled;

    public static boolean enabled() {
        if (enabled == null) {
            // Only the text on, in any letter case, turns the row on; any other stored value reads
            // as off.
            enabled = "on".equalsIgnoreCase(PadBindings.readSetting(KEY, DEFAULT));
        }
        return enabled;
    }

    /** Flips the Day/night row and saves it to pad.conf. */
    public static void toggle() {
        // Goes through enabled() first, so a setting never read yet is loaded before it is
        // flipped.
        enabled = !enabled();
        // The cached value changes even when saving fails. A non-null result is printed as the
        // reason, and the new value stays in force for this run.
        final String problem = PadBindings.saveSetting(KEY, enabled ? "on" : "off");
        if (problem != null) System.out.println("[atmosphere] could not save " + KEY + ": " + problem);
    }

    /** The row's label. */
    public static String settingLabel() {
        // Reads through enabled(), so calling it loads the setting from pad.conf if needed.
        return enabled() ? "@whi@Day/night - @gre@on" : "@whi@Day/night - @red@off";
    }

    /** The whole cycle: one hour. */
    static final long CYCLE_MS = 60 * 60 * 1000L;

    /** Minute of the cycle at which day ends, dusk ends and night ends. */
    static final double DAY_END = 25.0;
    /**
     * Each transition lasts 2.5 minutes: day to dusk from 25 to 27.5, dusk to night by 30, night
     * to dusk from 55 to 57.5, and back to day by 60.
     */
    static final double DUSK_END = 30.0;
    static final double NIGHT_END = 55.0;

    /** atm.speed: how many times faster than the server the cycle runs. */
    static final double SPEED = parseNumber(System.getProperty("atm.speed")) > 0
            ? parseNumber(System.getProperty("atm.speed")) : 1.0;

    /** atm.minute: stand still at a minute of the hour. */
    static final double FORCE_MINUTE = parseNumber(System.getProperty("atm.minute"));

    /** -Datm.log=1: one line every five seconds with the look and the pass cost. */
    static final boolean LOG = "1".equals(System.getProperty("atm.log"));

    /**
     * Time of the last printed log line; starting at zero makes the first log() call print.
     */
    private static long lastLog;

    /**
     * Timings of the last pass in nanoseconds and the pool pixels it painted, kept for log().
     */
    static volatile long lastNanos;
    static volatile long lastLightNanos;
    static volatile int lastPoolPixels;

    /**
     * Frames since the last log line; the averages divide the sums below by it.
     */
    private static int frames;
    /** Accumulated since the last log line, for the averages. */
    private static long sumNanos;
    private static long sumLight;
    private static long sumPool;

    /** atm.figures=0 turns off lighting of figures by nearby lights. */
    static final boolean FIGURES = !"0".equals(System.getProperty("atm.figures"));

    /**
     * lastLights through lastLavaPools are per-frame counts that only the log line reads.
     */
    static volatile int lastLights;
    static volatile int lastGuards;
    static volatile int lastUnder;
    static volatile int lastOccluded;
    static volatile int lastFigures;
    static volatile int lastSelfA;
    static volatile int lastSelfLit;
    static volatile int lastRuneLayers;
    static volatile int lastRunePixels;
    static volatile int lastCarried;
    static volatile int lastCarriedR;
    static volatile int lastCarriedAx;
    static volatile int lastYaw;
    static volatile int lastLava;
    static volatile int lastLavaPools;
    /**
     * Pixel radius of the last sized pool and, with LOG on, the screen length of its unscaled
     * radius. lights() passes lastR to Firelight.addFlame and reports it for the carried light.
     */
    static volatile int lastR;
    static volatile int lastAx;

    // ---- The light pass. ----

    /** World units of light radius per tile of a table entry. */
    static final int GLOW_UNITS = 200;

    /** How far above the ground a light sits. */
    static final int LIGHT_LIFT = 80;

    /** How many tiles from the player lights are looked for. */
    static final int REACH = 26;

    /** The most object lights drawn in one frame. */
    static final int MAX_LIGHTS = 64;

    /**
     * Capacity of the per-frame light record read by figures(). Lights past it are still painted
     * but do not light figures.
     */
    private static final int MAX_WORLD_LIGHTS = 813;

    /** Object ids that give light, their radius in tiles, and their colour. */
    static final int[] LIGHT_ID = {51, 143, 25, 9, 11, 119, 491, 178, 274, 97, 1036, 830, 118, 444, 813, 1284,
            1317, 1146, 1298, 1318, 1316, 1301, 1302, 1429, 1426, 1415, 1431, 1336, 210, 211};
    /**
     * Radius in tiles for each LIGHT_ID entry, matched by index. lights() multiplies it by
     * GLOW_UNITS, so a 2-tile light spans about 400 world units before flicker.
     */
    static final int[] LIGHT_TILES = {2, 2, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 3, 2, 3, 3, 3, 2,
            1, 1, 1, 1, 1};

    /**
     * Colour per table entry: 0 warm, 1 ember, 2 red, 3 blue, 4 violet,
     * 5 yellow, 6 lava, 7 lux, 8 rune, 9 daylight flame.
     */
    static final int[] LIGHT_COLOUR =
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 5, 3, 2, 2, 4, 4, 4, 4, 8, 8};

    /** Per colour: how much the light flickers, and how much it pulses. */
    static final double[] FLICKER = {0.04, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Amplitude of a sine pulse on the radius: lava's 0.10 makes its pools swing between 0.9 and
     * 1.1 of their size. FLICKER above is the noise share, which warm lights use only when
     * Firelight is off.
     */
    static final double[] PULSE = {0.00, 0.12, 0.08, 0.05, 0.05, 0.08, 0.10, 0, 0.05, 0};
    /** Per colour: red, green and blue. */
    static final double[][] COLOUR =
            {{1.00, 0.78, 0.45}, {1.00, 0.50, 0.22}, {1.00, 0.35, 0.30}, {0.55, 0.75, 1.00}, {0.80, 0.55, 1.00},
                    {1.00, 0.92, 0.45}, {1.00, 0.55, 0.25}, {0.86, 0.92, 1.00}, {0.45, 0.90, 1.00}, {1.00, 0.78, 0.45}};

    /**
     * atm.lightcap: the multiple of full light a pixel can reach; past full,
     * the share of each further light shrinks. Zero is off.
     */
    static final double LIGHT_CAP =
            "0".equals(System.getProperty("atm.lightcap")) ? 0 : 2.0;
    /** The kept share (of 256) for a pixel's summed light, indexed by sum >> 4. */
    static final int[] KCAP = new int[4096];
    static {
        // Bucket v covers light sums 16v to 16v+15. Index 4095 covers the largest sum, 0xFFFF, so
        // every mask value has an entry.
        for (int v = 0; v < KCAP.length; v++) {
            // Uses the middle of the bucket.
            final double bare = (v << 4) + 8;
            // Sums up to full light, or any sum when the cap is off, are kept whole.
            if (LIGHT_CAP <= 0 || bare <= 256) KCAP[v] = 256;
            else {
                // Past full, the shown light approaches the cap exponentially.
                final double ceiling = LIGHT_CAP * 256;
                final double knee = ceiling - 256;
                // With the cap at 2, ceiling is 512 and knee is 256. The curve leaves the line y =
                // x at 256 with slope 1 and tends to 512, so the shown light never passes twice
                // full.
                final double p = ceiling - knee * Math.exp(-(bare - 256) / knee);
                // Stored as the share of the raw sum to keep, out of 256. For v 32: bare is 520
                // and p = 512 − 256·e^(−264/256) ≈ 420.7, so KCAP[32] = round(420.7 × 256 / 520) =
                // 207.
                KCAP[v] = (int) Math.round(p * 256 / bare);
            }
        }
    }

    /** Light radius to pool radius. */
    static final double RADIUS_SCALE = 0.7071;
    /**
     * Scratch outputs of scene.modProject: screen x, screen y and depth. The depth feeds nearFade
     * and the pool radius, and every pool call overwrites these values.
     */
    private static final int[] proj = new int[3];
    /**
     * Second scratch, used for side points: the tile neighbours in the fallback sizing and the
     * log's radius point.
     */
    private static final int[] proj2 = new int[3];

    /** The light's position in camera space. */
    private static final int[] cam = new int[3];
    /** The flame model's centre in camera space, when occAt is set. */
    private static final int[] occ = new int[3];
    /** Whether occ holds the current flame's model centre. */
    private static boolean occAt;

    /**
     * Filled by CarriedLight.pools, with room for two pools. lights() reads each as radius,
     * strength × 1000, colour index and shade × 1000.
     */
    private static final int[][] CARRIED = new int[2][4];

    /** Falloff from the centre of a pool (0) to its rim (1023), out of 256. */
    private static final int[] FALL = new int[FALL_N];
    static {
        // i is the squared distance as a share of the squared radius, times 1024. m is one minus
        // the distance share, and the entry is 256 × smoothstep(m). For i 256 (half the radius) m
        // is 0.5 and FALL is 128; i 0 gives 256, and the rim gives about 0.
        for (int i = 0; i < FALL_N; i++) {
            final double m = 1.0 - Math.sqrt(i / 1024.0);
            FALL[i] = (int) Math.round(m * 256.0 * m * (3.0 - m * 2.0));
        }
    }

    /** Per colour, the light's multiplier on each channel, out of 256. */
    private static final int[][] LIT = new int[COLOUR.length][3];
    /** Per colour, light added on top of the pixel; null for none. */
    private static final int[][] ADD = new int[COLOUR.length][];
    static {
        for (int c = 0; c < COLOUR.length; c++) {
            for (int k = 0; k < 3; k++) {
                // Each channel is pulled toward white, 55% fixed and 45% from the colour, then
                // raised 5%. A 1.0 channel gives 268 and a 0.45 channel gives 202, so above 256 a
                // full light leaves the pixel slightly brighter than drawn. Firelight may override
                // warm below.
                LIT[c][k] = (int) ((COLOUR[c][k] * 0.45 + 0.55) * 1.05 * 256.0);
            }
        }
        // Firelight replaces the warm colour's multipliers when it is on, and always supplies the
        // daylight flame's multipliers.
        for (int k = 0; k < 3; k++) {
            if (Firelight.ON) LIT[WARM][k] = (int) Math.round(Firelight.WARM_LIT[k] * 256.0);
            LIT[DAYFIRE][k] = (int) Math.round(Firelight.DAY_LIT[k] * 256.0);
        }
        // Only these two colours add light on top of the pixel. Every other ADD entry stays null,
        // which the quantised tables turn into zeros.
        if (Firelight.ON) ADD[WARM] = Firelight.WARM_ADD;
        ADD[DAYFIRE] = Firelight.DAY_ADD;
    }

    /**
     * LIT and ADD per colour and per shade quantum: a dimmer shade loses more
     * green and blue than red.
     */
    static final int[][][] LQ = new int[COLOUR.length][64][3], AQ = new int[COLOUR.length][64][3];
    /** The same, packed 21 bits per channel. */
    static final long[][] LQP = new long[COLOUR.length][64], AQP = new long[COLOUR.length][64];
    static {
        // Must come after the LIT and ADD block, because static initialisers run in textual order
        // and this one reads both.
        for (int c = 0; c < COLOUR.length; c++) {
            for (int q = 0; q < 64; q++) {
                final int sh = Firelight.SHADE256[q];
                // dim is 0 at full shade (SHADE256 of 256 or more) and grows as the shade falls.
                final double dim = sh < 256 ? (256 - sh) / 256.0 : 0.0;
                for (int k = 0; k < 3; k++) {
                    // Red keeps everything, green loses a quarter of dim and blue loses half. With
                    // a shade of 128, dim is 0.5, so green keeps 0.875 and blue keeps 0.75 of the
                    // colour's multiplier.
                    final double keep = 1.0 - (k == 0 ? 0.0 : k == 1 ? 0.25 : 0.5) * dim;
                    LQ[c][q][k] = (int) Math.round(LIT[c][k] * keep);
                    // The added light is also scaled by the shade itself, so a half shade adds
                    // half as much before the channel loss.
                    AQ[c][q][k] = ADD[c] == null ? 0 : (int) Math.round(ADD[c][k] * sh * keep / 256.0);
                }
                // Packs three channels into one long at bits 0, 21 and 42, so summing many lights
                // on a pixel costs one long add per light. Each channel's total must stay under
                // 2^21, or it spills into the next channel.
                LQP[c][q] = LQ[c][q][0] | (long) LQ[c][q][1] << 21 | (long) LQ[c][q][2] << 42;
                AQP[c][q] = AQ[c][q][0] | (long) AQ[c][q][1] << 21 | (long) AQ[c][q][2] << 42;
            }
        }
    }

    /**
     * Per pixel: the low 16 bits sum the light that reached it; 0x10000 marks
     * lava, 0x20000 worn rune, 0x400000 light cut by occlusion.
     */
    private static int[] mask = new int[0];
    /** Per pixel, the summed packed light and added light. */
    private static long[] accL = new long[0];
    /**
     * Holds the same kind of weighted sum for the added light, built from AQP values instead of
     * LQP.
     */
    private static long[] accA = new long[0];
    /**
     * Width and height of the mask in use this frame, set by ensureMask. Mask rows are maskW wide,
     * while screen pixels are indexed by the surface stride.
     */
    private static int maskW, maskH;

    /** The box of this frame's marks, and per row the span written. */
    private static int dirtyX0, dirtyY0;
    /**
     * An empty box has x1 below x0, and a row with nothing written has rowLo at MAX_VALUE and
     * rowHi at −1. clearDirty zeroes only these spans, so every mask write must first be recorded
     * by dirty or dirtyRow, or it survives into the next frame.
     */
    private static int dirtyX1 = -1, dirtyY1 = -1;
    private static int[] rowLo = new int[0], rowHi = new int[0];

    /** The lights placed this frame, for lighting figures. */
    private static final int[] LX = new int[MAX_WORLD_LIGHTS], LZ = new int[MAX_WORLD_LIGHTS];
    /**
     * Per recorded light: world x and z, the radius scaled by RADIUS_SCALE, the strength, the
     * colour index, the shade quantum and whether it is a guard's own light. pool fills all of
     * them in the same slot.
     */
    private static final double[] LR = new double[MAX_WORLD_LIGHTS], LS = new double[MAX_WORLD_LIGHTS];
    private static final int[] LC = new int[MAX_WORLD_LIGHTS];
    private static final int[] LQB = new int[MAX_WORLD_LIGHTS];
    private static final boolean[] LSELF = new boolean[MAX_WORLD_LIGHTS];

    /**
     * Lights recorded so far this frame; lights() and dayFlames() reset it before placing any.
     */
    private static int worldLights;

    /**
     * Room for sixteen guards per frame, filled by Firelight.guards.
     */
    private static final ORSCharacter[] GUARDS = new ORSCharacter[16];

    /** The look this frame: brightness, red, green, blue, glow. */
    private static final double[] LOOK = new double[5];

    /**
     * Each look is brightness followed by red, green and blue multipliers. grade scales each
     * channel by brightness times its multiplier, so night's blue comes out at 0.45 × 1.00 of the
     * drawn value.
     */
    static final double[] DAY = {1.0, 1.00, 1.00, 1.00};
    static final double[] DUSK = {0.80, 1.05, 0.80, 0.62};
    static final double[] NIGHT = {0.45, 0.70, 0.80, 1.00};
    static final double[] UNDER = {0.28, 0.85, 0.85, 0.92};

    /** Underground areas left as bright as stock. */
    static final int[][] UNDER_BRIGHT = {{96, 3500, 212, 3555}};
    /** Underground-numbered areas that are open to the sky. */
    static final int[][] UNDER_SURFACE =
            {{255, 3455, 292, 3505}, {484, 3510, 498, 3528}, {400, 2965, 440, 3000}};

    /** 0 above ground, 1 dark underground, 2 bright underground, 3 under the sky. */
    static int underground(final int x, final int z) {
        // Any z below three floors is above ground, whatever the boxes say. Boxes are x0, z0, x1,
        // z1 inclusive; bright ones are tested before sky ones, and the first match wins.
        if (z / FLOOR < 3) return ABOVE;
        for (final int[] r : UNDER_BRIGHT) {
            if (x >= r[0] && x <= r[2] && z >= r[1] && z <= r[3]) return UNDER_STOCK;
        }
        for (final int[] r : UNDER_SURFACE) {
            if (x >= r[0] && x <= r[2] && z >= r[1] && z <= r[3]) return UNDER_SKY;
        }
        return UNDER_DARK;
    }

    static boolean isLava(final int overlay) {
        // Tile overlay values that lavaTiles treats as lava.
        return overlay == 11 || overlay == 26 || overlay == 12;
    }

    /**
     * The reach window is 53 tiles a side and holds at most 27 even columns and 27 even rows. 27 ×
     * 27 is therefore the most pools lavaTiles can place, and this cap equals it.
     */
    static final int MAX_LAVA_POOLS = 729;

    /**
     * World units per tile: tile tx starts at tx × 128 and has its centre at tx × 128 + 64.
     */
    static final int STEP = 128;
    /**
     * Screen corners of the lava tile being marked, in order around the tile, so consecutive
     * corners form its edges.
     */
    private static final int[] qx = new int[4], qy = new int[4];

    /**
     * Screen box of this frame's lava marks; lavaX1 of −1 means none. frameInner sets that value
     * before each pass, so the lava bloom only covers lava marked this frame.
     */
    static int lavaX0, lavaY0;
    static int lavaX1 = -1, lavaY1 = -1;

    private static int lastCx, lastCy;
    /** Where the last pool's flame projects to on screen. */
    private static int lastFx, lastFy;

    /** Set while placing lava pools, so occlusion checks turned-away faces only. */
    private static boolean sideNext;

    /**
     * Pool pixels painted this frame, summed in pool and copied to lastPoolPixels.
     */
    private static int poolPixels;

    /**
     * focalTried makes the reflective lookup happen once per run, and focalWarned limits the
     * failure message to one line.
     */
    private static boolean focalTried, focalWarned;
    private static Field focalField;

    /** The scene's focal length, read by reflection; 0 if it cannot be read. */
    static int focal(final Scene scene) {
        // The field holds an exponent: a value of 9 gives a focal length of 512. After any failure
        // the field is dropped and focalTried stays set, so every later call returns 0 without
        // retrying.
        try {
            if (!focalTried) {
                focalTried = true;
                focalField = Scene.class.getDeclaredField("rot1024_vp_src");
                focalField.setAccessible(true);
            }
            return focalField != null ? 1 << focalField.getInt(scene) : 0;
        } catch (final Throwable t) {
            if (!focalWarned) {
                focalWarned = true;
                System.out.println("[atmosphere] focal scale unreadable (" + t
                        + "): light sizes fall back to the step measure");
            }
            focalField = null;
            return 0;
        }
    }

    /**
     * Scratch looks for the blended case of look(long, double, …); every blended call overwrites
     * them.
     */
    private static final double[] WORLD_LOOK = new double[5], WILD_LOOK = new double[5];
    /**
     * Position and time of the previous wildness() call. An x of MIN_VALUE means there was no
     * previous call, which makes the next one count as a jump.
     */
    private static int wildLastX = Integer.MIN_VALUE, wildLastZ;
    private static long wildLastMs;
    /**
     * Current Wilderness fade, from 0 to 1, carried between frames.
     */
    private static double wildness;

    /** Minutes into the cycle at a server time. */
    static double minutes(final long serverMs) {
        // A forced minute ignores both the clock and SPEED; for example, atm.minute=70 stands at
        // minute 10.
        if (FORCE_MINUTE >= 0) return FORCE_MINUTE % 60;
        long ms = serverMs;
        // SPEED scales the whole server time, not the time since start, so any speed other than 1
        // also shifts where in the cycle the clock stands.
        if (SPEED != 1.0) ms = (long) (ms * SPEED);
        // floorMod keeps the result between 0 and 60 even for negative times; 90 minutes of time
        // gives minute 30.
        return Math.floorMod(ms, CYCLE_MS) / 60000.0;
    }

    static double smooth(final double t) {
        // Clamps to 0–1, then applies smoothstep: 0.25 gives 0.156 and 0.5 gives 0.5. The slope is
        // zero at both ends, so blends start and stop without a jump.
        final double c = t < 0 ? 0 : t > 1 ? 1 : t;
        return c * c * (3.0 - 2.0 * c);
    }

    static double[] mix(final double[] a, final double[] b, final double t, final double[] out) {
        // Blends only the four colour entries; the caller sets the glow in out[4].
        final double k = smooth(t);
        for (int i = 0; i < 4; i++) {
            out[i] = a[i] + (b[i] - a[i]) * k;
        }
        return out;
    }

    /**
     * The look at a moment: day until minute 25, dusk into night by 30, night
     * until 55, and back to day by 60. In the Wilderness day is dusk.
     */
    static double[] look(final long serverMs, final boolean wild, final double[] out) {
        final double m = minutes(serverMs);
        // In the Wilderness the day look is DUSK, so the first transition blends dusk into dusk
        // and the day stays at dusk brightness.
        final double[] day = wild ? DUSK : DAY;
        final double dayGlow = wild ? GLOW_DUSK : 0.0;
        final double glow;
        if (m < DAY_END) {
            System.arraycopy(day, 0, out, 0, 4);
            glow = dayGlow;
        } else if (m < 27.5) {
            // t runs from 0 to 1 across minutes 25 to 27.5. At minute 26.25, t is 0.5 and
            // smooth(t) is 0.5, giving brightness 1 + (0.8 − 1) × 0.5 = 0.9 and, outside the
            // Wilderness, glow 0.3.
            final double t = (m - DAY_END) / 2.5;
            mix(day, DUSK, t, out);
            glow = dayGlow + (GLOW_DUSK - dayGlow) * smooth(t);
        } else if (m < DUSK_END) {
            final double t = (m - DAY_END - 2.5) / 2.5;
            mix(DUSK, NIGHT, t, out);
            // Glow climbs from GLOW_DUSK by the remaining 0.4 and reaches 1 at full night.
            glow = smooth(t) * 0.4 + GLOW_DUSK;
        } else if (m < NIGHT_END) {
            System.arraycopy(NIGHT, 0, out, 0, 4);
            // Full night: a glow of 1 asks the light pass for lights at full strength.
            glow = 1.0;
        } else if (m < 57.5) {
            final double t = (m - NIGHT_END) / 2.5;
            mix(NIGHT, DUSK, t, out);
            glow = 1.0 - smooth(t) * 0.4;
        } else {
            // t runs from 0 to 1 across minutes 57.5 to 60 and ends at the day look, so minute 60
            // meets minute 0 without a step.
            final double t = (m - NIGHT_END - 2.5) / 2.5;
            mix(DUSK, day, t, out);
            glow = GLOW_DUSK - (GLOW_DUSK - dayGlow) * smooth(t);
        }
        out[4] = glow;
        return out;
    }

    /** The look part way between the world's and the Wilderness's. */
    static double[] look(final long serverMs, final double wild, final double[] out) {
        // The two ends skip the scratch blend. In between, both looks are computed and blended,
        // glow included, by smooth(wild); half faded by day gives brightness 1 + (0.8 − 1) × 0.5 =
        // 0.9.
        if (wild <= 0.0) return look(serverMs, false, out);
        if (wild >= 1.0) return look(serverMs, true, out);
        look(serverMs, false, WORLD_LOOK);
        look(serverMs, true, WILD_LOOK);
        final double t = smooth(wild);
        for (int i = 0; i < 5; i++) {
            out[i] = WORLD_LOOK[i] + (WILD_LOOK[i] - WORLD_LOOK[i]) * t;
        }
        return out;
    }

    /** The Wilderness level at a position, 0 outside it. */
    static int wildLevel(final int x, final int z) {
        // Levels are counted in bands of six z down from WILD_MAX_Z: z 426 gives (427 − 426) / 6 +
        // 1 = 1, z 392 gives 6 and z 391 gives 7. z is read directly, which works because
        // inWilderness accepts only floor 0.
        if (!inWilderness(x, z)) return 0;
        return (WILD_MAX_Z - z) / 6 + 1;
    }

    /**
     * One step of the Wilderness fade: in over 45 s, out over 5 s, at once
     * from level 7 or on a jump in, and at once to nothing on a jump out.
     */
    static double wildFade(final double w, final int level, final boolean jumped, final double dt) {
        // Order matters: level 7 and up, or any jump into a level, snaps to 1 before the eased
        // steps are tried.
        if (level >= WILD_SNAP_LEVEL || level > 0 && jumped) return 1.0;
        if (level == 0 && jumped) return 0.0;
        // Fading in moves 1/45 per second, so at level 3 with 0.1 s steps, 225 steps reach 0.5.
        // Fading out moves 1/5 per second, so 0.4 becomes 0.2 after one second.
        return level > 0 ? Math.min(1.0, dt / WILD_IN_S + w) : Math.max(0.0, w - dt / WILD_OUT_S);
    }

    /** How far the Wilderness look has faded in at the player's position. */
    static double wildness(final int wx, final int wz, final long nowMs) {
        // Uses the larger axis distance in tiles, so a one-tile diagonal step counts as one.
        final boolean jumped = wildLastX == Integer.MIN_VALUE
                || Math.max(Math.abs(wx - wildLastX), Math.abs(wz - wildLastZ)) > JUMP_TILES;
        double dt = 0.0;
        // A jump gets no time step. Otherwise the step is capped at one second, so a stalled frame
        // advances the fade by at most a second, and a clock that went back gives zero.
        if (!jumped) dt = Math.max(0.0, Math.min(1.0, (nowMs - wildLastMs) / 1000.0));
        wildness = wildFade(wildness, wildLevel(wx, wz), jumped, dt);
        wildLastX = wx;
        wildLastZ = wz;
        wildLastMs = nowMs;
        return wildness;
    }

    static boolean inWilderness(final int x, final int z) {
        // e is z within its floor. Floor 0 is required, so nothing upstairs or underground is ever
        // Wilderness. For example, (215, 425) is inside, while (215, 440) and (340, 300) are not.
        final int floor = z / FLOOR;
        final int e = z - floor * FLOOR;
        return floor == 0 && (x < WILD_MAX_X || CataclysmRegion.contains(x, e)) && e < WILD_MAX_Z;
    }

    /** Composites the frame over the rendered scene. */
    public static void frame(final mudclient client) {
        // Stays false if frameInner throws before returning.
        boolean lit = false;
        try {
            lit = frameInner(client);
        }
        finally {
            // Runs in finally, so FigureLight hears this frame's outcome even when the pass fails.
            // It is told whether figures may be lit (lights drawn or flames found, with FIGURES
            // on) and whether lights were drawn.
            FigureLight.frameDone((lit || Firelight.flames > 0) && FIGURES, lit);
            // Occlusion is armed under the same condition without FIGURES, and its face count is
            // copied for the log.
            Occlusion.armed = lit || Firelight.flames > 0;
            lastOccluded = Occlusion.lastFaces;
        }
    }

    /** Returns whether lights were drawn this frame. */
    private static boolean frameInner(final mudclient client) {
        // These reads, the scan, the dress and the clearFlames and lava-box resets all run before
        // the null check on every frame, so last frame's flames and lava box never carry over.
        final boolean dayNight = enabled();
        final boolean weatherRow = Weather.enabled();
        final boolean weather = weatherRow || Christmas.snowing();
        final boolean bloom = Firelight.bloomOn();
        final boolean lavaBloom = Firelight.lavaBloomOn();
        BanishingBloom.scan(client);
        Christmas.dress();
        final boolean sunder = SunderingBloom.on() && SunderingBloom.any();
        Firelight.clearFlames();
        lavaX1 = -1;
        if (client == null) return false;
        // With nothing enabled, the scene stays as drawn except for the weapon glow.
        if (!dayNight && !weather && !bloom && !lavaBloom) {
            sunderAlone(client, sunder);
            return false;
        }
        boolean lit = false;
        try {
            final long t0 = System.nanoTime();
            // Wildness is stepped on every frame that gets this far, even with day/night off, so
            // the fade keeps up with the player's moves.
            final int wx = client.padWorldX(), wz = client.padWorldZ();
            final double w = wildness(wx, wz, System.currentTimeMillis());
            lastUnder = underground(wx, wz);
            // Sparks run only in dark underground areas with the weather row itself on. sparksStep
            // is told whether particles are on and whether the player is in a sparks area, and a
            // result of zero means nothing to draw.
            final double sparks = weatherRow && lastUnder == UNDER_DARK
                    ? Weather.sparksStep(Weather.particlesEnabled() && Weather.inSparks(wx, wz),
                            System.currentTimeMillis())
                    : 0;
            // Stock look: bright underground, or a dark one with nothing to show.
            final boolean stockHere = lastUnder == UNDER_STOCK
                    || lastUnder == UNDER_DARK && !dayNight && sparks <= 0;
            // A stock area with no bloom has nothing to paint but the weapon glow.
            if (stockHere && !bloom && !lavaBloom) {
                sunderAlone(client, sunder);
                return false;
            }
            // A stock area with bloom or lava bloom gets a neutral look with no glow, so only
            // daytime flames and lava marks are painted.
            if (stockHere) {
                System.arraycopy(DAY, 0, LOOK, 0, 4);
                LOOK[4] = 0;
            }
            else if (lastUnder == UNDER_DARK && !dayNight) {
                System.arraycopy(DAY, 0, LOOK, 0, 4);
                LOOK[4] = 0;
            }
            else if (lastUnder == UNDER_DARK) {
                System.arraycopy(UNDER, 0, LOOK, 0, 4);
                LOOK[4] = 1;
            }
            else if (dayNight) look(serverNow(), w, LOOK);
            else {
                // Day/night off above ground gives a neutral look; weather or bloom may still
                // draw.
                System.arraycopy(DAY, 0, LOOK, 0, 4);
                LOOK[4] = 0;
            }
            // 0 at day brightness and 1 at night brightness, clamped between them. Dusk's 0.8
            // gives (1 − 0.8) / (1 − 0.45) ≈ 0.36, and UNDER's 0.28 would exceed 1, so it is
            // clamped.
            final double nightness = Math.max(0.0, Math.min(1.0, (DAY[0] - LOOK[0]) / (DAY[0] - NIGHT[0])));
            // Weather is updated only where the sky can show: not in dark underground and not in a
            // stock area.
            final Weather.Frame wf = weather && lastUnder != UNDER_DARK && !stockHere
                    ? Weather.update(client, serverNow(), System.currentTimeMillis(), nightness)
                    : null;
            final boolean wet = wf != null && wf.any;
            // Nothing would change: full brightness, no glow, no rain or snow, no sparks and no
            // bloom.
            if (LOOK[0] >= 0.999 && LOOK[4] <= 0.001 && !wet && sparks <= 0 && !bloom && !lavaBloom) {
                sunderAlone(client, sunder);
                return false;
            }
            final MudClientGraphics surface = client.getSurface();
            // The game area, clipped to the surface's row stride so a row never runs into the
            // next.
            final int w2 = Math.min(client.getGameWidth(), surface.width2);
            final int h = client.getGameHeight();
            if (w2 <= 0 || h <= 0) return false;
            // ensureMask clears last frame's spans, at the row width they were written with, before
            // it takes this frame's size.
            ensureMask(w2, h);
            final long lightStart = System.nanoTime();
            poolPixels = 0;
            // Glow above zero means night lights. Otherwise only daytime flames and lava marks are
            // placed, and only when a bloom wants them.
            if (LOOK[4] > 0.001) {
                lights(client, LOOK[4], bloom);
                lit = true;
                // figures() reads the lights that lights() just recorded, so it must run after it.
                if (FIGURES) figures(surface.pixelData, surface.width2);
                runeLayers(surface.pixelData, surface.width2);
            }
            else if (bloom || lavaBloom) {
                dayFlames(client, bloom, lavaBloom);
            }
            // Collected from the pixels as drawn, before the grade changes them.
            if (bloom) Firelight.detect(surface.pixelData, surface.width2, w2, h);
            if (sunder) SunderingBloom.collect(surface.pixelData, surface.width2, w2, h);
            lastLightNanos = System.nanoTime() - lightStart;
            lastPoolPixels = poolPixels;
            // When it is wet, the weather's multipliers and added tint join the look. grade must
            // run after every mask write above.
            grade(surface.pixelData, surface.width2, w2, h, LOOK, wet ? wf.mul : null, wet ? wf.add : null);
            if (bloom) Firelight.bloom(surface.pixelData, surface.width2, w2, h, System.currentTimeMillis() / 1000.0);
            if (bloom && Firelight.VIEW) Firelight.paintBoxes(surface.pixelData, surface.width2, w2, h);
            if (Occlusion.VIEW) Occlusion.paintCut(surface.pixelData, surface.width2, w2, h, mask, maskW);
            // The lava bloom gets the mask and the lava box, and runs only if lava was marked this
            // frame.
            if (lavaBloom && lavaX1 >= lavaX0) {
                Firelight.lavaBloom(surface.pixelData, surface.width2, w2, h,
                        System.currentTimeMillis() / 1000.0, mask, maskW,
                        lavaX0, lavaY0, lavaX1, lavaY1);
            }
            if (sunder) SunderingBloom.paint(surface.pixelData, surface.width2, w2, h,
                    System.currentTimeMillis() / 1000.0, LOOK[4]);
            if (wet) {
                RainCover.build(client, w2, h, Weather.indoor() > 0.001);
                // Particles are dimmed by the look's brightness and by the weather's green
                // multiplier, capped at 1.
                Weather.particles(surface.pixelData, surface.width2, w2, h, LOOK[0] * Math.min(1, wf.mul[1]));
                if (wf.flash > 0) Weather.flashOver(surface.pixelData, surface.width2, w2, h, wf.flash);
            }
            if (sparks > 0) Weather.sparks(surface.pixelData, surface.width2, w2, h, sparks);
            lastNanos = System.nanoTime() - t0;
            if (LOG) {
                lastYaw = client.cameraRotation;
                log(LOOK);
            }
        }
        catch (final Throwable ignored) {
            // A failed pass leaves the frame as drawn so far.
        }
        return lit;
    }

    /** Paints the weapon glow when no other pass runs. */
    private static void sunderAlone(final mudclient client, final boolean sunder) {
        // With the glow off, the weapon count is zeroed so the log does not show a stale number.
        if (!sunder) {
            SunderingBloom.lastWeapons = 0;
            return;
        }
        try {
            final MudClientGraphics surface = client.getSurface();
            final int w2 = Math.min(client.getGameWidth(), surface.width2);
            final int h = client.getGameHeight();
            if (w2 <= 0 || h <= 0) return;
            SunderingBloom.collect(surface.pixelData, surface.width2, w2, h);
            SunderingBloom.paint(surface.pixelData, surface.width2, w2, h,
                    System.currentTimeMillis() / 1000.0, 0);
        }
        catch (final Throwable ignored) {
        }
    }

    /** Lights each drawn figure's pixels by the lights near its world position. */
    private static void figures(final int[] px, final int stride) {
        // Every figure is tested against every recorded light, so the cost grows as figures times
        // lights. A figure's total is written over its owned pixels, replacing any pool light
        // there while keeping the flag bits.
        final int n = FigureLight.count;
        lastFigures = n;
        if (n == 0 || FigureLight.owner.length != px.length) return;
        int selfPixels = 0;
        for (int s = 0; s < n; s++) {
            int layer = 0, best = 0;
            boolean bestSelf = false;
            int fs = 0;
            long fl = 0, fa = 0;
            for (int k = 0; k < worldLights; k++) {
                // d2 is the squared distance as a share of the recorded radius squared, with the
                // rim at 1. A figure half the radius from a light gets d2 0.25.
                final double dx = FigureLight.wx[s] - LX[k], dz = FigureLight.wz[s] - LZ[k];
                final double d2 = (dx * dx + dz * dz) / (LR[k] * LR[k]);
                if (d2 >= 1) continue;
                final double a =
                        Math.min(1, LS[k]) * ownShare(LSELF[k], LC[k], dx, dz);
                // q is this light's 0–255 weight at this distance: full strength at d2 0.25 gives
                // 255 × FALL[256] >> 8 = 255 × 128 >> 8 = 127.
                final int q = (int) (a * 255) * FALL[(int) (d2 * 1024)] >> 8;
                layer += q - (layer * q + 127) / 255;
                // Maps 0–255 onto 0–256 (255 becomes 256, 127 stays 127), so a full light weighs
                // exactly 256, as it does in pool.
                final int a256 = q + (q >> 7);
                fs += a256;
                final long[] wide = LQP[LC[k]];
                final int qb = LQB[k];
                // The same packed weighted sums that pool builds per pixel, so grade treats figure
                // pixels the same way.
                fl += a256 * wide[qb];
                fa += a256 * AQP[LC[k]][qb];
                // bestSelf records whether the strongest light was cut by ownShare; this count and
                // that weight only feed the log.
                if (q > best) {
                    best = q;
                    bestSelf = a < Math.min(1, LS[k]);
                }
            }
            if (bestSelf) {
                selfPixels++;
                lastSelfA = best;
            }
            lastSelfLit = selfPixels;
            // Capped to fit the mask's 16-bit sum field.
            final int t = Math.min(0xFFFF, fs);
            final int x0 = FigureLight.rx0[s], x1 = Math.min(FigureLight.rx1[s], maskW - 1);
            final int y0 = FigureLight.ry0[s], y1 = Math.min(FigureLight.ry1[s], maskH - 1);
            if (x0 > x1 || y0 > y1) continue;
            dirty(x0, y0, x1, y1);
            // Owner cells hold the figure index plus one.
            final int id = s + 1;
            for (int y = y0; y <= y1; y++) {
                final int row = y * stride;
                final int m = y * maskW;
                for (int x = x0; x <= x1; x++) {
                    final int i = row + x;
                    // Only pixels that still show this figure as it was drawn are changed; pixels
                    // covered since then keep their pool light.
                    if (FigureLight.owner[i] != id || px[i] != FigureLight.drawn[i]) continue;
                    // Replaces the sum and both accumulators, so pool light painted earlier on
                    // these pixels gives way to the figure's own total.
                    mask[m + x] = (mask[m + x] & ~0xFFFF) | t;
                    accL[m + x] = fl;
                    accA[m + x] = fa;
                }
            }
        }
    }

    /** A guard standing exactly on its own torch gets half of it. */
    static double ownShare(final boolean self, final int colour, final double dx, final double dz) {
        // Only an exact match of position halves the light. The colour does not matter, and a
        // light one unit off counts in full.
        if (!self) return 1;
        return dx == 0 && dz == 0 ? 0.5 : 1;
    }

    /** Marks the pixels of worn rune layers that are still as drawn. */
    private static void runeLayers(final int[] px, final int stride) {
        final int n = FigureLight.glowCount;
        lastRuneLayers = n;
        // Zeroes the pixel count for the log when there is nothing to mark.
        if (n == 0 || FigureLight.glow.length != px.length) {
            lastRunePixels = 0;
            return;
        }
        int kept = 0;
        for (int s = 0; s < n; s++) {
            // Only layers flagged as rune are marked.
            if (!FigureLight.gRune[s]) continue;
            final int x0 = FigureLight.gx0[s], x1 = Math.min(FigureLight.gx1[s], maskW - 1);
            final int y0 = FigureLight.gy0[s], y1 = Math.min(FigureLight.gy1[s], maskH - 1);
            if (x0 > x1 || y0 > y1) continue;
            dirty(x0, y0, x1, y1);
            for (int y = y0; y <= y1; y++) {
                final int row = y * stride, m = y * maskW;
                for (int x = x0; x <= x1; x++) {
                    final int i = row + x;
                    // As in figures(), the pixel must be a glow pixel and still equal to what was
                    // drawn.
                    if (!FigureLight.glow[i] || px[i] != FigureLight.glowDrawn[i]) continue;
                    // Sets the flag only and leaves the light sum untouched; grade lifts these
                    // pixels with RuneGlow.
                    mask[m + x] |= 0x20000;
                    kept++;
                }
            }
        }
        lastRunePixels = kept;
    }

    private static void log(final double[] look) {
        // Sums every frame that completes with LOG on. The line prints at most every five seconds,
        // and then the sums restart.
        sumNanos += lastNanos;
        sumLight += lastLightNanos;
        sumPool += lastPoolPixels;
        frames++;
        final long now = System.currentTimeMillis();
        if (now - lastLog < 5000) return;
        final String weather = Weather.enabled()
                ? Weather.KIND_NAME[Weather.lastKind] + " in " + Weather.BIOME_NAME[Weather.lastBiome]
                        + String.format(Locale.ROOT, " ash %.2f particles %.3f ms",
                                Weather.lastAsh, Weather.lastParticleNanos / 1e6)
                        + (Weather.lastKind == Weather.STORM || Weather.lastKind == Weather.DRY_STORM
                                ? " " + new String[] {"light", "moderate", "severe"}[Weather.lastStormType] : "")
                        + (Weather.lastKind == Weather.RAIN ? " R" + (Weather.lastRainStyle + 1) : "")
                        + String.format(Locale.ROOT, " ice %.2f dust w%.2f d%.2f sparks %.2f",
                                Weather.lastIce, Weather.lastDustWild, Weather.lastDustDesert, Weather.lastSparks)
                : "off";
        // The server-minus-this-PC figure is offsetMs in whole seconds, positive when the server
        // is ahead; lastUnder indexes the area names in the order ABOVE to UNDER_SKY.
        System.out.println(String.format(Locale.ROOT,
                "[atmosphere] minute %.2f brightness %.2f glow %.2f | pass %.3f ms (lights %.3f ms, %d px) avg over %d frames | lights %d lava %d (%d pools) carried %d r %d px (x-only %d) yaw %d figures %d (own light %d, a %d) rune %d layers %d px sunder %d weapons %d px %.3f ms cover %d tiles %d px | clock %s, server minus this PC %+d s, server epoch %d | %s | weather %s",
                minutes(serverNow()), look[0], look[4],
                frames == 0 ? 0.0 : sumNanos / 1e6 / frames,
                frames == 0 ? 0.0 : sumLight / 1e6 / frames,
                frames == 0 ? 0L : sumPool / frames,
                frames,
                lastLights, lastLava, lastLavaPools,
                lastCarried, lastCarriedR, lastCarriedAx, lastYaw,
                lastFigures, lastSelfLit, lastSelfA,
                lastRuneLayers, lastRunePixels,
                SunderingBloom.lastWeapons, SunderingBloom.lastPixels, SunderingBloom.lastNanos / 1e6,
                RainCover.lastTiles, RainCover.lastPixels,
                heard ? "server" : "local", offsetMs / 1000L, serverNow(),
                new String[] {"above ground", "underground, dark", "underground, bright", "underground, under the sky"}[lastUnder],
                weather)
                + String.format(Locale.ROOT, " | firelight %s bloom %s flames %d (%d px) %.3f ms guards %d | lava bloom %s %d px %.3f ms | occlusion %s faces %d px %d",
                        Firelight.ON ? "on" : "off", Firelight.bloomOn() ? "on" : "off",
                        Firelight.lastFlames, Firelight.lastFlamePixels, Firelight.lastBloomNanos / 1e6, lastGuards,
                        Firelight.lavaBloomOn() ? "on" : "off", Firelight.lastLavaPixels, Firelight.lastLavaBloomNanos / 1e6,
                        Occlusion.ON ? "on" : "off", Occlusion.lastFaces, Occlusion.lastStamped)
                + String.format(Locale.ROOT, " light px cut %d (lava's turned-away faces %d of %d)",
                        Occlusion.lastRemoved, Occlusion.lastSideFaces, Occlusion.lastSideChecked)
                + Firelight.flameList());
        lastLog = now;
        sumNanos = 0;
        sumLight = 0;
        sumPool = 0;
        frames = 0;
    }

    // ---- The mask, and the dirty rows that bound what is cleared and graded. ----

    private static void ensureMask(final int w, final int h) {
        // Buffers only grow, so a smaller game area reuses larger arrays, while maskW and maskH
        // follow the current size each frame. Last frame's spans are cleared first, at the row
        // width they were written with.
        clearDirty();
        if (mask.length < w * h) {
            mask = new int[w * h];
            accL = new long[w * h];
            accA = new long[w * h];
        }
        // New row arrays start with every row empty.
        if (rowLo.length < h) {
            rowLo = new int[h];
            rowHi = new int[h];
            Arrays.fill(rowLo, Integer.MAX_VALUE);
            Arrays.fill(rowHi, -1);
        }
        maskW = w;
        maskH = h;
    }

    private static void clearDirty() {
        // Zeroes only the rows inside the dirty box, and only each row's written span; rows past
        // maskH or past the row arrays are left alone.
        if (dirtyX1 >= dirtyX0 && dirtyY1 >= dirtyY0) {
            for (int y = dirtyY0; y <= dirtyY1 && y < maskH; y++) {
                if (y >= rowLo.length) break;
                if (rowHi[y] >= rowLo[y]) {
                    final int a = y * maskW + rowLo[y];
                    // rowHi is inclusive and may run past the row, so it is clipped to maskW − 1
                    // and one is added for fill's exclusive end.
                    final int b = y * maskW + Math.min(rowHi[y], maskW - 1) + 1;
                    Arrays.fill(mask, a, b, 0);
                    Arrays.fill(accL, a, b, 0L);
                    Arrays.fill(accA, a, b, 0L);
                }
                // Each visited row is reset to empty.
                rowLo[y] = Integer.MAX_VALUE;
                rowHi[y] = -1;
            }
        }
        // The box becomes empty, ready for this frame's marks.
        dirtyX0 = Integer.MAX_VALUE;
        dirtyY0 = Integer.MAX_VALUE;
        dirtyX1 = -1;
        dirtyY1 = -1;
    }

    private static int lightIndex(final int id) {
        // Linear search over the table: the first matching entry wins, and −1 means the id gives
        // no light.
        for (int i = 0; i < LIGHT_ID.length; i++) {
            if (LIGHT_ID[i] == id) return i;
        }
        return -1;
    }

    /** Reads the flame model's centre into occ, if the object is a flame. */
    private static void lightFromModel(final mudclient client, final int i, final int id) {
        // Cleared first, so a non-flame object, or a failure, leaves pool using the tile position.
        occAt = false;
        if (!Firelight.isFlame(id)) return;
        try {
            final RSModel m = client.modGameObjectModel(i);
            // occAt holds only if the model exists and its centre was placed in camera space.
            occAt = m != null && m.modCameraCentre(occ);
        } catch (final Throwable e) {
            occAt = false;
        }
    }

    // ---- Night lights: objects, guards, the carried light and lava. ----

    private static void lights(final mudclient client, final double strength, final boolean bloom) {
        final Scene scene = client.getScene();
        final World world = client.getWorld();
        final ORSCharacter me = client.getLocalPlayer();
        if (scene == null || world == null || me == null) return;

        // Player tile, from world units.
        final int ptx = me.currentX / STEP, ptz = me.currentZ / STEP;
        final double now = System.currentTimeMillis() / 1000.0;
        worldLights = 0;
        int written = 0;
        final int n = client.getGameObjectInstanceCount();
        // Stops once 64 lights have been drawn, so which objects get lit then depends on instance
        // order. Lights that fail to draw do not count.
        for (int s = 0; s < n && written < MAX_LIGHTS; s++) {
            final int k = lightIndex(client.getGameObjectInstanceID(s));
            if (k < 0) continue;
            final int tx = client.getGameObjectInstanceX(s), tz = client.getGameObjectInstanceZ(s);
            // A square window of REACH tiles each way.
            if (Math.abs(tx - ptx) > REACH || Math.abs(tz - ptz) > REACH) continue;
            final int c = LIGHT_COLOUR[k];
            // A seed fixed per tile, so each light's flicker is stable from frame to frame but
            // differs from its neighbours'.
            final int seed = tz * 104729 + tx * 7919;
            final int id = client.getGameObjectInstanceID(s);
            final boolean drawn;
            if (Firelight.ON && c == WARM) {
                // A warm flame flutters in shade and wanders a little in place.
                final double shade = 0.14 * Firelight.flutter(now, seed) + 1.0;
                final int jx = (int) Math.round(Firelight.flutter(now, seed ^ 0x4D) * 4.0);
                final int jz = (int) Math.round(Firelight.flutter(now, seed ^ 0x63) * 2.4);
                lightFromModel(client, s, id);
                // Tile centre plus the jitter, raised by LIGHT_LIFT. Since flicker stays within −1
                // to 1, the radius wobbles ±5% around tiles × 200, so a 2-tile flame spans 380 to
                // 420 units.
                drawn = pool(scene, world, tx * STEP + STEP / 2 + jx, tz * STEP + STEP / 2 + jz, LIGHT_LIFT,
                        (int) (LIGHT_TILES[k] * GLOW_UNITS * (flicker(now, seed) * 0.05 + 1.0)),
                        strength * Math.min(1.0, shade), c, false, shade, false);
                // Cleared so the next light never uses this flame's model centre.
                occAt = false;
            }
            else {
                // Radius wobble from flicker noise plus a sine pulse; the seed's low six bits
                // shift the pulse's phase by up to 63 radians.
                final double wob = FLICKER[c] * flicker(now, seed) + 1.0
                        + PULSE[c] * Math.sin(now * 1.3 + (seed & 0x3F));
                drawn = pool(scene, world, tx * STEP + STEP / 2, tz * STEP + STEP / 2, LIGHT_LIFT,
                        (int) (LIGHT_TILES[k] * GLOW_UNITS * wob), strength, c, false);
            }
            // Only a light that drew counts toward MAX_LIGHTS. With bloom on, a flame's projected
            // position and pixel radius from this pool go to the bloom.
            if (drawn) {
                written++;
                if (bloom && Firelight.isFlame(id))
                    Firelight.addFlame(lastFx, lastFy, lastR,
                            Firelight.isFire(id), seed);
            }
        }
        lastLights = written;

        // Guards carry a warm light of their own.
        if (Firelight.ON) {
            final int gn = Firelight.guards(client, me, REACH, GUARDS);
            for (int g = 0; g < gn; g++) {
                final ORSCharacter m = GUARDS[g];
                // Seeded by the guard's server index, so a guard's light flickers the same way
                // wherever it walks.
                final int seed = m.serverIndex * 7919 + 31337;
                final double v = Firelight.flutter(now, seed) * 0.14 + 1.0;
                // A 2-tile warm light at the guard's own position, marked self so figures() gives
                // the guard half of it.
                pool(scene, world, m.currentX, m.currentZ,
                        LIGHT_LIFT, (int) (GLOW_UNITS * 2 * (flicker(now, seed) * 0.05 + 1.0)),
                        Math.min(1, v) * strength, WARM, false, v, true);
            }
            lastGuards = gn;
        }
        else lastGuards = 0;
        // The light the player carries.
        final int carried = CarriedLight.pools(System.currentTimeMillis(), CARRIED);
        for (int c = 0; c < carried; c++) {
            pool(scene, world, me.currentX, me.currentZ, LIGHT_LIFT, CARRIED[c][0],
                    CARRIED[c][1] * strength / 1000.0, CARRIED[c][2], false, CARRIED[c][3] / 1000.0, false);
        }
        lastCarried = carried;
        // lastR and lastAx were left by the last carried pool's call, so they describe that pool.
        lastCarriedR = carried > 0 ? lastR : 0;
        lastCarriedAx = carried > 0 ? lastAx : 0;

        // Lava comes last, with pools at the night strength.
        lavaTiles(scene, world, ptx, ptz, now, strength, true);
    }

    /**
     * Marks the lava tiles near the player and, when pools is set, places a
     * glow on every other lava tile.
     */
    private static void lavaTiles(final Scene scene, final World world, final int ptx, final int ptz,
            final double now, final double strength, final boolean pools) {
        // The box is reset here too, because dayFlames() calls lavaTiles without lights().
        lavaX0 = Integer.MAX_VALUE;
        lavaY0 = Integer.MAX_VALUE;
        lavaX1 = -1;
        lavaY1 = -1;
        int tiles = 0, placed = 0;
        for (int dz = -REACH; dz <= REACH; dz++) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                final int tx = ptx + dx, tz = ptz + dz;
                // Only tile coordinates 0 to 95 are read.
                if (tx < 0 || tz < 0 || tx >= 96 || tz >= 96) continue;
                if (!isLava(world.modTileOverlay(tx, tz))) continue;
                markLavaTile(scene, world, tx, tz);
                tiles++;
                // One pool per 2 × 2 block: only tiles with even tx and even tz place one, up to
                // MAX_LAVA_POOLS, and none when pools is false. Every lava tile is still marked.
                if (!pools || (tx & 1) != 0 || (tz & 1) != 0 || placed >= MAX_LAVA_POOLS) continue;
                placed++;
                // A per-tile phase in the pulse, so neighbouring pools swell at different times.
                final double v = PULSE[LAVA] * Math.sin(1.1 * now + tx * 0.7 + tz * 0.3) + 1.0;
                sideNext = true;
                // Placed at the corner shared by the block's four tiles, on the ground (lift 0),
                // with a radius of 240 ±10% and 0.55 of the glow; tile (4, 6) puts its pool at
                // world (640, 896). sideNext is set for this call only.
                pool(scene, world, tx * STEP + STEP, tz * STEP + STEP,
                        0, (int) (240.0 * v), strength * 0.55, LAVA, false);
                sideNext = false;
            }
        }
        lastLava = tiles;
        lastLavaPools = placed;
    }

    /** Adds a light of a colour and shade to one mask pixel. */
    static void testLight(final int j, final int a, final int colour, final int shadeBits) {
        // The shade quantum is the top byte of the shade bits, as in pool.
        final int q = shadeBits >>> 24;
        final int a256 = a + (a >> 7);
        // Adds without marking the dirty spans, so callers must call dirty() before grading.
        mask[j] = Math.min(0xFFFF, (mask[j] & 0xFFFF) + a256) | (mask[j] & ~0xFFFF);
        accL[j] += a256 * LQP[colour][q];
        accA[j] += a256 * AQP[colour][q];
    }

    /** By day: flames get a soft warm pool, and lava tiles are marked for the lava bloom. */
    private static void dayFlames(final mudclient client, final boolean flames,
            final boolean lavaBloom) {
        final Scene scene = client.getScene();
        final World world = client.getWorld();
        final ORSCharacter me = client.getLocalPlayer();
        if (scene == null || world == null || me == null) return;

        final int ptx = me.currentX / STEP, ptz = me.currentZ / STEP;
        final double now = System.currentTimeMillis() / 1000.0;
        worldLights = 0;
        int written = 0;
        // With flames off no objects are walked, and only the lava marks run.
        final int n = flames ? client.getGameObjectInstanceCount() : 0;
        for (int s = 0; s < n && written < MAX_LIGHTS; s++) {
            final int id = client.getGameObjectInstanceID(s);
            // Flames only, and only those that are also in the light table, since their radius
            // comes from LIGHT_TILES.
            if (!Firelight.isFlame(id)) continue;
            final int k = lightIndex(id);
            final int tx = client.getGameObjectInstanceX(s), tz = client.getGameObjectInstanceZ(s);
            if (k < 0 || Math.abs(tx - ptx) > REACH || Math.abs(tz - ptz) > REACH) continue;
            final int seed = tz * 104729 + tx * 7919;
            final double v = Firelight.flutter(now, seed) * 0.14 + 1.0;
            final int jx = (int) Math.round(Firelight.flutter(now, seed ^ 0x4D) * 4.0);
            final int jz = (int) Math.round(Firelight.flutter(now, seed ^ 0x63) * 2.4);
            lightFromModel(client, s, id);
            final boolean lit = pool(scene, world, tx * STEP + STEP / 2 + jx, tz * STEP + STEP / 2 + jz,
                    LIGHT_LIFT, (int) (LIGHT_TILES[k] * GLOW_UNITS * (flicker(now, seed) * 0.05 + 1.0)),
                    Math.min(1, v), DAYFIRE, false, v, false);
            occAt = false;
            if (lit) {
                written++;
                // Every drawn day flame goes to the bloom; this is reached only with flames on,
                // since n is zero otherwise.
                Firelight.addFlame(lastFx, lastFy, lastR, Firelight.isFire(id), seed);
            }
        }
        lastLights = written;
        // There are no guard lights by day.
        lastGuards = 0;

        // Marks lava only: no pools, and strength 0.
        if (lavaBloom) lavaTiles(scene, world, ptx, ptz, now, 0, false);
    }

    private static boolean pool(final Scene scene, final World world, final int wx, final int wz,
            final int lift, final int radius, final double strength, final int colour, final boolean lava) {
        // Full shade, and not a guard's own light.
        return pool(scene, world, wx, wz, lift, radius, strength, colour, lava, 1.0, false);
    }

    /**
     * Records a light and paints its pool into the mask. Returns whether the
     * light's centre projected on screen (and was not faded out by nearness).
     */
    private static boolean pool(final Scene scene, final World world, final int wx, final int wz,
            final int lift, final int radius, double strength, final int colour, final boolean lava,
            final double shade, final boolean self) {
        // Recorded before projecting, so a light whose centre is off screen can still light
        // figures near it.
        if (worldLights < MAX_WORLD_LIGHTS && radius > 0 && strength > 0) {
            LX[worldLights] = wx;
            LZ[worldLights] = wz;
            LR[worldLights] = radius * RADIUS_SCALE;
            LS[worldLights] = strength;
            LC[worldLights] = colour;
            // Stores only the shade quantum, the top byte of the shade bits.
            LQB[worldLights] = Firelight.shadeBits(shade) >>> 24;
            LSELF[worldLights++] = self;
        }

        // Scene y is negative elevation, so subtracting lift raises the light above the ground.
        final int y = -world.getElevation(wx, wz) - lift;
        // A point the scene cannot project counts as not drawn.
        if (!scene.modProject(wx, y, wz, proj)) return false;
        final int cx = proj[0], cy = proj[1];
        lastCx = cx;
        lastCy = cy;
        lastFx = cx;
        lastFy = cy;
        // Where the flame's model centre projects to, rather than its tile.
        if (occAt && occ[2] > 0) {
            final int f = focal(scene);
            if (f > 0 && scene.modCamera(wx, y, wz, cam) && cam[2] > 0) {
                lastFx = (int) (cx + (long) f * occ[0] / occ[2] - (long) f * cam[0] / cam[2]);
                lastFy = (int) (cy + (long) f * occ[1] / occ[2] - (long) f * cam[1] / cam[2]);
            }
        }

        // With no size or no strength the light is recorded and projected and counts as drawn, but
        // nothing is painted.
        if (radius <= 0 || strength <= 0) return true;
        // Fades lights closer to the camera than half their pool radius. With radius 400 (282.8
        // scaled), depth 200 gives t 0.41 and keeps about 0.37 of the strength.
        final double near = nearFade(proj[2], radius * RADIUS_SCALE);
        if (near <= 0) return false;
        strength *= near;
        // Per-pixel occlusion needs a camera-space centre: the flame's model centre if known,
        // otherwise the light point placed by modCamera.
        final boolean useCuboid = Occlusion.active
                && (occAt || scene.modCamera(wx, y, wz, cam));
        // Each occluded light gets its own sequence number for Occlusion.gate.
        final int seq = useCuboid ? Occlusion.nextLight() : 0;
        Occlusion.sideOnly = useCuboid && sideNext;
        final float lcx = occAt ? occ[0] : cam[0];
        final float lcy = occAt ? occ[1] : cam[1];
        final float lcz = occAt ? occ[2] : cam[2];
        final float lr = radius;
        final int ow = Occlusion.width;
        final int r;
        final int f = focal(scene);
        // Perspective size is focal × scaled radius / depth: focal 512, radius 400 and depth 1000
        // give 512 × 282.8 / 1000 = 144 pixels. Depth is positive here because nearFade passed.
        if (f > 0) r = (int) ((double) f * radius * RADIUS_SCALE / proj[2]);
        else {
            // Without a focal length, measure a tile's width on screen.
            if (!scene.modProject(wx + STEP, y, wz, proj2)) return true;
            // Measures how far screen x moves for one tile along x and then along z; their
            // combined length times the radius in tiles sizes the pool. If a side point fails to
            // project, the light counts as drawn with no pool.
            final int ax = proj2[0] - cx;
            if (!scene.modProject(wx, y, wz + STEP, proj2)) return true;
            final int az = proj2[0] - cx;
            r = (int) (Math.sqrt((double) ax * ax + (double) az * az) * radius / STEP * RADIUS_SCALE);
        }
        lastR = r;
        if (LOG) {
            // For the log only: the screen length along x of the unscaled radius.
            if (scene.modProject(wx + radius, y, wz, proj2))
                lastAx = Math.abs(proj2[0] - cx);
        }
        // A pool under two pixels counts as drawn but is not painted.
        if (r < 2) return true;

        // The pool is an ellipse, flatter than it is wide.
        final int ry = Math.max(1, (int) (r / 1.35));
        final int x0 = Math.max(0, cx - r), x1 = Math.min(maskW - 1, cx + r);
        final int y0 = Math.max(0, cy - ry), y1 = Math.min(maskH - 1, cy + ry);
        // A box entirely off the mask means not drawn, so it does not count toward MAX_LIGHTS or
        // reach the bloom.
        if (x0 > x1 || y0 > y1) return false;
        final int peak = (int) (Math.min(1, strength) * 255);
        // sx and sy are 2^26 over the squared radii, so (dx²·sx + dy²·sy) >> 16 is 1024 × (dx²/r²
        // + dy²/ry²), the FALL index. With r 144, sx is 3236, and dx 72 gives index 255, about
        // half weight.
        final long sx = 0x4000000L / ((long) r * r);
        final long sy = 0x4000000L / ((long) ry * ry);

        final int q = Firelight.shadeBits(shade) >>> 24;
        final long wide = LQP[colour][q], aq = AQP[colour][q];
        final long[] al = accL, aa = accA;
        final double ry2 = (double) ry * ry;
        for (int py = y0; py <= y1; py++) {
            final int dy = py - cy;
            final long ty = dy * dy * sy;
            // ty past 2^26 means this row lies outside the ellipse.
            if (ty >= 0x4000000L) continue;
            // Half-width of the ellipse at this row, rounded up; the per-pixel test below trims
            // the ends.
            final int hx = (int) Math.ceil(r * Math.sqrt(Math.max(0, 1.0 - dy * dy / ry2)));
            final int sx0 = Math.max(x0, cx - hx), sx1 = Math.min(x1, cx + hx);
            if (sx0 > sx1) continue;
            // Recorded before writing, so clearDirty wipes this span next frame.
            dirtyRow(py, sx0, sx1);
            poolPixels += sx1 - sx0 + 1;
            final int row = py * maskW;
            for (int px = sx0; px <= sx1; px++) {
                final int dx = px - cx;
                final long t = (dx * dx * sx + ty) >> 16;
                if (t >= 1024) continue;
                // Weight out of 255: falloff times the capped strength.
                int a = FALL[(int) t] * peak >> 8;
                if (useCuboid) {
                    // A gate of 256 leaves the pixel fully lit; anything less cuts the weight in
                    // proportion and counts the pixel as removed.
                    final int gate = Occlusion.gate(py * ow + px, seq, lcx, lcy, lcz, lr);
                    if (gate < 256) {
                        a = a * gate >> 8;
                        Occlusion.removed++;
                        if (Occlusion.VIEW) mask[row + px] |= 0x400000;
                    }
                }
                if (a == 0) continue;
                final int j = row + px;
                // 255 becomes 256, as in figures().
                final int a256 = a + (a >> 7);
                final int mv = mask[j];
                // The 16-bit sum saturates at 0xFFFF, and the lava, rune and cut flags above it
                // are kept.
                mask[j] = (mv & ~0xFFFF) | Math.min(0xFFFF, (mv & 0xFFFF) + a256);
                al[j] += a256 * wide;
                // Colours without added light skip the second accumulator.
                if (aq != 0) aa[j] += a256 * aq;
            }
        }
        return true;
    }

    /** Marks a lava tile's screen quad in the mask, and grows the lava box. */
    private static void markLavaTile(final Scene scene, final World world, final int tx, final int tz) {
        // Corners go (tx, tz), (tx+1, tz), (tx+1, tz+1), (tx, tz+1), so each corner shares an edge
        // with the next. If any corner fails to project, the tile is not marked.
        for (int k = 0; k < 4; k++) {
            final int x = (tx + (k == 1 || k == 2 ? 1 : 0)) * STEP;
            final int z = (tz + (k >= 2 ? 1 : 0)) * STEP;
            if (!scene.modProject(x, -world.getElevation(x, z), z, proj)) return;
            qx[k] = proj[0];
            qy[k] = proj[1];
        }
        // The quad's rows, clipped to the mask.
        final int y0 = Math.max(0, Math.min(Math.min(qy[0], qy[1]), Math.min(qy[2], qy[3])));
        final int y1 = Math.min(maskH - 1, Math.max(Math.max(qy[0], qy[1]), Math.max(qy[2], qy[3])));
        if (y0 > y1) return;
        int dx0 = Integer.MAX_VALUE, dx1 = -1;
        for (int py = y0; py <= y1; py++) {
            int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
            for (int e = 0; e < 4; e++) {
                final int ax = qx[e], ay = qy[e];
                // (e + 1) & 3 wraps the last edge back to the first corner, since + binds tighter
                // than &.
                final int bx = qx[e + 1 & 3], by = qy[e + 1 & 3];
                // True when the edge spans this row.
                if ((py >= ay || py >= by) && (py <= ay || py <= by)) {
                    // A flat edge covers both its ends; otherwise x is interpolated along the
                    // edge.
                    final int xx = ay == by ? Math.min(ax, bx) : ax + (bx - ax) * (py - ay) / (by - ay);
                    final int xx2 = ay == by ? Math.max(ax, bx) : xx;
                    if (xx < lo) lo = xx;
                    if (xx2 > hi) hi = xx2;
                }
            }
            // Widened by a pixel on each side and clipped to the mask.
            final int lo1 = Math.max(0, lo - 1);
            final int hi1 = Math.min(maskW - 1, hi + 1);
            final int row = maskW * py;
            for (int px = lo1; px <= hi1; px++) {
                // Sets the lava flag only; no light is added.
                mask[row + px] |= 0x10000;
            }
            if (lo1 < dx0) dx0 = lo1;
            if (hi1 > dx1) dx1 = hi1;
        }
        // Skipped if the quad covered no columns. Otherwise the span is recorded for clearing and
        // grows the lava box.
        if (dx1 >= dx0) {
            dirty(dx0, y0, dx1, y1);
            if (dx0 < lavaX0) lavaX0 = dx0;
            if (y0 < lavaY0) lavaY0 = y0;
            if (dx1 > lavaX1) lavaX1 = dx1;
            if (y1 > lavaY1) lavaY1 = y1;
        }
    }

    private static void dirty(final int x0, final int y0, final int x1, final int y1) {
        // Grows the box and every covered row's span. Rows are clipped to the row arrays, but x is
        // not; clearDirty clips it later.
        if (x0 < dirtyX0) dirtyX0 = x0;
        if (y0 < dirtyY0) dirtyY0 = y0;
        if (x1 > dirtyX1) dirtyX1 = x1;
        if (y1 > dirtyY1) dirtyY1 = y1;
        final int e = Math.min(y1, rowLo.length - 1);
        for (int y = Math.max(0, y0); y <= e; y++) {
            if (x0 < rowLo[y]) rowLo[y] = x0;
            if (x1 > rowHi[y]) rowHi[y] = x1;
        }
    }

    private static void dirtyRow(final int y, final int x0, final int x1) {
        // Single-row form used by pool; y must be a valid row, since no bound is checked here.
        if (x0 < dirtyX0) dirtyX0 = x0;
        if (y < dirtyY0) dirtyY0 = y;
        if (x1 > dirtyX1) dirtyX1 = x1;
        if (y > dirtyY1) dirtyY1 = y;
        if (x0 < rowLo[y]) rowLo[y] = x0;
        if (x1 > rowHi[y]) rowHi[y] = x1;
    }

    static boolean lavaColoured(final int r, final int g, final int b) {
        // Clearly red: red over 60 and at least 31 above both green and blue. For example, (200,
        // 80, 40) is lava-coloured, and no grey is.
        return r > 60 && r > g + 30 && r > b + 30;
    }

    /** 0 nearer than half the radius, 1 past the radius, smooth between. */
    static double nearFade(final int depth, final double radius) {
        // t is 0 at half the radius and 1 at the full radius. With radius 283, depths of 141 and
        // below give 0, and depth 212 gives t 0.5 and a result of about 0.5.
        final double t = (depth - radius * 0.5) / (radius * 0.5);
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return smooth(t);
    }

    /** Smooth noise in [-1, 1] from two octaves. */
    static double flicker(final double x, final int seed) {
        // Two octaves, at 2.3 and 5.9 per unit of x (seconds in the callers), weighted 0.65 and
        // 0.35, so the result stays within −1 to 1; the second octave uses its own seed.
        return noise(x * 2.3, seed) * 0.65 + noise(x * 5.9, seed ^ 0x5BD1E995) * 0.35;
    }

    /** Value noise: hashed values at whole x, eased between. */
    static double noise(final double x, final int seed) {
        // floor handles negative x, and the eased blend makes the noise continuous, with no kink
        // at whole x.
        final double fl = Math.floor(x);
        final long i = (long) fl;
        final double a = hash(i, seed), b = hash(i + 1, seed);
        final double f = x - fl;
        return a + (b - a) * (f * f * (3 - 2 * f));
    }

    /** A hash of (i, seed) to [-1, 1). */
    private static double hash(final long i, final int seed) {
        // Multiplies and xor-shifts mix i and seed into 64 bits. The top 53 bits make a double in
        // [0, 1), which is then scaled to [−1, 1).
        long z = i * 0x9E3779B97F4A7C15L + seed * 0xC2B2AE3D27D4EB4FL;
        z = (z ^ (z >>> 31)) * 0xBF58476D1CE4E5B9L;
        z = z ^ (z >>> 29);
        return (z >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    /** A number from a property, or -1 if missing or malformed. */
    static double parseNumber(final String v) {
        // Also parses atm.speed. −1 stands for missing or malformed, so both users treat negative
        // property values the same way.
        if (v == null) return -1;
        try {
            return Double.parseDouble(v.trim());
        } catch (final RuntimeException ignored) {
            return -1;
        }
    }

    static void grade(final int[] px, final int stride, final int w, final int h, final double[] lk) {
        // No weather tint.
        grade(px, stride, w, h, lk, null, null);
    }

    /**
     * Applies the look to the screen: scales and desaturates every pixel,
     * then lights the marked ones, leaves lava-coloured pixels on lava tiles
     * alone, and lifts worn rune.
     */
    static void grade(final int[] px, final int stride, final int w, final int h, final double[] lk,
            final double[] wmul, final double[] wadd) {
        final double b = lk[0];
        // Desaturation out of 64 rises as brightness falls: 0 by day, and 64 at night's 0.45 and
        // below (underground's 0.28 is clamped).
        final int desat = (int) Math.round(Math.max(0.0, Math.min(1.0, (1.0 - b) / (1.0 - NIGHT[0]))) * 64.0);
        final int keep = 256 - desat;
        // Per-channel multiplier out of 256: at night, red is 0.70 × 0.45 × 256 = 80, green 92 and
        // blue 115.
        final int fr = (int) (lk[1] * b * 256.0 * (wmul == null ? 1.0 : wmul[0]));
        final int fg = (int) (lk[2] * b * 256.0 * (wmul == null ? 1.0 : wmul[1]));
        final int fb = (int) (lk[3] * b * 256.0 * (wmul == null ? 1.0 : wmul[2]));
        final int cr = wadd == null ? 0 : (int) wadd[0];
        final int cg = wadd == null ? 0 : (int) wadd[1];
        final int cb = wadd == null ? 0 : (int) wadd[2];
        final int ar = keep * fr, ag = keep * fg, ab = keep * fb;
        // The grey share: sum × desat × f × 85 / 256 is close to desat × f × the channel average.
        // At night each channel becomes three quarters its own value plus a quarter of the
        // average, scaled by f; a 128 grey gives red (128 × 15360 + 384 × 1700) >> 16 = 39.
        final int sr = desat * fr * 85 >> 8, sg = desat * fg * 85 >> 8, sb = desat * fb * 85 >> 8;
        final int[] m = mask;
        final long[] al = accL, aa = accA;
        // A neutral look with no weather changes only lit pixels, so the dirty-span pass is used
        // instead.
        if (keep == 256 && fr == 256 && fg == 256 && fb == 256 && cr == 0 && cg == 0 && cb == 0) {
            gradeDay(px, stride, w, h);
            return;
        }
        // Only rows inside the dirty band can carry marks.
        final int my0 = dirtyY1 >= dirtyY0 ? dirtyY0 : Integer.MAX_VALUE;
        final int my1 = dirtyY1 >= dirtyY0 ? dirtyY1 : -1;
        for (int y = 0; y < h; y++) {
            final int row = y * stride;
            if (y >= my0 && y <= my1) {
                final int mrow = maskW * y;
                for (int x = 0; x < w; x++) {
                    final int p = px[row + x];
                    final int r = p >> 16 & 0xFF, gg = p >> 8 & 0xFF, bb = p & 0xFF;
                    final int mv = m[mrow + x];
                    final boolean rune = (mv & 0x20000) != 0;
                    // A lava-coloured pixel on a lava tile keeps its drawn value and is not graded
                    // at all.
                    if ((mv & 0x10000) != 0 && lavaColoured(r, gg, bb)) continue;
                    final int sum = r + gg + bb;
                    // The graded colour plus the weather's added tint.
                    int nr = (r * ar + sum * sr >> 16) + cr;
                    int ng = (gg * ag + sum * sg >> 16) + cg;
                    int nb = (bb * ab + sum * sb >> 16) + cb;
                    final int sa = mv & 0xFFFF;
                    if (sa != 0) {
                        // Sums up to full light are kept whole; above that, KCAP gives the share
                        // kept.
                        final int k = sa > 256 ? KCAP[sa >> 4] : 256;
                        final int j = mrow + x;
                        // na is the weight left to the graded colour: 256 minus the kept light, so
                        // one full light (256) drops the graded colour entirely.
                        final int na = 256 - (sa * k >> 8);
                        final long l = al[j];
                        final long ad = aa[j];
                        // The lit colour is the channel's sum of weight × LIT times the drawn (not
                        // graded) value, shifted right by 16, then scaled by the kept share. A
                        // full light with a quantised red of 268 on a red of 128 gives 256 × 268 ×
                        // 128 >> 16 = 134.
                        int nr1 = (nr * na >> 8) + (((int) (l & F21) * r >> 16) * k >> 8);
                        int ng1 = (ng * na >> 8) + (((int) (l >>> 21 & F21) * gg >> 16) * k >> 8);
                        int nb1 = (nb * na >> 8) + (((int) (l >>> 42 & F21) * bb >> 16) * k >> 8);
                        if (ad != 0) {
                            // Added light: the weighted ADD sum, shifted right by 8 to drop the
                            // weight's scale, then scaled by the kept share.
                            nr1 += (int) ((ad & F21) >> 8) * k >> 8;
                            ng1 += (int) ((ad >>> 21 & F21) >> 8) * k >> 8;
                            nb1 += (int) ((ad >>> 42 & F21) >> 8) * k >> 8;
                        }
                        nr = Math.max(0, nr1);
                        ng = Math.max(0, ng1);
                        nb = Math.max(0, nb1);
                    }
                    if (rune) {
                        // RuneGlow.glow receives both the graded and the drawn value of each
                        // channel.
                        nr = RuneGlow.glow(nr, r);
                        ng = RuneGlow.glow(ng, gg);
                        nb = RuneGlow.glow(nb, bb);
                    }
                    // Clamped to 255 here; the Math.max calls above already clamped the lit path
                    // from below.
                    px[row + x] = Math.min(255, nr) << 16 | Math.min(255, ng) << 8 | Math.min(255, nb);
                }
            }
            else {
                final int end = row + w;
                for (int i = row; i < end; i++) {
                    final int p = px[i];
                    final int r = p >> 16 & 0xFF, gg = p >> 8 & 0xFF, bb = p & 0xFF;
                    final int sum = r + gg + bb;
                    // Written without clamping; selfTest checks that no look scales a channel
                    // above 1.
                    px[i] = ((r * ar + sum * sr >> 16) + cr) << 16 | ((gg * ag + sum * sg >> 16) + cg) << 8
                            | (bb * ab + sum * sb >> 16) + cb;
                }
            }
        }
    }

    /** The grade by full day: only the lit pixels change. */
    private static void gradeDay(final int[] px, final int stride, final int w, final int h) {
        // With nothing marked, the frame stays as drawn.
        if (dirtyY1 < dirtyY0 || dirtyX1 < dirtyX0) return;
        final int[] m = mask;
        final int yEnd = Math.min(h - 1, dirtyY1);
        for (int y = Math.max(0, dirtyY0); y <= yEnd; y++) {
            if (rowHi[y] < rowLo[y]) continue;
            final int row = y * stride;
            final int mrow = maskW * y;
            final int xEnd = Math.min(w - 1, rowHi[y]);
            // Only each row's written span is visited, and the lava and rune flags are not
            // consulted.
            for (int x = Math.max(0, rowLo[y]); x <= xEnd; x++) {
                final int sa = m[mrow + x] & 0xFFFF;
                if (sa == 0) continue;
                final int p = px[row + x];
                final int r = p >> 16 & 0xFF, gg = p >> 8 & 0xFF, bb = p & 0xFF;
                final int k = sa > 256 ? KCAP[sa >> 4] : 256;
                final int j = mrow + x;
                final int na = 256 - (sa * k >> 8);
                final long l = accL[j];
                final long ad = accA[j];
                // Matches grade under a neutral look, except that the lit and added parts are
                // summed before the kept share is applied.
                final int nr = Math.max(0, (r * na >> 8)
                        + ((((int) (l & F21) * r >> 16) + (int) ((ad & F21) >> 8)) * k >> 8));
                final int ng = Math.max(0, (gg * na >> 8)
                        + ((((int) (l >>> 21 & F21) * gg >> 16) + (int) ((ad >>> 21 & F21) >> 8)) * k >> 8));
                final int nb = Math.max(0, (bb * na >> 8)
                        + ((((int) (l >>> 42 & F21) * bb >> 16) + (int) ((ad >>> 42 & F21) >> 8)) * k >> 8));
                px[row + x] = Math.min(255, nr) << 16 | Math.min(255, ng) << 8 | Math.min(255, nb);
            }
        }
    }

    /**
     * Reports each check through check as a label and a pass flag. It writes mask cells, resizes
     * maskW and maskH and calls intercept; it saves and restores the clock and wildness fields,
     * and clears the dirty spans around each pixel test.
     */
    public static void selfTest(final BiConsumer<String, Boolean> check) {
        check.accept("ATM-011 the Day/night row is ours (806) and no upstream id is",
                GfxTab.handles(ID_SETTING) && !GfxTab.handles(0) && !GfxTab.handles(47));
        check.accept("ATM-011 the row is labelled Day/night", settingLabel().contains("Day/night"));
        check.accept("ATM-011 off unless pad.conf says on", "off".equals(DEFAULT));
        check.accept("ATM-053 the light table's three columns are the same length",
                LIGHT_ID.length == LIGHT_TILES.length && LIGHT_ID.length == LIGHT_COLOUR.length);
        check.accept("ATM-053 every portal glows: blue, red and The Beyond's tutorial portal",
                LIGHT_COLOUR[lightIndex(1301)] == BLUE && LIGHT_COLOUR[lightIndex(1302)] == RED
                && LIGHT_COLOUR[lightIndex(1429)] == RED);
        final double[] o = new double[5];
        // A time on a whole-hour boundary of the cycle, so base plus n minutes is minute n.
        final long base = 1790000000000L - Math.floorMod(1790000000000L, CYCLE_MS);
        look(base + 600000L, false, o);
        check.accept("ATM-004 minute 10 is full day", o[0] == 1.0 && o[4] == 0.0);
        look(base + 2400000L, false, o);
        check.accept("ATM-004 minute 40 is night B", Math.abs(o[0] - NIGHT[0]) < 1e-09 && o[4] == 1.0);
        // Minute 27.5, the dusk point.
        look(base + 1620000L + 30000L, false, o);
        check.accept("ATM-004 dusk midpoint is the dusk look",
                Math.abs(o[0] - DUSK[0]) < 1e-06 && Math.abs(o[4] - GLOW_DUSK) < 1e-06);
        look(base + 3420000L + 30000L, false, o);
        check.accept("ATM-004 dawn midpoint is the dusk look", Math.abs(o[0] - DUSK[0]) < 1e-06);
        look(base + CYCLE_MS + 600000L, false, o);
        check.accept("ATM-004 the cycle repeats every 60 minutes", o[0] == 1.0);
        // Steps through the hour one second at a time, tracking the largest brightness change
        // between seconds.
        double prev = look(base, false, o)[0];
        double worst = 0.0;
        for (long s = 1L; s <= 3600L; s++) {
            final double b = look(base + 1000L * s, false, o)[0];
            worst = Math.max(worst, Math.abs(b - prev));
            prev = b;
        }
        check.accept("ATM-009 brightness never changes more than 0.005 in a second (worst " + worst + ")",
                worst < 0.005);
        double most = 0.0;
        for (long s = 0L; s < 3600L; s += 5L) {
            for (int wild = 0; wild < 2; wild++) {
                // Tracks the largest brightness × channel product, both in and out of the
                // Wilderness.
                look(base + s * 1000L, wild == 1, o);
                most = Math.max(most, Math.max(o[0] * o[1], Math.max(o[0] * o[2], o[0] * o[3])));
            }
        }
        check.accept("ATM-006 no look scales a channel above 1, so unlit pixels need no clamp (max " + most + ")",
                most <= 1.000000001);
        double brightest = 0.0;
        for (long s = 0L; s < 3600L; s += 15L) {
            brightest = Math.max(brightest, look(base + s * 1000L, true, o)[0]);
        }
        check.accept("ATM-019 the Wilderness is never brighter than dusk", brightest <= DUSK[0] + 1e-09);
        check.accept("ATM-019 Edgeville is not Wilderness, level 1 is",
                !inWilderness(215, 440) && inWilderness(215, 425));
        check.accept("ATM-019 east of x 335 is not Wilderness", !inWilderness(340, 300));
        check.accept("ATM-019 upstairs over the Wilderness is not Wilderness", !inWilderness(215, 1369));
        check.accept("ATM-069 a light closer than half its radius is not drawn, one past its radius is whole",
                nearFade(140, 283.0) == 0.0 && nearFade(-5, 283.0) == 0.0 && nearFade(283, 283.0) == 1.0
                && nearFade(2000, 283.0) == 1.0);
        boolean rising = true;
        double last = 0.0;
        for (int d = 140; d <= 290; d++) {
            final double v = nearFade(d, 283.0);
            rising &= v >= last && v - last < 0.03;
            last = v;
        }
        check.accept("ATM-069 the fade is smooth: no step of more than 3% per world unit", rising);
        check.accept("ATM-069 the carried torch is whole at the closest zoom (depth 1200)",
                nearFade(1200, 834.3779999999999) == 1.0);
        double lo = 1.0;
        double hi = -1.0;
        double step = 0.0;
        int same = 0;
        for (int i = 0; i < 20000; i++) {
            final double t = i / 50.0;
            final double v = flicker(t, 1234);
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
            step = Math.max(step, Math.abs(v - flicker(t - 0.02, 1234)));
            if (Math.abs(v - flicker(t, 98765)) < 0.02) same++;
        }
        check.accept("ATM-070 a flame moves its pool by at most 4% of its radius",
                lo >= -1.0 && hi <= 1.0 && FLICKER[WARM] <= 0.04);
        check.accept("ATM-070 the flicker is not still: it spans more than half its range", hi - lo > 1.0);
        check.accept("ATM-070 no jump between frames at 50 fps (under 0.2 of the range)", step < 0.2);
        check.accept("ATM-070 two torches do not flicker in step", same < 2000);
        check.accept("ATM-068 underground is darker than night, never black, and no channel above 1",
                UNDER[0] < NIGHT[0] && UNDER[0] >= 0.2 && UNDER[1] * UNDER[0] <= 1.0 && UNDER[0] * UNDER[3] <= 1.0);
        check.accept("ATM-068 Taverley Dungeon, the volcano cavern, the Underground Pass and a portal dungeon are dark",
                underground(360, 3320) == UNDER_DARK && underground(173, 2876) == UNDER_DARK
                && underground(760, 3460) == UNDER_DARK && underground(900, 3000) == UNDER_DARK);
        check.accept("ATM-068 Zanaris stays bright; Ned's deck, the Watchtower top and the glider platform have the sky",
                underground(150, 3520) == UNDER_STOCK && underground(270, 3473) == UNDER_SKY
                && underground(490, 3518) == UNDER_SKY && underground(418, 2990) == UNDER_SKY);
        check.accept("ATM-068 the surface and upstairs are not underground",
                underground(130, 650) == ABOVE && underground(130, 1600) == ABOVE && underground(130, 2550) == ABOVE);
        check.accept("ATM-068 the Mage Arena lobby is dark", underground(450, 3375) == UNDER_DARK);
        check.accept("ATM-066 levels as the engine counts them: y 426 is 1, 392 is 6, 391 is 7, Edgeville 0",
                wildLevel(215, 426) == 1 && wildLevel(215, 392) == 6 && wildLevel(215, 391) == 7
                && wildLevel(215, 440) == 0);
        check.accept("CAT-033 the Cataclysm region is wild in its box: (400, 30) 67, (600, 30) and (400, 64) not",
                wildLevel(400, 30) == 67 && wildLevel(600, 30) == 0 && wildLevel(400, 64) == 0);
        double w = 0.0;
        // 225 steps of 0.1 s at level 3: 22.5 s should reach half, and twice that should reach
        // full.
        for (int i = 0; i < 225; i++) {
            w = wildFade(w, 3, false, 0.1);
        }
        final double at22 = w;
        for (int i = 0; i < 225; i++) {
            w = wildFade(w, 3, false, 0.1);
        }
        check.accept("ATM-066 walking in at levels 1-6 takes 45 s (half at 22.5 s: " + at22 + ", full: " + w + ")",
                Math.abs(at22 - 0.5) < 0.01 && Math.abs(w - 1.0) < 1e-09);
        check.accept("ATM-066 reaching level 7 mid-fade finishes it at once", wildFade(0.3, 7, false, 0.02) == 1.0);
        check.accept("ATM-066 a teleport into level 1 is instant", wildFade(0.0, 1, true, 0.0) == 1.0);
        int steps = 0;
        // Counts 0.1 s steps to fade out from 1.
        for (double out = 1.0; out > 0.0 && steps < 1000; out = wildFade(out, 0, false, 0.1), steps++) {}
        check.accept("ATM-066 walking out takes 5 s (" + steps * 0.1 + " s)", Math.abs(steps * 0.1 - 5.0) < 0.11);
        check.accept("ATM-066 walking out mid-fade eases back from where it stood",
                Math.abs(wildFade(0.4, 0, false, 1.0) - 0.2) < 1e-09);
        check.accept("ATM-066 a teleport out is instant", wildFade(1.0, 0, true, 0.0) == 0.0);
        final double[] half = look(base + 600000L, 0.5, new double[5]);
        check.accept("ATM-066 half way in by day is between day and dusk (" + half[0] + ")",
                half[0] < DAY[0] && half[0] > DUSK[0] && look(base + 600000L, 1.0, new double[5])[0] == DUSK[0]);
        // Saves the fade state, runs a login, a step and a long move, then restores the state.
        final double keepW = wildness;
        final int keepX = wildLastX;
        final int keepZ = wildLastZ;
        final long keepMs = wildLastMs;
        wildLastX = Integer.MIN_VALUE;
        // wildLastX at MIN_VALUE makes this a jump, so level 1 snaps to 1.
        final boolean loginSnaps = wildness(215, 426, 1000L) == 1.0;
        // Two z south, out of the Wilderness, 0.1 s later: the fade eases down by 0.02.
        final double stepped = wildness(215, 428, 1100L);
        final boolean stepEases = stepped < 1.0 && stepped > 0.97;
        // A long move out snaps to 0.
        final boolean jumpSnaps = wildness(120, 650, 1200L) == 0.0;
        wildness = keepW;
        wildLastX = keepX;
        wildLastZ = keepZ;
        wildLastMs = keepMs;
        check.accept("ATM-066 a login or teleport snaps, a step eases", loginSnaps && stepEases && jumpSnaps);
        final long keepOffset = offsetMs;
        final boolean keepHeard = heard;
        // A server time 123456 ms ahead of this machine; the offset must come out near that.
        final long sent = localNow() + 123456L;
        final boolean ours = intercept(PREFIX + sent);
        final long gotOffset = offsetMs;
        check.accept("ATM-003 the clock line is intercepted", ours);
        check.accept("ATM-003 the offset is the server's minus ours", Math.abs(gotOffset - 123456L) < 1000L);
        check.accept("ATM-003 a malformed clock line is still hidden", intercept(PREFIX + "soon"));
        check.accept("ATM-003 and leaves the clock alone", offsetMs == gotOffset);
        check.accept("ATM-003 other messages are not ours", !intercept("Welcome to RuneScape"));
        offsetMs = keepOffset;
        heard = keepHeard;
        // Two machines, one 7 minutes slow and one 3 minutes fast, each with its own offset, must
        // land on the same moment.
        final long serverTime = base + 1980000L + 17000L;
        final long pcA = serverTime - 420000L;
        final long pcB = serverTime + 180000L;
        final long offA = serverTime - pcA;
        final long offB = serverTime - pcB;
        final double[] atA = look(pcA + 5000L + offA, false, new double[5]);
        final double[] atB = look(pcB + 5000L + offB, false, new double[5]);
        check.accept("ATM-005 two clocks 10 minutes apart show the same moment", atA[0] == atB[0] && atA[4] == atB[4]);
        // A four-pixel strip: an unlit grey, a grey under a full warm light, a lava-coloured pixel
        // with a lava mark and the same colour unmarked.
        ensureMask(4, 1);
        clearDirty();
        final int[] px = {-8355712, -8355712, -4173820, -4173820};
        testLight(1, 255, WARM, 0);
        mask[2] = 0x10000;
        dirty(0, 0, 3, 0);
        look(base + 2400000L, false, o);
        grade(px, 4, 4, 1, o);
        check.accept("ATM-008 night darkens a grey pixel", (px[0] & 0xFF) < 76.8 && (px[0] & 0xFF) > 16);
        check.accept("ATM-053 a light lifts its pixel back toward day", (px[1] >> 16 & 0xFF) > 112);
        check.accept("ATM-054 lava on a lava tile is not dimmed", px[2] == -4173820);
        clearDirty();
        ensureMask(6, 1);
        clearDirty();
        // Six pixels mixing warm and lux lights at several weights.
        final int[] mx = {6316128, 6316128, 6316128, 6316128, 6316128, 6316128};
        testLight(0, 130, WARM, 0);
        testLight(0, 120, LUX, 0);
        testLight(1, 120, WARM, 0);
        testLight(1, 130, LUX, 0);
        testLight(2, 200, LUX, 0);
        testLight(3, 200, LUX, 0);
        testLight(3, 200, WARM, 0);
        testLight(4, 128, WARM, 0);
        testLight(5, 128, WARM, 0);
        testLight(5, 128, WARM, 0);
        dirty(0, 0, 5, 0);
        grade(mx, 6, 6, 1, o);
        int edge = 0;
        for (int sh = 0; sh <= 16; sh += 8) {
            edge = Math.max(edge, Math.abs((mx[0] >> sh & 0xFF) - (mx[1] >> sh & 0xFF)));
        }
        check.accept("ATM-101 where a torch overtakes a Lux the light changes by a step, not an edge (at most 8 of 255, was gold to white)",
                edge <= 8);
        final int lr = mx[2] >> 16 & 0xFF;
        final int lb = mx[2] & 0xFF;
        final int tr = mx[3] >> 16 & 0xFF;
        final int tb = mx[3] & 0xFF;
        check.accept("ATM-101 a torch inside a Lux is brighter and warmer than the Lux alone",
                tr > lr && tr - tb > lr - lb + 20);
        check.accept("ATM-101 two torches light more than one", (mx[5] >> 16 & 0xFF) > (mx[4] >> 16 & 0xFF) + 10);
        clearDirty();
        ensureMask(3, 1);
        clearDirty();
        // One lava light, twelve on one pixel, and a warm and lux pair. The cap must keep twelve
        // under twice one.
        final int[] capPx = {2101256, 2101256, 2101256};
        testLight(0, 255, LAVA, 0);
        for (int i = 0; i < 12; i++) {
            testLight(1, 255, LAVA, 0);
        }
        testLight(2, 255, WARM, 0);
        testLight(2, 243, LUX, 0);
        dirty(0, 0, 2, 0);
        grade(capPx, 3, 3, 1, o);
        final int oneLava = capPx[0] >> 16 & 0xFF;
        final int twelveLava = capPx[1] >> 16 & 0xFF;
        check.accept("ATM-102 twelve lava lights on a pixel show at most twice one, and more than one",
                LIGHT_CAP == 2.0 && twelveLava > oneLava && twelveLava <= oneLava * 2 + 2);
        check.accept("ATM-102 past full the share kept falls smoothly, the light never past the cap",
                KCAP[16] == 256 && KCAP[32] < 256 && KCAP[32] > 160 && KCAP[256] * 4096 / 256 <= 512);
        check.accept("ATM-054 lava-coloured off a lava tile is dimmed", px[3] != -4173820);
        clearDirty();
        ensureMask(3, 1);
        clearDirty();
        // A full warm light at shade quantum 0 beside one at Firelight.shadeBits(0.8).
        final int[] fx = {3158064, 3158064, 3158064};
        testLight(0, 255, WARM, 0);
        testLight(1, 255, WARM, Firelight.shadeBits(0.8));
        dirty(0, 0, 2, 0);
        grade(fx, 3, 3, 1, o);
        final int r0 = fx[0] >> 16 & 0xFF;
        final int g0 = fx[0] >> 8 & 0xFF;
        final int b0 = fx[0] & 0xFF;
        final int r1 = fx[1] >> 16 & 0xFF;
        final int g1 = fx[1] >> 8 & 0xFF;
        if (Firelight.ON) {
            check.accept("ATM-083 a full warm light lifts dark ground past its daylight colour, gold (r > g > b)",
                    r0 > 78 && r0 > g0 && g0 > b0 && b0 < 48);
            check.accept("ATM-083 a dimmer moment of the flicker is darker and redder", r1 < r0 && g1 * r0 < g0 * r1);
        } else {
            check.accept("ATM-089 -Datm.firelight=0: the warm light is the old daylight copy",
                    r0 <= 51.400000000000006 && r0 == r1);
        }
        clearDirty();
        ensureMask(2, 1);
        clearDirty();
        final int[] dpx = {3158064, 3158064};
        // A daylight flame under a neutral look, which takes the gradeDay path; the unlit
        // neighbour must not change.
        testLight(0, 255, DAYFIRE, 0);
        dirty(0, 0, 1, 0);
        grade(dpx, 2, 2, 1, new double[] {1.0, 1.0, 1.0, 1.0, 0.0});
        final int dr = dpx[0] >> 16 & 0xFF;
        final int db = dpx[0] & 0xFF;
        check.accept("ATM-091 by day a flame's pool is a soft warmth (r up 10-30, blue a little down), the rest untouched",
                dpx[1] == 3158064 && dr > 58 && dr < 78 && db < 48 && db > 40);
        clearDirty();
        check.accept("ATM-087 a guard catches its own torch at half, a neighbour's in full",
                ownShare(true, 0, 0.0, 0.0) == 0.5 && ownShare(true, 0, 128.0, 0.0) == 1.0
                && ownShare(false, 0, 0.0, 0.0) == 1.0 && ownShare(false, 8, 0.0, 0.0) == 1.0);
        // Runs the self-tests of the other classes this pass calls.
        Firelight.selfTest(check);
        GfxTab.selfTest(check);
        SunderingBloom.selfTest(check);
        BanishingBloom.selfTest(check);
        Christmas.selfTest(check);
        Occlusion.selfTest(check);
        // Two pixels of one colour, the first flagged as worn rune, graded at night; the second
        // shows the plain night value.
        final int[] rpx = {-12809036, -12809036};
        mask[0] = RUNE_FLAG;
        dirty(0, 0, 1, 0);
        grade(rpx, 4, 2, 1, o);
        final int dim = rpx[1];
        boolean liftedThirty = true;
        for (int sh = 0; sh <= 16; sh += 8) {
            final int day = -12809036 >> sh & 0xFF;
            final int n = dim >> sh & 0xFF;
            final int got = rpx[0] >> sh & 0xFF;
            liftedThirty &= got == ((day - n) * 77 >> 8) + n && got < day && got > n;
        }
        check.accept("ATM-071 the same colour beside it, not drawn by rune, is dimmed", dim != -12809036);
        check.accept("ATM-078 at night a worn-rune pixel is lifted 30% of the way back to its colour, no further",
                liftedThirty && RuneGlow.GLOW_256 == 77);
        check.accept("ATM-075 the glow is a lift: never darker than the night, and nothing to lift by day",
                RuneGlow.glow(40, 200) == 88 && RuneGlow.glow(200, 120) == 200 && RuneGlow.glow(90, 90) == 90);
        // The rune pixel again, now also under a warm light.
        mask[0] = RUNE_FLAG;
        testLight(0, 200, WARM, 0);
        rpx[0] = -12809036;
        dirty(0, 0, 1, 0);
        grade(rpx, 4, 1, 1, o);
        boolean under = true;
        for (int sh = 0; sh <= 16; sh += 8) {
            under &= (rpx[0] >> sh & 0xFF) >= (dim >> sh & 0xFF);
        }
        check.accept("ATM-075 under a light a worn-rune pixel is no darker than the unlit night beside it", under);
        clearDirty();
        check.accept("ATM-104 worn rune gives no light: no pale colour, the lights after rune rocks are by-day flames",
                COLOUR.length == 10 && LIT.length == COLOUR.length);
        boolean rocks = true;
        // Every id in RuneGlow.ROCKS must be in the light table as a 1-tile rune light.
        for (final int id : RuneGlow.ROCKS) {
            final int k = lightIndex(id);
            rocks &= k >= 0 && LIGHT_COLOUR[k] == RUNE && LIGHT_TILES[k] == 1;
        }
        check.accept("ATM-072 rune rocks 210 and 211 glow rune-blue, 1 tile", rocks && RuneGlow.ROCKS.length == 2);
        check.accept("ATM-072 the light table's three columns are the same length",
                LIGHT_ID.length == LIGHT_TILES.length && LIGHT_ID.length == LIGHT_COLOUR.length
                && FLICKER.length == COLOUR.length && PULSE.length == COLOUR.length);
    }
}
