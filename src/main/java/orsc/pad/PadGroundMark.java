/*
 * Draws a ground marker for gamepad movement, made of a fading arc with an arrow tip around the
 * local player and a pulsing highlight on the tile being walked to. feed() records stick state
 * each frame, and strength() and noteStep() turn that into fade levels. Each frame, face() is
 * called with entities as they are drawn. On the local player it plans a list of pixel indexes,
 * colours and alphas, then uses watch()/covered() snapshots to flag planned pixels that later
 * drawing changes. draw() then blends only the unflagged ones. Its finally block resets the static
 * flags and the shared MARK's plan state for the next frame.
 */
package orsc.pad;

import java.util.Arrays;

import orsc.ORSCharacter;
import orsc.graphics.three.RSModel;
import orsc.graphics.three.Scene;
import orsc.graphics.three.World;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

public final class PadGroundMark {

    static final double ARC_ALPHA = 0.55;
    static final int ARC_RGB = 16775396;
    static final double EDGE_DEG = 30.0;
    static final long FADE_IN_MS = 150L;
    static final long FADE_OUT_MS = 3000L;
    static final double HALF_WIDTH = 0.016;
    static final double MIN_HALF_PX = 0.6;
    static final double PULSE_HZ = 1.25;
    static final double RADIUS = 0.58;
    static final int SMOOTH = -2;
    static final double SOLID_DEG = 20.0;
    static final long STALE_MS = 500L;
    static final int TILE = 128;
    static final double TILE_HI = 0.24;
    static final long TILE_LINGER_MS = 250L;
    static final double TILE_LO = 0.1;
    static final int TILE_RGB = 15463935;
    static final double TRI_ALPHA = 0.55;
    static final double TRI_HALF_DEG = 6.5;
    static final int TRI_RGB = 16774876;
    static final double TRI_TIP = 0.19;

    static final PadGroundMark MARK = new PadGroundMark();

    private static mudclient client;
    private static volatile boolean armed;
    private static boolean planDone;
    private static boolean playerDrawn;

    /**
     * Starts far in the past, so alive() is false until the first feed().
     */
    private long fedAt = -4611686018427387904L;
    private boolean pushing;
    private long pushStart;
    private boolean everPushed;
    private double releaseStrength;
    private long releasedAt = -1L;
    private double angle;

    private int tileX = Integer.MIN_VALUE;
    private int tileZ;
    private long tileSeenAt = -4611686018427387904L;

    private int[] at = new int[1024];
    private int[] colour = new int[1024];
    private float[] alpha = new float[1024];
    private boolean[] hidden = new boolean[1024];
    private int[] before = new int[1024];
    private int planned;
    private boolean watching;

    private final int[] origin = new int[3];
    private final int[] east = new int[3];
    private final int[] south = new int[3];
    private final double[] sampleOut = new double[2];

    /**
     * Uses SMOOTH, so the angle follows the stick continuously.
     */
    void feed(boolean pushing, float stickX, float stickY, int cameraRotation, long now) {
        feed(pushing, stickX, stickY, cameraRotation, now, SMOOTH);
    }

    void feed(boolean pushing, float stickX, float stickY, int cameraRotation, long now, int force) {
        this.fedAt = now;
        if (pushing) {
            // A push that restarts during a fade-out resumes from the current strength: with s =
            // 0.4, pushStart is set to now - 60, so fadeIn() returns 0.4 at once instead of
            // dropping to 0.
            if (!this.pushing) {
                double s = everPushed ? strength(now) : 0d;
                pushStart = now - (long) (FADE_IN_MS * s);
            }
            // Any force other than SMOOTH snaps the angle to one of eight directions; see
            // snapped().
            angle = force == SMOOTH
                    ? worldAngle(stickX, stickY, cameraRotation)
                    : snapped(stickX, stickY, cameraRotation, force);
            everPushed = true;
            releasedAt = -1L;
        } else if (this.pushing) {
            // On release the fade-in level reached becomes the starting height of the fade-out.
            releaseStrength = fadeIn(now);
            releasedAt = now;
        }
        this.pushing = pushing;
    }

    boolean alive(long now) {
        return now - fedAt <= STALE_MS;
    }

    private double fadeIn(long now) {
        return clamp((now - pushStart) / (double) FADE_IN_MS);
    }

    /**
     * Angles elsewhere use 256 units per turn. Fade-out applies smoothstep t*t*(3-2t) to the
     * fraction of FADE_OUT_MS left, scaled by releaseStrength: 1500 ms after a full-strength
     * release t = 0.5, giving 0.5.
     */
    double strength(long now) {
        if (!alive(now) || !everPushed) {
            return 0d;
        }
        if (pushing) {
            return fadeIn(now);
        }
        if (releasedAt < 0L) {
            return 0d;
        }
        double t = clamp(1d - (now - releasedAt) / (double) FADE_OUT_MS);
        return releaseStrength * t * t * (3d - 2d * t);
    }

    double angle() {
        return angle;
    }

    /**
     * While moving it stores the destination tile and returns full strength. After stopping it
     * fades linearly over TILE_LINGER_MS (125 ms later gives 0.5). It returns 0 if no tile was
     * ever stored.
     */
    double noteStep(boolean moving, int tileX, int tileZ, long now) {
        if (moving) {
            this.tileX = tileX;
            this.tileZ = tileZ;
            tileSeenAt = now;
            return 1d;
        }
        if (this.tileX == Integer.MIN_VALUE) {
            return 0d;
        }
        return clamp(1d - (now - tileSeenAt) / (double) TILE_LINGER_MS);
    }

    int tileX() {
        return tileX;
    }

    int tileZ() {
        return tileZ;
    }

    static double worldAngle(float stickX, float stickY, int cameraRotation) {
        // Stick right (atan2 = 0) maps to 64 and stick up (+Y) maps to 0, so angles run clockwise
        // in 256ths of a turn.
        double screen = 64 - Math.toDegrees(Math.atan2(stickY, stickX)) * 256d / 360d;
        double world = (cameraRotation + screen) % 256d;
        // Java's % keeps the sign, so negative results are shifted into [0, 256).
        return world < 0 ? world + 256d : world;
    }

    static double snapped(float stickX, float stickY, int cameraRotation, int direction) {
        if (direction >= 0) {
            return PadDirection.angle(direction);
        }
        // Rounds to the nearest multiple of 32, and & 7 wraps 8 back to 0: a world angle of 250
        // gives 7.81, which rounds to 8, which becomes direction 0.
        return (Math.round(worldAngle(stickX, stickY, cameraRotation) / 32d) & 7L) * 32d;
    }

    /**
     * Full strength within SOLID_DEG of the facing, falling linearly to 0 at EDGE_DEG; 25 degrees
     * off gives 0.5.
     */
    static double arcEdge(double degreesOff) {
        double off = Math.abs(degreesOff);
        if (off <= SOLID_DEG) {
            return 1d;
        }
        return clamp(1d - (off - SOLID_DEG) / (EDGE_DEG - SOLID_DEG));
    }

    /**
     * Oscillates between TILE_LO and TILE_HI, PULSE_HZ times per second.
     */
    static double pulse(long now) {
        double phase = Math.sin(now / 1000d * 2d * Math.PI * PULSE_HZ) * 0.5d + 0.5d;
        return TILE_LO + (TILE_HI - TILE_LO) * phase;
    }

    /**
     * Samples the ring and arrow tip at ground coordinates (u, v), in tiles around the player.
     * out[0] receives the coverage, out[1] is 1 where the arrow tip wins over the ring.
     */
    static void sample(double u, double v, double facing, double pixelSize, double[] out) {
        double radius = Math.sqrt(u * u + v * v);
        // Keeps the ring at least MIN_HALF_PX pixels thick when a tile projects small.
        double halfWidth = Math.max(HALF_WIDTH, MIN_HALF_PX * pixelSize);
        double ringCoverage = 0d;
        if (radius > 1e-9) {
            // Converts the bearing of (u, v) to 256ths and subtracts facing. Adding 384 before the
            // second % keeps it positive and wraps the result into [-128, 128).
            double degreesOff = ((Math.atan2(u, v) * 128d / Math.PI - facing) % 256d + 384d) % 256d - 128d;
            degreesOff = degreesOff * 360d / 256d;
            // Full inside the ring band, falling to 0 over one pixel past its edges, for
            // anti-aliasing.
            double inRing = clamp((halfWidth + pixelSize * 0.5d - Math.abs(radius - RADIUS))
                    / pixelSize);
            ringCoverage = arcEdge(degreesOff) * ARC_ALPHA * inRing;
        }

        double a = Math.PI * facing / 128d;
        // Rotates (u, v) into the facing frame, with fwd along the arrow and side across it.
        double fwd = u * Math.sin(a) + v * Math.cos(a);
        double side = u * Math.cos(a) - v * Math.sin(a);
        // The arrow starts at the ring's inner edge and ends TRI_TIP beyond its outer edge. Its
        // half-width shrinks linearly from the base to zero at the tip.
        double base = RADIUS - halfWidth;
        double length = halfWidth + TRI_TIP;
        double t = fwd - base;
        double triangle = 0d;
        if (t > -pixelSize && t < length + pixelSize) {
            double half = Math.tan(Math.toRadians(TRI_HALF_DEG)) * RADIUS
                    * (1d - clamp(t / length));
            // Takes the distance to the nearer of the slanted side and the base, in pixels, with
            // 0.5 added for the pixel centre.
            double coverage = clamp(Math.min(half - Math.abs(side), t) / pixelSize + 0.5d);
            triangle = coverage * TRI_ALPHA;
        }

        out[0] = Math.max(ringCoverage, triangle);
        out[1] = triangle > ringCoverage ? 1d : 0d;
    }

    static double clamp(double value) {
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }

    /**
     * Alpha is quantised to 256 steps and each channel is interpolated with >> 8. For example, a =
     * 128, base red 0 and over red 200 gives 100. The result carries no alpha byte.
     */
    static int blend(int base, int over, double alpha) {
        int a = (int) (alpha * 256);
        if (a <= 0) {
            return base;
        }
        int r = ((base >> 16) & 0xff) + ((((over >> 16) & 0xff) - ((base >> 16) & 0xff)) * a >> 8);
        int g = ((base >> 8) & 0xff) + ((((over >> 8) & 0xff) - ((base >> 8) & 0xff)) * a >> 8);
        int b = (base & 0xff) + (((over & 0xff) - (base & 0xff)) * a >> 8);
        return r << 16 | g << 8 | b;
    }

    int planned() {
        return planned;
    }

    private void add(int index, int rgb, double a) {
        // All five parallel arrays grow together by doubling, so one index addresses one planned
        // pixel in each.
        if (planned == at.length) {
            int size = planned * 2;
            at = Arrays.copyOf(at, size);
            colour = Arrays.copyOf(colour, size);
            alpha = Arrays.copyOf(alpha, size);
            hidden = Arrays.copyOf(hidden, size);
            before = Arrays.copyOf(before, size);
        }
        at[planned] = index;
        colour[planned] = rgb;
        alpha[planned] = (float) a;
        hidden[planned] = false;
        planned++;
    }

    /**
     * The tile is planned before the arc, so arc entries are blended over it in apply().
     */
    int plan(int width, int w, int h, Ground ground, int fx, int fz,
            double arcStrength, double tileStrength, long now) {
        planned = 0;
        watching = false;
        if (tileStrength > 0.001d) {
            planTile(width, w, h, ground, tileX, tileZ, pulse(now) * tileStrength);
        }
        if (arcStrength > 0.001d) {
            planArc(width, w, h, ground, fx, fz, arcStrength);
        }
        return planned;
    }

    // Remembers the planned pixels so a later covered() call can tell which ones got drawn over.
    void watch(int[] pixels) {
        for (int i = 0; i < planned; i++) {
            before[i] = pixels[at[i]];
        }
        watching = true;
    }

    /**
     * Runs once per watch(). Any planned pixel whose value changed since the snapshot was drawn
     * over, and stays hidden for this plan.
     */
    void covered(int[] pixels) {
        if (!watching) {
            return;
        }
        watching = false;
        for (int i = 0; i < planned; i++) {
            if (pixels[at[i]] != before[i]) {
                hidden[i] = true;
            }
        }
    }

    /**
     * Blends the unhidden entries in plan order and returns how many were drawn.
     */
    int apply(int[] pixels) {
        int drawn = 0;
        for (int i = 0; i < planned; i++) {
            if (hidden[i]) {
                continue;
            }
            int at = this.at[i];
            pixels[at] = blend(pixels[at], colour[i], alpha[i]);
            drawn++;
        }
        return drawn;
    }

    /**
     * Plans and applies at once, without occlusion checks.
     */
    int paint(int[] pixels, int width, int w, int h, Ground ground,
            int fx, int fz, double arcStrength, double tileStrength, long now) {
        plan(width, w, h, ground, fx, fz, arcStrength, tileStrength, now);
        return apply(pixels);
    }

    /**
     * If any corner fails to project, nothing is planned. The inside test uses the projected
     * corners, clipped to the w by h area.
     */
    private void planTile(int width, int w, int h, Ground ground, int tx, int tz, double alpha) {
        int[][] c = new int[4][3];
        int[][] corner = {{tx, tz}, {tx + 1, tz}, {tx + 1, tz + 1}, {tx, tz + 1}};
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            int x = corner[i][0] * TILE;
            int z = corner[i][1] * TILE;
            if (!ground.project(x, -ground.elevation(x, z), z, c[i])) {
                return;
            }
            minX = Math.min(minX, c[i][0]);
            maxX = Math.max(maxX, c[i][0]);
            minY = Math.min(minY, c[i][1]);
            maxY = Math.max(maxY, c[i][1]);
        }
        minX = Math.max(0, minX);
        minY = Math.max(0, minY);
        maxX = Math.min(w - 1, maxX);
        maxY = Math.min(h - 1, maxY);

        // Winding of the projected quad, so the edge tests work either way round.
        long twice = 0;
        for (int i = 0; i < 4; i++) {
            int[] a = c[i];
            int[] b = c[(i + 1) & 3];
            twice += (long) a[0] * b[1] - (long) b[0] * a[1];
        }
        int side = twice >= 0 ? 1 : -1;

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                boolean inside = true;
                for (int i = 0; i < 4 && inside; i++) {
                    int[] a = c[i];
                    int[] b = c[(i + 1) & 3];
                    // A pixel is inside when it lies on the same side of all four edges as the
                    // winding; it is tested at its integer corner.
                    long cross = (long) (b[0] - a[0]) * (y - a[1]) - (long) (b[1] - a[1]) * (x - a[0]);
                    inside = side * cross >= 0;
                }
                if (inside) {
                    add(y * width + x, TILE_RGB, alpha);
                }
            }
        }
    }

    /**
     * Projects the player point and points one tile east and south, giving screen axes per tile.
     * Here det is the projected tile's area in pixels, so pixelSize is one pixel's width in tiles:
     * a 32×32-pixel tile gives det 1024 and pixelSize 1/32.
     */
    private void planArc(int width, int w, int h, Ground ground, int fx, int fz, double strength) {
        int y = -ground.elevation(fx, fz);
        if (!ground.project(fx, y, fz, origin)
                || !ground.project(fx + TILE, y, fz, east)
                || !ground.project(fx, y, fz + TILE, south)) {
            return;
        }
        double ex = east[0] - origin[0];
        double ey = east[1] - origin[1];
        double sx = south[0] - origin[0];
        double sy = south[1] - origin[1];
        double det = ex * sy - sx * ey;
        if (Math.abs(det) < 1e-6) {
            return;
        }
        double pixelSize = Math.sqrt(1d / Math.abs(det));

        // 0.87 tiles exceeds the arrow tip's farthest point, RADIUS + TRI_TIP = 0.77, leaving
        // margin for the pixel-wide fringe.
        double reach = 0.87d;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            double u = (i & 1) == 0 ? -reach : reach;
            double v = (i & 2) == 0 ? -reach : reach;
            int sxp = (int) Math.floor(origin[0] + u * ex + v * sx);
            int syp = (int) Math.floor(origin[1] + u * ey + v * sy);
            minX = Math.min(minX, sxp);
            maxX = Math.max(maxX, sxp + 1);
            minY = Math.min(minY, syp);
            maxY = Math.max(maxY, syp + 1);
        }
        minX = Math.max(0, minX);
        minY = Math.max(0, minY);
        maxX = Math.min(w - 1, maxX);
        maxY = Math.min(h - 1, maxY);

        // Map each screen pixel back to ground (u, v) in tiles through the inverse of the projected axes.
        for (int py = minY; py <= maxY; py++) {
            double dy = py + 0.5d - origin[1];
            for (int px = minX; px <= maxX; px++) {
                double dx = px + 0.5d - origin[0];
                // Solves the 2×2 system by Cramer's rule to get tile coordinates relative to the
                // player.
                double u = (dx * sy - dy * sx) / det;
                double v = (ex * dy - ey * dx) / det;
                sample(u, v, angle, pixelSize, sampleOut);
                double a = sampleOut[0] * strength;
                // Skips pixels too faint to change after quantisation, keeping the plan short.
                if (a < 0.004d) {
                    continue;
                }
                int rgb = sampleOut[1] > 0d ? TRI_RGB : ARC_RGB;
                add(py * width + px, rgb, a);
            }
        }
    }

    /**
     * Supplies projection and terrain height so planning does not depend on the scene classes
     * directly.
     */
    interface Ground {

        boolean project(int x, int y, int z, int[] out);

        int elevation(int x, int z);
    }

    /**
     * Only active when the previous draw() left armed set. Each call first runs covered() against
     * the last watch(), so changes made between watched calls hide those pixels. Ids in [5000,
     * 20000) are looked up as players at entity - 5000 to detect the local player. Once the player
     * has been seen, later watches skip landscape models with negative ids.
     */
    public static void face(final int entity, final Object model) {
        if (!armed) {
            return;
        }
        try {
            mudclient c = client;
            if (c == null) {
                return;
            }
            MudClientGraphics g = c.getSurface();
            PadGroundMark mark = MARK;
            mark.covered(g.pixelData);

            boolean me = false;
            if (entity >= 5000 && entity < 20000) {
                ORSCharacter local = c.getLocalPlayer();
                me = local != null && c.getPlayer(entity - 5000) == local;
            }

            if (me && !planDone) {
                planNow(c, System.currentTimeMillis());
            }
            if (!planDone || mark.planned == 0) {
                return;
            }
            if (me) {
                playerDrawn = true;
                mark.watch(g.pixelData);
            } else if (playerDrawn && (entity >= 0 || !c.getWorld().modIsLandscape((RSModel) model))) {
                mark.watch(g.pixelData);
            }
        } catch (Throwable ignored) {
            // Any failure disarms the mark; the next draw() recomputes armed.
            armed = false;
        }
    }

    private static void planNow(final mudclient c, final long now) {
        // Set first, so planning is tried at most once per frame even when it bails out early.
        planDone = true;
        final Scene s = c.getScene();
        final World world = c.getWorld();
        final ORSCharacter me = c.getLocalPlayer();
        MudClientGraphics g = c.getSurface();
        if (s == null || world == null || me == null || g == null) {
            return;
        }
        final int w = Math.min(c.getGameWidth(), g.width2);
        // Height is the number of full rows in the pixel buffer, capped by the game height.
        final int h = Math.min(c.getGameHeight(), g.pixelData.length / Math.max(1, g.width2));
        if (w <= 0 || h <= 0) {
            return;
        }

        // Waypoints form a ring of 10 entries, and the player is moving when the next index is not
        // current + 1. floorDiv keeps tiles correct for negative coordinates.
        boolean moving = me.waypointIndexNext != (me.waypointIndexCurrent + 1) % 10;
        int wx = me.waypointsX[me.waypointIndexNext % 10];
        int wz = me.waypointsZ[me.waypointIndexNext % 10];
        PadGroundMark mark = MARK;
        double tile = mark.noteStep(moving, Math.floorDiv(wx, TILE), Math.floorDiv(wz, TILE), now);

        Ground ground = new Ground() {
            public boolean project(int x, int y, int z, int[] out) {
                return s.modProject(x, y, z, out);
            }

            public int elevation(int x, int z) {
                return world.getElevation(x, z);
            }
        };
        mark.plan(g.width2, w, h, ground, me.currentX, me.currentZ,
                mark.strength(now), tile, now);
    }

    /**
     * Runs once per frame after the scene. It catches the last covered() change, plans here if no
     * local-player face() did, and blends. It then stores whether the mark is on, which gates
     * face() during the next frame.
     */
    public static void draw(final mudclient c) {
        try {
            final long now = System.currentTimeMillis();
            boolean on = Pad.enabled() && Pad.moveIndicatorEnabled()
                    && MARK.alive(now);
            client = c;
            if (on && armed && c != null) {
                MudClientGraphics g = c.getSurface();
                PadGroundMark mark = MARK;
                mark.covered(g.pixelData);
                if (!planDone) {
                    planNow(c, now);
                }
                mark.apply(g.pixelData);
            }
            armed = on;
        } catch (Throwable ignored) {
            armed = false;
        } finally {
            planDone = false;
            playerDrawn = false;
            MARK.planned = 0;
            MARK.watching = false;
        }
    }
}
