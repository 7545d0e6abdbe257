/*
 * Samples every frame but reports at most every two seconds: each call notes the gap since the
 * previous frame, reads the scene's polygon count by reflection into running totals, and once 2000
 * ms have passed since the period began prints one summary line and resets the totals. shot() is
 * attempted on each sampled frame and applies its own delay, interval and count limits. Any
 * exception switches the class off for the rest of the run.
 */
package orsc.extras;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;

import orsc.ORSCharacter;
import orsc.android.BufferedImage;
import orsc.android.ImageIO;
import orsc.graphics.three.Scene;
import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Performance instrumentation: frame rate, slowest frame and scene polygon
 * counts, read from the scene by reflection, plus optional screenshots.
 */
public final class FramePerf {

    private static Field polygons;
    private static Field models;

    private static long since;
    private static int frames;
    private static long last;
    private static long worstMs;
    private static boolean broken;

    /* polygon load over the current reporting period, and screenshot state */
    private static int polyMax;
    private static long polySum;
    private static long shotNext;
    private static int shots;

    /** Off unless the perf.log or perf.shot system property is set. */
    private static final boolean LOG = System.getProperty("perf.log") != null
        || System.getProperty("perf.shot") != null;

    private FramePerf() {}

    public static void frame(final mudclient mc) {
        if (!LOG || broken || mc == null) {
            return;
        }
        try {
            final long now = System.currentTimeMillis();
            /* the slowest frame in the period, not just the average */
            if (last != 0) {
                // The first frame has no predecessor, so last == 0 skips the gap.
                worstMs = Math.max(worstMs, now - last);
            }
            last = now;

            final Scene scene = mc.getScene();
            if (scene == null) {
                return;
            }
            // Fields are looked up once and cached; a missing field throws into the catch below
            // and disables reporting.
            if (polygons == null) {
                polygons = Scene.class.getDeclaredField("m_zb");
                polygons.setAccessible(true);
                models = Scene.class.getDeclaredField("modelCount");
                models.setAccessible(true);
            }
            final int polys = polygons.getInt(scene);
            polySum += polys;
            polyMax = Math.max(polyMax, polys);
            frames++;
            // The first sampled frame only starts the period; nothing is printed yet.
            if (since == 0) {
                since = now;
                shot(mc, now);
                return;
            }
            if (now - since < 2000) {
                shot(mc, now);
                return;
            }
            /* the player's world tile, so a slow spot can be found again */
            final ORSCharacter me = mc.getLocalPlayer();
            final String where = me == null ? "?"
                : (me.currentX / 128 + mc.getMidRegionBaseX()) + "," + (me.currentZ / 128 + mc.getMidRegionBaseZ());
            // fps is frames over the period's length: 120 frames in 2000 ms prints 60.0. The tile
            // is position / 128 plus the region base, so currentX 640 gives base + 5.
            System.out.println(String.format(
                "FramePerf: %.1f fps, slowest %d ms, polygons %d avg %d max, %d models, at %s, camera %d",
                1000.0 * frames / (now - since), worstMs, polySum / Math.max(1, frames),
                polyMax, models.getInt(scene), where, mc.cameraRotation));
            since = now;
            frames = 0;
            worstMs = 0;
            polySum = 0;
            polyMax = 0;
            shot(mc, now);
        } catch (final Throwable t) {
            /* once broken, never reported again */
            System.out.println("FramePerf: off - " + t);
            broken = true;
        }
    }

    /**
     * Saves a screenshot into the perf.shot directory, at most perf.shot.count
     * of them, starting after perf.shot.delay ms and then every perf.shot.every
     * ms, once the local player exists.
     */
    private static void shot(final mudclient mc, final long now) throws IOException {
        final String shot = System.getProperty("perf.shot");
        // Integer.getInteger falls back to the default when the property is unset or not a number.
        if (shot == null || mc.getLocalPlayer() == null
            || shots >= Integer.getInteger("perf.shot.count", 30)) {
            return;
        }
        // The delay counts from the first eligible frame, one where perf.shot is set and the local
        // player exists.
        if (shotNext == 0) {
            shotNext = now + Integer.getInteger("perf.shot.delay", 0);
        }
        if (now < shotNext) {
            return;
        }
        shotNext = now + Integer.getInteger("perf.shot.every", 1000);
        final GraphicsController g = mc.getSurface();
        /* image type 1: RGB without alpha */
        final BufferedImage img = new BufferedImage(g.width2, g.height2, 1);
        img.setRGB(0, 0, g.width2, g.height2, g.pixelData, 0, g.width2);
        // Names run perf-00.png, perf-01.png and so on; shots advances as each name is taken.
        final File f = new File(shot, String.format("perf-%02d.png", shots++));
        // The parent is the perf.shot directory, created if absent.
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }
}
