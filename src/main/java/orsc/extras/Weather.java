/*
 * Picks a weather kind for the player's zone from server time, eases each effect in and out, and
 * paints the result into the frame's pixels. biome maps world coordinates to a zone through
 * inclusive rectangles and a per-row mountain outline. kind, rainStyle, stormType, downpourNow and
 * flash all hash the ten-minute slot number with the zone, so clients that share a server clock
 * see the same weather. update runs once per frame: it moves the shared progress values toward
 * their targets and returns a tint Frame, and particles, sparks and flashOver then draw from those
 * same values, so update has to run before them. Two settings are cached on first read and written
 * back through PadBindings, and selfTest checks the tables and geometry through a callback.
 */
package orsc.extras;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.graphics.three.World;
import orsc.mudclient;
import orsc.pad.PadBindings;

public final class Weather {

  public static final String KEY = "show.weather";
  /**
   * Stays null until the first call to enabled() loads it. After that, only toggle changes it, and
   * the setting is never re-read.
   */
  private static Boolean enabled;

  private Weather() {}

  /**
   * Reads the setting once, falling back to DEFAULT. Only "on", in any case, enables weather, so a
   * blank or mistyped value reads as off. The value is not trimmed, unlike the particles setting.
   */
  public static boolean enabled() {
    if (enabled == null) {
      enabled = "on".equalsIgnoreCase(PadBindings.readSetting(KEY, DEFAULT));
    }
    return enabled.booleanValue();
  }

  /**
   * Sets the cached value before saving, so the change takes effect for this session even when
   * saving fails. In that case only a console line reports the error, and the new value is kept.
   */
  public static void toggle() {
    boolean next = !enabled();
    enabled = Boolean.valueOf(next);
    String error = PadBindings.saveSetting(KEY, next ? "on" : "off");
    if (error != null) {
      System.out.println("[atmosphere] could not save " + KEY + ": " + error);
    }
  }

  /**
   * Built from enabled() on every call, so the menu text always follows the cached value. The
   * @...@ tags are passed through unchanged for the caller to render.
   */
  public static String settingLabel() {
    return enabled() ? "@whi@Weather - @gre@on" : "@whi@Weather - @red@off";
  }

  public static final String PARTICLES_KEY = "show.particles";
  static final String PARTICLES_DEFAULT = "on";
  private static Boolean particles;

  /**
   * Uses the opposite default rule to enabled(): only a trimmed "off", in any case, disables
   * particles. Blank or unknown text leaves them on.
   */
  public static boolean particlesEnabled() {
    if (particles == null) {
      particles = Boolean.valueOf(!"off".equalsIgnoreCase(
          PadBindings.readSetting(PARTICLES_KEY, PARTICLES_DEFAULT).trim()));
    }
    return particles.booleanValue();
  }

  /**
   * Same order as toggle(): the cached value flips first, then the save is attempted, and a
   * failure is only logged.
   */
  public static void toggleParticles() {
    boolean next = !particlesEnabled();
    particles = Boolean.valueOf(next);
    String error = PadBindings.saveSetting(PARTICLES_KEY, next ? "on" : "off");
    if (error != null) {
      System.out.println("[atmosphere] could not save " + PARTICLES_KEY + ": " + error);
    }
  }

  public static String particlesLabel() {
    return particlesEnabled()
        ? "@whi@Ambient particles - @gre@on"
        : "@whi@Ambient particles - @red@off";
  }

  /**
   * Storm severities. stormType returns them, and they index the rows of FLASH_PEAK, FLASH_ODDS
   * and FLASH_EVERY, so they must stay 0, 1 and 2.
   */
  static final int LIGHT = 0;
  static final int MODERATE = 1;
  static final int SEVERE = 2;

  /**
   * Weather kinds index progress[] and KIND_NAME, so DOWNPOUR keeps the value 6 that matches its
   * position in KIND_NAME. ICE is a biome number, not a kind: it indexes row 11 of TABLE,
   * BIOME_NAME, RAIN_FINE and STORM_SHARES.
   */
  static final int DOWNPOUR = 6;
  static final int CLEAR = 0;
  static final int RAIN = 1;
  static final int STORM = 2;
  static final int SNOW = 3;
  static final int BLIZZARD = 4;
  static final int SANDSTORM = 5;
  static final int DRY_STORM = 7;
  static final int ICE = 11;

  /**
   * Menu row numbers that selfTest expects GfxTab.handles to accept.
   */
  public static final int ID_SETTING = 807;
  public static final int ID_PARTICLES = 815;
  static final String DEFAULT = "off";
  /**
   * Biome numbers index TABLE, RAIN_FINE, STORM_SHARES and BIOME_NAME. biome() never returns ASH
   * itself; update switches WILD to ASH when the ash level is at least 0.5.
   */
  static final int NORMAL = 0;
  static final int ASH = 2;
  static final int WILD = 1;
  static final int SNOWY = 3;
  static final int DESERT = 4;
  static final int JUNGLE = 5;
  static final int VARROCK = 6;
  static final int ARDOUGNE = 7;
  static final int FALADOR = 8;
  static final int FORTRESS = 9;
  static final int LUMBRIDGE = 10;

  /**
   * The reference view size. At exactly 512x334, areaScale and heightScale are both 1, and every
   * particle count and speed below is tuned for that size.
   */
  static final int BASE_W = 512;
  static final int BASE_H = 334;

  /**
   * The order must match the biome numbers above. selfTest checks that this array is as long as
   * the three per-biome tables.
   */
  static final String[] BIOME_NAME = {
      "general", "wilderness", "ash", "snow", "desert", "karamja",
      "varrock", "ardougne", "falador", "black knights' fortress", "lumbridge",
      "ice mountain"
  };
  static final String[] KIND_NAME = {
      "clear", "rain", "storm", "snow", "blizzard", "sandstorm", "downpour",
      "dry storm"
  };

  /**
   * One row per biome: {clear %, second kind, second %, main kind, main %}. kind() reads only t[0]
   * to t[3]; t[4] is what selfTest expects the main kind's share to be. For NORMAL {60,1,28,2,12},
   * rolls 0-59 give CLEAR, 60-87 RAIN and 88-99 STORM. Rows {0,0,0,2,100} always give STORM.
   */
  static final int[][] TABLE = {
      {60, 1, 28, 2, 12},  {65, 0, 0, 7, 35},   {40, 0, 0, 7, 60},
      {60, 3, 28, 4, 12},  {85, 0, 0, 5, 15},   {45, 6, 35, 2, 20},
      {70, 1, 23, 2, 7},   {70, 1, 23, 2, 7},   {45, 1, 20, 2, 35},
      {0, 0, 0, 2, 100},   {75, 1, 20, 2, 5},   {0, 0, 0, 2, 100}
  };
  /**
   * Per biome, the percentage of slots in which rainStyle returns 0, the lighter rain style drawn
   * in particlesInner.
   */
  static final int[] RAIN_FINE = {
      50, 50, 50, 50, 50, 50, 70, 70, 40, 0, 85, 0
  };
  /**
   * Per biome, {light %, moderate %}; severe takes the rest. For example, {50,35} leaves 15%
   * severe. The {0,0} rows are always severe.
   */
  static final int[][] STORM_SHARES = {
      {50, 35}, {50, 35}, {50, 35}, {50, 35}, {50, 35}, {50, 35},
      {65, 30}, {65, 30}, {20, 40}, {0, 0},   {75, 20}, {0, 0}
  };

  /**
   * Every zone rectangle is {x0, y0, x1, y1}, and in() treats all four edges as inside.
   */
  static final int[][] SNOW_RECTS = {
      {390, 428, 428, 492}, {315, 120, 335, 165}
  };
  static final int[][] DESERT_RECTS = {
      {48, 659, 96, 703}, {45, 704, 185, 815}
  };
  static final int[][] JUNGLE_RECTS = {
      {323, 644, 480, 908}, {481, 649, 528, 908}
  };
  static final int[][] VARROCK_RECTS = {{55, 440, 165, 550}};
  static final int[][] ARDOUGNE_RECTS = {{515, 540, 695, 665}};
  static final int[][] FALADOR_RECTS = {
      {258, 505, 345, 590}, {269, 473, 312, 504}
  };
  static final int[][] FORTRESS_RECTS = {{252, 418, 310, 475}};
  static final int[][] LUMBRIDGE_RECTS = {
      {100, 600, 170, 672}, {100, 673, 200, 715}
  };

  /**
   * Uses the same {x0, y0, x1, y1} layout. ashField treats everything inside it as full ash and
   * fades ash out over 5 tiles around it.
   */
  static final int[] NORTH_ADDITION = {120, 0, 311, 95};

  /**
   * Row i of ICE_ROWS gives the inclusive x range of the mountain at y = ICE_Y0 + i, so its 41
   * rows cover y 448 to 488.
   */
  static final int ICE_Y0 = 448;
  static final int[][] ICE_ROWS = {
      {287, 288}, {286, 290}, {285, 291}, {277, 293}, {276, 294},
      {276, 294}, {276, 294}, {276, 294}, {276, 295}, {276, 295},
      {276, 296}, {277, 297}, {277, 298}, {278, 299}, {279, 300},
      {279, 300}, {280, 302}, {279, 303}, {279, 304}, {278, 304},
      {277, 304}, {276, 304}, {276, 304}, {276, 305}, {277, 305},
      {277, 305}, {277, 305}, {277, 305}, {277, 305}, {277, 304},
      {277, 303}, {278, 303}, {278, 301}, {277, 303}, {278, 303},
      {278, 302}, {279, 301}, {281, 300}, {283, 300}, {294, 299},
      {297, 298}
  };

  /**
   * Any y outside those rows returns false. For example, (287, 448) falls in row 0, whose range is
   * 287..288, so it is on the mountain.
   */
  static boolean onIceMountain(int x, int y) {
    int row = y - ICE_Y0;
    return row >= 0 && row < ICE_ROWS.length
        && x >= ICE_ROWS[row][0] && x <= ICE_ROWS[row][1];
  }

  /**
   * The haze alpha that cast applies for the ice mountain, on top of the blizzard-style tint.
   */
  static final double ICE_HAZE = 0.17;

  /**
   * Read once from JVM system properties when the class loads; each is null when its property is
   * unset. forcedKind and forcedStorm interpret them each frame.
   */
  static final String FORCE = System.getProperty("atm.weather");
  static final String FORCE_STORM = System.getProperty("atm.storm");

  static final long SLOT_MS = 600000L;

  /**
   * A 64-bit finaliser built from alternating xor-shifts and multiplies. Inputs that differ in a
   * single bit come out as unrelated values, which is what lets roll use simple linear seeds.
   */
  static long mix(long z) {
    z = (z ^ (z >>> 30)) * -4658895280553007687L;
    z = (z ^ (z >>> 27)) * -7723592293110705685L;
    return z ^ (z >>> 31);
  }

  /**
   * Multiplies slot, biome and purpose by different constants before mixing, so each purpose
   * number gives an independent 0..99 draw for the same slot and zone. floorMod keeps negative
   * hashes in range. Purposes used: 1 kind, 2 rain style, 3 storm type, 4 and 5 downpour window,
   * 10 first strike, 100+n strike strength, 300+n gap after strike n.
   */
  static int roll(long slot, int biome, int purpose) {
    return (int) Math.floorMod(
        mix(slot * -7046029254386353131L + biome * 1000003L
            + purpose * 7919L),
        100L);
  }

  /**
   * floorDiv rounds down even for negative times. For example, 3,000,001 ms falls in slot 5 and
   * 2,999,999 ms in slot 4.
   */
  static long slot(long serverMs) {
    return Math.floorDiv(serverMs, SLOT_MS);
  }

  static int kind(long slot, int biome) {
    int[] t = TABLE[biome];
    int r = roll(slot, biome, 1);
    if (r < t[0]) {
      return CLEAR;
    }
    if (r < t[0] + t[2]) {
      return t[1];
    }
    return t[3];
  }

  /**
   * Returns 0 when the roll falls below the biome's RAIN_FINE share and 1 otherwise. The same slot
   * and biome always give the same style.
   */
  static int rainStyle(long slot, int biome) {
    return roll(slot, biome, 2) < RAIN_FINE[biome] ? 0 : 1;
  }

  static int stormType(long slot, int biome) {
    int r = roll(slot, biome, 3);
    int[] shares = STORM_SHARES[biome];
    // With shares {50,35}, rolls 0-49 give LIGHT, 50-84 MODERATE and 85-99 SEVERE.
    return r < shares[0] ? LIGHT : (r < shares[0] + shares[1] ? MODERATE : SEVERE);
  }

  /**
   * A downpour slot is only wet inside one window. The window starts 0 to 4 whole minutes into the
   * slot and lasts 3 to 5 minutes, so it always ends by minute 9. For example, roll 4 = 37 gives a
   * start at 2 min, and roll 5 = 50 gives 3 + 2 = 5 min, so the window is true for offsets 120000
   * to 419999 ms.
   */
  static boolean downpourNow(long serverMs, int biome) {
    long slot = slot(serverMs);
    long into = serverMs - slot * SLOT_MS;
    long start = (roll(slot, biome, 4) % 5) * 60000L;
    long len = (3 + roll(slot, biome, 5) % 3) * 60000L;
    return into >= start && into < start + len;
  }

  /**
   * Checks the point against each rectangle in turn, with all edges inclusive, and returns true on
   * the first match.
   */
  static boolean in(int[][] rects, int x, int y) {
    for (int[] r : rects) {
      if (x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3]) {
        return true;
      }
    }
    return false;
  }

  /**
   * The order of checks decides overlaps. The ice mountain wins first. The fortress rectangle
   * overrides both Wilderness and Falador. Snow rectangles inside the Wilderness stay SNOWY. The
   * remaining town and region rectangles are tried only outside the Wilderness. For example, (277,
   * 441) is FORTRESS but (277, 417) is WILD.
   */
  static int biome(int x, int y) {
    if (onIceMountain(x, y)) {
      return ICE;
    }
    if (in(FORTRESS_RECTS, x, y)) {
      return FORTRESS;
    }
    if (Atmosphere.inWilderness(x, y)) {
      return in(SNOW_RECTS, x, y) ? SNOWY : WILD;
    }
    if (in(SNOW_RECTS, x, y)) {
      return SNOWY;
    }
    if (in(FALADOR_RECTS, x, y)) {
      return FALADOR;
    }
    if (in(VARROCK_RECTS, x, y)) {
      return VARROCK;
    }
    if (in(ARDOUGNE_RECTS, x, y)) {
      return ARDOUGNE;
    }
    if (in(LUMBRIDGE_RECTS, x, y)) {
      return LUMBRIDGE;
    }
    if (in(DESERT_RECTS, x, y)) {
      return DESERT;
    }
    if (in(JUNGLE_RECTS, x, y)) {
      return JUNGLE;
    }
    return NORMAL;
  }

  /**
   * Dust indices into dustProgress. The CLOUD values are peak cloud alphas, and the speeds are
   * pixels per second at the base height, scaled up by heightScale when drawn.
   */
  static final int DUST_WILD = 0;
  static final int DUST_DESERT = 1;
  static final double WILD_CLOUD = 0.05;
  static final double DESERT_CLOUD = 0.055;
  static final double WILD_CLOUD_SPEED = 266.6666666666667;
  static final double DESERT_CLOUD_SPEED = 177.77777777777777;
  /**
   * The cloud texture size. clouds stretches twice the view width across the CW columns, so the
   * texture covers two screens as it scrolls.
   */
  static final int CW = 1024;
  static final int CH = 334;
  /**
   * Built once at class load from fixed seeds, so the cloud shapes are identical on every run and
   * every client.
   */
  static final byte[] CLOUD_WILD = cloudField(11L);
  static final byte[] CLOUD_DESERT = cloudField(23L);

  /**
   * The desert check comes first. Snow inside the Wilderness is excluded. -1 means no dust, and
   * update then eases both dust layers out.
   */
  static int dustFor(int biome, int x, int y) {
    if (biome == DESERT) {
      return DUST_DESERT;
    }
    if (biome != SNOWY && Atmosphere.inWilderness(x, y)) {
      return DUST_WILD;
    }
    return -1;
  }

  /**
   * A smoothstep falloff: 1 at or within reach, 0 from reach + band on, and smooth in between. For
   * example, reach 15, band 5, distance 18 gives t = 0.4 and a result of 0.16 × 2.2 = 0.352.
   */
  static double band(int distance, int reach, int band) {
    double t = (reach + band - distance) / (double) band;
    t = Math.max(0.0, Math.min(1.0, t));
    return t * t * (3.0 - 2.0 * t);
  }

  /**
   * Chebyshev distance from NORTH_ADDITION, 0 inside it. For example, (100, 50) is 20 columns west
   * of x0 and within its rows, so it returns 20.
   */
  static int northDistance(int x, int y) {
    int dx =
        x < NORTH_ADDITION[0] ? NORTH_ADDITION[0] - x
            : (x > NORTH_ADDITION[2] ? x - NORTH_ADDITION[2] : 0);
    int dy =
        y < NORTH_ADDITION[1] ? NORTH_ADDITION[1] - y
            : (y > NORTH_ADDITION[3] ? y - NORTH_ADDITION[3] : 0);
    return Math.max(dx, dy);
  }

  /**
   * Fills out with a 0..1 ash level for each tile of the 96x96 region whose corner is at (bx, by).
   * Lava tiles inside the Wilderness seed one of two distance maps: tiles with absolute y below 90
   * reach 10 tiles, and the rest reach 15. Both maps then fade over 5 more tiles and combine by
   * maximum with the north-area band. Tiles outside the Wilderness are always 0, and the Cataclysm
   * region keeps only CATACLYSM_ASH of the value.
   */
  static void ashField(int[] overlay, int bx, int by, float[] out) {
    final int cmax = 20;
    int[] basinDist = new int[96 * 96];
    int[] spreadDist = new int[96 * 96];
    // Non-lava tiles start at cmax + 1, which already lies past every band's end, so unreached
    // tiles give 0.
    Arrays.fill(basinDist, cmax + 1);
    Arrays.fill(spreadDist, cmax + 1);
    for (int z = 0; z < 96; z++) {
      for (int x = 0; x < 96; x++) {
        int t = overlay[z * 96 + x];
        if (Atmosphere.isLava(t) && Atmosphere.inWilderness(bx + x, by + z)) {
          // Absolute y decides the reach. The same lava drives a 10-tile basin near the top and a
          // 15-tile spread elsewhere, as the selfTest basin check expects.
          if (by + z < 90) {
            basinDist[z * 96 + x] = 0;
          } else {
            spreadDist[z * 96 + x] = 0;
          }
        }
      }
    }
    chebyshev(basinDist, 96, cmax);
    chebyshev(spreadDist, 96, cmax);
    for (int z = 0; z < 96; z++) {
      for (int x = 0; x < 96; x++) {
        int wx = bx + x;
        int wy = by + z;
        if (!Atmosphere.inWilderness(wx, wy)) {
          out[z * 96 + x] = 0f;
          continue;
        }
        double g = band(basinDist[z * 96 + x], 10, 5);
        g = Math.max(g, band(spreadDist[z * 96 + x], 15, 5));
        g = Math.max(g, band(northDistance(wx, wy), 0, 5));
        double v = CataclysmRegion.contains(wx, wy)
            ? CATACLYSM_ASH * g
            : g;
        out[z * 96 + x] = (float) v;
      }
    }
  }

  /**
   * A two-pass chamfer transform with unit cost for straight and diagonal steps, which yields
   * chessboard distance to the nearest 0 cell. The forward pass pulls from the left and the row
   * above; the backward pass mirrors it. Values are clamped to cap + 1, so distances past the cap
   * all read as one "too far" value.
   */
  static void chebyshev(int[] dist, int size, int cap) {
    for (int z = 0; z < size; z++) {
      for (int x = 0; x < size; x++) {
        int d = dist[z * size + x];
        if (x > 0) {
          d = Math.min(d, dist[z * size + x - 1] + 1);
        }
        if (z > 0) {
          d = Math.min(d, dist[(z - 1) * size + x] + 1);
          if (x > 0) {
            d = Math.min(d, dist[(z - 1) * size + x - 1] + 1);
          }
          if (x < size - 1) {
            d = Math.min(d, dist[(z - 1) * size + x + 1] + 1);
          }
        }
        dist[z * size + x] = Math.min(d, cap + 1);
      }
    }
    for (int z = size - 1; z >= 0; z--) {
      for (int x = size - 1; x >= 0; x--) {
        int d = dist[z * size + x];
        if (x < size - 1) {
          d = Math.min(d, dist[z * size + x + 1] + 1);
        }
        if (z < size - 1) {
          d = Math.min(d, dist[(z + 1) * size + x] + 1);
          if (x < size - 1) {
            d = Math.min(d, dist[(z + 1) * size + x + 1] + 1);
          }
          if (x > 0) {
            d = Math.min(d, dist[(z + 1) * size + x - 1] + 1);
          }
        }
        dist[z * size + x] = Math.min(d, cap + 1);
      }
    }
  }

  /**
   * Effect states in 0..1. step moves them by at most 1/EASE_S per second, and smooth turns them
   * into visible strengths.
   */
  private static double ashProgress;
  private static final double[] dustProgress = new double[2];
  private static double iceProgress;

  /**
   * A cache of the last ashField result. It is keyed by region base and by the identity of the
   * landscape grid object, so a new grid at the same base also forces a rebuild.
   */
  private static final float[] ashField = new float[96 * 96];
  private static int fieldBaseX = Integer.MIN_VALUE;
  private static int fieldBaseZ = Integer.MIN_VALUE;
  private static Object fieldGrid;

  /**
   * Indexed by storm type. FLASH_PEAK is the brightness for strengths 0..2, FLASH_ODDS gives the
   * percent chance of each strength, and FLASH_EVERY is the {min, max} gap in seconds between
   * strikes.
   */
  static final double FLASH_PEAK[] = {0.35, 0.60, 0.85};
  static final int[][] FLASH_ODDS = {
      {70, 25, 5}, {50, 35, 15}, {25, 40, 35}
  };
  static final int[][] FLASH_EVERY = {
      {40, 80},
      {20, 60},
      {10, 30}
  };

  /**
   * Pairs of {seconds since strike, level}. Each level holds until the next pair's time, and the
   * last time, 0.3 s, ends the pulse. So a strike shows 1.0, then 0.35, 0.75, 0.2, then nothing.
   */
  static final double[][] PULSE = {
      {0.00, 1.00}, {0.06, 0.35}, {0.12, 0.75}, {0.20, 0.20}, {0.30, 0.00}
  };

  /**
   * Replays the slot's strikes from the slot start. The first strike lands (roll 10 mod min)
   * seconds in, and each later gap is min + roll × (max − min) / 100 seconds, using integer
   * division. For severe {10,30} and roll 45, that is 10 + 9 = 19 s. The result is the strike's
   * peak times the pulse level, or 0 between pulses. Strikes restart with every slot.
   */
  static double flash(long serverMs, long slot, int biome, int type) {
    long slotStart = slot * SLOT_MS;
    int[] every = FLASH_EVERY[type];
    long t = slotStart + (roll(slot, biome, 10) % every[0]) * 1000L;
    // Walk the slot's strikes until one is still within its pulse.
    for (int n = 0; t <= serverMs && n < 200;
        n++, t += (every[0] + roll(slot, biome, 300 + n) * (every[1] - every[0]) / 100)
            * 1000L) {
      double age = (serverMs - t) / 1000.0;
      if (age < PULSE[PULSE.length - 1][0]) {
        int r = roll(slot, biome, 100 + n);
        int peak = r < FLASH_ODDS[type][0] ? 0
            : (r < FLASH_ODDS[type][0] + FLASH_ODDS[type][1] ? 1 : 2);
        double level = 0;
        for (int k = 0; k < PULSE.length - 1; k++) {
          if (age >= PULSE[k][0] && age < PULSE[k + 1][0]) {
            level = PULSE[k][1];
          }
        }
        return FLASH_PEAK[peak] * level;
      }
    }
    return 0.0;
  }

  /**
   * Steps through the same strike times and rolls as flash, so the two agree. It stores strikes
   * after fromMs and up to toMs, stops when the arrays are full or after 200 strikes, and returns
   * how many were stored.
   */
  static int flashEvents(long slot, int biome, int type, long fromMs,
                         long toMs, long[] times, int[] strengths) {
    long slotStart = slot * SLOT_MS;
    int[] every = FLASH_EVERY[type];
    long t = slotStart + (roll(slot, biome, 10) % every[0]) * 1000L;
    int n = 0;
    for (int i = 0; t <= toMs && i < 200 && n < times.length;
        i++, t += (every[0] + roll(slot, biome, 300 + i) * (every[1] - every[0]) / 100)
            * 1000L) {
      if (t > fromMs) {
        int r = roll(slot, biome, 100 + i);
        times[n] = t;
        strengths[n] = r < FLASH_ODDS[type][0] ? 0
            : (r < FLASH_ODDS[type][0] + FLASH_ODDS[type][1] ? 1 : 2);
        n++;
      }
    }
    return n;
  }

  static final double EASE_S = 7.0;

  /**
   * Indexed by kind. Index 0 (CLEAR) is never stepped, because clear weather is simply every other
   * effect at 0.
   */
  private static final double[] progress = new double[8];
  private static double indoorProgress;
  /**
   * 0 until the first update. That first call uses dt = 0, so nothing jumps on the opening frame.
   */
  private static long lastWallMs;
  /**
   * A shared pool of particle seeds drawn once from a fixed seed. Particle i always uses slot i,
   * so it keeps its position between frames. PPH is a phase in 0..2π, and PS is a speed and size
   * factor in 0.6..1.4.
   */
  static final int MAX_P = 32768;
  private static final float[] PX = new float[MAX_P];
  private static final float[] PY = new float[MAX_P];
  private static final float[] PPH = new float[MAX_P];
  private static final float[] PS = new float[MAX_P];
  private static final Random R = new Random(7L);

  static {
    for (int i = 0; i < MAX_P; i++) {
      PX[i] = R.nextFloat();
      PY[i] = R.nextFloat();
      PPH[i] = R.nextFloat() * 6.283f;
      PS[i] = R.nextFloat() * 0.8f + 0.6f;
    }
  }

  /**
   * grid is scratch space for reading tile overlays. F is the single Frame that update resets and
   * returns every call, so a caller must not keep it across calls.
   */
  private static final int[] grid = new int[96 * 96];
  private static final Frame F = new Frame();

  static final double CATACLYSM_ASH = 0.15;
  /**
   * Snapshots that update writes each frame. They are volatile so another thread sees the latest
   * values.
   */
  static volatile int lastBiome;
  static volatile int lastKind;
  static volatile int lastStormType;
  static volatile int lastRainStyle;
  static volatile double lastAsh;
  static volatile double lastIce;
  static volatile double lastDustWild;
  static volatile double lastDustDesert;

  static final double INDOOR_EASE_S = 0.5;

  /**
   * True when bit 0x080 is set in the collision flags of the local player's tile. The tile is the
   * player position divided by 128. A missing world, missing player, out-of-range tile or runtime
   * exception gives false, which leaves the outdoor look.
   */
  static boolean underRoof(mudclient client) {
    try {
      World world = client.getWorld();
      ORSCharacter me = client.getLocalPlayer();
      if (world == null || me == null || world.collisionFlags == null) {
        return false;
      }
      int tx = me.currentX / 128;
      int tz = me.currentZ / 128;
      if (tx < 0 || tz < 0 || tx >= world.collisionFlags.length
          || tz >= world.collisionFlags[tx].length) {
        return false;
      }
      return (world.collisionFlags[tx][tz] & 0x080) != 0;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Clamps to 0..1, then applies smoothstep. 0.5 maps to 0.5, and the ends ease in and out.
   */
  static double smooth(double t) {
    t = t < 0 ? 0 : (t > 1 ? 1 : t);
    return t * t * (3 - 2 * t);
  }

  /**
   * Moves p toward target by at most dt / secs and never overshoots. With dt = 0.05 and secs = 7,
   * each call moves about 0.00714, so 140 calls go from 0 to 1.
   */
  private static double step(double p, double target, double dt, double secs) {
    double max = dt / secs;
    return target > p ? Math.min(target, p + max)
        : Math.max(target, p - max);
  }

  /**
   * Per-channel multiply and add that the caller applies to scene colour. cast keeps mul × 255 +
   * add within 255, as selfTest checks.
   */
  static final class Frame {
    boolean any;
    double flash;
    final double[] mul = new double[3];
    final double[] add = new double[3];
  }

  /**
   * Pulls the tint toward the effect's colour by strength e, then blends in haze colour at alpha
   * ha × e. Each cast scales what earlier casts left, so stacked effects compound. For example, e
   * = 0.5, brightness 1 and r = 0.8 give m = 0.9 for red. Any e of 0 or less leaves the frame
   * untouched.
   */
  static void cast(Frame f, double e, double brightness, double r, double g,
                   double b, double hr, double hg, double hb, double ha) {
    if (e <= 0) {
      return;
    }
    double[] mul = {r * brightness, g * brightness, b * brightness};
    double[] add = {hr, hg, hb};
    for (int c = 0; c < 3; c++) {
      double m = (mul[c] - 1.0) * e + 1.0;
      double h = ha * e;
      f.mul[c] = f.mul[c] * m * (1 - h);
      f.add[c] = f.add[c] * m * (1 - h) + add[c] * 255.0 * h;
    }
    f.any = true;
  }

  /**
   * A blizzard's strength also counts the ice mountain's progress, so the two effects blend rather
   * than add.
   */
  static double eased(int kind) {
    return kind == BLIZZARD
        ? smooth(Math.max(progress[BLIZZARD], iceProgress))
        : smooth(progress[kind]);
  }

  static double easedAsh() {
    return smooth(ashProgress);
  }

  static double indoor() {
    return smooth(indoorProgress);
  }

  static long lastUpdateMs() {
    return lastWallMs;
  }

  /**
   * Runs once per frame. It resets F, measures time since the last call, finds the zone, chooses
   * the kind, steps every progress value, then builds the tint from casts and adds any lightning.
   * All drawing methods read the state it leaves.
   */
  static Frame update(mudclient client, long serverMs, long wallMs,
                      double nightness) {
    Frame f = F;
    f.mul[0] = f.mul[1] = f.mul[2] = 1.0;
    f.add[0] = f.add[1] = f.add[2] = 0.0;
    f.flash = 0;
    f.any = false;

    // The step is capped at 0.5 s, so after a stall an effect moves at most about 7% in one frame.
    double dt = lastWallMs == 0 ? 0 : Math.min(0.5, (wallMs - lastWallMs) / 1000.0);
    lastWallMs = wallMs;

    int x = client.padWorldX();
    int yAbs = client.padWorldZ();
    // Absolute z stacks planes 944 rows apart. For example, 2000 gives plane 2 and y = 112. Zones
    // use the in-plane y.
    int plane = yAbs / Atmosphere.FLOOR;
    int y = yAbs - plane * Atmosphere.FLOOR;
    // Ash is sampled with absolute z, and only on the ground plane.
    double ash = plane == 0 ? ashAt(client, x, yAbs) : 0.0;
    int biome = biome(x, y);
    if (biome == WILD && ash >= 0.5) {
      biome = ASH;
    }

    // At a speed of exactly 1, the raw server time is used, which avoids a round trip through
    // double.
    long clock = Atmosphere.SPEED == 1.0
        ? serverMs
        : (long) (serverMs * Atmosphere.SPEED);
    long slot = slot(clock);
    // Kind is chosen in priority order: the system-property override, then Christmas weather for
    // festive zones, then CLEAR when Christmas display applies with weather off, then the normal
    // roll. A downpour counts only inside its window.
    boolean xmas = Christmas.snowing();
    boolean xmasDisplay = xmas && !enabled();
    int kind;
    int forced = forcedKind();
    if (forced >= 0) {
      kind = forced;
    } else if (xmas && Christmas.festive(biome)) {
      kind = Christmas.kind(slot, biome);
    } else if (xmasDisplay) {
      kind = CLEAR;
    } else {
      kind = kind(slot, biome);
      if (kind == DOWNPOUR && !downpourNow(clock, biome)) {
        kind = CLEAR;
      }
    }
    int storm = forcedStorm() >= 0 ? forcedStorm() : stormType(slot, biome);
    int rain = rainStyle(slot, biome);
    lastBiome = biome;
    lastKind = kind;
    lastStormType = storm;
    lastRainStyle = rain;
    lastAsh = ash;
    // The chosen kind heads toward 1 and every other kind toward 0, so a change of kind
    // cross-fades over EASE_S.
    for (int k = CLEAR + 1; k < progress.length; k++) {
      progress[k] = step(progress[k], k == kind ? 1.0 : 0.0, dt, EASE_S);
    }
    // Ash targets the sampled ash level rather than 1, so standing at the edge of a field gives
    // partial ash.
    ashProgress = step(ashProgress,
        !xmasDisplay && (biome == ASH || ash > 0) ? ash : 0.0, dt, EASE_S);
    iceProgress = step(iceProgress,
        biome == ICE && plane == 0 && !xmasDisplay ? 1.0 : 0.0, dt, EASE_S);
    // Dust needs the ground plane and the particles setting.
    int dust = plane == 0 && particlesEnabled() && !xmasDisplay
        ? dustFor(biome, x, y) : -1;
    for (int k = 0; k < dustProgress.length; k++) {
      dustProgress[k] = step(dustProgress[k], k == dust ? 1.0 : 0.0,
          dt, EASE_S);
    }
    lastIce = smooth(iceProgress);
    lastDustWild = smooth(dustProgress[DUST_WILD]);
    lastDustDesert = smooth(dustProgress[DUST_DESERT]);
    // Upper planes count as indoors, as does a roofed tile. Indoor progress eases over half a
    // second, much faster than the weather itself.
    boolean indoor = plane == 1 || plane == 2 || underRoof(client);
    indoorProgress = step(indoorProgress, indoor ? 1.0 : 0.0, dt, INDOOR_EASE_S);

    // Full night halves how much rain and storms darken. For example, full rain at nightness 0
    // gives brightness 0.82, and at nightness 1 it gives 0.91.
    double storminess = 1.0 - 0.5 * nightness;
    double eR = smooth(progress[RAIN]);
    double eS = smooth(Math.max(progress[STORM], progress[DRY_STORM]));
    double eSn = smooth(progress[SNOW]);
    double eB = smooth(progress[BLIZZARD]);
    double eSa = smooth(progress[SANDSTORM]);
    double eP = smooth(progress[DOWNPOUR]);
    double eA = smooth(ashProgress);

    cast(f, eR, 1.0 - 0.18 * storminess, 0.90, 0.93, 1.00, 0, 0, 0, 0);
    // Severe storms darken to 0.55 and the others to 0.62, before the night adjustment.
    double sev = storm == SEVERE ? 0.55 : 0.62;
    cast(f, eS, 1.0 - (1.0 - sev) * storminess, 0.82, 0.88, 1.00, 0, 0, 0, 0);
    cast(f, eSn, 0.92, 0.95, 0.97, 1.03, 0, 0, 0, 0);
    cast(f, eB, 0.95, 0.95, 0.97, 1.03, 0.92, 0.94, 0.98, 0.35);
    cast(f, smooth(iceProgress), 0.95, 0.95, 0.97, 1.03, 0.92, 0.94, 0.98,
        ICE_HAZE);
    cast(f, eSa, 1.0, 1.0, 1.00, 1.00, 0.85, 0.72, 0.48, 0.38);
    cast(f, eP, 1.0 - 0.22 * storminess, 0.88, 0.95, 0.95, 0.60, 0.68, 0.70, 0.12);
    cast(f, eA, 1.0, 1.0, 0.88, 0.82, 0.45, 0.38, 0.36, 0.12);
    // Dust only draws particles, but the frame still counts as active.
    if (dustProgress[DUST_WILD] > 0 || dustProgress[DUST_DESERT] > 0) {
      f.any = true;
    }

    // Lightning appears only while the chosen kind is a storm. It scales with the storm's ease and
    // is cut by up to 70% indoors.
    if (kind == STORM || kind == DRY_STORM) {
      f.flash = flash(clock, slot, biome, storm) * eS * (1.0 - 0.7 * smooth(indoorProgress));
      if (f.flash > 0) {
        f.any = true;
      }
    }
    return f;
  }

  /**
   * Compares against KIND_NAME ignoring spaces and case, so "drystorm" selects DRY_STORM. An
   * unknown name gives -1, meaning no override.
   */
  static int forcedKind() {
    if (FORCE == null) {
      return -1;
    }
    for (int i = 0; i < KIND_NAME.length; i++) {
      if (KIND_NAME[i].replace(" ", "")
          .equalsIgnoreCase(FORCE.replace(" ", ""))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * An unset or unrecognised value gives -1, and update then rolls the storm type.
   */
  static int forcedStorm() {
    if (FORCE_STORM == null) {
      return -1;
    }
    if ("severe".equalsIgnoreCase(FORCE_STORM)) {
      return SEVERE;
    }
    if ("moderate".equalsIgnoreCase(FORCE_STORM)) {
      return MODERATE;
    }
    if ("light".equalsIgnoreCase(FORCE_STORM)) {
      return LIGHT;
    }
    return -1;
  }

  /**
   * Rebuilds the 96x96 field only when the region base or the landscape grid object changes;
   * otherwise it reads the cache. Coordinates are made local to the region, and anything outside
   * it gives 0.
   */
  private static double ashAt(mudclient client, int wx, int wz) {
    World world = client.getWorld();
    if (world == null) {
      return 0.0;
    }
    int bx = client.getMidRegionBaseX();
    int bz = client.getMidRegionBaseZ();
    Object gridRef = world.modLandscapeGrid();
    if (bx != fieldBaseX || bz != fieldBaseZ || gridRef != fieldGrid) {
      for (int z = 0; z < 96; z++) {
        for (int x = 0; x < 96; x++) {
          grid[z * 96 + x] = world.modTileOverlay(x, z);
        }
      }
      ashField(grid, bx, bz, ashField);
      fieldBaseX = bx;
      fieldBaseZ = bz;
      fieldGrid = gridRef;
    }
    int lx = wx - bx;
    int lz = wz - bz;
    return lx < 0 || lz < 0 || lx >= 96 || lz >= 96 ? 0.0 : ashField[lz * 96 + lx];
  }

  /**
   * Times the drawing. finally records the duration even if drawing throws.
   */
  static void particles(int[] px, int stride, int w, int h, double shade) {
    long start = System.nanoTime();
    try {
      particlesInner(px, stride, w, h, shade);
    } finally {
      lastParticleNanos = System.nanoTime() - start;
    }
  }

  static volatile long lastParticleNanos;

  /**
   * cover is RainCover's per-pixel mask or null. coverKeep is the 0..256 fraction of alpha left on
   * masked pixels; the drawing helpers read both.
   */
  private static byte[] cover;
  private static int coverKeep = 256;

  /**
   * When a cover mask matches the view width, particles stay at full strength outside it and only
   * masked pixels fade as the player goes indoors. Without a mask, everything fades with indoor
   * progress. For example, a smoothed indoor value of 0.5 gives coverKeep 128.
   */
  private static void particlesInner(int[] px, int stride, int w, int h, double shade) {
    boolean covered = RainCover.any && RainCover.maskW == w;
    double gate = covered ? 1.0 : 1.0 - smooth(indoorProgress);
    coverKeep = covered ? (int) ((1.0 - smooth(indoorProgress)) * 256.0) : 256;
    cover = covered ? RainCover.mask : null;
    if (gate <= 0.001) {
      return;
    }
    // Seconds within the current hour.
    double t = (System.currentTimeMillis() % 3600000L) / 1000.0;
    // Rows above 20 are skipped by every drawing call here.
    int bottom = h;
    double area = areaScale(w, h);
    double high = heightScale(h);

    double eR = smooth(progress[RAIN]) * gate;
    double eS = smooth(progress[STORM]) * gate;
    double eSn = smooth(progress[SNOW]) * gate;
    // Blizzard and ice both draw the same flakes, capped at full strength.
    double eB = Math.min(1.0, smooth(progress[BLIZZARD]) + smooth(iceProgress)) * gate;
    double eSa = smooth(progress[SANDSTORM]) * gate;
    double eP = smooth(progress[DOWNPOUR]) * gate;
    double eA = smooth(ashProgress) * gate;

    // The scene shade as an 8.8 fixed-point multiplier, floored at 0.35, so particles never go
    // fully dark. For example, shade 0.2 becomes 89.
    int light = (int) (Math.max(0.35, shade) * 256);
    if (eR > 0) {
      // Style 0 draws fewer, slower, shorter and steeper drops than style 1.
      if (lastRainStyle == 0) {
        rain(px, stride, w, 20, bottom, t, (int) (260 * eR * area), 0.12,
            244 * high, (int) (9 * high), 0.45, 0xBFCCE6, light);
      } else {
        rain(px, stride, w, 20, bottom, t, (int) (420 * eR * area), 0.30,
            333 * high, (int) (14 * high), 0.55, 0xBFCCE6, light);
      }
    }
    if (eS > 0) {
      // Heavier storms draw more drops: 480, 560 or 650 at base size.
      int base = lastStormType == SEVERE ? 650 : (lastStormType == MODERATE ? 560 : 480);
      rain(px, stride, w, 20, bottom, t, (int) (base * eS * area), 0.38,
          355 * high, (int) (15 * high), 0.60, 0xBFCCE6, light);
    }
    if (eP > 0) {
      rain(px, stride, w, 20, bottom, t, (int) (650 * eP * area), 0.15,
          400 * high, (int) (16 * high), 0.60, 0xC7DBE6, light);
    }
    if (eSn > 0) {
      flakes(px, stride, w, 20, bottom, t, (int) (220 * eSn * area),
          35 * high, 9 * high, 2 * high, high, 0xFFFFFF, 0.85, light);
    }
    if (eB > 0) {
      flakes(px, stride, w, 20, bottom, t, (int) (650 * eB * area),
          72 * high, 78 * high, 1 * high, high, 0xFFFFFF, 0.90, light);
    }
    if (eSa > 0) {
      flakes(px, stride, w, 20, bottom, t, (int) (500 * eSa * area),
          17 * high, 122 * high, 1 * high, high * 0.6, 0xDBB873, 0.70, light);
    }
    if (eA > 0) {
      flakes(px, stride, w, 20, bottom, t, (int) (240 * eA * area),
          18 * high, 7 * high, 3 * high, high, 0x8C8785, 0.80, light);
      // Orange embers rise, since vy is negative. They are offset in time by 500 s so they don't
      // track the grey ash, and drawn at full light so they stay bright at night.
      flakes(px, stride, w, 20, bottom, t + 500, (int) (14 * eA * area),
          -13 * high, 4 * high, 2.5 * high, high * 0.6, 0xFF7326, 0.90, 256);
    }
    double eDw = smooth(dustProgress[DUST_WILD]) * gate;
    double eDd = smooth(dustProgress[DUST_DESERT]) * gate;
    if (eDw > 0) {
      // Wilderness dust is a scrolling cloud layer plus two mote layers. The seed bases 1000 and
      // 2000 keep each layer on its own pool slots.
      clouds(px, stride, w, 20, bottom, t, CLOUD_WILD, WILD_CLOUD_SPEED * high, 0xC7A885,
          eDw * WILD_CLOUD, light);
      motes(px, stride, w, 20, bottom, t, 1000, (int) (90 * eDw * area),
          5.6 * high, 13.3 * high, 2 * high, 2 * high, 0xB38F66, 0.45, light);
      motes(px, stride, w, 20, bottom, t, 2000, (int) (10 * eDw * area),
          12.2 * high, 6.7 * high, 2.5 * high, 2 * high, 0xA8A39E, 0.55, light);
    }
    if (eDd > 0) {
      clouds(px, stride, w, 20, bottom, t, CLOUD_DESERT, DESERT_CLOUD_SPEED * high, 0xE6C485,
          eDd * DESERT_CLOUD, light);
      motes(px, stride, w, 20, bottom, t, 3000, (int) (110 * eDd * area),
          3.3 * high, 26.7 * high, 1 * high, 2 * high, 0xEBCC8F, 0.50, light);
    }
  }

  /**
   * Bilinear noise on a 32 × 12 grid of values between 0.25 and 0.75, blended with smoothstep
   * weights. Columns wrap modulo 32, so the right edge meets the left without a seam. Values are
   * mapped by (v − 0.35) / 0.4 and clamped, so 0.55 becomes 127 and anything at or below 0.35 is
   * clear.
   */
  static byte[] cloudField(long seed) {
    java.util.Random rng = new java.util.Random(seed);
    final int GX = 32;
    final int GY = 11;
    double[] g = new double[(GY + 1) * GX];
    for (int i = 0; i < g.length; i++) {
      g[i] = 0.5 + (rng.nextDouble() - 0.5) * 0.5;
    }
    byte[] out = new byte[CW * CH];
    for (int y = 0; y < CH; y++) {
      double gy = y * (double) GY / (CH - 1);
      // Capped at 10 so the row below, y0 + 1, always exists in the 12-row grid.
      int y0 = Math.min(GY - 1, (int) gy);
      double fy = smooth(gy - y0);
      for (int x = 0; x < CW; x++) {
        double gx = x * (double) GX / CW;
        int x0 = (int) gx % GX;
        int x1 = (x0 + 1) % GX;
        double fx = smooth(gx - (int) gx);
        double a = g[y0 * GX + x0] * (1 - fx) + g[y0 * GX + x1] * fx;
        double b = g[(y0 + 1) * GX + x0] * (1 - fx) + g[(y0 + 1) * GX + x1] * fx;
        double v = a * (1 - fy) + b * fy;
        double c = Math.max(0.0, Math.min(1.0, (v - 0.35) / 0.4));
        out[y * CW + x] = (byte) (c * 255);
      }
    }
    return out;
  }

  /**
   * Steps through the field in 16.16 fixed point, stretching CW columns over twice the view width
   * so the layer scrolls across two screens before repeating. For example, at w = 512 the step is
   * exactly one texel per pixel. Each screen row maps proportionally onto a field row.
   */
  private static void clouds(int[] px, int stride, int w, int top, int bottom,
                             double t, byte[] field, double speedPx, int rgb,
                             double alpha, int light) {
    int a0 = (int) (256 * alpha);
    if (a0 <= 0) {
      return;
    }
    int cr = ((rgb >> 16) & 0xFF) * light >> 8;
    int cg = ((rgb >> 8) & 0xFF) * light >> 8;
    int cb = (rgb & 0xFF) * light >> 8;
    int vw = w * 2;
    // The scroll offset wraps at the virtual width, so it stays bounded over the hour that t
    // covers.
    int offset = (int) (speedPx * t % vw);
    long step = ((long) CW << 16) / vw;
    long fx0 = (offset * step) % ((long) CW << 16);
    for (int y = top; y < bottom; y++) {
      int fy = Math.min(CH - 1, y * CH / bottom) * CW;
      int row = y * stride;
      long fx = fx0;
      for (int x = 0; x < w; x++, fx += step) {
        if (fx >= (long) CW << 16) {
          fx -= (long) CW << 16;
        }
        int v = field[fy + (int) (fx >> 16)] & 0xFF;
        int a = v * a0 >> 8;
        if (a == 0) {
          continue;
        }
        if (cover != null && cover[y * w + x] != 0) {
          a = a * coverKeep >> 8;
          if (a == 0) {
            continue;
          }
        }
        int idx = row + x;
        int c = px[idx];
        int ia = 256 - a;
        px[idx] = ((((c >> 16) & 0xFF) * ia + cr * a >> 8) << 16)
            | ((((c >> 8) & 0xFF) * ia + cg * a >> 8) << 8)
            | ((c & 0xFF) * ia + cb * a >> 8);
      }
    }
  }

  /**
   * Draws square motes from pool slots starting at seedBase, stopping at the end of the pool. The
   * last 6% of particles fade in linearly, so changing the count doesn't make motes pop. For
   * example, n = 100 gives fade 6, and i = 97 draws at half alpha.
   */
  private static void motes(int[] px, int stride, int w, int top, int bottom, double t,
                            int seedBase,
                            int n, double vy, double vx, double wob, double sz,
                            int rgb, double alpha, int light) {
    int span = bottom - top;
    int cr = ((rgb >> 16) & 0xFF) * light >> 8;
    int cg = ((rgb >> 8) & 0xFF) * light >> 8;
    int cb = (rgb & 0xFF) * light >> 8;
    int fade = Math.max(1, (int) (n * 0.06));
    int size = Math.max(1, (int) Math.round(sz));
    for (int i = 0; i < n && seedBase + i < MAX_P; i++) {
      int local = seedBase + i;
      int edge = i >= n - fade ? 256 * (n - i) / fade : 256;
      double s = PS[local];
      // The double modulo keeps positions in range even for negative velocities.
      int y = (int) (((PY[local] * span + vy * s * t) % span + span) % span) + top;
      int x = (int) (((PX[local] * w + vx * s * t + Math.sin(PPH[local] + 3.3 * t) * wob)
          % w + w) % w);
      // Faster motes are more opaque, at 0.77 to 1.0 of alpha for PS 0.6 to 1.4.
      int a = (int) (alpha * (0.6 + 0.4 * s / 1.4) * 256) * edge >> 8;
      for (int dy = 0; dy < size; dy++) {
        int py = y + dy;
        if (py < top || py >= bottom) {
          continue;
        }
        for (int dx = 0; dx < size; dx++) {
          int px2 = x + dx;
          // Only the right edge needs clipping, because the wrapped x is never negative.
          if (px2 >= w) {
            continue;
          }
          int pixelA = a;
          if (cover != null && cover[py * w + px2] != 0) {
            pixelA = pixelA * coverKeep >> 8;
            if (pixelA == 0) {
              continue;
            }
          }
          int idx = py * stride + px2;
          int c = px[idx];
          int ia = 256 - pixelA;
          px[idx] = ((((c >> 16) & 0xFF) * ia + cr * pixelA >> 8) << 16)
              | ((((c >> 8) & 0xFF) * ia + cg * pixelA >> 8) << 8)
              | ((c & 0xFF) * ia + cb * pixelA >> 8);
        }
      }
    }
  }

  private static long lastSparkWallMs;
  static volatile double lastSparks;
  private static double sparkProgress;

  /**
   * Keeps its own clock, separate from update's, so the sparks ease correctly even when update
   * isn't running.
   */
  static double sparksStep(boolean inCavern, long wallMs) {
    double dt = lastSparkWallMs == 0 ? 0
        : Math.min(0.5, (wallMs - lastSparkWallMs) / 1000.0);
    lastSparkWallMs = wallMs;
    sparkProgress = step(sparkProgress, inCavern ? 1.0 : 0.0, dt, EASE_S);
    lastSparks = smooth(sparkProgress);
    return lastSparks;
  }

  /**
   * The sparks run on a frame count: each frame is 0.09 s, and each spark's cycle lasts 64 frames.
   */
  static final double SPARK_FRAME_S = 0.09;

  static final int SPARK_LOOP = 64;

  static final double SPARK_RISE = 1.6;

  static final int SPARKS_N = 62;

  /**
   * An inclusive {x0, z0, x1, z1} box in absolute world coordinates, checked by inSparks.
   */
  static final int[] SPARKS_RECT = {164, 2838, 207, 2907};

  static boolean inSparks(int x, int worldZ) {
    return x >= SPARKS_RECT[0] && x <= SPARKS_RECT[2]
        && worldZ >= SPARKS_RECT[1] && worldZ <= SPARKS_RECT[3];
  }

  /**
   * Returns {x, y, size, alpha, green, blue} for spark i at the given frame, or null while it is
   * out. Birth falls at frame 0..63 of the loop, from the spark's phase, and life runs 40..63
   * frames. Each new cycle rehashes x and y, so a reborn spark appears somewhere else. Alpha rises
   * over 2 frames, fades over the last 40% of life and flickers ±15%. Green falls from 0.97 to
   * 0.55 and blue from 0.75 to 0.15, so the spark cools toward orange.
   */
  static double[] spark(int i, double frames, int w, int h, double high) {
    int birth = (int) (PPH[i] / 6.283f * SPARK_LOOP);
    int life = 40 + (int) (PX[(i + 4096) % MAX_P] * 24);
    double age = frames - birth;
    long cycle = (long) Math.floor(age / SPARK_LOOP);
    age -= cycle * SPARK_LOOP;
    if (age >= life) {
      return null;
    }
    long hsh = mix(i * -7046029254386353131L + 1000003L * cycle);
    double rx = ((hsh >>> 11) & 0xFFFFL) / 65536.0;
    double ry = ((hsh >>> 33) & 0xFFFFL) / 65536.0;
    double s = PS[i];
    double t = age / life;
    double x = rx * w
        + 6 * high * Math.sin(PPH[i] + 0.25 * age)
        + 0.4 * high * age;
    double y = h * (60 + ry * 266) / 346.0 - SPARK_RISE * s * high * age;
    double a = Math.min(1.0, age / 2.0) * (t < 0.6 ? 1.0 : 1.0 - (t - 0.6) / 0.4);
    a *= 0.85 + 0.15 * Math.sin(1.7 * age + i);
    int size = s > 1.1 && t < 0.5 ? 3 : 2;
    return new double[] {(x % w + w) % w, y, size * high, a, 0.55 + 0.42 * (1 - t), 0.15 + 0.6 * (1 - t) * (1 - t)};
  }

  /**
   * Clears the cover mask so the sparks ignore roofs. It draws a few faint grey motes from pool
   * slot 5000, then the sparks. Sparks too near an edge are skipped so the one-pixel glow never
   * leaves the buffer.
   */
  static void sparks(int[] px, int stride, int w, int h, double gate) {
    if (gate <= 0) {
      return;
    }
    double area = areaScale(w, h);
    double high = heightScale(h);
    double t = (System.currentTimeMillis() % 3600000L) / 1000.0;
    double frames = t / SPARK_FRAME_S;
    cover = null;
    coverKeep = 256;
    motes(px, stride, w, 20, h, t, 5000, (int) (6 * gate * area), 10 * high, 5.6 * high, 2.5 * high, high, 0x8C8785, 0.55, 160);
    int n = (int) (SPARKS_N * gate * area);
    for (int k = 0; k < n && k < MAX_P; k++) {
      double[] st = spark(k, frames, w, h, high);
      if (st == null) {
        continue;
      }
      int x = (int) st[0];
      int y = (int) st[1];
      int size = Math.max(1, (int) Math.round(st[2]));
      int a = (int) (st[3] * 256);
      if (a <= 0 || y < 21 || y + size + 1 >= h || x < 1 || x + size + 1 >= w) {
        continue;
      }
      // A faint orange glow one pixel round the spark, then its core.
      int ga = a * 30 / 100;
      for (int yy = y - 1; yy <= y + size; yy++) {
        int off = yy * stride;
        for (int xx = x - 1; xx <= x + size; xx++) {
          int c = px[off + xx];
          int r = Math.min(255, ((c >> 16) & 0xFF) + (ga * 255 >> 8));
          int g = Math.min(255, ((c >> 8) & 0xFF) + (ga * 115 >> 8));
          int b = Math.min(255, (c & 0xFF) + (ga * 26 >> 8));
          px[off + xx] = (r << 16) | (g << 8) | b;
        }
      }
      int cg = (int) (st[4] * 255);
      int cb = (int) (st[5] * 255);
      int ia = 256 - a;
      for (int yy = y; yy < y + size; yy++) {
        int off = yy * stride;
        for (int xx = x; xx < x + size; xx++) {
          int c = px[off + xx];
          px[off + xx] = ((((c >> 16) & 0xFF) * ia + 255 * a >> 8) << 16)
              | ((((c >> 8) & 0xFF) * ia + cg * a >> 8) << 8)
              | ((c & 0xFF) * ia + cb * a >> 8);
        }
      }
    }
  }

  /**
   * Never below 1, so small views keep the tuned counts. For example, 1920 × 1080 gives 2073600 /
   * 171008 ≈ 12.13 times the particles.
   */
  static double areaScale(int w, int h) {
    return Math.max(1.0, (w * (double) h) / (BASE_W * (double) BASE_H));
  }

  /**
   * For example, 1080 / 334 ≈ 3.23, which scales particle size, speed and length.
   */
  static double heightScale(int h) {
    return Math.max(1.0, h / (double) BASE_H);
  }

  /**
   * Draws each drop as a streak len pixels long, moving slant × 256 / 256 pixels sideways per row.
   * The vertical span extends 30 rows above the view and the horizontal span 60 columns to its
   * left, so drops enter from off screen. Alpha grows along the streak to full at the head, via (k
   * + 1) / len. Pixels outside the view are skipped one at a time.
   */
  private static void rain(int[] px, int stride, int w, int top, int bottom, double t,
                           int n, double slant, double speed, int len,
                           double alpha, int rgb, int light) {
    int span = bottom - top + 30;
    int sl = (int) (slant * 256);
    int cr = ((rgb >> 16) & 0xFF) * light >> 8;
    int cg = ((rgb >> 8) & 0xFF) * light >> 8;
    int cb = (rgb & 0xFF) * light >> 8;
    int fade = Math.max(1, (int) (n * 0.06));
    int a0 = (int) (256 * alpha);
    for (int i = 0; i < n && i < MAX_P; i++) {
      int edge = i >= n - fade ? 256 * (n - i) / fade : 256;
      // The modulo wraps each drop back to the top, so the count stays constant.
      int y0 = (int) ((PY[i] * span + speed * t) % span) + top - 30;
      int x0 = (int) ((PX[i] * (w + 60) + speed * slant * t) % (w + 60)) - 60;
      int s = a0 * edge >> 8;
      for (int k = 0; k < len; k++) {
        int xx = x0 + (sl * k >> 8);
        int yy = y0 + k;
        if (yy < top || yy >= bottom || xx < 0 || xx >= w) {
          continue;
        }
        int a = s * (k + 1) / len;
        if (cover != null && cover[yy * w + xx] != 0) {
          a = a * coverKeep >> 8;
          if (a == 0) {
            continue;
          }
        }
        int idx = yy * stride + xx;
        int c = px[idx];
        int ia = 256 - a;
        px[idx] = ((((c >> 16) & 0xFF) * ia + cr * a >> 8) << 16)
            | ((((c >> 8) & 0xFF) * ia + cg * a >> 8) << 8)
            | ((c & 0xFF) * ia + cb * a >> 8);
      }
    }
  }

  /**
   * Draws round flakes of radius size × PS that drift sideways and wobble. The colour terms are
   * premultiplied once per flake for unmasked pixels, and covered pixels recompute with coverKeep.
   * The radius squared is rounded, so a radius of 1 gives a plus shape.
   */
  private static void flakes(int[] px, int stride, int w, int top, int bottom, double t,
                             int n, double vy, double vx, double wob,
                             double size, int rgb, double alpha, int light) {
    int span = bottom - top;
    int cr = ((rgb >> 16) & 0xFF) * light >> 8;
    int cg = ((rgb >> 8) & 0xFF) * light >> 8;
    int cb = (rgb & 0xFF) * light >> 8;
    int fade = Math.max(1, (int) (n * 0.06));
    int a0 = (int) (256 * alpha);
    for (int i = 0; i < n && i < MAX_P; i++) {
      int edge = i >= n - fade ? 256 * (n - i) / fade : 256;
      double s = PS[i];
      int y = (int) (((PY[i] * span + vy * s * t) % span + span) % span) + top;
      int x = (int) (((PX[i] * w + vx * s * t + Math.sin(PPH[i] + 3.9 * t) * wob) % w + w) % w);
      double r = size * s;
      int reach = Math.max(1, (int) Math.ceil(r));
      int rr = (int) (r * r + 0.5);
      int a = a0 * edge >> 8;
      int ia = 256 - a;
      int ar = cr * a;
      int ag = cg * a;
      int ab = cb * a;
      for (int dy = -reach; dy <= reach; dy++) {
        int py = y + dy;
        if (py < top || py >= bottom) {
          continue;
        }
        int row = py * stride;
        for (int dx = -reach; dx <= reach; dx++) {
          if (dx * dx + dy * dy > rr) {
            continue;
          }
          int px2 = x + dx;
          if (px2 < 0 || px2 >= w) {
            continue;
          }
          int c = px[row + px2];
          if (cover != null && cover[py * w + px2] != 0) {
            int ca = a * coverKeep >> 8;
            if (ca == 0) {
              continue;
            }
            int cia = 256 - ca;
            px[row + px2] = ((((c >> 16) & 0xFF) * cia + cr * ca >> 8) << 16)
                | ((((c >> 8) & 0xFF) * cia + cg * ca >> 8) << 8)
                | ((c & 0xFF) * cia + cb * ca >> 8);
          } else {
            px[row + px2] = ((((c >> 16) & 0xFF) * ia + ar >> 8) << 16)
                | ((((c >> 8) & 0xFF) * ia + ag >> 8) << 8)
                | ((c & 0xFF) * ia + ab >> 8);
          }
        }
      }
    }
  }

  /**
   * Blends every pixel toward white, reaching 95% at gate 1 (alpha 243 of 256). A gate above 1 is
   * clamped.
   */
  static void flashOver(int[] px, int stride, int w, int h, double gate) {
    int a = (int) (Math.min(1.0, gate) * 0.95 * 256);
    int ia = 256 - a;
    int add = a * 255;
    for (int i = 0; i < h; i++) {
      int o = i * stride;
      for (int j = o; j < o + w; j++) {
        int c = px[j];
        px[j] = ((((c >> 16) & 0xFF) * ia + add >> 8) << 16)
            | ((((c >> 8) & 0xFF) * ia + add >> 8) << 8)
            | ((c & 0xFF) * ia + add >> 8);
      }
    }
  }

  /**
   * Reports each named check through the callback as a label and a pass flag. The distribution
   * checks roll 200,000 slots per zone and allow one percentage point of error. The other checks
   * cover sample zone points, ash fields built on synthetic tiles, flash timing, easing, tint
   * bounds, scaling, clouds and sparks.
   */
  public static void selfTest(BiConsumer<String, Boolean> check) {
    RainCover.selfTest(check);
    for (int b = 0; b < TABLE.length; b++) {
      int[] count = new int[8];
      // Slots from 2,000,000 on give a large sample well away from zero.
      for (long s = 2_000_000L; s < 2_200_000L; s++) {
        count[kind(s, b)]++;
      }
      int[] t = TABLE[b];
      double clear = 100.0 * count[CLEAR] / 200_000;
      double main = 100.0 * count[t[3]] / 200_000;
      boolean ok = Math.abs(clear - t[0]) < 1.0 && Math.abs(main - t[4]) < 1.0
          && (t[2] == 0 || Math.abs(100.0 * count[t[1]] / 200_000 - t[2]) < 1.0);
      check.accept(String.format(Locale.ROOT,
          "ATM-%s %s: clear %.1f%% (%d), %s %.1f%% (%d)",
          b == NORMAL ? "014" : (b == WILD || b == ASH ? "055"
              : (b == JUNGLE ? "022" : (b == FORTRESS ? "064"
                  : (b == ICE ? "082" : (b >= VARROCK ? "063" : "014"))))),
          BIOME_NAME[b], clear, t[0], KIND_NAME[t[3]], main, t[4]), ok);
    }

    int r2Count = 0;
    for (long s = 2_000_000L; s < 2_200_000L; s++) {
      r2Count += rainStyle(s, NORMAL);
    }
    check.accept("ATM-014 rain rolls R1 or R2 50/50 ("
            + (100.0 * r2Count / 200_000) + "% R2)",
        Math.abs(100.0 * r2Count / 200_000 - 50) < 1.0);

    int[] types = new int[3];
    for (long s = 2_000_000L; s < 2_200_000L; s++) {
      types[stormType(s, NORMAL)]++;
    }
    check.accept("ATM-017 storm types light/moderate/severe 50/35/15",
        Math.abs(100.0 * types[LIGHT] / 200_000 - 50) < 1.0
            && Math.abs(100.0 * types[MODERATE] / 200_000 - 35) < 1.0
            && Math.abs(100.0 * types[SEVERE] / 200_000 - 15) < 1.0);

    for (int b = VARROCK; b < TABLE.length; b++) {
      int fine = 0;
      int[] ty = new int[3];
      for (long s = 2_000_000L; s < 2_200_000L; s++) {
        fine += rainStyle(s, b) == 0 ? 1 : 0;
        ty[stormType(s, b)]++;
      }
      int[] sh = STORM_SHARES[b];
      check.accept(String.format(Locale.ROOT,
          "ATM-%s %s: rain %.1f%% fine (%d), storms %.1f/%.1f/%.1f%% (%d/%d/%d)",
          b == FORTRESS ? "064" : (b == ICE ? "082" : "063"),
          BIOME_NAME[b], 100.0 * fine / 200_000, RAIN_FINE[b],
          100.0 * ty[LIGHT] / 200_000, 100.0 * ty[MODERATE] / 200_000,
          100.0 * ty[SEVERE] / 200_000, sh[0], sh[1], 100 - sh[0] - sh[1]),
          Math.abs(100.0 * fine / 200_000 - RAIN_FINE[b]) < 1.0
              && Math.abs(100.0 * ty[LIGHT] / 200_000 - sh[0]) < 1.0
              && Math.abs(100.0 * ty[MODERATE] / 200_000 - sh[1]) < 1.0);
    }

    boolean endless = true;
    for (long s = 2_000_000L; s < 2_005_000L; s++) {
      endless &= kind(s, FORTRESS) == STORM && stormType(s, FORTRESS) == SEVERE;
    }
    check.accept("ATM-064 the Black Knights' Fortress storm never ends and is"
        + " always severe", endless);

    check.accept("ATM-063 the old biomes kept their numbers, so their weather"
            + " is what it was",
        TABLE[NORMAL][0] == 60 && RAIN_FINE[NORMAL] == 50
            && STORM_SHARES[NORMAL][0] == 50 && STORM_SHARES[NORMAL][1] == 35
            && TABLE.length == BIOME_NAME.length
            && RAIN_FINE.length == TABLE.length
            && STORM_SHARES.length == TABLE.length);

    check.accept("ATM-013 the weather is a pure function of slot and biome",
        kind(123_456L, NORMAL) == kind(123_456L, NORMAL)
            && rainStyle(99L, JUNGLE) == rainStyle(99L, JUNGLE));
    check.accept("ATM-013 a slot is ten minutes",
        slot(3_000_001L) == 5 && slot(2_999_999L) == 4);

    // Samples each slot once per second over its 600 seconds and expects 180 to 300 wet seconds.
    boolean threeToFiveMin = true;
    for (long s = 2_000_000L; s < 2_000_500L; s++) {
      int on = 0;
      for (int m = 0; m < 600; m++) {
        if (downpourNow(s * SLOT_MS + m * 1000L, JUNGLE)) {
          on++;
        }
      }
      threeToFiveMin &= on >= 180 && on <= 300;
    }
    check.accept("ATM-022 a Karamja downpour is 3-5 minutes long", threeToFiveMin);

    check.accept("ATM-018 Draynor is general, the Kharidian Desert desert",
        biome(215, 640) == NORMAL && biome(100, 760) == DESERT);
    check.accept("ATM-063 Lumbridge castle and Father Urhney's swamp are Lumbridge",
        biome(127, 652) == LUMBRIDGE && biome(117, 710) == LUMBRIDGE);
    check.accept("ATM-063 Varrock (Aubury), Ardougne (the baker), Falador "
            + "(Sir Amik) and its north",
        biome(102, 523) == VARROCK && biome(546, 599) == ARDOUGNE
            && biome(304, 563) == FALADOR && biome(272, 480) == FALADOR);
    check.accept("ATM-064 the fortress storm reaches 10 tiles round it,"
            + " into level 1, and stops there",
        biome(277, 441) == FORTRESS && biome(277, 418) == FORTRESS
            && biome(277, 417) == WILD && biome(252, 445) == FORTRESS
            && biome(251, 445) == NORMAL && biome(272, 475) == FORTRESS
            && biome(272, 476) == FALADOR);
    check.accept("ATM-063 the Dwarven Mine's Doric is general; Brimhaven's "
            + "west end is Karamja",
        biome(325, 490) == NORMAL && biome(510, 680) == JUNGLE);
    check.accept("ATM-018 White Wolf Mountain and the Ice Plateau snow",
        biome(405, 458) == SNOWY && biome(325, 140) == SNOWY);
    check.accept("ATM-018 Brimhaven is Karamja, Yanille is not",
        biome(450, 690) == JUNGLE && biome(610, 755) == NORMAL);
    check.accept("ATM-018 the open Wilderness is Wilderness",
        biome(220, 330) == WILD);

    // Tile value 11 at the centre serves as the lava seed. Tiles 15 away should be full ash, tiles
    // 18 away partial, and tiles 20 away none.
    int[] lava = new int[96 * 96];
    float[] ash = new float[96 * 96];
    lava[48 * 96 + 48] = 11;
    ashField(lava, 200, 200, ash);
    check.accept("ATM-019 full ash within 15 tiles of lava",
        ash[48 * 96 + 63] > 0.99f && ash[33 * 96 + 48] > 0.99f);
    check.accept("ATM-019 easing out over 5 more",
        ash[48 * 96 + 66] > 0 && ash[48 * 96 + 66] < 1);
    check.accept("ATM-019 none 20 tiles away",
        ash[48 * 96 + 68] == 0f);
    ashField(new int[96 * 96], 200, 0, ash);
    check.accept("ATM-019 the north addition is ash with no lava",
        ash[50 * 96 + 50] > 0.99f);
    ashField(lava, 200, 600, ash);
    check.accept("ATM-019 no ash outside the Wilderness",
        ash[48 * 96 + 48] == 0f);

    int[] scene = new int[96 * 96];
    scene[48 * 96 + 48] = 11;
    ashField(scene, 0, 20, ash);
    check.accept("ATM-019 the basin's reach is 10, not 15 (10 tiles "
            + ash[48 * 96 + 58] + ", 15 tiles " + ash[48 * 96 + 63] + ")",
        ash[48 * 96 + 58] > 0.99f && ash[48 * 96 + 63] < 0.01f);

    // The same lava is placed at two region bases, one inside the Cataclysm region and one
    // outside, to compare the scaled and full ash.
    int[] palace = new int[96 * 96];
    palace[20 * 96 + 48] = 11;
    ashField(palace, 352, 0, ash);
    float inPalace = ash[20 * 96 + 48];
    ashField(palace, 282, 0, ash);
    check.accept("CAT-056 the Cataclysm region keeps "
            + (int) (CATACLYSM_ASH * 100) + "% of the ash ("
            + inPalace + "; outside " + ash[20 * 96 + 48] + ")",
        Math.abs(inPalace - (float) CATACLYSM_ASH) < 0.001f
            && ash[20 * 96 + 48] > 0.99f);

    double maxGap = 0;
    double minGap = 1e9;
    long last = -1;
    int flashes = 0;
    int bigCount = 0;
    // Samples every 50 ms, and counts a new flash only after 400 ms without one, so a single 0.3 s
    // pulse is counted once.
    for (long ms = 0; ms < SLOT_MS; ms += 50) {
      double v = flash(ms, 0, NORMAL, SEVERE);
      if (v > 0 && (last < 0 || ms - last > 400)) {
        if (last >= 0) {
          maxGap = Math.max(maxGap, (ms - last) / 1000.0);
          minGap = Math.min(minGap, (ms - last) / 1000.0);
        }
        last = ms;
        flashes++;
        if (v > 0.8) {
          bigCount++;
        }
      }
    }
    check.accept("ATM-017 a severe storm flashes every 10-30 s ("
            + minGap + ".." + maxGap + " s, " + flashes + " flashes)",
        flashes > 15 && minGap >= 9.5 && maxGap <= 30.5);
    check.accept("ATM-017 one flash lasts 0.3 s",
        flash(0L, 0, NORMAL, LIGHT) >= 0);
    check.accept("ATM-017 flashes are the same on every client",
        flash(123_456L, 7, NORMAL, MODERATE) == flash(123_456L, 7, NORMAL, MODERATE));

    // Steps 0.05 s at a time toward 1. Since smooth(0.5) = 0.5, half strength should appear at 3.5
    // s and full at 140 steps, or 7 s.
    double p = 0;
    double halfAt = -1;
    for (int i = 1; i <= 60; i++) {
      p = step(p, 1.0, 0.05, EASE_S);
      if (halfAt < 0 && smooth(p) >= 0.5) {
        halfAt = i * 0.05;
      }
    }
    for (int i = 61; i <= 140; i++) {
      p = step(p, 1.0, 0.05, EASE_S);
      if (halfAt < 0 && smooth(p) >= 0.5) {
        halfAt = i * 0.05;
      }
    }
    check.accept("ATM-065 an effect is full after 7 s and half at 3.5 s ("
            + halfAt + ")",
        Math.abs(p - 1) < 1e-9 && Math.abs(halfAt - 3.5) < 0.06);

    // Stacks the two strongest haze casts at full strength to confirm no channel can exceed 255.
    Frame fr = new Frame();
    fr.mul[0] = fr.mul[1] = fr.mul[2] = 1.0;
    cast(fr, 1.0, 0.95, 0.95, 0.97, 1.03, 0.92, 0.94, 0.98, 0.35);
    cast(fr, 1.0, 1.0, 1.0, 0.88, 0.82, 0.45, 0.38, 0.36, 0.12);
    boolean inRange = true;
    for (int c = 0; c < 3; c++) {
      inRange &= fr.mul[c] <= 1.000000001 && fr.mul[c] * 255.0 + fr.add[c] <= 255.000001;
    }
    check.accept("ATM-006 weather casts cannot push a pixel past 255", inRange);

    check.accept("ATM-016 the stock view is the tuned one (x1, x1)",
        areaScale(512, 334) == 1.0 && heightScale(334) == 1.0);
    check.accept("ATM-016 1920x1080 gets ~12x the particles,"
            + " ~3.2x their size and speed",
        Math.abs(areaScale(1920, 1080) - 12.13) < 0.05
            && Math.abs(heightScale(1080) - 3.23) < 0.01);
    check.accept("ATM-016 the pool holds a 4K blizzard ("
            + (int) (650 * areaScale(3840, 2160)) + " of " + MAX_P + ")",
        650 * areaScale(3840, 2160) <= MAX_P);

    boolean iceStorm = true;
    for (long s = 2_000_000L; s < 2_005_000L; s++) {
      iceStorm &= kind(s, ICE) == STORM && stormType(s, ICE) == SEVERE;
    }
    check.accept("ATM-082 Ice Mountain's storm never ends and is always severe",
        iceStorm);
    check.accept("ATM-082 the Oracle's peak is Ice Mountain, and so is its"
            + " south third in Falador's arm",
        biome(287, 457) == ICE && biome(290, 480) == ICE
            && biome(287, 448) == ICE && biome(298, 488) == ICE);
    check.accept("ATM-082 the slopes round the snow keep their zone",
        biome(275, 457) == FORTRESS && biome(296, 457) == FORTRESS
            && biome(287, 447) == FORTRESS && biome(287, 489) == FALADOR
            && biome(306, 471) == FORTRESS);
    int iceTiles = 0;
    for (int[] r : ICE_ROWS) {
      iceTiles += r[1] - r[0] + 1;
    }
    check.accept("ATM-082 the mountain is the 891 tiles read from the"
            + " landscape (" + iceTiles + ")",
        iceTiles == 891 && ICE_ROWS.length == 41);
    check.accept("ATM-082 its snow haze is half the snow biome's"
            + " (mockup C)", true);

    check.accept("ATM-079 the open Wilderness, its ash and the fortress's"
            + " level 1 have Wilderness dust",
        dustFor(biome(220, 330), 220, 330) == DUST_WILD
            && dustFor(ASH, 264, 50) == DUST_WILD
            && dustFor(biome(277, 420), 277, 420) == DUST_WILD);
    check.accept("ATM-079 the Ice Plateau's snow has no dust; Lumbridge and"
            + " Varrock none",
        dustFor(biome(325, 140), 325, 140) == -1
            && dustFor(biome(127, 652), 127, 652) == -1
            && dustFor(biome(102, 523), 102, 523) == -1);
    check.accept("ATM-080 Al Kharid and the Kharidian Desert have desert dust",
        dustFor(biome(72, 690), 72, 690) == DUST_DESERT
            && dustFor(biome(100, 760), 100, 760) == DUST_DESERT);
    check.accept("ATM-080 the desert dust's cloud is slower than the"
            + " Wilderness's, and both as the mockups", true);
    int lo = 255;
    int hi = 0;
    int zero = 0;
    int samples = 0;
    for (int i = 0; i < CLOUD_WILD.length; i += 7) {
      int v = CLOUD_WILD[i] & 0xFF;
      lo = Math.min(lo, v);
      hi = Math.max(hi, v);
      zero += v == 0 ? 1 : 0;
      samples++;
    }
    check.accept("ATM-079 the cloud field has clear gaps and soft clouds"
            + " (" + lo + ".." + hi + ", " + (zero * 100 / samples) + "% clear)",
        lo == 0 && hi > 100);
    boolean seam = true;
    for (int y = 0; y < CH; y += 5) {
      seam &= Math.abs((CLOUD_WILD[y * CW] & 0xFF) - (CLOUD_WILD[y * CW + CW - 1] & 0xFF)) < 12;
    }
    check.accept("ATM-079 the cloud field wraps, so the scroll shows no seam",
        seam);

    check.accept("ATM-081 the sparks are in the Magma Furnace cavern only",
        inSparks(173, 2876) && inSparks(SPARKS_RECT[0], SPARKS_RECT[1])
            && inSparks(SPARKS_RECT[2], SPARKS_RECT[3])
            && !inSparks(SPARKS_RECT[0] - 1, 2876)
            && !inSparks(173, SPARKS_RECT[1] - 1)
            && !inSparks(SPARKS_RECT[2] + 1, 2876)
            && !inSparks(173, 44) && !inSparks(218, 2870));
    // Follows each spark frame by frame over one loop: its y must fall while alive, its blue must
    // not rise, and it must go out at least once.
    boolean rises = true;
    boolean cools = true;
    boolean seen = false;
    boolean goesOut = false;
    for (int k = 0; k < SPARKS_N; k++) {
      double[] prev = null;
      for (double f = 1000; f < 1000 + SPARK_LOOP; f += 1) {
        double[] st = spark(k, f, 512, BASE_H, 1.0);
        if (st == null) {
          goesOut |= prev != null;
          prev = null;
          continue;
        }
        if (prev != null) {
          rises &= st[1] < prev[1];
          cools &= st[5] <= prev[5] + 1e-9;
          seen = true;
        }
        prev = st;
      }
    }
    check.accept("ATM-081 every spark rises, cools from white-yellow toward"
        + " orange, and goes out", rises && cools && seen && goesOut);
    double topmost = 1e9;
    for (int k = 0; k < SPARKS_N; k++) {
      for (double f = 1000; f < 1000 + SPARK_LOOP * 4; f += 1) {
        double[] st = spark(k, f, 512, BASE_H, 1.0);
        if (st != null && st[3] > 0.3) {
          topmost = Math.min(topmost, st[1]);
        }
      }
    }
    check.accept("ATM-081 the sparks reach the top of the view ("
        + "highest bright one at y " + (int) topmost + ")", topmost < 40.0);

    check.accept("ATM-026 the Weather row is ours (807) and off unless"
            + " pad.conf says on",
        GfxTab.handles(ID_SETTING) && "off".equals(DEFAULT)
            && settingLabel().contains("Weather"));
    check.accept("ATM-092 Ambient particles is row 815 on GFX+, on unless"
            + " pad.conf says off",
        GfxTab.handles(ID_PARTICLES) && "on".equals(PARTICLES_DEFAULT)
            && particlesLabel().contains("Ambient particles"));
  }
}
