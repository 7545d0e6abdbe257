/*
 * Drives the client's sound scene once per frame: it works out the region the player stands in,
 * keeps one music track per region running with quiet spells between tracks, and keeps a set of
 * looping sounds in step with the terrain, weather and nearby emitters. frame is the only entry
 * point and its order is fixed: music first, then a scan at most every 250 ms, then due thunder,
 * then apply. The scan rebuilds the want and wantPan maps from scratch. Thunder and the one-shots
 * play sounds directly. apply then runs every frame, even between scans: it opens or adjusts a
 * loop for each wanted key and fades out every playing loop that is no longer wanted. All state is
 * static and shared, and reset returns it to the state before the first frame.
 */
package orsc.extras;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.extras.sound.Mixer;
import orsc.extras.sound.Voice;
import orsc.graphics.three.Scene;
import orsc.graphics.three.World;
import orsc.mudclient;

/**
 * Which region the player is standing in, the music that should be playing for
 * it, and every loop the mixer should be holding down - terrain beds by rule weight, ambience emitters
 * by nearest instance, weather loops, thunder, and one-shots on timers.
 */
final class Ambience {
    /**
     * Bounds in seconds of the silence after a track ends; musicFor draws a whole number of
     * seconds from 60 to 180 inclusive.
     */
    static final int QUIET_MIN_S = 60, QUIET_MAX_S = 180;
    /**
     * Fade lengths in seconds: fade-in for the very first track and after a quiet spell, crossfade
     * on a region change, and a fade-out.
     */
    static final float MUSIC_IN_S = 3.0F, MUSIC_CROSS_S = 4.0F, MUSIC_OUT_S = 5.0F;
    /**
     * Loop fade lengths in seconds for beds above ground and underground; apply picks one of them
     * per frame.
     */
    static final float BED_S = 3.0F, UNDERGROUND_S = 2.0F;
    static final int HYSTERESIS = 3;
    /** Indoor loudness factor: 10 dB down. */
    static final double INDOOR_GAIN = 0.316;
    /** Thunder volume by flash type: far, mid, near. */
    static final float[] THUNDER_VOL = {0.6F, 0.8F, 1.0F};
    /**
     * Both are volatile so that a thread other than the frame thread reads the latest region name
     * and music label; loopsLine reports them.
     */
    static volatile String lastRegionName = "";
    static volatile String lastMusic = "";
    /**
     * Scratch buffer that Scene.modProject writes the projected point into, reused by every pan
     * call.
     */
    private static final int[] proj = new int[3];
    private Ambience() { }

    static void reset() {
        // Loops get a short half-second fade and the music a one-second fade; the queued thunder
        // is dropped.
        for (Voice v : loops.values()) { v.stop(0.5f); }
        loops.clear();
        if (music != null) { music.stop(1.0f); }
        music = null;
        // Integer.MIN_VALUE marks that no region has been heard yet, so the next region is treated
        // as the first and fades in over MUSIC_IN_S rather than crossfading.
        musicRegion = Integer.MIN_VALUE;
        want.clear();
        thunderN = 0;
        wasWild = null;
        nextShot.clear();
    }

    /** Per client frame: region and music, then the loops, against what is playing. */
    static void frame(mudclient client) {
        long now = System.currentTimeMillis();
        // Off the game screen no loops are held, and the title key takes over the music; scan and
        // apply are skipped, so want keeps its last contents until play resumes. The next login
        // starts like the first, with no Wilderness entry and fresh one-shot waits.
        if (!client.padInGame()) { stopLoops(1f); musicFor(TITLE, now); wasWild = null; nextShot.clear(); return; }

        int wx = client.padWorldX(), wz = client.padWorldZ();
        // Each band of 944 in z is one plane, and planes 3 and up count as underground; region()
        // makes the same split.
        int floor = wz / 944;
        boolean under = floor >= 3;
        int region = region(wx, wz);
        // Before any real region has been heard (initial value or title) there is no old region to
        // hold, so the fresh region is passed as current and comes back unchanged. Otherwise the
        // 3-tile hysteresis in settled keeps the old region near a border.
        region = settled(musicRegion < UNDERGROUND || musicRegion == TITLE ? region : musicRegion, wx, wz);
        musicFor(region, now);
        boolean wild = Atmosphere.inWilderness(wx, wz);
        // wasWild starts null, so a login that lands inside the Wilderness plays no entry sound;
        // only a frame that was outside, followed by one inside, triggers it.
        if (wild && Boolean.FALSE.equals(wasWild)) {
            Voice enter = EnhancedSound.playKey("world.wildenter", 0, 0.8f, false, 0f);
            if (EnhancedSound.LOG) {
                System.out.println("[sound] into the Wilderness -> " + (enter != null ? enter.file() : "nothing"));
            }
        }
        wasWild = wild;

        // lastScanMs starts at 0, so the first frame in game always scans; after that the want-set
        // is rebuilt at most four times a second.
        if (now - lastScanMs >= 250) { lastScanMs = now; scan(client, wx, wz, floor, under, now); }
        // Thunder is checked every frame rather than only on the scan, so a delay queued by the
        // scan lands within one frame of its due time.
        thunder(now);
        apply(client, under);
    }

    private static void stopLoops(float fade) {
        for (Voice v : loops.values()) { v.stop(fade); }
        loops.clear();
    }

    // --- music: one track per region, never the same one twice in a row, a quiet spell between --------

    private static void musicFor(int region, long now) {
        // The key is worked out before the region check so that a change of region and a plain
        // retry both start from the same track list.
        String key = musicKey(region);
        if (region != musicRegion) {
            // Only the very first region after start-up or reset gets the gentler fade-in; every
            // later change crossfades over MUSIC_CROSS_S.
            boolean first = musicRegion == Integer.MIN_VALUE;
            musicRegion = region;
            lastRegionName = region >= 0 ? REGION[region]
                    : region == COUNTRYSIDE ? "Countryside" : region == UNDERGROUND ? "Underground" : "Title";
            // Only a track still sounding needs fading out; a finished one is just dropped.
            if (music != null && !music.finished()) { music.stop(MUSIC_CROSS_S); }
            music = null;
            startTrack(key, first ? MUSIC_IN_S : MUSIC_CROSS_S);
            return;
        }
        // The end of a track is noticed here, once, and opens a quiet spell. For example, a draw
        // of 60 gives 60 + 60 = 120 s of silence before the next track for the same key.
        if (music != null && music.finished()) {
            music = null;
            quietUntil = now + (QUIET_MIN_S + random.nextInt(QUIET_MAX_S - QUIET_MIN_S + 1)) * 1000L;
            if (EnhancedSound.LOG) {
                System.out.println("[sound] music: quiet for " + (quietUntil - now) / 1000 + " s");
            }
        }
        // This also retries after startTrack found no files, but that case set quietUntil to
        // Long.MAX_VALUE, so nothing plays again until the region changes.
        if (music == null && now >= quietUntil) { startTrack(key, MUSIC_IN_S); }
    }

    private static void startTrack(String key, float fadeIn) {
        String[] files = EnhancedSound.bank().files(key);
        // With no files for the key, music stays null and the quiet time is made endless, so
        // musicFor will not look up an empty bank every frame.
        if (files == null || files.length == 0) {
            musicFile = null;
            quietUntil = Long.MAX_VALUE;
            return;
        }
        String pick = files[random.nextInt(files.length)];
        String last = lastTrack.get(key);
        // A random pick that repeats the last track for this key is replaced by the first
        // different file in the list, so with two or more files the same track never plays twice
        // in a row. With one file it repeats.
        if (files.length > 1 && pick.equals(last)) {
            for (String f : files) {
                if (!f.equals(last)) { pick = f; break; }
            }
        }
        lastTrack.put(key, pick);
        music = Mixer.play(pick, 1, 1f, false, fadeIn);
        musicFile = pick;
        lastMusic = key + " " + pick;
        // Clears the quiet spell so the check in musicFor does not hold off a track that is
        // already playing.
        quietUntil = 0;
        if (EnhancedSound.LOG) {
            System.out.println("[sound] music: " + lastRegionName + " -> " + key + " " + pick);
        }
    }

    // --- the scan: decide what should be playing, 4 times a second ----------------------------------

    private static void scan(mudclient client, int wx, int wz, int floor, boolean under, long now) {
        // The want-set is rebuilt from scratch every scan, so a key added in one scan and not the
        // next is faded out by apply.
        want.clear();
        wantPan.clear();
        int region = region(wx, wz);
        if (under) {
            // put rather than add: an underground scan leaves cave as the only key, so weather,
            // emitters and one-shots are not evaluated at all.
            want.put("bed.cave", 1f);
            return; // underground is dripping caves, full stop - never the town just above
        }
        String bed = bedOf(region);
        if ("grass".equals(bed)) {
            // Grass crossfades with the night bed by nightness; at 0.25 the grass bed gets 0.75
            // and the night bed 0.25.
            double night = nightness();
            add("bed.grass", (float) (1 - night));
            add("bed.night", (float) night);
        } else {
            add("bed." + bed, 1f);
        }
        // Terrain fields are built only on plane 0, so upper floors hear the region bed alone.
        if (floor == 0) {
            fields(client);
            // lx and lz are the player's tile inside the loaded 96x96 grid; a position outside it
            // skips the terrain rules rather than reading past the arrays.
            int lx = wx - client.getMidRegionBaseX(), lz = wz - client.getMidRegionBaseZ();
            if (lx >= 0 && lz >= 0 && lx < N && lz < N) {
                int t = lz * N + lx;
                float near = (float) ruleWeight(water[t]);
                // One distance picks both the weight and, by counting water tiles in the 13x13
                // around the player, whether it is coast or river; only one of the two is added
                // per scan.
                if (near > 0) { add(waterNear(lx, lz) >= SEA_TILES ? "bed.coast" : "bed.river", near); }
                boolean wild = Atmosphere.inWilderness(wx, wz);
                // The swamp bed is suppressed inside the Wilderness; lava is added everywhere on
                // plane 0.
                if (!wild) { add("bed.swamp", (float) ruleWeight(swamp[t])); }
                add("bed.lava", (float) ruleWeight(lava[t]));
            }
        }
        // Weather runs before oneShots because oneShots reads the bed.coast weight that this scan
        // has just put into want.
        weather(client, now);
        emitters(client, wx, wz);
        oneShots(client, region, wx, wz, now);
    }

    private static void add(String key, float w) {
        // Weights at or under 0.001 are dropped so a vanishing rule does not open a silent loop;
        // an existing loop then fades out because its key is absent.
        if (w <= 0.001f) { return; }
        Float had = want.get(key);
        // A key reached by two rules keeps the louder weight instead of summing, so two sources
        // never push a loop above its single-rule level.
        want.put(key, had == null ? w : Math.max(had, w));
    }

    /** 0 at full day, 1 at full night. */
    static double nightness() {
        // o[0] is scaled so that it reads 0 at 1 and 1 at Atmosphere.NIGHT[0], then clamped to
        // 0..1; a fresh array is passed on every call.
        double[] o = Atmosphere.look(Atmosphere.serverNow(), false, new double[5]);
        return Math.max(0, Math.min(1, (1 - o[0]) / (1 - Atmosphere.NIGHT[0])));
    }

    // --- terrain fields: one pass over the loaded 96x96, swept twice with a chamfer distance -------

    private static void fields(mudclient client) {
        World world = client.getWorld();
        // With no world loaded the fields keep their last contents.
        if (world == null) { return; }
        int bx = client.getMidRegionBaseX(), bz = client.getMidRegionBaseZ();
        Object grid = world.modLandscapeGrid();
        // The fields are cached by region base and by identity of the landscape grid object; they
        // are rebuilt only when one of these changes.
        if (bx == fieldBaseX && bz == fieldBaseZ && grid == fieldGrid) { return; }
        for (int z = 0; z < N; z++) {
            for (int x = 0; x < N; x++) {
                int ov = world.modTileOverlay(x, z);
                // Each marked tile starts at 0 and every other tile at the cap NEAR, and chamfer
                // then spreads the distance; zeros stay zero, which is what the running sum below
                // counts on.
                water[z * N + x] = ov == 2 ? 0 : NEAR;
                swamp[z * N + x] = ov == 7 ? 0 : NEAR;
                lava[z * N + x] = Atmosphere.isLava(ov) ? 0 : NEAR;
            }
        }
        chamfer(water);
        chamfer(swamp);
        chamfer(lava);
        // Running sum of water tiles, for the sea test in waterNear.
        for (int z = 0; z < N; z++) {
            int row = 0;
            for (int x = 0; x < N; x++) {
                row += water[z * N + x] == 0 ? 1 : 0;
                // waterSum is a summed-area table one larger in each direction; its row 0 and
                // column 0 are never written and stay 0, so waterNear can subtract them at the
                // grid edge without a bounds check.
                waterSum[(z + 1) * (N + 1) + x + 1] = waterSum[z * (N + 1) + x + 1] + row;
            }
        }
        // The cache keys are stored only after all four arrays are complete.
        fieldBaseX = bx;
        fieldBaseZ = bz;
        fieldGrid = grid;
    }

    /** Two-pass chamfer distance, orthogonal 1 and diagonal 1, capped at NEAR. */
    static void chamfer(int[] d) {
        // The forward pass pulls from the left, upper-left, up and upper-right neighbours, and the
        // backward pass from the mirrored four; with every step costing 1, the result is Chebyshev
        // distance. For example, a single zero at (50, 50) gives 3 at (53, 50) and at (47, 47).
        for (int z = 0; z < N; z++) {
            for (int x = 0; x < N; x++) {
                int v = d[z * N + x];
                if (x > 0) { v = Math.min(v, d[z * N + x - 1] + 1); }
                if (z > 0) {
                    v = Math.min(v, d[(z - 1) * N + x] + 1);
                    if (x > 0) { v = Math.min(v, d[(z - 1) * N + x - 1] + 1); }
                    if (x < N - 1) { v = Math.min(v, d[(z - 1) * N + x + 1] + 1); }
                }
                // Capping at NEAR in the first pass keeps every value at or below 7; the second
                // pass only takes minima, so it stays capped.
                d[z * N + x] = Math.min(v, NEAR);
            }
        }
        for (int z = N - 1; z >= 0; z--) {
            for (int x = N - 1; x >= 0; x--) {
                int v = d[z * N + x];
                if (x < N - 1) { v = Math.min(v, d[z * N + x + 1] + 1); }
                if (z < N - 1) {
                    v = Math.min(v, d[(z + 1) * N + x] + 1);
                    if (x < N - 1) { v = Math.min(v, d[(z + 1) * N + x + 1] + 1); }
                    if (x > 0) { v = Math.min(v, d[(z + 1) * N + x - 1] + 1); }
                }
                d[z * N + x] = v;
            }
        }
    }

    /** Water tiles on the 13x13 around (lx, lz), from the running sums. */
    private static int waterNear(int lx, int lz) {
        // The window is clipped to the grid, so near an edge fewer than 169 tiles are counted and
        // open sea there needs a larger share of water to reach SEA_TILES.
        int x0 = Math.max(0, lx - 6), z0 = Math.max(0, lz - 6);
        int x1 = Math.min(N - 1, lx + 6), z1 = Math.min(N - 1, lz + 6);
        int s = N + 1;
        // This is standard inclusion-exclusion on the summed-area table. Take lx = lz = 10: x0 =
        // z0 = 4 and x1 = z1 = 16, so the four corners are read at rows and columns 4 and 17.
        return waterSum[(z1 + 1) * s + x1 + 1] - waterSum[z0 * s + x1 + 1]
                - waterSum[(z1 + 1) * s + x0] + waterSum[z0 * s + x0];
    }

    // --- weather senses -----------------------------------------------------------------------------

    private static void weather(mudclient client, long now) {
        // A disabled or stale weather state (older than a second of wall time) is refreshed before
        // its values are read.
        if (!Weather.enabled() || now - Weather.lastUpdateMs() > 1000) {
            Weather.update(client, Atmosphere.serverNow(), now, 0);
        }
        double rain = Weather.eased(1), runoff = Weather.eased(2);
        double dryThunder = Weather.eased(7);
        double funnel = Weather.eased(6);
        // Rain is the louder of 0.8 times rain, runoff, and funnel, so a downpour of 1 alone gives
        // weight 0.8.
        add("weather.rain", (float) Math.max(Math.max(0.8 * rain, runoff), funnel));
        add("weather.storm", (float) Math.max(runoff, dryThunder));
        add("weather.snow", (float) Weather.eased(3));
        add("weather.blizzard", (float) Weather.eased(4));
        add("weather.sandstorm", (float) Weather.eased(5));
        add("weather.ash", (float) Weather.easedAsh());

        // Thunder: while a storm stands, queue each flash since the last check with its own delay.
        int k = Weather.lastKind;
        // Flashes are tracked only while the last weather kind is 2 or 7; any other kind clears
        // the check time.
        if (k == 2 || k == 7) {
            double speed = Atmosphere.SPEED;
            // Flash time runs on server time scaled by Atmosphere.SPEED; the multiply is skipped
            // at normal speed.
            long dt = speed == 1.0 ? Atmosphere.serverNow() : (long) (Atmosphere.serverNow() * speed);
            long slot = Weather.slot(dt);
            // The check window restarts at the current time when there was no check yet, when more
            // than 5 s has passed, or when time went backwards, so a long gap does not replay a
            // burst of old flashes.
            if (lastThunderCheck == 0 || dt - lastThunderCheck > 5000 || dt < lastThunderCheck) {
                lastThunderCheck = dt;
            }
            // Flash events between the last check and now are written into evT and evF, and n is
            // their count.
            int n = Weather.flashEvents(slot, Weather.lastBiome, Weather.lastStormType, lastThunderCheck, dt, evT, evF);
            // The queue holds 16; events beyond that are dropped rather than delaying others.
            for (int i = 0; i < n && thunderN < thunderAt.length; i++) {
                thunderAt[thunderN] = now + thunderDelayMs(evF[i], random);
                thunderF[thunderN++] = evF[i];
            }
            // Moving the window start to now means each flash is queued only once.
            lastThunderCheck = dt;
        } else {
            lastThunderCheck = 0;
        }
    }

    /**
     * Flash-to-thunder gap in milliseconds: near (2) is under half a second, mid (1) 1.5-3 s,
     * far 3-5 s.
     */
    static long thunderDelayMs(final int flashType, final Random r) {
        // The three ranges do not overlap: a near flash is 0..499 ms, mid 1500..2999 ms, and any
        // other type 3000..4999 ms.
        return flashType == 2 ? r.nextInt(500)
                : flashType == 1 ? 1500 + r.nextInt(1500) : 3000 + r.nextInt(2000);
    }

    private static void thunder(long now) {
        for (int i = 0; i < thunderN; i++) {
            // The queue is not kept in order, so every entry is tested each frame.
            if (now < thunderAt[i]) { continue; }
            int f = thunderF[i];
            // Only flash type 2 uses the near clip; types 0 and 1 share the far clip and differ in
            // THUNDER_VOL.
            String key = f == 2 ? "weather.thunder.near" : "weather.thunder.far";
            // At indoor 1 the factor is 0.316 (10 dB down), at indoor 0 it is 1, and in between it
            // is linear.
            float fallout = (float) (1 - (1 - INDOOR_GAIN) * Weather.indoor()); // a storm outside does not shout indoors
            Voice v = EnhancedSound.playKey(key, 2, THUNDER_VOL[f] * fallout, false, 0);
            if (v != null) {
                v.muffle((float) Weather.indoor());
                // Random pan within -0.4..0.4.
                v.pan((random.nextFloat() - 0.5f) * 0.8f);
            }
            if (EnhancedSound.LOG) {
                System.out.println("[sound] thunder F" + (f + 1) + " -> " + key);
            }
            // Removal swaps the last entry into slot i and steps i back, so the moved entry is
            // tested in this same pass.
            thunderAt[i] = thunderAt[--thunderN];
            thunderF[i] = thunderF[thunderN];
            i--;
        }
    }

    // --- ambience emitters: the nearest instance of each kind sets its loop -------------------------

    private static void emitters(mudclient client, int wx, int wz) {
        ORSCharacter me = client.getLocalPlayer();
        if (me == null) { return; }
        // Character coordinates are in units of 1/128 tile; they are turned into tiles here so
        // distances match the reach values.
        double px = me.currentX / 128.0, pz = me.currentZ / 128.0;
        double[] best = new double[EMIT_KEY.length];
        double[] bestX = new double[EMIT_KEY.length];
        double[] bestZ = new double[EMIT_KEY.length];
        Arrays.fill(best, Double.MAX_VALUE);
        // best, bestX and bestZ hold the nearest instance per emitter kind; scenery is matched
        // only against kinds whose EMIT_NPC is false.
        for (int i = 0, n = client.getGameObjectInstanceCount(); i < n; i++) {
            int id = client.getGameObjectInstanceID(i);
            for (int k = 0; k < EMIT_KEY.length; k++) {
                if (EMIT_NPC[k] || !contains(EMIT_IDS[k], id)) { continue; }
                // Object instances sit on tile corners; adding 0.5 measures from the tile centre.
                double ox = client.getGameObjectInstanceX(i) + 0.5, oz = client.getGameObjectInstanceZ(i) + 0.5;
                double d = Math.hypot(ox - px, oz - pz);
                if (d < best[k]) { best[k] = d; bestX[k] = ox; bestZ[k] = oz; }
            }
        }
        for (int i = 0, n = client.getNpcCount(); i < n; i++) {
            ORSCharacter npc = client.getNpc(i);
            if (npc == null) { continue; }
            for (int k = 0; k < EMIT_KEY.length; k++) {
                if (!EMIT_NPC[k] || !contains(EMIT_IDS[k], npc.npcId)) { continue; }
                double ox = npc.currentX / 128.0, oz = npc.currentZ / 128.0;
                double d = Math.hypot(ox - px, oz - pz);
                if (d < best[k]) { best[k] = d; bestX[k] = ox; bestZ[k] = oz; }
            }
        }
        Scene scene = client.getScene();
        int half = Math.max(1, client.getGameWidth() / 2);
        for (int k = 0; k < EMIT_KEY.length; k++) {
            // A kind with no instance in view adds nothing, and its loop fades out in apply.
            if (best[k] == Double.MAX_VALUE) { continue; }
            // For example, the waterfall reach of 18 plays at full weight within 6 tiles and is
            // silent from 18 out.
            double w = byDistance(best[k], EMIT_REACH[k]);
            if (w <= 0) { continue; }
            add(EMIT_KEY[k], (float) w);
            // The emitter's screen position picks the side.
            wantPan.put(EMIT_KEY[k], pan(scene, client, bestX[k], bestZ[k], half));
        }
    }

    /** Screen side for a world position, scaled from -1..1 left to right, off-screen clamping. */
    static float panAt(mudclient client, double x, double z) {
        // Same projection as the emitters, with the half width worked out here.
        return pan(client.getScene(), client, x, z, Math.max(1, client.getGameWidth() / 2));
    }

    private static float pan(Scene scene, mudclient client, double x, double z, int half) {
        try {
            if (scene == null || client.getWorld() == null) { return 0f; }
            // Tile coordinates go back to world units, and the ground height there is used so the
            // point is projected on the terrain.
            int wx = (int) (x * 128), wz = (int) (z * 128);
            int elev = client.getWorld().getElevation(wx, wz);
            // A point that fails to project is centred rather than guessed.
            if (!scene.modProject(wx, -elev, wz, proj)) { return 0f; }
            // A screen x of 1.5 times half gives p = 0.5 and a pan of 0.3; anything off-screen
            // clamps to 0.6 on that side.
            float p = (proj[0] - half) / (float) half;
            // Same scale as the one-shots.
            return Math.max(-1, Math.min(1, p)) * 0.6f;
        } catch (RuntimeException e) {
            // Any runtime failure in the world or projection calls yields a centred sound rather
            // than breaking the frame.
            return 0f;
        }
    }

    /**
     * Linear search; the id lists are short.
     */
    static boolean contains(final int[] ids, final int id) {
        for (int x : ids) { if (x == id) { return true; } }
        return false;
    }

    // --- one-shots: each fires after a wait drawn from its range ------------------------------------

    /** Timed one-shots for the coast, the jungle, the night, the manor, the wind and nearby farm animals. */
    private static void oneShots(mudclient client, int region, int wx, int wz, long now) {
        double night = nightness();
        Float sea = want.get("bed.coast");
        // Gull calls scale with the coast bed weight from this scan and fade out at night.
        shot("oneshot.gulls", sea == null ? 0f : sea * (float) (1 - night), 12, 35, now);
        // Jungle one-shots follow the region's bed, so all three jungle-bed regions share them.
        boolean jungle = region >= 0 && "jungle".equals(REGION_BED[region]);
        shot("oneshot.jungle", jungle ? 1f : 0f, 15, 45, now);
        // Night calls play over countryside and grass-bed regions, weighted by nightness.
        boolean field = region == COUNTRYSIDE || (region >= 0 && "grass".equals(REGION_BED[region]));
        shot("oneshot.night", field ? (float) night : 0f, 25, 70, now);
        shot("oneshot.haunted", region == DRAYNOR_MANOR ? 1f : 0f, 20, 50, now);
        // The wind follows the windiest of the current weather kinds.
        double breeze = Math.max(Math.max(Weather.eased(2), Weather.eased(7)),
                Math.max(Weather.eased(4), Weather.eased(5)));
        shot("oneshot.wind", (float) breeze, 8, 20, now);
        // Farm animals, when one of their kind is close enough to hear.
        ORSCharacter me = client.getLocalPlayer();
        // Without a local player the farm timers are left as they stand, not cleared.
        if (me == null) { return; }
        for (int k = 0; k < FARM_KEY.length; k++) {
            double best = Double.MAX_VALUE;
            for (int i = 0, n = client.getNpcCount(); i < n; i++) {
                ORSCharacter npc = client.getNpc(i);
                if (npc != null && contains(FARM_IDS[k], npc.npcId)) {
                    // The distance is in tiles from the player to the nearest NPC of the kind.
                    best = Math.min(best, Math.hypot((npc.currentX - me.currentX) / 128.0,
                            (npc.currentZ - me.currentZ) / 128.0));
                }
            }
            // A reach of 8 gives full weight within about 2.7 tiles and none at 8 or more.
            shot(FARM_KEY[k], best == Double.MAX_VALUE ? 0f : (float) byDistance(best, 8), 8, 25, now);
        }
    }

    /**
     * A one-shot that wants to fire: weighted, only when its moment has come, and then the next
     * moment is drawn from minS..maxS seconds.
     */
    private static void shot(String key, float weight, int minS, int maxS, long now) {
        Long at = nextShot.get(key);
        // A weak or absent weight clears the timer, so coming back later draws a fresh first wait
        // instead of firing a stale one at once.
        if (weight <= 0.05f) { nextShot.remove(key); return; } // the next approach draws a fresh wait
        if (at == null) {
            // The first wait is drawn from half the minimum (integer division) up to the maximum;
            // for gulls at 12..35 that is 6..35 s, so a sound can come early after arrival.
            nextShot.put(key, now + (minS / 2 + random.nextInt(maxS - minS / 2 + 1)) * 1000L);
            return;
        }
        if (now < at) { return; }
        // Later waits use the full range, for gulls 12..35 s; the timer moves on even if playKey
        // returns no voice.
        nextShot.put(key, now + (minS + random.nextInt(maxS - minS + 1)) * 1000L);
        float fallout = (float) (1 - (1 - INDOOR_GAIN) * Weather.indoor());
        Voice v = EnhancedSound.playKey(key, 2, 0.6f * weight * fallout, false, 0);
        if (v != null) {
            // One-shots pan within -0.6..0.6, the same span pan() gives emitters.
            v.pan((random.nextFloat() - 0.5f) * 1.2f);
            v.muffle((float) Weather.indoor());
            if (EnhancedSound.LOG) {
                System.out.println("[sound] one-shot " + key + " -> " + v.file());
            }
        }
    }

    // --- apply: open each loop in the want-set, fade what is not on it out --------------------------

    private static void apply(mudclient client, boolean underground) {
        // Underground, indoor is forced to 0, so cave loops are neither attenuated nor muffled.
        double indoor = underground ? 0 : Weather.indoor();
        float attenuation = (float) (1 - (1 - INDOOR_GAIN) * indoor);
        float fade = underground ? UNDERGROUND_S : BED_S;
        for (Map.Entry<String, Float> w : want.entrySet()) {
            String key = w.getKey();
            // The final volume is the rule weight times this key's trim from gain times the indoor
            // attenuation, recomputed every frame, so walking indoors fades existing loops.
            float vol = w.getValue() * gain(key) * attenuation;
            Voice v = loops.get(key);
            // A loop that has finished playing is restarted here, as if new.
            if (v == null || v.finished()) {
                // Emitter loops fade in over one second and beds over the bed fade; if playKey
                // gives no voice the key is skipped and tried again next frame.
                v = EnhancedSound.playKey(key, 2, vol, true, key.startsWith("emit.") ? 1f : fade);
                if (v == null) { continue; }
                loops.put(key, v);
                if (EnhancedSound.LOG) { System.out.println("[sound] loop on " + key + " -> " + v.file()); }
            } else {
                v.volume(vol, key.startsWith("weather.") ? 0.25f : fade); // weather answers in a breath
            }
            v.muffle((float) indoor); // a wall between you and a storm covers the high end
            Float p = wantPan.get(key);
            v.pan(p == null ? 0f : p);
        }
        // The iterator's remove is used so entries can be dropped while walking the map.
        for (Iterator<Map.Entry<String, Voice>> it = loops.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Voice> e = it.next();
            if (!want.containsKey(e.getKey())) {
                e.getValue().stop(fade);
                it.remove();
                if (EnhancedSound.LOG) { System.out.println("[sound] loop off " + e.getKey()); }
            }
        }
    }

    /** One-line state of region, weather, music and loops. */
    static String loopsLine() {
        // Each loop is shown with its target volume, not its current one.
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Voice> e : loops.entrySet()) {
            b.append(e.getKey()).append(String.format("=%.2f ", e.getValue().target()));
        }
        return String.format("region %s, indoor %.2f, weather %s, music %s, loops %s",
                lastRegionName, Weather.indoor(), Weather.KIND_NAME[Weather.lastKind], lastMusic, b);
    }

    /** Self-test on constant data; no world and no audio. */
    static void selfTest(BiConsumer<String, Boolean> check) {
        // Coordinates chosen inside named boxes; the underground case adds three planes of 944.
        check.accept("ATM-037 regions: Lumbridge, Varrock, the deep wild, countryside, underground",
                region(120, 640) == RG_LUMBRIDGE && region(130, 500) == RG_VARROCK
                        && region(100, 100) == RG_WILD_DEEP && region(300, 700) == COUNTRYSIDE
                        && region(120, 3 * 944 + 640) == UNDERGROUND);
        // Yanille and Ardougne are listed after the jungle box but still win, because their points
        // lie outside its x range.
        check.accept("ATM-037 Karamja is the island: Yanille and south Ardougne are not jungle",
                region(600, 750) == RG_YANILLE && region(550, 690) == RG_ARDOUGNE && region(400, 750) == RG_JUNGLE);
        // (200, 50) lies in both the north-wild and the deep-wild boxes; the earlier entry wins.
        check.accept("ATM-037 the north-wild addition is caught before the deep wild",
                region(200, 50) == RG_WILD_N);
        check.accept("ATM-037 music keys",
                "music.lumbridge".equals(musicKey(RG_LUMBRIDGE)) && "music.countryside".equals(musicKey(COUNTRYSIDE))
                        && "music.underground".equals(musicKey(UNDERGROUND)) && "music.title".equals(musicKey(TITLE))
                        && "music.wilddeep".equals(musicKey(RG_ICE)));
        // Borders are 3 tiles thick with hysteresis: one step in keeps the old music.
        check.accept("ATM-037 a border is 3 tiles thick: one step in keeps the old music",
                settled(COUNTRYSIDE, 146, 640) == COUNTRYSIDE && settled(COUNTRYSIDE, 140, 640) == RG_LUMBRIDGE
                        && settled(RG_LUMBRIDGE, 149, 640) == RG_LUMBRIDGE
                        && settled(RG_LUMBRIDGE, 152, 640) == COUNTRYSIDE);
        // A teleport far from the old region changes it at once.
        check.accept("ATM-037 a teleport changes the music at once",
                settled(RG_LUMBRIDGE, 130, 500) == RG_VARROCK);
        // Beds by region.
        check.accept("ATM-038 beds by region",
                "grass".equals(bedOf(COUNTRYSIDE)) && "desert".equals(bedOf(RG_DESERT))
                        && "snow".equals(bedOf(RG_WHITE_WOLF)) && "jungle".equals(bedOf(RG_JUNGLE))
                        && "cave".equals(bedOf(UNDERGROUND)) && "wilddeep".equals(bedOf(RG_WILD_DEEP))
                        && "wildlow".equals(bedOf(RG_WILD_LOW)));
        check.accept("ATM-038 a terrain bed is full within a tile and gone at 6",
                ruleWeight(0) == 1 && ruleWeight(1) == 1 && ruleWeight(6) == 0
                        && ruleWeight(3) > 0.2 && ruleWeight(3) < 0.8);
        // A single zero in the middle of a capped grid; 10 tiles away reads the cap NEAR.
        int[] d = new int[N * N];
        Arrays.fill(d, NEAR);
        d[50 * N + 50] = 0;
        chamfer(d);
        check.accept("ATM-038 the terrain distance is Chebyshev both ways",
                d[50 * N + 53] == 3 && d[47 * N + 47] == 3
                        && d[53 * N + 49] == 3 && d[50 * N + 60] == NEAR);
        // Emitters: full within a third of the reach, silent at it.
        check.accept("ATM-042 emitters full within a third of the reach, silent at it",
                byDistance(1, 9) == 1 && byDistance(9, 9) == 0
                        && byDistance(6, 9) > 0 && byDistance(6, 9) < 1);
        // Thunder delay bands per flash type, and volume rising with nearness.
        Random r = new Random(1);
        // With a fixed seed, 200 draws per flash type must each land in their band.
        boolean inOrder = true;
        for (int i = 0; i < 200; i++) {
            long f1 = thunderDelayMs(0, r), f2 = thunderDelayMs(1, r);
            inOrder &= thunderDelayMs(2, r) < 500 && f2 >= 1500 && f2 < 3000 && f1 >= 3000 && f1 < 5000;
        }
        check.accept("ATM-040 thunder: F3 within 0.5 s, F2 1.5-3 s, F1 3-5 s",
                inOrder && THUNDER_VOL[0] < THUNDER_VOL[1]
                        && THUNDER_VOL[1] < THUNDER_VOL[2]);
        check.accept("ATM-073 thunder volume: F1 60%, F2 80%, F3 full",
                THUNDER_VOL[0] == 0.6f && THUNDER_VOL[1] == 0.8f
                        && THUNDER_VOL[2] == 1f);
        // Flashes: every scheduled thunder event in a severe slot shows as a flash.
        long[] times = new long[64];
        int[] types = new int[64];
        // Fixed slot, biome, storm type and time window; the window must yield more than five
        // events, and each must show a flash 10 ms after its time.
        int c = Weather.flashEvents(123456L, 0, 2, 74073599999L, 74074200000L, times, types);
        boolean seen = c > 5;
        for (int i = 0; i < c; i++) { seen &= Weather.flash(times[i] + 10, 123456L, 0, 2) > 0; }
        check.accept("ATM-040 every thunder event is a flash the light shows (" + c + " in a severe slot)", seen);
        // 20 log10(0.316) is about -10.006, within 0.05 of -10.
        check.accept("ATM-043 indoors is 10 dB down", Math.abs(Math.log10(INDOOR_GAIN) * 20 + 10) < 0.05);
        // Every loop key has a gain, and none is above 1.
        boolean gains = GAIN.length == GAIN_KEY.length;
        for (float g : GAIN) { gains &= g > 0 && g <= 1; }
        check.accept("ATM-038 a gain for every loop, none over 1", gains);
    }

    // --- atlas ---------------------------------------------------------------------------------------

    static final int COUNTRYSIDE = -1, UNDERGROUND = -2, TITLE = -3;
    /**
     * Region index used by oneShots for the haunted one-shot; it must match the index of the
     * Draynor Manor box in RECTS.
     */
    static final int DRAYNOR_MANOR = 7;
    // Region indices.
    private static final int RG_ICE = 0, RG_WILD_N = 1, RG_WILD_DEEP = 2, RG_WILD_LOW = 3,
            RG_VARROCK = 4, RG_EDGE = 5, RG_BARB = 6, RG_DRAYNOR = 8,
            RG_LUMBRIDGE = 9, RG_AL_KHARID = 10, RG_DESERT = 11, RG_FALADOR = 12, RG_PORT = 13,
            RG_TAVERLEY = 14, RG_WHITE_WOLF = 15, RG_ENTRANA = 16, RG_CATHERBY = 17, RG_SEERS = 18,
            RG_GNOMES = 19, RG_BRIMHAVEN = 20, RG_SHILO = 21, RG_JUNGLE = 22, RG_ARDOUGNE = 23,
            RG_YANILLE = 24;
    /**
     * REGION, REGION_MUSIC, REGION_BED and RECTS are parallel and indexed by region number, so an
     * entry must be added at the same position in all four.
     */
    static final String[] REGION = {
        "Ice Plateau", "North-wild addition", "Wilderness, deep", "Wilderness, low",
        "Varrock", "Edgeville", "Barbarian Village", "Draynor Manor", "Draynor", "Lumbridge",
        "Al Kharid", "Kharidian Desert", "Falador", "Port Sarim", "Taverley", "White Wolf Mountain",
        "Entrana", "Catherby", "Seers", "Gnome Stronghold", "Brimhaven", "Shilo Village", "Karamja",
        "Ardougne", "Yanille"};
    // Music track key per region.
    static final String[] REGION_MUSIC = {
        "wilddeep", "wilddeep", "wilddeep", "wildlow",
        "varrock", "edgeville", "barbarian", "draynor", "draynor", "lumbridge",
        "desert", "desert", "falador", "ports", "snow", "snow",
        "ports", "catherby", "catherby", "gnome", "karamja", "karamja", "karamja",
        "ardougne", "yanille"};
    // Terrain bed per region.
    static final String[] REGION_BED = {
        "snow", "wilddeep", "wilddeep", "wildlow",
        "grass", "grass", "grass", "grass", "grass", "grass",
        "desert", "desert", "grass", "grass", "grass", "snow",
        "grass", "grass", "grass", "grass", "jungle", "jungle", "jungle",
        "grass", "grass"};

    /**
     * The place-ranges as boxes: {x0, z0, x1, z1}. Order is priority - the first box that holds the
     * point wins, so earlier entries take precedence over later, broader ones. Outside every box:
     * countryside.
     */
    static final int[][][] RECTS = {
        {{315, 120, 335, 165}}, // RG_ICE
        {{120, 0, 311, 95}},    // RG_WILD_N
        {{0, 0, 335, 306}},     // RG_WILD_DEEP
        {{0, 307, 335, 426}},   // RG_WILD_LOW
        {{78, 490, 175, 537}, {92, 444, 150, 490}}, // RG_VARROCK
        {{198, 427, 229, 450}, {208, 451, 227, 472}}, // RG_EDGE
        {{209, 491, 247, 529}}, // RG_BARB
        {{198, 538, 226, 566}}, // DRAYNOR_MANOR
        {{210, 608, 233, 659}}, // RG_DRAYNOR
        {{108, 620, 147, 670}}, // RG_LUMBRIDGE
        {{48, 659, 96, 703}},   // RG_AL_KHARID
        {{45, 704, 185, 815}},  // RG_DESERT
        {{245, 531, 341, 583}}, // RG_FALADOR
        {{246, 621, 286, 670}}, // RG_PORT
        {{343, 454, 389, 512}}, // RG_TAVERLEY
        {{390, 428, 428, 492}}, // RG_WHITE_WOLF
        {{395, 525, 441, 573}}, // RG_ENTRANA
        {{415, 475, 456, 508}}, // RG_CATHERBY
        {{486, 438, 534, 482}}, // RG_SEERS
        {{673, 432, 751, 537}}, // RG_GNOMES
        {{435, 644, 477, 709}}, // RG_BRIMHAVEN
        {{384, 817, 430, 860}}, // RG_SHILO
        {{323, 644, 480, 908}}, // RG_JUNGLE
        {{500, 537, 600, 708}}, // RG_ARDOUGNE
        {{577, 741, 647, 767}}  // RG_YANILLE
    };

    /** The region under (x, z) on its plane, or COUNTRYSIDE outside every box, or UNDERGROUND. */
    static int region(int x, int worldZ) {
        // Each plane is 944 units deep in z; upper planes above 0 and below 3 are mapped back onto
        // plane-0 coordinates, so a building's upper floor shares its region.
        int floor = worldZ / 944;
        if (floor >= 3) { return UNDERGROUND; }
        int z = worldZ - floor * 944;
        for (int r = 0; r < RECTS.length; r++) {
            for (int[] b : RECTS[r]) {
                // Box bounds are inclusive on all four sides.
                if (x >= b[0] && x <= b[2] && z >= b[1] && z <= b[3]) { return r; }
            }
        }
        return COUNTRYSIDE;
    }

    /** Region -> music.<key> directory name. */
    static String musicKey(int region) {
        // Negative regions have fixed keys; any other value indexes REGION_MUSIC, so it must be a
        // valid region number.
        return region == TITLE ? "music.title" : region == UNDERGROUND ? "music.underground"
                : region == COUNTRYSIDE ? "music.countryside" : "music." + REGION_MUSIC[region];
    }

    /** Region -> bed key. */
    static String bedOf(int region) {
        // TITLE is not handled here and would index REGION_BED out of range; scan never passes it.
        return region == UNDERGROUND ? "cave" : region == COUNTRYSIDE ? "grass" : REGION_BED[region];
    }

    /** Hysteresis: a border is 3 tiles thick, so the current region holds until 3 tiles past it. */
    static int settled(int current, int x, int z) {
        // Hysteresis comes from probing 3 tiles in each of the four directions; if any probe is
        // still in the old region, the old region holds.
        int now = region(x, z);
        if (now == current) { return current; }
        for (int[] o : new int[][] {{HYSTERESIS, 0}, {-HYSTERESIS, 0}, {0, HYSTERESIS}, {0, -HYSTERESIS}}) {
            // A teleport lands far from the old region, so no probe reaches it and the change is
            // immediate.
            if (region(x + o[0], z + o[1]) == current) { return current; } // still inside the old place
        }
        return now;
    }

    // --- terrain fields ------------------------------------------------------------------------------
    // One pass over the loaded 96x96: a tile is "water" for the coast/river rule at overlay 2, swamp
    // at overlay 7, lava where Atmosphere.isLava says so.
    // Distance fields are two-pass chamfer distances, orthogonal 1 and diagonal 1, capped at NEAR.

    private static final int N = 96, NEAR = 7;
    /** 40 near water tiles = open water, 13x13 centred; fewer = a river or a pond, still on the map. */
    static final int SEA_TILES = 40;
    /**
     * Distance fields in tiles, row-major with z * N + x, capped at NEAR.
     */
    private static final int[] water = new int[N * N];
    private static final int[] swamp = new int[N * N];
    private static final int[] lava = new int[N * N];
    /**
     * Summed-area table of water tiles, read only by waterNear.
     */
    private static final int[] waterSum = new int[(N + 1) * (N + 1)];
    /**
     * Cache keys for fields; the MIN_VALUE start forces a build on the first scan.
     */
    private static int fieldBaseX = Integer.MIN_VALUE, fieldBaseZ = Integer.MIN_VALUE;
    private static Object fieldGrid; // the landscape grid the fields were last built from

    // --- loops and one-shots ---------------------------------------------------------------------------

    private static final Map<String, Voice> loops = new ConcurrentHashMap<>();
    /**
     * One generator shared by music picks, thunder delays, one-shot waits and pans.
     */
    private static final Random random = new Random();
    /**
     * Wall-clock time of the last scan, in milliseconds.
     */
    private static long lastScanMs;

    // --- thunder ---------------------------------------------------------------------------------------

    private static final long[] thunderAt = new long[16];
    private static final int[] thunderF = new int[16];
    private static int thunderN;
    /**
     * Scaled server time up to which flashes have already been queued.
     */
    private static long lastThunderCheck;
    /**
     * Output buffers that flashEvents fills with event times and flash types.
     */
    private static final long[] evT = new long[16];
    private static final int[] evF = new int[16];
    /**
     * Null until the first frame in game, so an entry sound fires only on a real crossing.
     */
    private static Boolean wasWild;

    // --- music state -----------------------------------------------------------------------------------

    private static int musicRegion = Integer.MIN_VALUE;
    private static Voice music;
    /**
     * Wall-clock time before which no new track starts; 0 while a track plays.
     */
    private static long quietUntil;
    /**
     * Last file played per music key, so startTrack can avoid repeating it.
     */
    private static final Map<String, String> lastTrack = new HashMap<>();
    private static String musicFile;

    // --- one-shots -------------------------------------------------------------------------------------

    private static final Map<String, Long> nextShot = new HashMap<>();

    // --- the want-set: loop key -> weight for this scan -----------------------------------------------

    private static final Map<String, Float> want = new HashMap<>();
    /**
     * Pan per emitter key for this scan, rebuilt with want.
     */
    private static final Map<String, Float> wantPan = new HashMap<>();

    /** Loudness trims per loop kind, on top of the loop channel's own volume. */
    static final String[] GAIN_KEY = {
        "bed.grass", "bed.night", "bed.desert", "bed.snow", "bed.jungle", "bed.wildlow", "bed.wilddeep",
        "bed.cave", "bed.coast", "bed.river", "bed.swamp", "bed.lava", "weather.rain", "weather.storm",
        "weather.snow", "weather.blizzard", "weather.sandstorm", "weather.ash", "emit.forge", "emit.fire",
        "emit.fountain", "emit.waterfall", "emit.tavern", "emit.bank"};
    /**
     * Loudness trim per key, matched by position to GAIN_KEY.
     */
    static final float[] GAIN = {
        0.45f, 0.45f, 0.50f, 0.50f, 0.55f, 0.45f, 0.50f,
        0.55f, 0.55f, 0.40f, 0.50f, 0.50f, 0.70f, 0.55f,
        0.45f, 0.75f, 0.75f, 0.45f, 0.60f, 0.50f, 0.50f,
        0.90f, 0.50f, 0.35f};

    /**
     * The loudness trim of a loop key from GAIN, or 1 for a key not in GAIN_KEY. The Ambient
     * channel volume and master are left to the mixer.
     */
    static float gain(String key) {
        for (int i = 0; i < GAIN_KEY.length; i++) {
            if (GAIN_KEY[i].equals(key)) { return GAIN[i]; }
        }
        return 1f;
    }

    /** Ambience emitters: object ids, or NPC ids where EMIT_NPC is set. */
    static final String[] EMIT_KEY = {"emit.forge", "emit.fire", "emit.fountain", "emit.waterfall", "emit.tavern", "emit.bank"};
    /**
     * Id lists matched by position to EMIT_KEY; EMIT_NPC says whether a list holds NPC ids or
     * object ids.
     */
    static final int[][] EMIT_IDS = {
        {50, 118, 1284, 1318},
        {97, 274, 11, 119, 491},
        {26, 86, 1130, 2},
        {461},
        {12, 44, 142, 150, 279, 306, 340, 382, 520, 529, 580, 841},
        {95, 268, 224, 540, 617}
    };
    /**
     * Only the tavern and bank kinds are matched against NPCs.
     */
    static final boolean[] EMIT_NPC = {false, false, false, false, true, true};
    /** Hearing distance per emitter class, in tiles. */
    static final int[] EMIT_REACH = {8, 5, 6, 18, 7, 5};

    /** Farm-animal one-shots and the NPC ids that make them. */
    static final String[] FARM_KEY = {"oneshot.cow", "oneshot.sheep", "oneshot.chicken"};
    /**
     * Matched by position to FARM_KEY.
     */
    static final int[][] FARM_IDS = {{6, 217}, {2}, {3, 91}}; // cows, sheep, chickens

    // --- volume rules ------------------------------------------------------------------------------

    /** Full within a third of the reach, silent at it. */
    static double byDistance(double tiles, int reach) {
        // For reach 9, a distance of 3 or less gives 1, 9 or more gives 0, and 6 gives smooth((9 -
        // 6) / 6) = smooth(0.5).
        return tiles <= reach / 3.0 ? 1 : tiles >= reach ? 0 : Weather.smooth(
                (reach - tiles) / (reach - reach / 3.0));
    }

    /** The terrain bed is full within a tile and silent from 6. */
    static double ruleWeight(int chebyshev) {
        // A distance of 3 gives smooth((6 - 3) / 5) = smooth(0.6); 0 and 1 give full weight, and 6
        // or more gives none.
        return chebyshev <= 1 ? 1 : chebyshev >= RULE_REACH ? 0
                : Weather.smooth((RULE_REACH - chebyshev) / (double) RULE_FADE);
    }

    /**
     * RULE_FADE is the span from the last full tile (1) to RULE_REACH (6), so the fraction reaches
     * 1 at distance 1.
     */
    static final int RULE_FADE = 5;
    static final int RULE_REACH = 6;

}
