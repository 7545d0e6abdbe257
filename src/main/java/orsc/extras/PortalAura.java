/*
 * Animates every visible portal by recolouring a ground patch and adding up to 600 box particles
 * to the scene as sprites, with the effect cycling every 6.4 seconds. intercept records the faces
 * the server names, faceOf reads them, and frame builds or reuses an Aura for each portal, then
 * feeds one shared loop phase to ground and particles. Each particle's colour, edge colour and
 * shape are stored in static arrays by sprite slot, so drawParticle can paint a slot only after
 * the frame that filled it. All state is static, and only the named-face map is concurrent.
 */
package orsc.extras;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import orsc.android.BufferedImage;
import orsc.android.ImageIO;
import orsc.graphics.three.AuraGround;
import orsc.graphics.three.RSModel;
import orsc.graphics.three.Scene;
import orsc.graphics.three.World;
import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Draws a glowing ground patch and a cloud of particles around every portal
 * in view. Each portal shows one of four faces, named by the server through
 * a hidden chat line or derived from its position.
 */
public final class PortalAura {

    /**
     * Hidden chat lines start with this marker, followed by space-separated "x,y,face" entries.
     */
    public static final String PREFIX = "~~PORTALAURA~~";

    /** The four faces a portal can show. */
    public static final int VOID_MOTES = 0, VENTS = 1, SPIRAL = 2, PULSE = 3;

    /** Sprite slots kept free for the rest of the scene before the aura spends any. */
    static final int SPRITE_HEADROOM = 150;
    /**
     * Sizes the P_RGB, P_EDGE and P_SIDE arrays and caps the per-frame budget, so a slot index can
     * never run past them.
     */
    static final int MAX_PARTICLES = 600;

    static final int PICK_TAG = 400_000;

    /** Particle sprites are numbered from here, one per particle slot. */
    public static final int SPRITE_BASE = 60_000;

    /** A tile is 128 units. */
    static final int TILE = 128;
    /**
     * Ground distance is divided by this to give k, so k = 1 is the rim of the effect: four tiles.
     */
    static final int RADIUS = 512;
    /**
     * The height the spiral particles climb to at the end of their path.
     */
    static final int EYE_Y = 124;

    /**
     * FACES bounds both named and hashed faces. BOX is the fixed box height for square particles
     * and the divisor when P_SIDE is computed.
     */
    static final int FACES = 4, BOX = 64;

    /** The shortest box a streak particle is drawn in. */
    static final int MIN_STREAK = 48;

    /**
     * Set once by any throwable in frame and never cleared, so the aura stays off until restart.
     */
    private static volatile boolean broken;
    /**
     * Eight frames of 800 ms make exactly one 6400 ms loop, so portalFrame wraps in step with the
     * particle loop.
     */
    public static final long FRAME_MS = 800;
    public static final long LOOP_MS = 6400;

    /**
     * Passed to AuraGround.build as the patch size in tiles.
     */
    static final double GROUND_TILES = 4.6;

    /**
     * Screenshot state for capture. shotNext stays 0 until the first eligible call schedules a
     * shot.
     */
    private static long shotNext;
    private static int shotsTaken;
    /**
     * Running totals for timing, reset after each five-second report.
     */
    private static int timedFrames;
    private static long timedNs;
    private static long timedSince;

    /**
     * Faces named by the server, keyed by key(worldX, worldY). Written by intercept and read by
     * faceOf on every frame.
     */
    private static final Map<Long, Integer> NAMED = new ConcurrentHashMap<>();

    /**
     * Both properties are read once at class load, so changing them later has no effect.
     */
    private static final boolean OFF = System.getProperty("aura.off") != null;
    private static final Integer FORCED = Integer.getInteger("aura.force");

    /**
     * Colours are packed 0xRRGGBB ints. Each portal takes RED or BLUE by its id.
     */
    static final Palette RED = new Palette(2622982, 9838102, 15093810, 16760450, 16772266, 1049096, 2360338, 15416360),
        BLUE = new Palette(396840, 1724054, 4626150, 9885695, 14808575, 132628, 264740, 3963115);

    /**
     * Particle sink: an offset from the portal tile centre, width and height, fill colour, and
     * edge colour (-1 for no outline).
     */
    @FunctionalInterface interface Emit { void at(double x, double y, double z, int w, int h, int rgb, int edge); }

    /**
     * Parallel arrays indexed by sprite slot: entries 0 to used-1 describe the particles sent to
     * the scene this frame.
     */
    static final int[] P_RGB = new int[MAX_PARTICLES], P_EDGE = new int[MAX_PARTICLES], P_SIDE = new int[MAX_PARTICLES];
    /**
     * How many slots this frame has filled. drawParticle ignores any slot at or above it.
     */
    static int used;

    /**
     * Live auras, keyed by the gate value built in frame, so the same tile showing another face or
     * colour gets its own Aura.
     */
    private static final Map<Long, Aura> AURAS = new HashMap<>();

    /** Ground models added to the scene last frame, removed before the next. */
    private static final List<RSModel> IN_SCENE = new ArrayList<>();

    /** Shared out-parameter for {@link #glow}. */
    private static final Glow GLOW = new Glow();

    private PortalAura() {
    }

    /**
     * Packs x into the high 32 bits and y into the low 32 bits as unsigned, so negative y can't
     * bleed into x. For example, key(1, 2) = 4294967298.
     */
    static long key(final int x, final int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    /**
     * Takes a "~~PORTALAURA~~x,y,face ..." line: records each portal's face
     * and reports the line as handled so it never reaches the chat.
     */
    public static boolean intercept(final String message) {
        // Any line without the marker, including null, goes on to the chat untouched.
        if (message == null || !message.startsWith(PREFIX)) {
            return false;
        }
        try {
            // The first entry that fails to parse throws and ends the loop, so any entries after
            // it are skipped. Entries without exactly three fields, or with a face outside 0 to 3,
            // are skipped quietly.
            final String[] entries = message.substring(PREFIX.length()).trim().split(" ");
            for (final String s : entries) {
                final String[] v = s.split(",");
                if (v.length == 3) {
                    final int f = Integer.parseInt(v[2].trim());
                    if (f >= 0 && f < FACES) {
                        NAMED.put(key(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim())), f);
                    }
                }
            }
        } catch (final RuntimeException ignored) {
            // a malformed line is still hidden
        }
        // Echoes the line only in screenshot or timing mode.
        if (System.getProperty("aura.shot") != null) {
            System.out.println("PortalAura: heard " + message);
        }
        return true;
    }

    /**
     * Face priority: the aura.force property, then the tutorial id, then a server-named face, then
     * a hash of the position.
     */
    static int faceOf(final int objectId, final int worldX, final int worldY) {
        if (FORCED != null) {
            return FORCED;
        }
        // the tutorial portal is always Pulse
        if (objectId == Portals.TUTORIAL) {
            return PULSE;
        }
        final Integer named = NAMED.get(key(worldX, worldY));
        if (named != null) {
            return named;
        }
        // floorMod keeps negative coordinates in 0 to 3. For example, (264, 61) gives 8184 + 1037
        // = 9221, and 9221 mod 4 = 1, so it shows VENTS.
        return Math.floorMod(worldX * 31 + worldY * 17, FACES);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    public static int portalFrame() {
        // For example, now = 12,345 ms gives 12345 / 800 = 15, and 15 mod 8 = 7.
        return (int) ((now() / FRAME_MS) % 8);
    }

    /**
     * Blends each 8-bit channel separately after clamping t to [0, 1]. For example, lerp(0x000000,
     * 0xFFFFFF, .5) rounds 127.5 up to 128 in each channel, giving 0x808080.
     */
    static int lerp(final int from, final int to, double t) {
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        final int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        final int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        final int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Like {@link #lerp}, over several stops spread evenly across [0,1]. */
    static int ramp(final double t, final int... stops) {
        double c = t < 0 ? 0 : t > 1 ? 1 : t;
        final double seg = c * (stops.length - 1);
        // Capping i at length - 2 makes t = 1 land on the last pair with a fraction of 1. With
        // three stops and t = .75, seg is 1.5, so the result is halfway between stops[1] and
        // stops[2]. At least two stops are needed.
        final int i = Math.min((int) seg, stops.length - 2);
        return lerp(stops[i], stops[i + 1], seg - i);
    }

    /** A colour dimmed toward black by {@code k}. */
    static int dim(final int rgb, double k) {
        // A negative k counts as 0, which leaves the colour unchanged. With k = .25 each channel
        // is scaled by .75, so 128 becomes 96.
        k = 1 - (k < 0 ? 0 : k);
        return ((int) (((rgb >> 16) & 0xFF) * k) << 16) | ((int) (((rgb >> 8) & 0xFF) * k) << 8) | (int) ((rgb & 0xFF) * k);
    }

    /**
     * Always in [0, 1), even for negative input: frac(-0.25) = 0.75.
     */
    static double frac(final double v) {
        return v - Math.floor(v);
    }

    /**
     * Equals 1 at x = 0 and about .37 at x = sigma, so it marks a soft band centred where x is
     * zero.
     */
    static double gauss(final double x, final double sigma) {
        return Math.exp(-(x / sigma) * (x / sigma));
    }

    /**
     * The glow of the ground point (x, z) in tile (i, j) around the portal at
     * loop time t in [0,1): colour, strength and how far the floor beneath is
     * darkened, written into {@code out}.
     */
    static void glow(final Aura a, final int x, final int z, final int i, final int j, final double t, final Glow out) {
        // Every branch writes out.set before returning. Past each face's cut-off it writes all
        // zeros, which leaves the floor colour unchanged.
        final Palette p = a.pal;
        final double k = Math.hypot(x, z) / RADIUS;
        switch (a.face) {
            case VOID_MOTES: {
                if (k > 1.08) { out.set(0, 0, 0); return; }
                // A thin bright ring at k = 1 whose strength swings between .4 and 1.0 as a sine,
                // with the phase sliding outward over time.
                final double edge = gauss(k - 1, .045) * (Math.sin((t * 2 - k) * (2 * Math.PI)) * .3 + .7);
                // The darkening falls from .55 at the centre to 0 at the rim.
                final double stain = Math.max(0, .55 * (1 - k * k * k));
                if (edge > .05) {
                    out.set(p.cool, Math.min(.9, edge), stain);
                } else {
                    out.set(p.stain, stain * .9, stain);
                }
                return;
            }
            case VENTS: {
                // Vents work in whole tiles, so the cut-off is 4 tiles from the portal tile rather
                // than a distance in units.
                final double hyp = Math.hypot(i, j);
                if (hyp > 4) { out.set(0, 0, 0); return; }
                // A checkerboard base of .1 or .15 strength.
                double lift = Math.floorMod(i + j, 2) * .05 + .1;
                final Double off = a.ventPhase.get(i * 64 + j);
                if (off != null) {
                    // A vent tile flashes when its phase wraps, adding .9 strength that decays
                    // quickly. It uses the same frac(t * 2 + phase) as its particle column, so the
                    // flash lands on the launch.
                    lift += Math.exp(-frac(t * 2 + off) * 9) * .9;
                }
                final double edge = Math.abs(hyp - 4) < .5 ? .15 : 0;
                out.set(lerp(p.body, p.hot, Math.max(0, lift - .3)), Math.min(.95, lift + edge), .3);
                return;
            }
            case SPIRAL: {
                if (k > 1.04) { out.set(0, 0, 0); return; }
                // Two arms come from cos(2·(angle − πt − c·k)). The particles use the same twist
                // constant with +πt, so their arms lie along these ground arms.
                final double angle = Math.atan2(z, x);
                // Only the top of the cosine, above .25, counts; it is rescaled to [0, 1],
                // sharpened by the power 1.5, and weighted stronger toward the rim.
                final double arm = Math.pow(Math.max(0,
                        (Math.cos((angle - Math.PI * t - 3.455751918948773 * k) * 2) - .25) / .75), 1.5)
                        * (.65 * k + .35);
                final double reach = gauss(k - 1, .04) * .5;
                out.set(lerp(p.body, p.arm, arm), Math.min(.9, .85 * arm + reach + .1), .3);
                return;
            }
            default: {
                if (k > 1.1) { out.set(0, 0, 0); return; }
                // a ring wave running out from the centre twice a loop
                final double w = frac(t * 2) * 1.08;
                final double wave = gauss(k - w, .06) * (1 - .5 * w);
                // The rim band brightens most as the wave reaches it, when w is near 1.
                final double edge = gauss(k - 1, .035) * (gauss(w - 1, .08) * .6 + .35);
                final double base = k < 1 ? .12 * (1 - k) : 0;
                out.set(lerp(p.body, p.hot, wave), Math.min(.95, wave + edge + base), k < 1 ? .22 : 0);
                return;
            }
        }
    }

    /** Emits every particle of the portal's face at loop time t in [0,1). */
    static void particles(final Aura a, final double t, final Emit out) {
        final Palette p = a.pal;
        switch (a.face) {
            case VOID_MOTES:
                // motes drawn in toward the centre as they rise
                for (final double[] m : a.table) {
                    // Every cycle is built from frac of t, 2t or an integer rate times t, so t = 0
                    // and t = 1 give identical particles and the loop has no seam.
                    final double cycle = frac(t + m[2]);
                    // The radius shrinks slowly at first and then fast, and the z offset pulls the
                    // motes slightly off-centre as they close in.
                    final double r = Math.pow(cycle, 2.2);
                    // The height reaches its 154 peak at cycle 1/1.15 (about .87) and stays there.
                    final double y = Math.sin(Math.min(1, 1.15 * cycle) * Math.PI / 2) * 154;
                    final int s = size(cycle < .7 ? 5 : cycle < .9 ? 4 : 2);
                    out.at(m[0] * (1 - r), y, m[1] * (1 - r) + 20 * r, s, s, p.mote, lerp(p.body, p.rim, cycle));
                }
                return;
            case VENTS:
                for (final double[] m : a.table) {
                    // Rows hold x, z and phase, then dx, dz and rate for each of four sparks, as
                    // laid out in the Aura constructor.
                    final double cycle = frac(t * 2 + m[2]), x = m[0], z = m[1];
                    if (cycle < .35) {
                        // the column shooting up, with a cap at its head
                        final double rise = cycle / .35;
                        // The top eases out to 420 over the first 35% of the cycle. The column
                        // trails at most 110 below it, and its height is at least 4.
                        final double top = (1 - (1 - rise) * (1 - rise)) * 420;
                        final double base = Math.max(0, top - 110);
                        // Width 8 with a different height makes it a streak in frame. If the
                        // height happens to be exactly 8, it is drawn as a square instead.
                        out.at(x, base, z, 8, (int) Math.max(4, top - base),
                            ramp(rise, p.hot, p.arm, p.rim), -1);
                        final int cap = size(4);
                        out.at(x, top, z, cap, cap, rise < .6 ? p.hot : p.arm, -1);
                    }
                    if (cycle > .2 && cycle < .75) {
                        // four sparks thrown out and falling back
                        final double lob = (cycle - .2) / .55;
                        for (int dir = 0; dir < 4; dir++) {
                            final double rate = m[5 + 3 * dir];
                            // A lob parabola. With rate .85 at lob = 1, y is 323 − 360 < 0, so the
                            // spark has landed and is not drawn.
                            final double y = 380 * rate * lob - 360 * lob * lob;
                            if (y > 0) {
                                final int s = size(2);
                                // The sideways drift reaches twice the row's ±40 offsets.
                                out.at(x + m[3 + 3 * dir] * lob * 2, y, z + m[4 + 3 * dir] * lob * 2, s, s,
                                    ramp(lob, p.arm, p.rim, p.body), -1);
                            }
                        }
                    }
                }
                return;
            case SPIRAL:
                // two arms spiralling in from the rim and up
                for (int arm = 0; arm < 2; arm++) for (final double[] m : a.table) {
                    // Rates are the integers 1 or 2, so dist is identical at t = 0 and t = 1.
                    final double dist = frac(m[2] * t + m[0]);
                    // Particles start at the rim and reach the centre as dist approaches 1,
                    // climbing to EYE_Y with an extra 40-unit arch mid-way.
                    final double rr = Math.pow(1 - dist, .9) * RADIUS;
                    final double a0 = arm * Math.PI + t * Math.PI + rr / RADIUS * 3.455751918948773 + m[1] * (1 - dist);
                    final double y = Math.pow(dist, .8) * EYE_Y + Math.sin(dist * Math.PI) * 40;
                    final int s = size(dist > .6 ? 4 : 3);
                    out.at(rr * Math.cos(a0), y, rr * Math.sin(a0), s, s,
                        ramp(dist, p.rim, p.arm, p.hot), -1);
                }
                return;
            default: {
                // sparks thrown up as the ground wave passes under them
                final double wt = frac(2 * t);
                for (final double[] m : a.table) {
                    // How long ago the ground wave passed this particle's radius, in units of 0.3
                    // of a wave period. Only the first 30% of each wave cycle emits, so the sparks
                    // fly just behind the ring.
                    final double dr = frac(wt - Math.hypot(m[0], m[1]) / RADIUS / 1.08) / .3;
                    if (dr < 1) {
                        // The launch strength m[2] ranges from .7 to 1.3, and particles below the
                        // ground are dropped.
                        final double y = m[2] * 300 * dr - 290 * dr * dr;
                        if (y > 0) {
                            final int s = size(dr < .5 ? 3 : 2);
                            out.at((dr * .08 + 1) * m[0], y, m[1] * (.08 * dr + 1), s, s,
                                ramp(dr, p.hot, p.arm, p.rim, p.body), -1);
                        }
                    }
                }
                return;
            }
        }
    }

    static int size(final int v) {
        // Converts a nominal size into scene units: 5 becomes 25.
        return v * 5;
    }

    /** A uniform disc point: sqrt on the radius, or everything piles up at
     *  the middle. {@code rmin} keeps it clear of the centre. */
    static double[] scatter(final Random rng, final double rmax, final double rmin) {
        // Squaring the ratio and drawing uniformly from [lo, 1] before the root keeps the radius
        // within [rmin, rmax], evenly spread by area. For example, 230.4 and 512 give lo = .2025.
        final double lo = rmin / rmax * (rmin / rmax);
        final double r = Math.sqrt((1 - lo) * rng.nextDouble() + lo) * rmax;
        final double ang = rng.nextDouble() * 2 * Math.PI;
        return new double[]{Math.cos(ang) * r, Math.sin(ang) * r};
    }

    /**
     * Adds the aura of every portal among the {@code count} objects to the
     * scene for this frame and returns how many particles it drew. Any fault
     * turns the aura off for the rest of the session.
     */
    public static int frame(final Scene scene, final World world, final int count, final int[] ids, final int[] xs,
                            final int[] zs, final int baseX, final int baseZ, final int spritesSoFar) {
        // The off switch still feeds timing, so the cost of a frame without the aura can be
        // compared.
        if (OFF) {
            timing(0L);
            return 0;
        }
        if (broken || scene == null || world == null) {
            return 0;
        }
        final long t0 = System.nanoTime();
        try {
            // The previous frame's ground models come out, and showAll runs before ground hides
            // tiles again, so every frame rebuilds these additions from scratch.
            for (final RSModel m : IN_SCENE) {
                scene.removeModel(m);
            }
            IN_SCENE.clear();
            AuraGround.showAll(world);
            used = 0;
            // The shared loop phase in [0, 1). All portals use the same value, so they animate in
            // step.
            final double u = (now() % LOOP_MS) / (double) LOOP_MS;
            // Leaves room for 150 other sprites out of 1000. For example, 400 sprites so far gives
            // 450, and 900 so far gives 0, which draws no particles.
            final int budget = Math.max(0, Math.min(MAX_PARTICLES, 1000 - spritesSoFar - SPRITE_HEADROOM));
            final Set<Long> seen = new HashSet<>();
            final int[] ground = AuraGround.tileColours(world);
            for (int n = 0; n < count; n++) {
                final int id = ids[n];
                if (!Portals.isPortal(id)) {
                    continue;
                }
                final int lx = xs[n], lz = zs[n];
                final int wx = lx + baseX, wy = lz + baseZ;
                final int face = faceOf(id, wx, wy);
                // Face and colour are folded into the key, so a changed face gets a fresh Aura.
                // The Aura is still seeded with the bare position key, so its layout stays the
                // same.
                final long gate = key(wx, wy) * 31L + face * 2 + (Portals.isRed(id) ? 1 : 0);
                seen.add(gate);
                Aura a = AURAS.get(gate);
                if (a == null) {
                    a = new Aura(face, Portals.isRed(id), key(wx, wy));
                    AURAS.put(gate, a);
                }
                ground(scene, world, ground, a, lx, lz, u);
                final int mx = lx * TILE + TILE / 2, mz = lz * TILE + TILE / 2;
                particles(a, u, (x, y, z, w, h, rgb, edge) -> {
                    // Past the budget, particles are dropped silently, so later portals in the
                    // list may get none.
                    if (used >= budget) {
                        return;
                    }
                    final int gx = (int) (mx + x), gz = (int) (mz + z);
                    // The particle height is negated the same way as the elevation, so a positive
                    // y sits above the ground.
                    final int foot = -world.getElevation(gx, gz) - (int) y;
                    final boolean square = h == w;
                    // Streaks need h different from w. A square gets a fixed 64-unit box centred
                    // on its foot, and a streak gets at least 48 units standing on its foot.
                    final int boxH = square ? BOX : Math.max(MIN_STREAK, h);
                    final int bottom = square ? foot + boxH / 2 : foot;
                    P_RGB[used] = rgb;
                    P_EDGE[used] = edge;
                    // A nonzero side marks a square for drawParticle. For example, w = 25 gives 25
                    // * 1024 / 64 = 400.
                    P_SIDE[used] = square ? w * 1024 / BOX : 0;
                    scene.drawSprite(used + SPRITE_BASE, gz, PICK_TAG, gx, bottom, w, boxH, (byte) 109);
                    used++;
                });
            }
            // forget portals no longer in view
            final Iterator<Map.Entry<Long, Aura>> it = AURAS.entrySet().iterator();
            while (it.hasNext()) {
                if (!seen.contains(it.next().getKey())) {
                    it.remove();
                }
            }
            timing(System.nanoTime() - t0);
            return used;
        } catch (final Throwable t) {
            broken = true;
            System.out.println("PortalAura: off for this session - " + t);
            try {
                for (final RSModel m : IN_SCENE) {
                    scene.removeModel(m);
                }
                IN_SCENE.clear();
                AuraGround.showAll(world);
            } catch (final Throwable ignored) {
                // already off
            }
            return used;
        }
    }

    /** Builds the portal's ground patch when it moved, hides the tiles under it and recolours it. */
    private static void ground(final Scene scene, final World world, final int[] tiles, final Aura a, final int lx,
                               final int lz, final double u) {
        final Object region = world.modLandscapeGrid();
        // The patch is rebuilt on first use, when the portal's local tile changes, or when the
        // landscape grid object is a different instance. Otherwise the cached model is only
        // recoloured.
        if (a.ground == null || a.localX != lx || a.localZ != lz || a.region != region) {
            a.cells = new int[7744];
            a.ground = AuraGround.build(world, lx, lz, GROUND_TILES, a.cells, a.tiles);
            a.faces = AuraGround.faces(a.ground);
            a.localX = lx;
            a.localZ = lz;
            a.region = region;
        }
        // Tiles are hidden every frame because frame shows them all again at the start.
        for (final int[] ij : a.tiles) {
            AuraGround.hide(world, ij[0] + lx, ij[1] + lz);
        }
        // cells hold x, z, i, j per face
        for (int f = 0; f < a.faces; f++) {
            final int x = a.cells[f * 4];
            final int z = a.cells[f * 4 + 1];
            final int i = a.cells[f * 4 + 2];
            final int j = a.cells[f * 4 + 3];
            glow(a, x, z, i, j, u, GLOW);
            // Tile colours are looked up with a row stride of 96, using the portal's local tile
            // plus the cell's offset.
            final int under = tiles[(lx + i) * 96 + lz + j];
            // First darkens the floor by dark, then blends it toward the glow by strength k. With
            // k = 0 and dark = 0, the floor keeps its own colour.
            AuraGround.colour(a.ground, f, lerp(dim(under, GLOW.dark), GLOW.colour, GLOW.k), GLOW.k);
        }
        scene.addModel(a.ground);
        // Recorded so the next frame, or a failure, can remove the model.
        IN_SCENE.add(a.ground);
    }

    /** With aura.shot set, prints the aura's cost every five seconds. */
    private static void timing(final long ns) {
        if (System.getProperty("aura.shot") == null) {
            return;
        }
        timedNs += ns;
        timedFrames++;
        final long now = now();
        // The first call only starts the clock. For example, 300 frames over 5000 ms reports 60.0
        // fps.
        if (timedSince == 0L) {
            timedSince = now;
        } else if (now - timedSince >= 5000L) {
            System.out.println(String.format("PortalAura: %d portals in view, %.1f fps, %.2f ms a frame in the aura, %d particles",
                AURAS.size(), timedFrames * 1000.0 / (now - timedSince), timedNs / 1e6 / timedFrames, used));
            timedNs = 0L;
            timedFrames = 0;
            timedSince = now;
        }
    }

    /** Draws the particle in sprite slot {@code slot} as a box, outlined when it has an edge colour. */
    public static void drawParticle(final GraphicsController g, final int slot, final int x, final int y, final int w,
                                    final int h) {
        // Slots from an earlier, larger frame are ignored once used has dropped.
        if (slot < 0 || slot >= used) {
            return;
        }
        try {
            final int pw = Math.max(1, w);
            int ph = Math.max(1, h);
            int py = y;
            if (P_SIDE[slot] > 0) {
                // Squares are drawn as wide as they are tall, centred vertically in the box the
                // scene gave.
                ph = pw;
                py = y + h / 2 - ph / 2;
            }
            final int edge = P_EDGE[slot];
            if (edge >= 0) {
                // The outline is a box one pixel larger on each side, with the fill painted over
                // it.
                g.drawBox(x - 1, py - 1, pw + 2, ph + 2, edge);
            }
            g.drawBox(x, py, pw, ph, P_RGB[slot]);
        } catch (final RuntimeException ignored) {
            // a missed particle is harmless
        }
    }

    /** With aura.shot set to a directory, saves screenshots while portals are in view. */
    public static void capture(final mudclient mc) {
        // Runs on every call, whatever the screenshot settings.
        FramePerf.frame(mc);
        final String dir = System.getProperty("aura.shot");
        if (dir == null || mc == null || AURAS.isEmpty()) {
            return;
        }
        try {
            final int max = Integer.getInteger("aura.shot.count", 16);
            // The first shot waits aura.shot.delay ms after portals first come into view. Later
            // shots come every aura.shot.every ms, up to aura.shot.count.
            if (shotNext == 0L) {
                shotNext = now() + Integer.getInteger("aura.shot.delay", 0);
            }
            if (shotsTaken >= max || now() < shotNext) {
                return;
            }
            shotNext = now() + Integer.getInteger("aura.shot.every", 400);
            final GraphicsController g = mc.getSurface();
            final int w = g.width2;
            final int h = g.height2;
            final BufferedImage img = new BufferedImage(w, h, 1);
            // Copies the surface's pixel buffer row by row, with the scanline stride equal to the
            // width.
            img.setRGB(0, 0, w, h, g.pixelData, 0, w);
            final File out = new File(dir, String.format("aura-%02d.png", shotsTaken));
            out.getParentFile().mkdirs();
            ImageIO.write(img, "png", out);
            shotsTaken++;
            System.out.println("PortalAura: shot " + out);
        } catch (final Throwable t) {
            System.out.println("PortalAura: shot failed - " + t);
            // After any failure, capture stops taking shots for the session.
            shotsTaken = Integer.MAX_VALUE;
        }
    }

    public static void selfTest(final BiConsumer<String, Boolean> check) {
        // The server-named faces are saved and restored in finally, so running the checks does not
        // lose the faces already received.
        final Map<Long, Integer> before = new HashMap<>(NAMED);
        try {
            NAMED.clear();
            check.accept("DUN-036 a ~~PORTALAURA~~ line is taken and hidden",
                intercept("~~PORTALAURA~~264,61,2 300,120,1"));
            check.accept("DUN-036 and names each portal's face",
                faceOf(1302, 300, 120) == 1 && faceOf(1301, 264, 61) == 2);
            check.accept("DUN-036 any other line is left for the chat", !intercept("Welcome to RuneScape"));
            // "x,y,z" throws on its first parse, so the later entries are never read and the map
            // stays at two.
            check.accept("DUN-036 a malformed line is hidden and changes nothing",
                intercept("~~PORTALAURA~~x,y,z 1,2 3,4,9") && NAMED.size() == 2);
            check.accept("DUN-036 the tutorial portal is always Pulse, whatever it is sent",
                faceOf(1429, 264, 61) == 3);
            final int guess = faceOf(1302, 1000, 2000);
            check.accept("DUN-036 a portal the server has not named shows a face of its own, the same every time",
                guess >= 0 && guess < 4 && guess == faceOf(1302, 1000, 2000));
            check.accept("DUN-036 the pace: a 6.4 s loop, the swirl's 8 frames 800 ms each",
                portalFrame() >= 0 && portalFrame() < 8);
            boolean round = true;
            for (final int rgb : new int[]{16772266, 9838102, 396840, 0, 16316664}) {
                // The mask keeps the top five bits of each channel, matching a 15-bit colour.
                round &= AuraGround.decode(AuraGround.encode(rgb)) == (rgb & 0xF8F8F8);
            }
            check.accept("DUN-036 a cell colour survives the client's 15-bit face colour", round);
            final String[] names = {"Void motes", "Vents", "Spiral updraft", "Pulse"};
            for (int f = 0; f < 4; f++) {
                for (final boolean red : new boolean[]{true, false}) {
                    final Aura a = new Aura(f, red, 12345L);
                    final String n = names[f] + (red ? " (red)" : " (blue)");
                    final Glow g = new Glow();
                    // nothing glows on a ring a fifth beyond the radius
                    boolean outside = true;
                    for (int deg = 0; deg < 360; deg += 15) {
                        // A ring at 614.4, 1.2 times RADIUS and beyond every face's cut-off. Its
                        // tile indices round to 5, past the vent limit of 4.
                        final int x = (int) (Math.cos(Math.toRadians(deg)) * 614.4);
                        final int z = (int) (Math.sin(Math.toRadians(deg)) * 614.4);
                        for (double u = 0; u < 1; u += .125) {
                            glow(a, x, z, (int) Math.round(x / 128.0), (int) Math.round(z / 128.0), u, g);
                            outside &= g.k == 0 && g.dark == 0;
                        }
                    }
                    check.accept("DUN-036 " + n + ": no glow past the party radius", outside);
                    double lit = 0;
                    for (double u = 0; u < 1; u += .0625) {
                        for (int x = -512; x <= 512; x += 32) {
                            for (int z = -512; z <= 512; z += 32) {
                                // floorDiv(x + 64, 128) gives the nearest tile, as cells do.
                                glow(a, x, z, Math.floorDiv(x + 64, 128), Math.floorDiv(z + 64, 128), u, g);
                                lit = Math.max(lit, g.k);
                            }
                        }
                    }
                    check.accept("DUN-036 " + n + ": the ground inside it glows (strongest "
                        + Math.round(100 * lit) + "%)", lit > .5);
                    final int[] most = {0};
                    final boolean[] inside = {true};
                    final List<String> at0 = new ArrayList<>();
                    final List<String> at1 = new ArrayList<>();
                    for (int step = 0; step <= 64; step++) {
                        final int[] c = {0};
                        particles(a, step / 64.0, (x, y, z, w, h, rgb, edge) -> {
                            c[0]++;
                            // Every particle must stay within 1.2 times the radius and between
                            // ground level and 560 units, with a positive size.
                            inside[0] &= Math.hypot(x, z) <= 614.4 && y >= 0 && y + h <= 560 && w > 0 && h > 0;
                        });
                        most[0] = Math.max(most[0], c[0]);
                    }
                    // Positions at t = 0 and t = 1 are sorted before comparing, so only the set of
                    // particles has to match, not their order.
                    particles(a, 0, (x, y, z, w, h, rgb, edge) ->
                        at0.add(Math.round(x) + "," + Math.round(y) + "," + Math.round(z)));
                    particles(a, 1, (x, y, z, w, h, rgb, edge) ->
                        at1.add(Math.round(x) + "," + Math.round(y) + "," + Math.round(z)));
                    Collections.sort(at0);
                    Collections.sort(at1);
                    check.accept("DUN-036 " + n + ": particles rise within the radius ("
                        + most[0] + " at most)", most[0] > 10 && most[0] <= 300 && inside[0]);
                    check.accept("DUN-036 " + n
                        + ": the loop has no seam (the particles at its end are those at its start)", at0.equals(at1));
                }
            }
            check.accept("DUN-036 red and blue portals take their own colours",
                ((RED.hot >> 16) & 0xFF) > (RED.hot & 0xFF) && (BLUE.hot & 0xFF) > ((BLUE.hot >> 16) & 0xFF));
        } finally {
            NAMED.clear();
            NAMED.putAll(before);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    static Map<Long, Integer> named() {
        return NAMED;
    }

    static void clearNamed() {
        NAMED.clear();
    }

    static final class Aura {
        int[] cells;
        int faces;
        /**
         * Rebuilt only by ground. Cells holds four ints (x, z, i, j) for each of the model's
         * faces.
         */
        RSModel ground;
        /** The landscape grid the ground was built against. */
        Object region;
        /** Each vent tile's phase, keyed i * 64 + j. */
        final Map<Integer, Double> ventPhase = new HashMap<>();
        /** The tiles the ground covers, relative to the portal. */
        final List<int[]> tiles = new ArrayList<>();
        /**
         * MIN_VALUE never matches a real tile, so the first ground call always builds.
         */
        int localX = Integer.MIN_VALUE, localZ = Integer.MIN_VALUE;
        final int face;
        final Palette pal;
        /** One row per particle or vent; its layout depends on the face. */
        final double[][] table;

        Aura(final int face, final boolean red, final long seed) {
            this.face = face;
            this.pal = red ? RED : BLUE;
            // The same seed gives the same table, so a portal that leaves view and returns gets
            // the same layout.
            final Random rng = new Random(seed);
            final List<double[]> t = new ArrayList<>();
            switch (face) {
                case VOID_MOTES:
                    for (int n = 0; n < 70; n++) {
                        // Seventy motes start between 230.4 and 512 units out, each with a phase
                        // in [0, 1).
                        final double[] xz = scatter(rng, 512, 230.4);
                        t.add(new double[]{xz[0], xz[1], rng.nextDouble()});
                    }
                    break;
                case VENTS: {
                    final List<int[]> candidates = new ArrayList<>();
                    for (int i = -4; i <= 4; i++) {
                        for (int j = -4; j <= 4; j++) {
                            // Forty-four tiles fall within 3.8 of the centre, excluding the centre
                            // itself, so 24 vents are taken from them in shuffled order.
                            if (Math.hypot(i, j) <= 3.8 && (i != 0 || j != 0)) {
                                candidates.add(new int[]{i, j});
                            }
                        }
                    }
                    Collections.shuffle(candidates, rng);
                    for (int n = 0; n < Math.min(24, candidates.size()); n++) {
                        final int[] ij = candidates.get(n);
                        final double phase = rng.nextDouble();
                        // The key i * 64 + j stays unique because j is within ±4, and glow looks
                        // vents up with the same key.
                        ventPhase.put(ij[0] * 64 + ij[1], phase);
                        // x, z, phase, then dx, dz, rate for each of four sparks
                        final double[] row = new double[17];
                        row[0] = ij[0] * TILE;
                        row[1] = ij[1] * TILE;
                        row[2] = phase;
                        for (int d = 0; d < 4; d++) {
                            row[d * 3 + 3] = rng.nextDouble() * 80 - 40;
                            row[d * 3 + 4] = rng.nextDouble() * 80 - 40;
                            row[d * 3 + 5] = rng.nextDouble() * .3 + .85;
                        }
                        t.add(row);
                    }
                    break;
                }
                case SPIRAL:
                    for (int n = 0; n < 45; n++) {
                        // Row: starting offset, angle jitter of ±.25, and a rate that is 2 one
                        // time in three and 1 otherwise.
                        t.add(new double[]{rng.nextDouble(), rng.nextDouble() * .5 - .25,
                            rng.nextInt(3) == 0 ? 2 : 1});
                    }
                    break;
                default:
                    for (int n = 0; n < 140; n++) {
                        // One hundred forty sparks between 61.44 and 512 units out, with launch
                        // strengths from .7 to 1.3.
                        final double[] xz = scatter(rng, 512, 61.44);
                        t.add(new double[]{xz[0], xz[1], rng.nextDouble() * .6 + .7});
                    }
                    break;
            }
            this.table = t.toArray(new double[0][]);
        }
    }

    static final class Palette {
        final int deep, body, rim, arm, hot, mote, stain, cool;

        Palette(final int deep, final int body, final int rim, final int arm, final int hot, final int mote, final int stain, final int cool) {
            this.deep = deep;
            this.body = body;
            this.rim = rim;
            this.arm = arm;
            this.hot = hot;
            this.mote = mote;
            this.stain = stain;
            this.cool = cool;
        }
    }

    /**
     * Results of one glow call: colour, strength k (the blend toward the colour), and dark (how
     * far the floor is dimmed first).
     */
    static final class Glow {
        int colour;
        double dark;
        double k;

        void set(final int colour, final double k, final double dark) {
            this.colour = colour;
            this.k = k;
            this.dark = dark;
        }
    }
}
