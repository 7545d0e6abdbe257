/*
 * Lets later effects tell which screen pixels belong to which drawn character and which to
 * rune-glow or sundering-bloom layers. A draw is bracketed by before/after or
 * layerBefore/layerAfter: the first copies a clipped window of pixelData and returns a token, the
 * second compares the window with that copy and marks each changed pixel in full-screen per-pixel
 * arrays. Each kind keeps one reused snapshot buffer, so every before must be matched by its after
 * before the next before of that kind. frameDone erases only the marked windows, resets the
 * counters and arms the next frame.
 */
package orsc.extras;

import java.util.Arrays;

import orsc.ORSCharacter;
import orsc.graphics.two.MudClientGraphics;

/**
 * Records which screen pixels were written while drawing a character or a
 * glowing layer, by snapshotting a window of the screen before the draw and
 * comparing it afterwards.
 *
 * <p>Bodies mark {@code owner}/{@code drawn}; rune layers mark
 * {@code glow}/{@code glowDrawn}; sundering-bloom layers mark {@code aura}.
 * {@link #frameDone} clears exactly the windows marked during the frame.
 */
public final class FigureLight {

    /** Most bodies recorded in one frame. */
    static final int MAX = 64;

    /**
     * Gate for body recording; before() does nothing until frameDone arms it.
     */
    static volatile boolean armed;

    /** Bodies noted this frame. */
    static int count;

    /** Row width of the pixel buffer the body windows were taken from. */
    static int stride;

    /**
     * Per screen pixel, 0 when no body claimed it this frame, otherwise token + 1, so token 0 is
     * stored as 1 and stays distinct from unclaimed.
     */
    static int[] owner = new int[0];
    /**
     * The colour a body left at each claimed pixel; frameDone never clears it, so stale values
     * remain where owner is 0.
     */
    static int[] drawn = new int[0];
    /**
     * Snapshot of the latest body window packed row by row, w entries per row; it grows to the
     * largest window seen and is never shrunk.
     */
    private static int[] copy = new int[0];

    /** The world position of each recorded body. */
    static final int[] wx = new int[MAX];
    static final int[] wz = new int[MAX];

    /**
     * Inclusive screen-space window of each body, indexed by token; after() and frameDone reuse
     * these bounds.
     */
    static final int[] rx0 = new int[MAX];
    static final int[] ry0 = new int[MAX];
    static final int[] rx1 = new int[MAX];
    static final int[] ry1 = new int[MAX];

    /** The layer windows, tracked separately from the bodies. */
    static volatile boolean glowArmed;
    static volatile boolean sunderArmed;
    static int glowCount;
    static int glowStride;

    static final int GMAX = 128;
    static final int[] gx0 = new int[GMAX];
    static final int[] gy0 = new int[GMAX];
    static final int[] gx1 = new int[GMAX];
    static final int[] gy1 = new int[GMAX];

    /** Pixels a rune layer wrote this frame, and what it wrote there. */
    static boolean[] glow = new boolean[0];
    static int[] glowDrawn = new int[0];

    /** Whether each layer window was recorded for the rune glow, the
     *  sundering bloom, or both. */
    static final boolean[] gRune = new boolean[GMAX];
    static final boolean[] gSunder = new boolean[GMAX];

    /* pixels a sundering-bloom layer wrote with an aura colour this frame */
    static boolean[] aura = new boolean[0];

    private static int[] glowCopy = new int[0];

    private FigureLight() {}

    /**
     * Notes that a character is about to be drawn at this spot and snapshots
     * the screen around it.
     *
     * @param index The actor's render index. 5000 upward is a player, 20000
     *              upward an NPC.
     * @return A token to pass to {@link #after}, or -1 to do nothing.
     */
    public static int before(final MudClientGraphics g, final int index, final int sx, final int sy, final int sw, final int sh) {
        try {
            // Only indexes 5000 to 39999 map to characters: 5000 to 19999 are player slots after
            // subtracting 5000, and 20000 to 39999 are NPC slots after subtracting 20000.
            if (!armed || count >= MAX || g == null || g.mudClientRef == null
                || index < 5000 || index >= 40000) {
                return -1;
            }
            final ORSCharacter c;
            if (index >= 20000) {
                c = g.mudClientRef.getNpc(index - 20000);
            } else {
                c = g.mudClientRef.getPlayer(index - 5000);
            }
            if (c == null) {
                return -1;
            }
            final int width = g.width2;
            // Height is derived from the buffer length; Math.max guards against a zero width.
            final int height = g.pixelData.length / Math.max(1, width);
            /* a window around the sprite's box, widened to each side and
             * slightly above and below, clipped to the screen */
            final int x0 = Math.max(0, sx - sw / 2);
            final int x1 = Math.min(width - 1, sx + sw + sw / 2);
            final int y0 = Math.max(0, sy - sh / 4);
            final int y1 = Math.min(height - 1, sy + sh + 4);
            // For sx=100, sy=50, sw=40, sh=80 on a large enough screen the window is x 80 to 160
            // and y 30 to 134, 81 by 105 pixels; a window emptied by clipping, such as a sprite
            // wholly off screen, records nothing.
            if (x0 > x1 || y0 > y1) {
                return -1;
            }
            // Per-pixel arrays follow the buffer size; a resize drops all existing marks because
            // fresh arrays start zeroed.
            if (owner.length != g.pixelData.length) {
                owner = new int[g.pixelData.length];
                drawn = new int[g.pixelData.length];
            }
            /* the snapshot buffer is reused across calls */
            final int w = x1 - x0 + 1;
            final int size = w * (y1 - y0 + 1);
            if (copy.length < size) {
                copy = new int[size];
            }
            // k advances by w per row, so the copy is dense and after() finds pixel (x, y) at k +
            // x - x0.
            for (int y = y0, k = 0; y <= y1; y++, k += w) {
                System.arraycopy(g.pixelData, y * width + x0, copy, k, w);
            }
            // The token is issued only after the snapshot succeeded, so a failed copy consumes no
            // slot.
            final int token = count++;
            stride = width;
            wx[token] = c.currentX;
            wz[token] = c.currentZ;
            rx0[token] = x0;
            ry0[token] = y0;
            rx1[token] = x1;
            ry1[token] = y1;
            return token;
        } catch (final Throwable ignored) {
            return -1;
        }
    }

    /**
     * Marks every pixel in this body's window that changed since
     * {@link #before} as owned by the body.
     */
    public static void after(final MudClientGraphics g, final int token) {
        if (token < 0) {
            return;
        }
        try {
            final int[] px = g.pixelData;
            final int width = stride;
            final int x0 = rx0[token];
            final int x1 = rx1[token];
            final int w = x1 - x0 + 1;
            for (int y = ry0[token], k = 0; y <= ry1[token]; y++, k += w) {
                final int row = y * width;
                for (int x = x0; x <= x1; x++) {
                    final int i = row + x;
                    // A pixel repainted with its prior colour looks untouched, so it is not
                    // claimed.
                    if (px[i] != copy[k + x - x0]) {
                        // A later body whose window overlaps overwrites earlier claims, so the
                        // last body drawn owns shared pixels.
                        owner[i] = token + 1;
                        drawn[i] = px[i];
                    }
                }
            }
        } catch (final Throwable ignored) {
            // a miss leaves one body unmarked, never a broken frame
        }
    }

    /**
     * Notes that a rune-glow or sundering-bloom layer is about to be drawn at
     * this spot and snapshots the screen around it.
     *
     * @return A token to pass to {@link #layerAfter}, or -1 to do nothing.
     */
    public static int layerBefore(final MudClientGraphics g, final int id,
            final int sx, final int sy, final int sw, final int sh) {
        try {
            // Recording stops once 128 layer windows are used, until frameDone resets the count.
            if (glowCount >= GMAX || g == null) {
                return -1;
            }
            // A layer may qualify for both kinds; both flags are stored so layerAfter and
            // frameDone handle it for each.
            final boolean rune = glowArmed && RuneGlow.isRuneLayer(id);
            final boolean sundered = sunderArmed && SunderingBloom.isBloomLayer(id);
            if (!rune && !sundered) {
                return -1;
            }
            final int width = g.width2;
            final int height = g.pixelData.length / Math.max(1, width);
            // The layer window is narrower than a body's: a quarter of the width on each side, no
            // margin above, and down to sy + sh.
            final int x0 = Math.max(0, sx - sw / 4);
            final int x1 = Math.min(width - 1, sx + sw + sw / 4);
            final int y0 = Math.max(0, sy);
            final int y1 = Math.min(height - 1, sy + sh);
            if (x0 > x1 || y0 > y1) {
                return -1;
            }
            if (glow.length != g.pixelData.length) {
                glow = new boolean[g.pixelData.length];
                glowDrawn = new int[g.pixelData.length];
            }
            // aura is allocated only when a bloom layer appears, so it can stay empty while only
            // rune layers are recorded.
            if (sundered && aura.length != g.pixelData.length) {
                aura = new boolean[g.pixelData.length];
            }
            final int w = x1 - x0 + 1;
            final int size = w * (y1 - y0 + 1);
            if (glowCopy.length < size) {
                glowCopy = new int[size];
            }
            for (int y = y0, k = 0; y <= y1; y++, k += w) {
                System.arraycopy(g.pixelData, y * width + x0, glowCopy, k, w);
            }
            final int token = glowCount++;
            glowStride = width;
            gx0[token] = x0;
            gy0[token] = y0;
            gx1[token] = x1;
            gy1[token] = y1;
            gRune[token] = rune;
            gSunder[token] = sundered;
            return token;
        } catch (final Throwable ignored) {
            return -1;
        }
    }

    /**
     * Marks the pixels a layer changed since {@link #layerBefore}: as glow for
     * a rune layer, and as aura for a bloom layer where the new colour is an
     * aura colour.
     */
    public static void layerAfter(final MudClientGraphics g, final int token) {
        if (token < 0) {
            return;
        }
        try {
            final int[] px = g.pixelData;
            final int width = glowStride;
            final int x0 = gx0[token];
            final int x1 = gx1[token];
            final int w = x1 - x0 + 1;
            final boolean wantGlow = gRune[token];
            final boolean wantBloom = gSunder[token];
            for (int y = gy0[token], k = 0; y <= gy1[token]; y++, k += w) {
                final int row = y * width;
                for (int x = x0; x <= x1; x++) {
                    final int i = row + x;
                    final int p = px[i];
                    if (p == glowCopy[k + x - x0]) {
                        continue;
                    }
                    // Rune layers claim every changed pixel; bloom layers claim only changed
                    // pixels whose new colour SunderingBloom reports as an aura colour.
                    if (wantGlow) {
                        glow[i] = true;
                        glowDrawn[i] = p;
                    }
                    if (wantBloom && SunderingBloom.isAnyAura(p)) {
                        aura[i] = true;
                    }
                }
            }
        } catch (final Throwable ignored) {
            // a miss leaves this layer unmarked for the frame
        }
    }

    /**
     * Called once a frame's effects are drawn; arms both bodies and glow the
     * same way.
     */
    static void frameDone(final boolean archmage) {
        frameDone(archmage, archmage);
    }

    /**
     * Clears the marks left in this frame's windows and arms the recording for
     * the next frame. Only the recorded windows are cleared, falling back to
     * clearing everything if that fails.
     */
    static void frameDone(final boolean mirrors, final boolean lights) {
        try {
            // Each recorded row is filled from gx0 to gx1 inclusive, hence the + 1 on the
            // exclusive end index.
            for (int b = 0; b < glowCount; b++) {
                for (int y = gy0[b]; y <= gy1[b]; y++) {
                    final int i = y * glowStride + gx0[b];
                    final int j = y * glowStride + gx1[b] + 1;
                    if (gRune[b]) {
                        Arrays.fill(glow, i, j, false);
                    }
                    if (gSunder[b]) {
                        Arrays.fill(aura, i, j, false);
                    }
                }
            }
        } catch (final Throwable ignored) {
            // If the windows cannot be walked, the whole arrays are wiped so no mark outlives the
            // frame.
            Arrays.fill(glow, false);
            Arrays.fill(aura, false);
        }
        glowCount = 0;
        glowArmed = lights;
        // Bloom recording is armed from SunderingBloom.on() rather than from a parameter.
        sunderArmed = SunderingBloom.on();
        try {
            for (int b = 0; b < count; b++) {
                for (int y = ry0[b]; y <= ry1[b]; y++) {
                    // Uses the stride saved at recording time, so the cleared rows match the rows
                    // after() marked.
                    Arrays.fill(owner, y * stride + rx0[b], y * stride + rx1[b] + 1, 0);
                }
            }
        } catch (final Throwable ignored) {
            Arrays.fill(owner, 0);
        }
        count = 0;
        armed = mirrors;
    }
}
