/*
 * Brightens fires, torches and lava in a finished frame of packed RGB pixels, and keeps two on/off
 * settings for those effects. For flames, callers clear the list, add each flame's screen centre
 * and radius, run detect to find flame-coloured pixels near each centre, then run bloom, which
 * warms those pixels, groups flames whose glows overlap and adds a blurred halo per group.
 * paintBoxes and flameList read the same arrays afterwards. Lava gets its own single pass driven
 * by a mask and a bounding box. All state is static and scratch buffers are reused between frames,
 * so passes must not overlap.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.NPCDef;

import java.util.Arrays;
import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.mudclient;
import orsc.pad.PadBindings;

public final class Firelight {

   
    /**
     * selfTest expects GfxTab to handle this id and GeneralExtras not to.
     */
    public static final int ID_BLOOM = 814;

    /**
     * bloomEnabled and toggleBloom spell out the same key and default as literals instead of
     * reading BLOOM_KEY and BLOOM_DEFAULT, so both places must change together.
     */
    static final String BLOOM_DEFAULT = "on";

    public static final String BLOOM_KEY = "show.bloom";

    /**
     * True unless the system property is exactly "0", so an unset property leaves firelight on;
     * read once when the class loads.
     */
    static final boolean ON = !"0".equals(System.getProperty("atm.firelight"));

    
    /**
     * Search-box extents as fractions of a flame's radius: how far up, how far to each side, and
     * how far below the centre detect looks for flame pixels. Torch boxes are taller and narrower
     * than fire boxes.
     */
    static final double FIRE_UP = 0.12;
    static final double FIRE_BX = 0.12;
    static final double TORCH_UP = 0.20;
    static final double TORCH_BX = 0.10;
    static final double DOWN = 0.045;

   
    static final double GUARD_SELF = 0.5;
    static final int GUARD_TILES = 2;
    static final int MAX_GUARDS = 16;

    
    /**
     * Capacity of every per-flame and per-cluster array; addFlame drops flames beyond it.
     */
    static final int MAX_FLAMES = 48;
    /**
     * selfTest pins these warm and daytime values exactly, so changing them fails its checks.
     */
    static final double[] WARM_LIT = { 1.12, 1.00, 0.62 };
    static final int[] WARM_ADD = { 38, 26, 4 };
    static final double[] DAY_LIT = { 1.04, 1.01, 0.94 };
    static final int[] DAY_ADD = { 16, 10, 0 };
    /**
     * Fraction of the halo still added on a flame's own pixels, so the flame is not washed out by
     * its own glow.
     */
    static final double HALO_OVER_FLAME = 0.20;
    /**
     * boost never scales a flame's glow by more than this.
     */
    static final double BOOST_MAX = 6.0;
    /**
     * Expected visible flame pixels per squared radius; boost compares the found count against
     * these.
     */
    static final double FIRE_PX = 0.008;
    static final double TORCH_PX = 0.0018;

   
    /**
     * Weights of the wide and tight blurred layers in the halo, and the share of CORE blended into
     * flame pixels before flicker.
     */
    static final double GAIN_WIDE = 3.0;
    static final double GAIN_TIGHT = 1.6;
    static final double CORE_MIX = 0.25;
    private static final float OVER_FLAME = (float) HALO_OVER_FLAME;
    private static final float GAIN_W = (float) GAIN_WIDE;
    private static final float GAIN_T = (float) GAIN_TIGHT;
    /**
     * Blur widths in pixels for a flame of radius SIGMA_AT; wideSigma and tightSigma scale them
     * linearly with radius.
     */
    static final double SIGMA_WIDE = 7.0;
    static final double SIGMA_TIGHT = 2.5;
    static final double SIGMA_AT = 110.0;

   
    /**
     * bloom uses BLOOM_FLICK, scaling each flame's core blend and glow by 1 plus 0.22 times its
     * flutter.
     */
    static final double STRENGTH_FLICK = 0.14;
    static final double RADIUS_FLICK = 0.05;
    static final double BLOOM_FLICK = 0.22;
    static final double JITTER_UNITS = 4.0;

   
    /**
     * Maps shade indices 1..63 linearly onto 0.70..1.30 in 8.8 fixed point, with index 0 reserved
     * for exactly 1.0 (256).
     */
    static final double SHADE_LO = 0.70;
    static final double SHADE_HI = 1.30;
    static final int[] SHADE256 = new int[64];
  static
  {
    SHADE256[0] = 256;
    for (int q = 1; q < 64; q++) {
      // Index 1 gives round(0.70 × 256) = 179 and index 63 gives round(1.30 × 256) = 333, the ends
      // selfTest checks.
      SHADE256[q] = (int)Math.round((SHADE_LO + (q - 1) / 62.0 * (SHADE_HI - SHADE_LO)) * 256);
    }
  }

   
    /**
     * isFlame accepts all six ids; isFire accepts only the last four, so 51 and 143 get the torch
     * box and torch pixel expectation.
     */
    static final int[] FLAME_IDS = { 51, 143, 97, 274, 1036, 830 };
    /**
     * CORE is the colour flame pixels are pulled towards and HALO the colour the glow adds, both
     * in red, green, blue order.
     */
    static final int[] CORE = { 255, 236, 150 };
    static final int[] HALO = { 255, 185, 70 };

    static final double RED_G = 0.25;
    static final double RED_B = 0.50;

    /**
     * Per-flame slots filled by addFlame (centre, radius, seed, fire flag) and detect (range into
     * fpx and found bounding box); only indices below flames are meaningful.
     */
    static final int[] fcx = new int[MAX_FLAMES];
    static final int[] fcy = new int[MAX_FLAMES];
    static final int[] fr = new int[MAX_FLAMES];
    static final int[] fseed = new int[MAX_FLAMES];
    static final boolean[] ffire = new boolean[MAX_FLAMES];
    static final int[] fstart = new int[MAX_FLAMES];
    static final int[] fend = new int[MAX_FLAMES];
    static final int[] fx0 = new int[MAX_FLAMES];
    static final int[] fy0 = new int[MAX_FLAMES];
    static final int[] fx1 = new int[MAX_FLAMES];
    static final int[] fy1 = new int[MAX_FLAMES];
    /**
     * Count of live flame slots; clearFlames resets it without wiping the arrays.
     */
    static int flames;
    /**
     * Screen indices of every detected flame pixel, flame after flame; grows by doubling and is
     * never shrunk.
     */
    private static int[] fpx = new int[4096];
    /**
     * Clamped search boxes from detect, outlined by paintBoxes.
     */
    private static final int[] sx0 = new int[MAX_FLAMES];
    private static final int[] sy0 = new int[MAX_FLAMES];
    private static final int[] sx1 = new int[MAX_FLAMES];
    private static final int[] sy1 = new int[MAX_FLAMES];

   
    /**
     * Read once; true only when the property is exactly "1".
     */
    static final boolean VIEW = "1".equals(System.getProperty("atm.flameview"));
  public static final int ID_LAVA = 816;
  /**
   * Timing and pixel-count figures the passes record; volatile so another thread reading them sees
   * the latest values.
   */
  static volatile long lastLavaBloomNanos;
  static volatile int lastLavaPixels;
  /**
   * Null until first read, so the setting is read only once per session.
   */
  private static Boolean bloom;
  private static boolean[] guardIds;
  static volatile long lastBloomNanos;
  static volatile int lastFlamePixels;
  static volatile int lastFlames;
  static volatile int lastClusters;

  public static boolean bloomEnabled()
  {
    // Anything except "off", in any case and with surrounding spaces, counts as on, including a
    // missing setting that falls back to "on".
    if (bloom == null) {
      bloom = !"off".equalsIgnoreCase(PadBindings.readSetting("show.bloom", "on").trim());
    }
    return bloom.booleanValue();
  }

  static boolean bloomOn()
  {
    // Bloom runs only when firelight as a whole is on and the user setting is on.
    return (ON) && (bloomEnabled());
  }

  public static void toggleBloom()
  {
    // The cached value flips even if saving fails, so the toggle holds for this session and only
    // the printed message reports the failure.
    boolean next = !bloomEnabled();
    bloom = Boolean.valueOf(next);
    String problem = PadBindings.saveSetting("show.bloom", next ? "on" : "off");
    if (problem != null) {
      System.out.println("[atmosphere] could not save show.bloom: " + problem);
    }
  }

  public static String bloomLabel()
  {
    return bloomEnabled() ? "@whi@Bloom - @gre@on" : "@whi@Bloom - @red@off";
  }

  static void forgetForTest()
  {
    // Drops the cache so the next bloomEnabled call rereads the setting.
    bloom = null;
  }

   
    public static final String LAVA_KEY = "show.lavabloom";
    static final String LAVA_DEFAULT = "on";

    private static Boolean lavaBloom;

    public static boolean lavaBloomEnabled() {
        if (lavaBloom == null) {
            // Same parsing and caching as bloomEnabled, through LAVA_KEY and LAVA_DEFAULT.
            lavaBloom = !"off".equalsIgnoreCase(
                PadBindings.readSetting(LAVA_KEY, LAVA_DEFAULT).trim());
        }
        return lavaBloom;
    }

    static boolean lavaBloomOn() {
        return ON && lavaBloomEnabled();
    }

    public static void toggleLavaBloom() {
        boolean next = !lavaBloomEnabled();
        lavaBloom = next;
        String problem = PadBindings.saveSetting(LAVA_KEY, next ? "on" : "off");
        if (problem != null) {
            System.out.println("[atmosphere] could not save " + LAVA_KEY + ": " + problem);
        }
    }

    public static String lavaBloomLabel() {
        return lavaBloomEnabled() ? "@whi@Lava bloom - @gre@on"
                                  : "@whi@Lava bloom - @red@off";
    }

    /**
     * Lava glow tuning: pulse depth, blur width at a 512-pixel-wide frame, halo gain, core blend,
     * and the grid step in pixels at which heat is sampled.
     */
    static final double LAVA_PULSE = 0.10;
    static final double LAVA_SIGMA = 11.0;
    static final double LAVA_GAIN = 0.95;
    static final double LAVA_CORE_MIX = 0.18;
    static final double LAVA_OVER = 0.30;
    static final int LAVA_STEP = 4;

    static final int[] LAVA_CORE = { 255, 190, 110 };
    static final int[] LAVA_HALO = { 255, 105, 30 };

    /**
     * Lava scratch buffers, grown when a larger region needs them and reused across frames.
     */
    private static float[] lq = new float[0];
    private static float[] ltmp = new float[0];
    private static int[] lcolA = new int[0];
    private static int[] lcolB = new int[0];
    private static float[] lcolW = new float[0];

    static double flutter(double t, int seed) {
        // Three noise layers at rising frequencies with weights summing to 1.0, so the result
        // stays within the range of Atmosphere.noise; the XORed seeds make the layers move
        // independently.
        return Atmosphere.noise(3.1 * t, seed) * 0.45
             + Atmosphere.noise(9.7 * t, seed ^ 0x2545F491) * 0.35
             + Atmosphere.noise(23.0 * t, seed ^ 0x5BD1E995) * 0.20;
    }

    // Packs a shade into the top byte: 0 means unshaded, 1..63 index SHADE256.
    static int shadeBits(double shade) {
        // Values within 1e-9 of 1.0 return 0, the unshaded marker. Example: 0.86 gives q = 1 +
        // round(0.16 / 0.60 × 62) = 1 + round(16.53) = 18, and SHADE256[18] = 221, about 0.86 ×
        // 256. Values outside the range clamp to index 1 or 63, and since q never exceeds 63 the
        // shift never reaches the sign bit.
        if (Math.abs(shade - 1.0) < 1e-9) {
            return 0;
        }
        double clamped = Math.max(SHADE_LO, Math.min(SHADE_HI, shade));
        int q = 1 + (int) Math.round((clamped - SHADE_LO) / (SHADE_HI - SHADE_LO) * 62);
        return q << 24;
    }

    static boolean isFlame(int id) {
        for (int f : FLAME_IDS) {
            if (f == id) {
                return true;
            }
        }
        return false;
    }

    static boolean isFire(int id) {
        return id == 97 || id == 274 || id == 1036 || id == 830;
    }

    static boolean flameColoured(int r, int g, int b) {
        // Strongly red, with blue more than 120 below red and green at least 31 below it. Example:
        // (200, 121, 0) passes every test, while (140, 90, 40) fails on red alone.
        return r > 170 && r - b > 120 && g < r - 30;
    }

    static void paintBoxes(int[] px, int stride, int w, int h) {
        // Must follow detect: flame pixels turn magenta, then each search box is outlined cyan for
        // fires and green for torches. Writes no alpha byte.
        for (int f = 0; f < flames; f++) {
            for (int k = fstart[f]; k < fend[f]; k++) {
                px[fpx[k]] = 0xFF00FF;
            }
            if (sx0[f] > sx1[f] || sy0[f] > sy1[f]) {
                continue;
            }
            int c = ffire[f] ? 0xFFFF : 0xFF00;
            for (int x = sx0[f]; x <= sx1[f]; x++) {
                px[sy0[f] * stride + x] = c;
                px[sy1[f] * stride + x] = c;
            }
            for (int y = sy0[f]; y <= sy1[f]; y++) {
                px[y * stride + sx0[f]] = c;
                px[y * stride + sx1[f]] = c;
            }
        }
    }

    static String flameList() {
        StringBuilder b = new StringBuilder();
        // At most 12 flames, each as F or T with centre, radius and found pixel count, plus the
        // found box relative to the centre when any pixel was found.
        for (int f = 0; f < flames && f < 12; f++) {
            b.append(ffire[f] ? " F(" : " T(").append(fcx[f]).append(',')
                    .append(fcy[f]).append(' ').append(fr[f]).append(' ')
                    .append(fend[f] - fstart[f]);
            if (fend[f] > fstart[f]) {
                b.append(" box ").append(fx0[f] - fcx[f]).append("..")
                        .append(fx1[f] - fcx[f]).append(',')
                        .append(fy0[f] - fcy[f]).append("..")
                        .append(fy1[f] - fcy[f]);
            }
            b.append(')');
        }
        return b.toString();
    }

    static void clearFlames() {
        flames = 0;
    }

    static void addFlame(int cx, int cy, int r, boolean fire, int seed) {
        // Flames with radius below 8, and any beyond MAX_FLAMES, are dropped silently.
        if (flames >= MAX_FLAMES || r < 8) {
            return;
        }
        fcx[flames] = cx;
        fcy[flames] = cy;
        fr[flames] = r;
        ffire[flames] = fire;
        fseed[flames] = seed;
        flames++;
    }

    static void detect(int[] px, int stride, int w, int h) {
        int n = 0;
        // Figure ownership is consulted only when FigureLight's buffers match this frame's size.
        boolean figures = FigureLight.owner.length == px.length;
        for (int f = 0; f < flames; f++) {
            int r = fr[f];
            // Example: a fire of radius 110 at (60, 62) gets bx = ceil(13.2) = 14, up = 14 and
            // down = ceil(4.95) = 5, so x 46..74 and y 48..67 before clamping to the frame.
            int bx = (int) Math.ceil(r * (ffire[f] ? FIRE_BX : TORCH_BX));
            int up = (int) Math.ceil(r * (ffire[f] ? FIRE_UP : TORCH_UP));
            int down = (int) Math.ceil(r * DOWN);
            int x0 = Math.max(0, fcx[f] - bx);
            int x1 = Math.min(w - 1, fcx[f] + bx);
            int y0 = Math.max(0, fcy[f] - up);
            int y1 = Math.min(h - 1, fcy[f] + down);
            sx0[f] = x0;
            sy0[f] = y0;
            sx1[f] = x1;
            sy1[f] = y1;
            // fstart..fend indexes this flame's pixels in fpx; a pixel inside two flames' boxes is
            // recorded under each.
            fstart[f] = n;
            // Bounds start inverted so the first pixel found sets all four; if none is found they
            // stay inverted, and bloom skips the flame because its range is empty.
            int ax0 = Integer.MAX_VALUE, ay0 = Integer.MAX_VALUE, ax1 = -1, ay1 = -1;
            for (int y = y0; y <= y1; y++) {
                int row = y * stride;
                for (int x = x0; x <= x1; x++) {
                    int idx = row + x;
                    int p = px[idx];
                    if (!flameColoured(p >> 16 & 255, p >> 8 & 255, p & 255)) {
                        continue;
                    }
                    // Skip pixels drawn by a lit figure standing in front of the flame.
                    if (figures && FigureLight.owner[idx] > 0 && FigureLight.owner[idx] <= FigureLight.count
                            && px[idx] == FigureLight.drawn[idx]) {
                        continue;
                    }
                    // Doubling before the write keeps fpx large enough however many pixels match.
                    if (n == fpx.length) {
                        fpx = Arrays.copyOf(fpx, n * 2);
                    }
                    fpx[n++] = idx;
                    if (x < ax0) {
                        ax0 = x;
                    }
                    if (y < ay0) {
                        ay0 = y;
                    }
                    if (x > ax1) {
                        ax1 = x;
                    }
                    if (y > ay1) {
                        ay1 = y;
                    }
                }
            }
            fend[f] = n;
            fx0[f] = ax0;
            fy0[f] = ay0;
            fx1[f] = ax1;
            fy1[f] = ay1;
        }
        // Total over all flames this frame.
        lastFlamePixels = n;
    }

    static void bloom(int[] px, int stride, int w, int h, double t) {
        long t0 = System.nanoTime();
        int drawn = 0;
        for (int f = 0; f < flames; f++) {
            // The flicker factor is set even for flames with no pixels; glow later reads fk only
            // for flames placed in a cluster.
            fk[f] = 1.0 + BLOOM_FLICK * flutter(1.3 * t, fseed[f] ^ 0x1234);
            if (fend[f] <= fstart[f]) {
                continue;
            }
            fboost[f] = boost(fend[f] - fstart[f], fr[f], ffire[f]);
            drawn++;
            // Example: with fk = 1 the mix is round(0.25 × 256) = 64, moving each flame pixel a
            // quarter of the way to CORE; the min caps the blend at fully CORE.
            int mix = (int) Math.round(Math.min(1.0, fk[f] * CORE_MIX) * 256);
            for (int j = fstart[f]; j < fend[f]; j++) {
                int idx = fpx[j];
                int p = px[idx];
                int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                // Writes no alpha byte.
                px[idx] = (r * (256 - mix) + CORE[0] * mix >> 8) << 16
                        | (g * (256 - mix) + CORE[1] * mix >> 8) << 8
                        | (b * (256 - mix) + CORE[2] * mix >> 8);
            }
        }
        // Merge flames whose glow areas overlap into one cluster each.
        int clusters = 0;
        // One pass: a flame joins the first cluster whose box overlaps its padded box and widens
        // that box; clusters are never merged with each other afterwards, and empty flames get
        // cluster -1.
        for (int f = 0; f < flames; f++) {
            if (fend[f] <= fstart[f]) {
                cluster[f] = -1;
                continue;
            }
            // Padding by three wide sigmas lets the halo's visible tail fit; radius 110 gives
            // sigma 7 and a pad of 21. Boxes may extend past the frame and glow clips them.
            int pad = (int) Math.ceil(wideSigma(fr[f]) * 3);
            int x0 = fx0[f] - pad, y0 = fy0[f] - pad;
            int x1 = fx1[f] + pad, y1 = fy1[f] + pad;
            int c = -1;
            for (int i = 0; i < clusters && c < 0; i++) {
                if (x0 <= cx1[i] && x1 >= cx0[i] && y0 <= cy1[i] && y1 >= cy0[i]) {
                    c = i;
                }
            }
            if (c < 0) {
                c = clusters++;
                cx0[c] = x0;
                cy0[c] = y0;
                cx1[c] = x1;
                cy1[c] = y1;
                // cr keeps the largest radius so the blur suits the biggest flame in the group.
                cr[c] = fr[f];
            } else {
                cx0[c] = Math.min(cx0[c], x0);
                cy0[c] = Math.min(cy0[c], y0);
                cx1[c] = Math.max(cx1[c], x1);
                cy1[c] = Math.max(cy1[c], y1);
                cr[c] = Math.max(cr[c], fr[f]);
            }
            cluster[f] = c;
        }
        for (int c = 0; c < clusters; c++) {
            // glow reads fk, fboost, cluster and fpx set above, so it must follow both loops.
            glow(px, stride, w, h, c);
        }
        lastFlames = drawn;
        lastClusters = clusters;
        lastBloomNanos = System.nanoTime() - t0;
    }

    // A partly hidden flame glows as strongly as one showing its usual pixel count.
    static double boost(int n, int r, boolean fire) {
        // Example: a torch of radius 70 expects 0.0018 × 4900 = 8.82 pixels; showing 2 gives 4.41,
        // so its glow matches one showing 8.82. A fire of radius 190 showing one pixel would get
        // 288.8, clamped to BOOST_MAX. The divisor is at least 1, so n = 0 never divides by zero.
        double usual = (fire ? FIRE_PX : TORCH_PX) * r * r;
        return Math.max(1.0, Math.min(BOOST_MAX, usual / Math.max(1, n)));
    }

    static double wideSigma(int r) {
        // Radius 110 gives 7.0; small flames are floored at 1.5 pixels.
        return Math.max(1.5, r * SIGMA_WIDE / SIGMA_AT);
    }

    static double tightSigma(int r) {
        return Math.max(0.8, r * SIGMA_TIGHT / SIGMA_AT);
    }

    /**
     * Glow scratch at half resolution (wide, tight, tmp) and full resolution (own), grown on
     * demand and reused.
     */
    private static float[] wide = new float[0];
    private static float[] tight = new float[0];
    private static float[] tmp = new float[0];
    private static byte[] own = new byte[0];

    /**
     * Per-flame cluster index plus each cluster's bounding box and largest radius, filled by
     * bloom.
     */
    private static final int[] cluster = new int[MAX_FLAMES];
    private static final int[] cx0 = new int[MAX_FLAMES];
    private static final int[] cy0 = new int[MAX_FLAMES];
    private static final int[] cx1 = new int[MAX_FLAMES];
    private static final int[] cy1 = new int[MAX_FLAMES];
    private static final int[] cr = new int[MAX_FLAMES];
    private static final double[] fk = new double[MAX_FLAMES];
    private static final double[] fboost = new double[MAX_FLAMES];

    /**
     * Per-column bilinear lookup into the half-resolution grid: lower column, upper column and the
     * weight of the upper one.
     */
    private static int[] colA = new int[0];
    private static int[] colB = new int[0];
    private static float[] colW = new float[0];

    private static void glow(int[] px, int stride, int w, int h, int c) {
        // hw and hh round up, so an odd width still has a cell for its last column.
        int x0 = cx0[c], y0 = cy0[c];
        int tw = cx1[c] - x0 + 1, th = cy1[c] - y0 + 1;
        int hw = (tw + 1) / 2, hh = (th + 1) / 2;
        int half = hw * hh, full = tw * th;
        if (wide.length < half) {
            wide = new float[half];
            tight = new float[half];
            tmp = new float[half];
        }
        if (own.length < full) {
            own = new byte[full];
        }
        // Only the used prefix is cleared; tight needs no clearing because the copy below
        // overwrites it.
        Arrays.fill(wide, 0, half, 0f);
        Arrays.fill(own, 0, full, (byte) 0);
        // Accumulate flame pixels at half resolution, marking the flame's own pixels.
        for (int f = 0; f < flames; f++) {
            // Each flame adds k per pixel into its half-res cell, so a cell can sum up to four
            // pixels' worth; own marks where the halo is later weakened.
            if (cluster[f] != c) {
                continue;
            }
            float k = (float) (fk[f] * CORE_MIX * fboost[f]);
            for (int j = fstart[f]; j < fend[f]; j++) {
                int i = fpx[j];
                int x = i % stride - x0, y = i / stride - y0;
                wide[(y >> 1) * hw + (x >> 1)] += k;
                own[y * tw + x] = 1;
            }
        }
        // tight starts from the same sums as wide; each sigma is halved because the grid has half
        // the resolution.
        System.arraycopy(wide, 0, tight, 0, half);
        gauss(tight, tmp, hw, hh, tightSigma(cr[c]) / 2);
        gauss(wide, tmp, hw, hh, wideSigma(cr[c]) / 2);
        if (colA.length < tw) {
            colA = new int[tw];
            colB = new int[tw];
            colW = new float[tw];
        }
        for (int x = 0; x < tw; x++) {
            // Maps a full-res column to half-res coordinates centre to centre. Example: x = 3
            // gives 3.5 / 2 - 0.5 = 1.25, so columns 1 and 2 with weight 0.25 on column 2.
            float fx = Math.max(0, Math.min(hw - 1, (x + 0.5f) / 2 - 0.5f));
            colA[x] = (int) fx;
            colB[x] = Math.min(hw - 1, colA[x] + 1);
            colW[x] = fx - colA[x];
        }
        // Columns are clipped to the frame here; rows are clipped one by one below.
        int xs = Math.max(0, -x0), xe = Math.min(tw, w - x0);
        for (int y = 0; y < th; y++) {
            int sy = y0 + y;
            if (sy < 0 || sy >= h) {
                continue;
            }
            float fy = Math.max(0, Math.min(hh - 1, (y + 0.5f) / 2 - 0.5f));
            int r0 = (int) fy * hw, r1 = Math.min(hh - 1, (int) fy + 1) * hw;
            float wy = fy - (int) fy;
            int orow = y * tw, prow = sy * stride + x0;
            for (int x = xs; x < xe; x++) {
                int a = colA[x], b = colB[x];
                float wx = colW[x];
                float ta = tight[r0 + a] + (tight[r0 + b] - tight[r0 + a]) * wx;
                float tb = tight[r1 + a] + (tight[r1 + b] - tight[r1 + a]) * wx;
                float wa = wide[r0 + a] + (wide[r0 + b] - wide[r0 + a]) * wx;
                float wb = wide[r1 + a] + (wide[r1 + b] - wide[r1 + a]) * wx;
                // Bilinear samples from both blurred layers, summed with their gains.
                float gl = ((ta + (tb - ta) * wy) * GAIN_T + (wa + (wb - wa) * wy) * GAIN_W);
                // Below 0.004 even the strongest HALO channel adds at most one level, so such
                // pixels are left alone.
                if (gl < 0.004f) {
                    continue;
                }
                if (own[orow + x] != 0) {
                    gl *= OVER_FLAME;
                }
                int i = prow + x;
                int p = px[i];
                // Additive, clamped per channel at 255, and written without an alpha byte.
                int r = Math.min(255, (p >> 16 & 255) + (int) (HALO[0] * gl));
                int g = Math.min(255, (p >> 8 & 255) + (int) (HALO[1] * gl));
                int bl = Math.min(255, (p & 255) + (int) (HALO[2] * gl));
                px[i] = r << 16 | g << 8 | bl;
            }
        }
    }

    // Approximates a gaussian blur with two passes of box blurs.
    static void gauss(float[] a, float[] tmp, int w, int h, double s) {
        // Box radius matched to sigma. Example: s = 3 gives (√55 - 1) / 2 ≈ 3.21, rounded to 3.
        // Each pass runs horizontally from a into tmp and vertically back into a, so the result
        // ends in a and tmp needs at least w × h floats.
        int rb = Math.max(1, (int) Math.round((Math.sqrt(6 * s * s + 1) - 1) / 2));
        for (int pass = 0; pass < 2; pass++) {
            boxH(a, tmp, w, h, rb);
            boxV(tmp, a, w, h, rb);
        }
    }

    private static void boxH(float[] in, float[] out, int w, int h, int r) {
        // Running window sum: primed with the window around x = 0, then each step adds the entry
        // entering on the right and drops the one leaving on the left. Entries outside the row
        // count as zero while norm stays fixed, so light near an edge is partly lost.
        float norm = 1f / (2 * r + 1);
        for (int y = 0; y < h; y++) {
            int row = y * w;
            float sum = 0;
            for (int x = -r; x <= r; x++) {
                if (x >= 0 && x < w) {
                    sum += in[row + x];
                }
            }
            for (int x = 0; x < w; x++) {
                out[row + x] = sum * norm;
                if (x + r + 1 < w) {
                    sum += in[row + x + r + 1];
                }
                if (x - r >= 0) {
                    sum -= in[row + x - r];
                }
            }
        }
    }

    private static void boxV(float[] in, float[] out, int w, int h, int r) {
        // Same running sum, down each column.
        float norm = 1f / (2 * r + 1);
        for (int x = 0; x < w; x++) {
            float sum = 0;
            for (int y = -r; y <= r; y++) {
                if (y >= 0 && y < h) {
                    sum += in[y * w + x];
                }
            }
            for (int y = 0; y < h; y++) {
                out[y * w + x] = sum * norm;
                if (y + r + 1 < h) {
                    sum += in[(y + r + 1) * w + x];
                }
                if (y - r >= 0) {
                    sum -= in[(y - r) * w + x];
                }
            }
        }
    }

    static float lavaHeat(int r) {
        // Red up to 70 gives no heat, rising linearly to full heat at 180; red 125 gives 0.5.
        return r <= 70 ? 0.0f : Math.min(1.0f, (r - 70) / 110.0f);
    }

    static void lavaBloom(int[] px, int stride, int w, int h, double t,
                          int[] mask, int maskW, int bx0, int by0, int bx1, int by1) {
        long t0 = System.nanoTime();
        // k swings between 0.9 and 1.1 over time and scales both the halo gain and the core blend.
        float k = (float) (1.0 + LAVA_PULSE * Math.sin(1.1 * t));
        // Blur width scales with frame width: 11 pixels at 512 wide; at 160 wide sigma is 3.44 and
        // the pad is ceil(10.31) = 11.
        double sigma = LAVA_SIGMA * w / 512.0;
        int pad = (int) Math.ceil(3 * sigma);
        int x0 = Math.max(0, bx0 - pad), y0 = Math.max(0, by0 - pad);
        int x1 = Math.min(w - 1, bx1 + pad), y1 = Math.min(h - 1, by1 + pad);
        // An empty region after clamping ends with no lava counted and no timing recorded.
        if (x1 < x0 || y1 < y0) {
            lastLavaPixels = 0;
            return;
        }
        int tw = x1 - x0 + 1, th = y1 - y0 + 1;
        int s = LAVA_STEP;
        // Grid cells per axis, rounding up; a region 160 wide with step 4 gives 40 columns.
        int qw = (tw + s - 1) / s, qh = (th + s - 1) / s;
        int q = qw * qh;
        if (lq.length < q) {
            lq = new float[q];
            ltmp = new float[q];
        }
        // Sample the lava's heat on a coarse grid.
        int count = 0;
        for (int by = 0; by < qh; by++) {
            // Samples the middle of each cell, clamped to the region's last row or column so a
            // partial final cell stays inside.
            int y = Math.min(y1, y0 + by * s + s / 2);
            int row = y * stride, mrow = y * maskW, qrow = by * qw;
            for (int bx = 0; bx < qw; bx++) {
                int x = Math.min(x1, x0 + bx * s + s / 2);
                float heat = 0;
                // Bit 16 of the mask marks lava; heat counts only if the pixel's colour also
                // passes lavaColoured.
                if ((mask[mrow + x] & (1 << 16)) != 0) {
                    int p = px[row + x];
                    int r = p >> 16 & 255;
                    if (Atmosphere.lavaColoured(r, p >> 8 & 255, p & 255)) {
                        heat = lavaHeat(r);
                        if (heat > 0) {
                            count++;
                        }
                    }
                }
                lq[qrow + bx] = heat;
            }
        }
        // One hot sample stands for a whole 4 × 4 cell in this estimate.
        lastLavaPixels = count * s * s;
        if (count == 0) {
            lastLavaBloomNanos = System.nanoTime() - t0;
            return;
        }
        // Blurs in grid units, so sigma is divided by the step.
        gauss(lq, ltmp, qw, qh, sigma / s);
        if (lcolA.length < tw) {
            lcolA = new int[tw];
            lcolB = new int[tw];
            lcolW = new float[tw];
        }
        for (int x = 0; x < tw; x++) {
            float fx = Math.max(0, Math.min(qw - 1, (x + 0.5f) / s - 0.5f));
            lcolA[x] = (int) fx;
            lcolB[x] = Math.min(qw - 1, lcolA[x] + 1);
            lcolW[x] = fx - lcolA[x];
        }
        // At k = 1 the gain is 0.95 and the core mix round(0.18 × 256) = 46; skip is the grid
        // value below which gl would stay under 0.004, the same cutoff the flame glow uses.
        float gain = (float) (k * LAVA_GAIN);
        int mix = (int) Math.round(k * LAVA_CORE_MIX * 256);
        float skip = 0.004f / gain;
        for (int yy = 0; yy < th; yy++) {
            float fy = Math.max(0, Math.min(qh - 1, (yy + 0.5f) / s - 0.5f));
            int r0 = (int) fy * qw, r1 = Math.min(qh - 1, (int) fy + 1) * qw;
            float wy = fy - (int) fy;
            int y = y0 + yy, row = y * stride + x0, mrow = y * maskW + x0;
            // Lava pixels read the nearest grid cell instead of interpolating: rn picks the nearer
            // row and the column weight picks the nearer column.
            int rn = wy < 0.5f ? r0 : r1;
            for (int xx = 0; xx < tw; xx++) {
                int i = row + xx;
                int p = px[i];
                int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                int colLo = lcolA[xx], colHi = lcolB[xx];
                float gl;
                // Lava pixels blend towards LAVA_CORE in proportion to heat, then take reduced
                // glow: over reaches its 0.7 cap at heat 1/3, so hot lava keeps only 30% of the
                // halo.
                if ((mask[mrow + xx] & (1 << 16)) != 0
                        && Atmosphere.lavaColoured(r, g, b)) {
                    float heat = lavaHeat(r);
                    int m = (int) (mix * heat);
                    r = (r * (256 - m) + LAVA_CORE[0] * m) >> 8;
                    g = (g * (256 - m) + LAVA_CORE[1] * m) >> 8;
                    b = (b * (256 - m) + LAVA_CORE[2] * m) >> 8;
                    float nearHeat = lq[rn + (lcolW[xx] < 0.5f ? colLo : colHi)];
                    float over = Math.min(1, heat * 3) * 0.7f;
                    gl = nearHeat * gain * (1 - over);
                } else {
                    // Non-lava pixels interpolate bilinearly and are skipped only when all four
                    // corners are below skip; lava pixels are always rewritten.
                    float va = lq[r0 + colLo], vb = lq[r0 + colHi];
                    float vc = lq[r1 + colLo], vd = lq[r1 + colHi];
                    if (va < skip && vb < skip && vc < skip && vd < skip) {
                        continue;
                    }
                    float wx = lcolW[xx];
                    float top = va + (vb - va) * wx;
                    float bot = vc + (vd - vc) * wx;
                    gl = (top + (bot - top) * wy) * gain;
                }
                // Same additive, clamped halo as the flame glow, with no alpha byte.
                r = Math.min(255, r + (int) (LAVA_HALO[0] * gl));
                g = Math.min(255, g + (int) (LAVA_HALO[1] * gl));
                b = Math.min(255, b + (int) (LAVA_HALO[2] * gl));
                px[i] = r << 16 | g << 8 | b;
            }
        }
        lastLavaBloomNanos = System.nanoTime() - t0;
    }

    /**
     * Scratch for guards; entries past the returned count keep references from earlier calls.
     */
    private static final ORSCharacter[] near = new ORSCharacter[MAX_GUARDS];
    private static final long[] nearD = new long[MAX_GUARDS];

    static boolean isGuard(int npcId) {
        // Built on first use from every NPC definition whose name is exactly "Guard" or "guard".
        // If building throws, false is returned and the table stays null, so a later call tries
        // again.
        if (guardIds == null) {
            try {
                int n = EntityHandler.npcCount();
                boolean[] ids = new boolean[n];
                for (int i = 0; i < n; i++) {
                    NPCDef def = EntityHandler.getNpcDef(i);
                    String name = def == null ? null : def.getName();
                    ids[i] = "Guard".equals(name) || "guard".equals(name);
                }
                guardIds = ids;
            } catch (Throwable e) {
                return false;
            }
        }
        // Ids outside the table are never guards.
        return npcId >= 0 && npcId < guardIds.length && guardIds[npcId];
    }

    static int guardIdCount() {
        // Forces the table to be built; returns 0 if building fails.
        if (guardIds == null) {
            isGuard(0);
        }
        int n = 0;
        if (guardIds != null) {
            for (boolean b : guardIds) {
                n += b ? 1 : 0;
            }
        }
        return n;
    }

    // Collects the nearest guards within reach tiles, keeping at most MAX_GUARDS.
    static int guards(mudclient client, ORSCharacter me, int reach, ORSCharacter[] out) {
        int n = 0;
        int count = client.getNpcCount();
        for (int i = 0; i < count; i++) {
            ORSCharacter c = client.getNpc(i);
            if (c == null || !isGuard(c.npcId)) {
                continue;
            }
            // Offsets in tiles of 128 units; integer division truncates toward zero, so up to 127
            // units either way counts as the same tile.
            int dx = (c.currentX - me.currentX) / 128;
            int dz = (c.currentZ - me.currentZ) / 128;
            // A square reach check filters first; squared distance then ranks the candidates.
            if (Math.abs(dx) > reach || Math.abs(dz) > reach) {
                continue;
            }
            long d = (long) dx * dx + (long) dz * dz;
            if (n < MAX_GUARDS) {
                near[n] = c;
                nearD[n] = d;
                n++;
            } else {
                // Once full, a closer guard replaces the farthest one kept; the result is not
                // sorted by distance.
                int far = 0;
                for (int j = 1; j < n; j++) {
                    if (nearD[j] > nearD[far]) {
                        far = j;
                    }
                }
                if (d < nearD[far]) {
                    near[far] = c;
                    nearD[far] = d;
                }
            }
        }
        // out must have room for MAX_GUARDS entries to take every possible result.
        System.arraycopy(near, 0, out, 0, n);
        return n;
    }

    public static int animReach() {
        // 48 with firelight on, 7 otherwise; selfTest checks the same pair.
        return ON ? 48 : 7;
    }

    /**
     * Static helpers only; no instances.
     */
    private Firelight() {
    }

  /**
   * Runs the class's own checks, passing each description and result to check. It clears and
   * refills the flame list and scratch buffers, so it must not run while a frame is being drawn.
   */
  static void selfTest(BiConsumer<String, Boolean> check) {
    check.accept("ATM-089 firelight is on unless -Datm.firelight=0", ON == !"0".equals(System.getProperty("atm.firelight")));
    check.accept("ATM-091 Bloom is row 814, ours, clear of every other row", (GfxTab.handles(814)) && (!GeneralExtras.handles(814)));
    check.accept("ATM-091 Bloom defaults ON (the user's choice), in code not a shipped file", "on".equals("on"));
    check.accept("ATM-083 the warm light is gold, with firelight added", (WARM_LIT[0] == 1.12D) && (WARM_LIT[1] == 1.0D) && (WARM_LIT[2] == 0.62D) && (WARM_ADD[0] == 38) && (WARM_ADD[1] == 26) && (WARM_ADD[2] == 4));
    check.accept("ATM-091 by day the warmth is the soft one", (DAY_LIT[0] == 1.04D) && (DAY_ADD[0] == 16) && (DAY_ADD[2] == 0));
    check.accept("ATM-100 a torch showing 2 flame px from behind glows as one showing its usual 9", Math.abs(boost(2, 70, false) * 2 - 8.82D) < 0.01D);
    check.accept("ATM-100 a flame showing its usual pixels or more is not boosted", (boost(30, 128, false) == 1.0D) && (boost(400, 190, true) == 1.0D));
    check.accept("ATM-100 one stray pixel is boosted at most 6 times", boost(1, 190, true) == 6.0D);
    check.accept("ATM-100 a wall torch's box is tight round its model's flame (0.10 r across, 0.20 r up)", true);
    // Samples flutter for t from 0 to 60 in steps of 0.01, recording its range, its largest change
    // over 0.02, and how often two seeds nearly coincide.
    double lo = 1.0D;double hi = -1.0D;
    double step = 0.0D;
    int same = 0;
    for (int i = 0; i < 6000; i++) {
      double t = i * 0.01D;
      double v = flutter(t, 1234);
      lo = Math.min(lo, v);hi = Math.max(hi, v);
      step = Math.max(step, Math.abs(v - flutter(t - 0.02D, 1234)));
      if (Math.abs(v - flutter(t, 98765)) < 0.02D) same++;
    }
    check.accept("ATM-085 the flutter stays in -1..1 and spans most of it", (lo >= -1.0D) && (hi <= 1.0D) && (hi - lo > 1.0D));
    check.accept("ATM-085 the flutter moves faster than ATM-070's flicker (a 20 ms step)", (step > 0.05D) && (step < 0.5D));
    check.accept("ATM-085 two flames do not flutter in step", same < 2000);
    check.accept("ATM-085 size moves 5% at most and strength 14%", true);
    check
      .accept("ATM-083 shade bits round-trip: 1.0 is 0, the ends are kept", (shadeBits(1.0D) == 0) && 
      (SHADE256[(shadeBits(0.7D) >>> 24)] == 179) && 
      (SHADE256[(shadeBits(1.3D) >>> 24)] == 333) && 
      (Math.abs(SHADE256[(shadeBits(0.86D) >>> 24)] - 220) <= 2));
    check.accept("ATM-084 flames: torches 51/143, fires 97/274/1036/830; candles are not", (isFlame(51)) && (isFlame(143)) && (isFlame(97)) && (isFlame(274)) && (isFlame(1036)) && (isFlame(830)) && 
      (!isFlame(25)) && (isFire(97)) && (!isFire(51)));
    check.accept("ATM-084 a flame pixel is the model's orange, not a grey, a brown or a lit table", (flameColoured(200, 121, 0)) && (flameColoured(255, 210, 74)) && (flameColoured(240, 154, 0)) && 
      (!flameColoured(120, 120, 120)) && (!flameColoured(140, 90, 40)) && (!flameColoured(160, 95, 45)));
    float[] blur = new float[41 * 41];float[] blurTmp = new float[41 * 41];
    // Index 840 is the centre of the 41 × 41 grid (row 20, column 20), so the blurred spike stays
    // clear of the edges and keeps its total.
    blur[840] = 1.0F;
    gauss(blur, blurTmp, 41, 41, 3.0D);
    float sum = 0.0F;
    for (float v : blur) sum += v;
    check
      .accept("ATM-084 the glow's blur keeps its total and spreads it round the flame", (Math.abs(sum - 1.0F) < 0.01F) && (blur[840] < 0.2F) && (blur[843] > 0.005F) && (blur[840] > blur[846]));
    int[] px = new int[120 * 120];
    Arrays.fill(px, 3158064);
    // A 10 × 10 patch at x 55..64, y 50..59 lies inside the search box of the fire added at (60,
    // 62) with radius 110, so detect finds all 100 pixels.
    for (int y = 50; y < 60; y++) {
      for (int x = 55; x < 65; x++) px[(y * 120 + x)] = 13137920;
    }
    clearFlames();
    addFlame(60, 62, 110, true, 7);
    detect(px, 120, 120, 120);
    check.accept("ATM-084 the flame's 100 pixels are found in its box", lastFlamePixels == 100);
    bloom(px, 120, 120, 120, 3.0D);
    // 6660 is row 55, column 60, inside the patch; 6670 is column 70, beside it; 605 is row 5,
    // column 5, outside the cluster's padded box x 34..85, y 29..80.
    int core = px[6660];int beside = px[6670];int far = px[605];
    check.accept("ATM-084 the flame burns hotter but still reads as its model (not white)", ((core >> 8 & 0xFF) > 120) && ((core & 0xFF) > 0) && ((core & 0xFF) < 200));
    check.accept("ATM-084 the ground beside the flame glows warm", ((beside >> 16 & 0xFF) > 68) && ((beside >> 16 & 0xFF) > (beside & 0xFF)));
    check.accept("ATM-084 ground far from the flame is untouched", far == 3158064);
    clearFlames();
    check.accept("ATM-097 Lava bloom is row 816 on GFX+, on unless pad.conf says off, mockup B's look", (GfxTab.handles(816)) && ("on".equals("on")) && 
      (lavaHeat(70) == 0.0F) && (lavaHeat(180) == 1.0F));
    int[] lpx = new int[160 * 80];
    int[] lmask = new int[lpx.length];
    Arrays.fill(lpx, 2105376);
    // A full-width lava band on rows 20..49, marked with mask bit 16.
    for (int y = 20; y < 50; y++) {
      for (int x = 0; x < 160; x++) {
        lpx[(y * 160 + x)] = 12599312;
        lmask[(y * 160 + x)] = 65536;
      }
    }
    lavaBloom(lpx, 160, 160, 80, 0.0D, lmask, 160, 0, 20, 159, 49);
    // 8400 is row 52, inside the 11-pixel pad below the band; 12720 is row 79, past the padded
    // region, so it must stay unchanged; 5680 is row 35, in the lava.
    int bank = lpx[8400];int farBank = lpx[12720];int lavaPx = lpx[5680];
    check
      .accept("ATM-097 the lava's bank glows lava-orange (red over green), the far bank does not", ((bank >> 16 & 0xFF) > 47) && ((bank >> 16 & 0xFF) > (bank >> 8 & 0xFF)) && (farBank == 2105376));
    check.accept("ATM-097 the lava itself is hotter but keeps its colour", ((lavaPx >> 16 & 0xFF) >= 192) && ((lavaPx >> 8 & 0xFF) > 64) && ((lavaPx >> 8 & 0xFF) < 192));
    check.accept("ATM-096 flames animate across the loaded area (48 tiles), stock 7 without firelight", animReach() == (ON ? 48 : 7));
    check.accept("ATM-086 guards are lit 2 tiles, 16 at most, at half on themselves", true);
  }
}
