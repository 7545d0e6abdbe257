/*
 * Records, per frame, each triangle the fast mesh draws (its centre and a unit normal) and which
 * triangle last covered each surface pixel, so the lighting pass can scale a light's glow per
 * pixel. Call begin once per frame to reset the counters and clear the surface, then call face for
 * a triangle followed by span for each of its rows, which stamps those pixels with it. For each
 * light, call nextLight to get a token, set sideOnly if wanted, then call gate per pixel. The gate
 * is cached per face under that token. The counts from the previous frame stay readable in the
 * volatile last fields.
 */
package orsc.extras;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Keeps the faces the fast mesh draws and which face each surface pixel resolved to,
 * so the lighting pass can take a light's glow off faces far from it or
 * facing away from it.
 *
 * Holds no lock; the caller serialises access.
 */
public final class Occlusion {
    /** On with the firelight it belongs to; "0" keeps that whole pass off. */
    static final boolean ON = Firelight.ON && !"0".equals(System.getProperty("atm.occlusion"));

    /** True for the current frame when occlusion is on and armed. */
    public static boolean active;
    /**
     * Volatile so it can be switched from another thread; begin reads it only once per frame, into
     * active.
     */
    static volatile boolean armed;

    /** Surface pixel to face index + 1, 0 for none. */
    static int[] surf = new int[0];
    /**
     * Stored by begin on each active frame.
     */
    static int width;

    // Parallel arrays, not one object per face: this runs for every face the fast mesh
    // draws every frame and has to be allocation free.
    static float[] fcx = new float[8192];
    /**
     * The face centres: the mean of the three corners on each axis.
     */
    static float[] fcy = new float[8192];
    static float[] fcz = new float[8192];
    /** The face's unit normal, turned towards the origin; zero for a degenerate face. */
    static float[] fnx = new float[8192];
    static float[] fny = new float[8192];
    static float[] fnz = new float[8192];
    /** The light each face's gate was last worked out for, and that gate. */
    static int[] cacheFor = new int[8192];
    /**
     * A slot whose cacheFor is 0 holds no gate, because nextLight never hands out 0.
     */
    static short[] cacheGate = new short[8192];
    /**
     * Set for the current light when its glow should only reach faces that face it;
     * cleared by {@link #nextLight}.
     */
    static boolean sideOnly;
    /**
     * The number of faces recorded this frame; the latest face is at index faces - 1, and span
     * stamps it as faces.
     */
    static int faces;
    /** Pixels stamped with a face this frame. */
    private static int stamped;
    /** Pixels the gate took the glow off. */
    static int removed;
    /**
     * The last* fields hold the previous frame's counts, copied by begin; volatile so readers on
     * other threads see the finished values.
     */
    static volatile int lastFaces;
    static volatile int lastStamped;
    static volatile int lastRemoved;
    /** Faces the side check dimmed, and faces it was run on. */
    static int sideFaces;
    static int sideChecked;
    static volatile int lastSideFaces;
    static volatile int lastSideChecked;

    /** Bumped per light; 0 means an empty slot. */
    private static int lightSeq;

    // atm.occlog=1: at most forty lines per eight seconds.
    static final boolean LOG = "1".equals(System.getProperty("atm.occlog"));
    /**
     * Lines printed in the current eight-second window; begin resets it, and gate stops printing
     * at forty.
     */
    static int logged;
    private static long logReset;

    /** <code>atm.occview=1</code> switch. */
    static final boolean VIEW = "1".equals(System.getProperty("atm.occview"));

    private Occlusion() {
    }

    /** Starts a frame: keeps the last frame's counts and, when active, clears the surface. */
    public static void begin(int surfaceLength, int surfaceWidth) {
        // Unless active is true, the surface is neither cleared nor resized, so spans and gates
        // that run with it false see whatever the surface last held.
        active = ON && armed;
        lastFaces = faces;
        lastStamped = stamped;
        lastRemoved = removed;
        removed = 0;
        lastSideFaces = sideFaces;
        sideFaces = 0;
        lastSideChecked = sideChecked;
        sideChecked = 0;
        faces = 0;
        stamped = 0;
        if (LOG && System.currentTimeMillis() - logReset > 8000L) {
            logReset = System.currentTimeMillis();
            logged = 0;
        }
        if (!active) {
            return;
        }
        // The surface is reallocated only when the length changes; otherwise it is zeroed so no
        // pixel keeps last frame's face.
        if (surf.length != surfaceLength) {
            surf = new int[surfaceLength];
        } else {
            Arrays.fill(surf, 0);
        }
        width = surfaceWidth;
    }

    /**
     * Records a triangle the fast mesh draws, with its corners; the spans that follow
     * are stamped with it.
     */
    public static void face(int ax, int ay, int az, int bx, int by, int bz, int cx, int cy, int cz) {
        // The arrays grow by doubling only when they are full (8192, then 16384, and so on), so
        // the per-face cost stays free of allocation after warm-up; all eight arrays must keep the
        // same length.
        if (faces == fcx.length) {
            int n = faces * 2;
            fcx = Arrays.copyOf(fcx, n);
            fcy = Arrays.copyOf(fcy, n);
            fcz = Arrays.copyOf(fcz, n);
            fnx = Arrays.copyOf(fnx, n);
            fny = Arrays.copyOf(fny, n);
            fnz = Arrays.copyOf(fnz, n);
            cacheFor = Arrays.copyOf(cacheFor, n);
            cacheGate = Arrays.copyOf(cacheGate, n);
        }
        int k = faces++;
        fcx[k] = (ax + bx + cx) / 3f;
        fcy[k] = (ay + by + cy) / 3f;
        fcz[k] = (az + bz + cz) / 3f;
        // The cross product (b - a) x (c - a), worked in float so large coordinates do not
        // overflow int.
        float nx = (float) (by - ay) * (cz - az) - (float) (bz - az) * (cy - ay);
        float ny = (float) (bz - az) * (cx - ax) - (float) (bx - ax) * (cz - az);
        float nz = (float) (bx - ax) * (cy - ay) - (float) (by - ay) * (cx - ax);
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero length means the corners are collinear; the normal is left at zero, so the
        // side check later gives 0 and the face keeps its glow.
        if (len > 1e-6f) {
            // Point the normal towards the origin.
            float dot = nx * fcx[k] + ny * fcy[k] + nz * fcz[k];
            // If the normal points away from the origin (a positive dot with the centre), the flip
            // is negated; the same factor also divides by the length to give a unit vector.
            float flip = (dot > 0 ? -1f : 1f) / len;
            nx *= flip;
            ny *= flip;
            nz *= flip;
        } else {
            nx = ny = nz = 0f;
        }
        fnx[k] = nx;
        fny[k] = ny;
        fnz[k] = nz;
        // Clears the gate cache for this slot, which may hold a gate from an earlier frame.
        cacheFor[k] = 0;
    }

    /** Stamps surface pixels [base + guideL, base + guideR) with the latest face. */
    public static void span(int base, int guideL, int guideR) {
        // Before any face() call there is no face to stamp.
        if (faces == 0) {
            return;
        }
        // Clipped to [0, surf.length); an empty or reversed span stamps nothing. A later face
        // overwrites earlier ones, so each pixel keeps the last face drawn over it.
        int from = Math.max(0, base + guideL);
        int to = Math.min(surf.length, base + guideR);
        if (from >= to) {
            return;
        }
        Arrays.fill(surf, from, to, faces);
        stamped += to - from;
    }

    /** A fresh token for the next light — never 0, which is the empty slot. */
    static int nextLight() {
        // Clears sideOnly, so the caller sets it after this call and before the first gate for the
        // new light; the cached gate does not record sideOnly.
        sideOnly = false;
        // Skips 0 on wrap-around, so a cleared cache slot can never match a real token.
        if (++lightSeq == 0) {
            ++lightSeq;
        }
        return lightSeq;
    }

    // Full up to SIDE_SOFT behind the face, fading to none at SIDE_GONE behind it.
    static final float SIDE_SOFT = 16f;

    static final float SIDE_GONE = 64f;

    /** 1 in front of the face, 0 far enough behind it. */
    static float seenSide(float side) {
        if (side >= -SIDE_SOFT) {
            return 1f;
        }
        // Linear fade between 16 and 64 behind the face: for side -40, t = (40 - 16) / 48 = 0.5,
        // so 0.5 of the glow is kept.
        float t = (-side - SIDE_SOFT) / (SIDE_GONE - SIDE_SOFT);
        return t >= 1f ? 0f : 1f - t;
    }

    /** The glow of the light on the face that wrote {@code index}, Q8 (256 = full). */
    static int gate(int index, int light, float lx, float ly, float lz, float range) {
        // An index outside the surface counts as no face and gets the full 256.
        int v = index >= 0 && index < surf.length ? surf[index] : 0;
        if (v == 0) {
            return 256;
        }
        int f = v - 1;
        // Each face is worked out once per light; every later pixel of the same face under the
        // same token reuses the gate.
        if (cacheFor[f] == light) {
            return cacheGate[f];
        }

        float dx = lx - fcx[f];
        float dy = ly - fcy[f];
        float dz = lz - fcz[f];
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float keep = reach(dist, range);
        // The side check runs only when sideOnly is set and distance has left some glow; the two
        // factors multiply.
        if (sideOnly && keep > 0f) {
            // How far the light is in front of the face; negative behind it.
            float side = fnx[f] * dx + fny[f] * dy + fnz[f] * dz;
            float back = seenSide(side);
            sideChecked++;
            if (back < 1f) {
                sideFaces++;
            }
            keep *= back;
        }

        // Truncated to Q8, so full keep gives 256 and a fade of 0.5 gives 128.
        int gate = (int) (keep * 256f);

        // Only gates below half are logged, at most forty lines per window.
        if (LOG && gate < 128 && logged < 40) {
            // A glow going out: where the face is and how far the light is from it.
            logged++;
            System.out.println(String.format(Locale.ROOT,
                "[occlusion] light %d at (%.0f,%.0f,%.0f) r %.0f | face %d centre (%.0f,%.0f,%.0f) d %.0f gate %d",
                light, lx, ly, lz, range, f, fcx[f], fcy[f], fcz[f], dist, gate));
        }

        cacheFor[f] = light;
        cacheGate[f] = (short) gate;
        return gate;
    }

    // Reach is full to FULL times the range and gone by GONE times it.
    static final float FULL = 1.5f;
    static final float GONE = 2.25f;

    static float reach(float dist, float range) {
        if (dist <= range * FULL) {
            return 1f;
        }
        // Linear fade from FULL to GONE times the range: with range 240 it is full to 360, and at
        // 450, t = 90 / 180 = 0.5.
        float t = (dist - range * FULL) / (range * (GONE - FULL));
        return t >= 1f ? 0f : 1f - t;
    }

    static void selfTest(BiConsumer<String, Boolean> c) {
        c.accept("ATM-098 occlusion is on with firelight, off under -Datm.occlusion=0",
            ON == (Firelight.ON && !"0".equals(System.getProperty("atm.occlusion"))));

        boolean wasArmed = armed;
        armed = true;
        // Both checks save armed and restore it, and leave active false afterwards.
        begin(100, 10);
        boolean ran = active;
        // A floor the light sits over, and a hill far in front of it.
        face(-100, 100, 1000, 100, 100, 1000, 0, 100, 1100);
        span(0, 0, 10);
        face(-100, 300, 400, 100, 300, 400, 0, 200, 450);
        span(10, 0, 10);
        int light = nextLight();
        // The floor's centre (0, 100, 1033.3) is about 43 from the light, well inside 1.5 x 240 =
        // 360, so the gate is 256. The hill's centre (0, 266.7, 416.7) is about 666 away, past
        // 2.25 x 240 = 540, so the gate is 0.
        int onFloor = gate(5, light, 0, 60, 1050, 240);
        int onHill = gate(15, light, 0, 60, 1050, 240);
        int nothing = gate(55, light, 0, 60, 1050, 240);
        active = false;
        armed = wasArmed;

        c.accept("ATM-098 the scene is recorded when armed", ran == ON);
        c.accept("ATM-098 a floor near the light takes all of it", onFloor == 256);
        c.accept("ATM-098 a hill far in front of the light takes none", !ON || onHill == 0);
        c.accept("ATM-098 a pixel with no face (sky) is left to the pool", nothing == 256);

        // 0 up front, 16 until full, 64 fully gone — and the middle grades.
        c.accept("ATM-103 lava lights the side it is on: in front kept, 64 behind none",
            seenSide(0) == 1f && seenSide(200) == 1f && seenSide(-16) == 1f
                && seenSide(-40) > 0f && seenSide(-40) < 1f && seenSide(-64) == 0f);

        // A face turned towards the origin, lit from in front of it and from behind it;
        // without the side check the light behind it is kept.
        boolean wasArmed2 = armed;
        armed = true;
        begin(100, 10);
        boolean ran2 = active;
        // The normal of this face comes out as (0, 0, -1). The light at z 900 is 100 in front of
        // it and keeps 256, while the one at z 1150 is 150 behind it and gets 0. The third light
        // does not set sideOnly, so at about 153 away it keeps 256.
        face(-100, -100, 1000, 100, -100, 1000, 0, 100, 1000);
        span(0, 0, 10);
        int side = nextLight();
        sideOnly = true;
        int inFront = gate(5, side, 0, 0, 900, 240);
        int behindWall = nextLight();
        sideOnly = true;
        int onOtherSide = gate(5, behindWall, 0, 0, 1150, 240);
        int torch = nextLight();
        int shut = gate(5, torch, 0, 0, 1150, 240);
        active = false;
        armed = wasArmed2;

        c.accept("ATM-103 lava behind a wall from the camera does not light it; in front it does; a torch is not held to it",
            ran2 == ON
                && (!ON || inFront == 256 && onOtherSide == 0 && shut == 256));

        c.accept("ATM-098 reach is full to 1.5 r and fades out by 2.25 r",
            reach(100, 240) == 1f && reach(360, 240) == 1f
                && reach(450, 240) > 0f && reach(450, 240) < 1f && reach(540, 240) == 0f);
    }

    /**
     * Tints the pixels whose mask entry carries {@link #CUT_FLAG}: red and blue are
     * pulled halfway to full, green is halved.
     */
    static final int CUT_FLAG = 0x40_0000;

    /**
     * The mask and the pixels are indexed with separate row widths. Red and blue become (c + 255)
     * >> 1, so 0 becomes 127, and green is halved, so 200 becomes 100. The top byte of the pixel
     * is dropped.
     */
    static void paintCut(int[] px, int stride, int w, int h, int[] mask, int maskWidth) {
        for (int r = 0; r < h; ++r) {
            for (int c = 0; c < w; ++c) {
                if ((mask[r * maskWidth + c] & CUT_FLAG) != 0) {
                    int i = r * stride + c;
                    int p = px[i];
                    int red = (p >> 16 & 255) + 255 >> 1;
                    int green = (p >> 8 & 255) >> 1;
                    int blue = (p & 255) + 255 >> 1;
                    px[i] = red << 16 | green << 8 | blue;
                }
            }
        }
    }
}
