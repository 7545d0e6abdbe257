/*
 * Turns a server-sent poison stack count into a green screen overlay and a status line for the
 * game client. intercept swallows the count line and peek watches hit-splat lines, and both feed
 * beat, which stamps the time of the last heartbeat. paint records the local player's server slot
 * for peek, eases a drawn level toward the count and, when anything should show, has render lay a
 * glow, border, vein and bubble pass directly into the client's pixel array. poisonStatus reads
 * the same count and beat to draw a skull and pips. All state is static and shared by the message
 * path and the draw path; forget resets it and selfTest exercises the pieces through a callback.
 */
package orsc.extras;

import java.util.Arrays;
import java.util.Random;
import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

public final class PoisonFx {
  /**
   * Only lines starting with exactly this text are taken by intercept.
   */
  public static final String PREFIX = "~~POISON~~";
  /**
   * Example: after a beat at 1000 ms, one at 1400 ms is dropped and one at 1600 ms counts.
   */
  static final long BEAT_GAP_MS = 600;       // beats closer together than this count as one
  /**
   * intercept clamps every parsed value into 0..MAX_STACKS, and poisonStatus draws exactly this
   * many pips.
   */
  public static final int MAX_STACKS = 5;    // counts are clamped to this
  /**
   * Each frame closes dt / EASE_MS of the remaining gap, with dt capped at 250 ms; from 0 toward 3
   * with 100 ms frames the level goes 1.0, then about 1.67.
   */
  static final double EASE_MS = 300.0;       // time for the drawn level to catch up with the count
  static final long SESSION_GAP_MS = 3000L;  // a longer gap between frames means the client was away

  /**
   * Setting poison.log to any value prints stack changes, beats and render timings to standard
   * out.
   */
  static final boolean LOG = System.getProperty("poison.log") != null;

  // The count from the server, shared between threads.
  private static volatile int stacks = 0;
  /**
   * When the last count arrived; 0 means none has arrived since forget, which staleAfterGap treats
   * as stale.
   */
  private static volatile long stacksAt = 0;
  /**
   * Long.MIN_VALUE / 2 reads as long ago: now minus it stays positive without overflowing, so
   * heartbeat gives about 0 and the next beat is never held back by BEAT_GAP_MS.
   */
  private static volatile long beatAt = Long.MIN_VALUE / 2;
  // Our own slot on the server, to tell our hitsplat from anyone else's.
  private static volatile int localIndex = -1;

  // The level actually drawn: 0 when clean, otherwise eased toward the count.
  private static double level = 0.0;

  private PoisonFx() {}

  /**
   * The current poison stack count from the server.
   */
  public static int stacks() { return stacks; }

  /**
   * A {@code ~~POISON~~N} line from the server is the state itself, not chat: take it before
   * anything prints it and never show the line to the player. A rising count beats the heart.
   *
   * @return true when the line was a poison message and is consumed.
   */
  public static synchronized boolean intercept(final String message) {
    // Null and anything without the prefix go on to normal chat handling.
    if (message == null || !message.startsWith(PREFIX)) return false;
    try {
      // Whitespace around the number is trimmed, so "~~POISON~~ 3 " reads as 3.
      int parsed = Integer.parseInt(message.substring(PREFIX.length()).trim());
      // Example: 9 becomes 5 and -2 becomes 0.
      int n = Math.max(0, Math.min(MAX_STACKS, parsed));
      long now = System.currentTimeMillis();
      // Only a rise beats; a fall or a repeated count does not.
      if (n > stacks) beat(now);
      if (LOG && n != stacks) System.out.println("PoisonFx: stacks " + stacks + " -> " + n);
      stacks = n;
      // Recorded even when the count is unchanged, so a repeat keeps the count fresh for
      // staleAfterGap.
      stacksAt = now;
    } catch (Throwable ignored) {
      // A malformed count is still taken and keeps the current one.
    }
    return true;
  }

  /**
   * Reads a hit-splat line without taking it: if it is our own poison splat, it beats the
   * heart. The line still prints with every other hitsplat.
   */
  public static void peek(final String message) {
    // The method returns nothing, so the caller always goes on to print the line.
    if (message == null || !message.startsWith("~~HIT~~")) return;
    try {
      int me = localIndex;
      // localIndex is set by paint; before a frame has run with a local player, no splat counts as
      // ours.
      if (me < 0) return;
      String body = message.substring("~~HIT~~".length());
      // Example "~~HIT~~P7|3|-|3": body is "P7|3|-|3", bar is 2, the id "7" sits between 'P' and
      // bar, and the type "3" sits between bar and the next '|' at 4.
      int bar = body.indexOf('|');
      // "P" is a player; nothing else is ours.
      if (bar < 2 || body.charAt(0) != 'P' || bar + 2 > body.length()) return;
      // A non-numeric id throws NumberFormatException, which the catch swallows.
      if (Integer.parseInt(body.substring(1, bar)) != me) return;
      // Type 3 is poison.
      int bar2 = body.indexOf('|', bar + 1);
      // A line with no second '|' is not taken as poison.
      if (bar2 < 0 || Integer.parseInt(body.substring(bar + 1, bar2)) != 3) return;
      beat(System.currentTimeMillis());
    } catch (Throwable ignored) {
      // Not the protocol we expected: never break the splat path.
    }
  }

  /**
   * Both message paths end here: at most one beat per BEAT_GAP_MS is kept, and its time is what
   * heartbeat and poisonStatus turn into a pulse.
   */
  static void beat(final long now) {
    if (now - beatAt < BEAT_GAP_MS) return;
    beatAt = now;
    beats++;
    if (LOG) System.out.println("PoisonFx: beat " + beats + " at stacks " + stacks);
  }

  // Heartbeats taken, for the logger.
  static volatile int beats = 0;

  /**
   * Clears the count, the drawn level and the heartbeat.
   */
  static void forget() {
    stacks = 0;
    stacksAt = 0;
    level = 0.0;
    beatAt = Long.MIN_VALUE / 2;
    // With lastFrame back to long ago, the next paint takes the session-gap branch and restarts
    // the drawn level.
    lastFrame = Long.MIN_VALUE / 2;
  }

  // One animation frame in ms.
  static final double FRAME_MS = 62.5;

  /**
   * 1 on the beat and decaying, with a weaker second beat five frames later, then still.
   */
  static double heartbeat(final long msSinceBeat) {
    // t counts frames since the beat: 218 ms is t = 3.49, where the first spike has fallen to
    // about 0.11; 313 ms is t = 5.01, where the second spike gives about 0.75.
    double t = msSinceBeat / FRAME_MS;
    // The larger of the two spikes, not their sum, so the second beat reads as its own peak.
    return Math.max(spike(t), spike(t - 5.0) * 0.75);
  }

  private static double spike(final double t) {
    // Zero before its start, 1 at t = 0, then falling by a factor of e every 1.6 frames (100 ms).
    return t < 0 ? 0.0 : Math.exp(-t / 1.6);
  }

  /**
   * The stack level as vein strength: steep up to one stack, shallower beyond.
   */
  static double veinLevel(final double level) {
    // Example: level 0.5 gives 0.7, 1 gives 1.4, 3 gives 3.2 and 5 gives 5.0; the two pieces meet
    // at 1.
    return level >= 1.0 ? 1.4 + 0.9 * (level - 1.0) : 1.4 * level;
  }

  /**
   * The glow's alpha at a normalized radius, given the vein strength and the heartbeat.
   * 0 in the middle of the screen, never more than 0.75.
   */
  static double vignette(final double edge, final double veins, final double p) {
    // spread grows with the veins and lowers gate, the radius where the glow begins, so more
    // stacks push it further in. At one stack (veins 1.4) spread is 1.79 and gate about 0.69; at
    // edge 0.95 with no beat the smoothstep gives about 0.88 and the strength factor 0.343, for an
    // alpha near 0.30. The beat moves the edge out by 0.078 p and adds 0.325 p to the strength.
    double spread = 0.6 + 0.85 * veins;
    double gate = 0.8 - 0.06 * spread;
    return Math.max(0.0, Math.min(0.75,
        smooth(gate, 1.02, edge + 0.06 * p * 1.3) * (0.2 + 0.08 * spread + 0.25 * p * 1.3)));
  }

  /**
   * The border's alpha by distance from the screen edge; it does not depend on the stack
   * count, so it shows even at one stack.
   */
  static double rim(final double edge, final double p) {
    // smooth with its edges reversed falls: 1 at the screen edge, 0 from 0.14 of the way in, so
    // the very edge gets 0.22 with no beat and 0.34 on the beat.
    return (0.22 + 0.12 * p) * smooth(0.14, 0.0, edge);
  }

  private static double smooth(final double edge0, final double edge1, final double x) {
    // Hermite smoothstep of x between the two edges; when edge1 is below edge0 the curve runs
    // downhill.
    double t = (x - edge0) / (edge1 - edge0);
    t = t < 0 ? 0 : (t > 1 ? 1 : t);
    return t * t * (3 - 2 * t);
  }

  private static long lastFrame = Long.MIN_VALUE / 2;

  // The overlay is laid out at 512x334 and scaled to the frame it draws on.
  static final int REF_W = 512;
  /**
   * Vein and bubble coordinates are in this space, and render multiplies them by w / 512 and h /
   * 334.
   */
  static final int REF_H = 334;

  // The frame size the distance tables below were built for.
  private static int gw = -1, gh = -1;

  // Unit distances: squared-and-halved for the corner glow (so 1024 is the full diagonal),
  // and distance from the edge in 0..256 for the border.
  private static int[] colSq, colEdge, rowSq, rowEdge;
  // The glow by squared distance, and the border by edge distance, both folded through the
  // level once a frame.
  private static final int[] VIG = new int[1025];
  /**
   * VIG is indexed by colSq + rowSq capped at 1024, RIM by the smaller of the column and row edge
   * distances; both hold alphas out of 256 and are refilled every frame by vignettePass.
   */
  private static final int[] RIM = new int[257];

  // Render timings, logged every two seconds when poison.log is set.
  static volatile long frames, sumNanos, worstNanos, lastNanos;
  /**
   * Last time the timing line printed; only poisonScreen reads or writes it.
   */
  private static long logAt = 0;

  /**
   * One precomputed vein: a trunk polyline and one or two branch polylines in reference units,
   * never changed after makeVeins.
   */
  private static final class Vein {
    double[] xs, ys;       // body, 512x334 units
    double[] branchAt;     // where (0..1) on the body each branch grows from
    double[][] bx, by;     // the branches
    double rank;           // veins with a lower rank show at a lower level
  }

  /**
   * The seed and count are fixed, so the pattern is the same every run and every frame.
   */
  private static final Vein[] VEINS = makeVeins(17L, 38);

  /**
   * Grows {@code count} veins in from the screen edges by a fixed seed, each with one or two
   * branches, in 512x334 units.
   */
  static Vein[] makeVeins(final long seed, final int count) {
    // All draws come from this one generator in a fixed order, so adding or moving any rng call
    // reshapes every vein after it.
    Random rng = new Random(seed);
    Vein[] out = new Vein[count];
    for (int i = 0; i < count; i++) {
      // Every third vein (i = 0, 3, 6, ...) starts on the left or right; the rest pick left,
      // right, top or bottom, with bottom twice as likely because it appears twice.
      char side = (i % 3) != 0
          ? "lrtbb".charAt(rng.nextInt(5))
          : (rng.nextBoolean() ? 'l' : 'r');
      double x, y, base;
      // Each start sits on its edge at least 10 units from a corner, headed straight inward give
      // or take 0.7 radians.
      if (side == 'l') {
        x = 0;
        y = uni(rng, 10, 324);
        base = uni(rng, -0.7, 0.7);
      } else if (side == 'r') {
        x = REF_W;
        y = uni(rng, 10, 324);
        base = Math.PI + uni(rng, -0.7, 0.7);
      } else if (side == 't') {
        x = uni(rng, 10, 502);
        y = 0;
        base = Math.PI / 2 + uni(rng, -0.7, 0.7);
      } else {
        x = uni(rng, 10, 502);
        y = REF_H;
        base = -Math.PI / 2 + uni(rng, -0.7, 0.7);
      }
      double angle = base;
      // 14 to 24 segments of 4.5 units, the heading wandering up to 0.45 radians per segment.
      int segs = 14 + rng.nextInt(11);
      Vein v = new Vein();
      v.xs = new double[segs + 1];
      v.ys = new double[segs + 1];
      v.xs[0] = x;
      v.ys[0] = y;
      for (int s = 1; s <= segs; s++) {
        angle += uni(rng, -0.45, 0.45);
        x += Math.cos(angle) * 4.5;
        y += Math.sin(angle) * 4.5;
        v.xs[s] = x;
        v.ys[s] = y;
      }
      int branches = 1 + rng.nextInt(2);
      v.branchAt = new double[branches];
      v.bx = new double[branches][];
      v.by = new double[branches][];
      for (int b = 0; b < branches; b++) {
        // The trunk has segs + 1 >= 15 points, so a branch starts at a point from 4 to length - 4;
        // with 15 points that is 4 to 11.
        int from = 4 + rng.nextInt(Math.max(1, v.xs.length - 7));
        double bxp = v.xs[from];
        double byp = v.ys[from];
        // Branches turn off the trunk's final heading, not the heading at their start point, by
        // 0.6 to 1.1 radians to either side.
        double ba = angle + (rng.nextBoolean() ? 1 : -1) * uni(rng, 0.6, 1.1);
        // 4 to 8 segments of 4.0 units, each turning up to 0.4 radians.
        int bsegs = 4 + rng.nextInt(5);
        v.bx[b] = new double[bsegs + 1];
        v.by[b] = new double[bsegs + 1];
        v.bx[b][0] = bxp;
        v.by[b][0] = byp;
        for (int s = 1; s <= bsegs; s++) {
          ba += uni(rng, -0.4, 0.4);
          bxp += Math.cos(ba) * 4.0;
          byp += Math.sin(ba) * 4.0;
          v.bx[b][s] = bxp;
          v.by[b][s] = byp;
        }
        // Stored as a fraction of the trunk's point count, so veins() gets the start index back by
        // multiplying by the same length.
        v.branchAt[b] = from / (double) v.xs.length;
      }
      // Uniform in 0..1; veins() draws a vein only when its rank is at most 0.25 + 0.75 * present.
      v.rank = rng.nextDouble();
      out[i] = v;
    }
    return out;
  }

  private static double uni(final Random r, final double a, final double b) {
    // Uniform in [a, b).
    return a + r.nextDouble() * (b - a);
  }

  // Bubbles: a fixed set from a fixed seed. Each keeps a rank, and the level decides how
  // many ranks are shown.
  private static final int BUBBLES = 60;
  private static final char[] B_SIDE = new char[BUBBLES];
  /**
   * Parallel arrays, one slot per bubble, all filled by the static block below.
   */
  private static final double[] B_U = new double[BUBBLES], B_DEPTH = new double[BUBBLES],
      B_R = new double[BUBBLES], B_RANK = new double[BUBBLES], B_WOB = new double[BUBBLES];
  private static final int[] B_LIFE = new int[BUBBLES], B_PHASE = new int[BUBBLES];
  static {
    // Seed 3 keeps the bubble set identical across runs.
    Random rng = new Random(3L);
    for (int i = 0; i < BUBBLES; i++) {
      // Left, right or bottom with equal odds; B_U places the bubble along that side and B_DEPTH
      // sets how far in from it.
      B_SIDE[i] = "lrb".charAt(rng.nextInt(3));
      B_U[i] = rng.nextDouble();
      B_DEPTH[i] = rng.nextDouble();
      B_R[i] = uni(rng, 2.0, 5.5);
      // Life is 14 to 30 frames and phase 0 to 200 frames, so bubbles with the same life still
      // start at different times.
      B_LIFE[i] = 14 + rng.nextInt(17);
      B_PHASE[i] = rng.nextInt(201);
      B_RANK[i] = rng.nextDouble();
      // Wobble phase, about one full turn of radians.
      B_WOB[i] = uni(rng, 0.0, 6.28);
    }
  }

  /**
   * Draws the poison overlay onto the client's frame; call it after everything else has drawn.
   */
  public static void poisonScreen(final mudclient client) {
    // Timing sits inside the try too, so a failure costs at most one frame of overlay.
    try {
      long t0 = System.nanoTime();
      // Frames that draw nothing return before timing and are left out of the figures.
      if (!paint(client, System.currentTimeMillis())) return;
      long n = System.nanoTime() - t0;
      lastNanos = n;
      worstNanos = Math.max(worstNanos, n);
      sumNanos += n;
      frames++;
      if (LOG && System.currentTimeMillis() - logAt >= 2000) {
        logAt = System.currentTimeMillis();
        System.out.println(String.format(
            "PoisonFx: %d frames, mean %.2f ms, worst %.2f ms, last %.2f ms, level %.2f",
            frames, sumNanos / 1e6 / Math.max(1, frames), worstNanos / 1e6, n / 1e6, level));
      }
    } catch (Throwable ignored) {
      // The overlay must never be able to crash the engine it is decorating.
    }
  }

  /** @return true when a frame was drawn, so poisonScreen can time it. */
  private static boolean paint(final mudclient client, final long now) {
    if (client == null) return false;

    ORSCharacter me = client.getLocalPlayer();
    // Refreshed every frame, even frames that draw nothing, so peek compares against the current
    // slot; with no local player it is -1 and every splat is ignored.
    localIndex = me == null ? -1 : me.serverIndex;

    // A long gap between frames means the client was away: drop a count older than the
    // last frame and start the drawn level again from nothing.
    if (now - lastFrame > SESSION_GAP_MS) {
      // A count sent during the gap, such as the server's restore on login, arrived after the last
      // frame and survives.
      synchronized (PoisonFx.class) {
        if (staleAfterGap(lastFrame, stacksAt)) stacks = 0;
      }
      level = 0.0;
    }

    // Ease toward the count.
    long dt = Math.min(250, Math.max(0, now - lastFrame));
    lastFrame = now;
    double target = stacks;
    level += (target - level) * Math.min(1.0, dt / EASE_MS);

    // Gone: not one pixel left behind.
    if (target == 0.0 && level < 0.03) {
      level = 0.0;
      return false;
    }

    MudClientGraphics g = client.getSurface();
    if (g == null || g.pixelData == null) return false;
    // The drawable area is the smaller of the game view and the surface: width2 serves as the row
    // stride, and the surface height comes from the array length divided by it.
    int w = Math.min(client.getGameWidth(), g.width2);
    int h = Math.min(client.getGameHeight(), g.pixelData.length / Math.max(1, g.width2));
    // Frames under 32 pixels on a side are skipped.
    if (w < 32 || h < 32) return false;

    // Draws straight into the surface's pixels, with the time since the last beat as the pulse.
    render(g.pixelData, g.width2, w, h, level, heartbeat(now - beatAt), now);
    return true;
  }

  /**
   * Draws one frame of the effect into {@code px} at the given level and heartbeat.
   */
  static void render(final int[] px, final int stride, final int w, final int h,
                     final double lv, final double p, final long now) {
    // show fades every pass in below one stack; above one, the level changes only the veins and
    // bubbles, not the opacity.
    double show = Math.min(1.0, lv);
    double veins = veinLevel(lv);

    // Geometry is cached per size, so only a resize rebuilds the distance tables.
    geometry(w, h);
    vignettePass(px, stride, w, h, veins, p, show);

    double sx = w / (double) REF_W;
    double sy = h / (double) REF_H;
    // A frame count from wall time: bubbles use it as their clock, so they move at the same speed
    // whatever the frame rate.
    double frames = now / FRAME_MS;

    // The arguments are the colour pulse, how much of each trunk is revealed (0.5 + 0.154 = 0.65
    // at one stack with no beat, 1.0 at five) and how many veins are present by rank (0.56 at one
    // stack, capped at 1.0 from about 4.3 stacks).
    veins(px, stride, w, h, sx, sy, Math.min(1.0, 0.35 + 1.2 * p),
        Math.min(1.0, 0.5 + 0.11 * veins + 0.12 * p), Math.min(1.0, 0.35 + 0.15 * veins), show);
    // The bubble level is 1.25 at one stack and 4.25 at five.
    bubbles(px, stride, w, h, sx, sy, frames, (0.5 + 0.75 * lv) * show, p, show);
  }

  private static void vignettePass(final int[] px, final int stride, final int w, final int h,
                                   final double veins, final double p, final double show) {
    // Fold the level through two small tables once a frame instead of at every pixel.
    // first is the smallest squared distance whose glow is visible.
    int first = 1025;
    for (int i = 0; i <= 1024; i++) {
      // The index is (nx² + ny²) / 2 scaled to 1024, so sqrt(i / 1024) is a radius with the corner
      // at 1 and the middle of an edge at about 0.71.
      int a = (int) (256.0 * vignette(Math.sqrt(i / 1024.0), veins, p) * show);
      VIG[i] = a;
      // Only the first visible index is recorded; the skip below treats every larger index as
      // visible.
      if (a >= FAINT && first > 1024) first = i;
    }
    for (int e = 0; e <= 256; e++) {
      // Past RIM_EDGE the border is forced to 0; rim itself reaches 0 at 0.14, about 36 of 256.
      RIM[e] = e >= RIM_EDGE ? 0 : (int) (256.0 * rim(e / 256.0, p) * show);
    }
    // The first column from the left that the border does not reach.
    int ex;
    // Only the left half is scanned; the border is symmetric, so w - 1 - ex mirrors it on the
    // right.
    for (ex = 0; ex < w / 2 && colEdge[ex] < RIM_EDGE; ex++) ;

    for (int y = 0; y < h; y++) {
      int rs = rowSq[y];
      int re = rowEdge[y];
      int row = y * stride;
      // The middle of a row that neither the glow nor the border reaches is skipped.
      int skipFrom = w;
      int skipTo = -1;
      // Only rows outside the border band can have a clear middle; border rows are walked in full.
      if (re >= RIM_EDGE) {
        // t is the column share of squared distance a pixel needs to reach the first visible glow;
        // when the row alone already reaches it (t <= 0), nothing is skipped.
        int t = first - rs;
        if (t > 0) {
          int xs;
          // xs is the first column from the left whose colSq falls below t, where the invisible
          // middle begins; the skip is where that middle overlaps the border-free middle, mirrored
          // on the right.
          for (xs = 0; xs < w / 2 && colSq[xs] >= t; xs++) ;
          skipFrom = Math.max(xs, ex);
          skipTo = Math.min(w - 1 - xs, w - 1 - ex);
        }
      }
      for (int x = 0; x < w; x++) {
        if (x == skipFrom && skipTo >= skipFrom) {
          // The loop's own x++ then resumes at skipTo + 1.
          x = skipTo;
          continue;
        }
        int d = colSq[x] + rs;
        if (d > 1024) d = 1024;
        // Glow and border add, the border using the nearer of the column and row edge distances.
        int al = VIG[d] + RIM[Math.min(colEdge[x], re)];
        if (al < FAINT) continue;
        // Capped at 192 of 256, so at least a quarter of the original colour always shows.
        if (al > 192) al = 192;
        int c = px[row + x];
        // Each channel keeps slightly more than 1 - al/256 of its value (12/256 of al back for red
        // and blue, 38/256 for green) and gains a fixed addend scaled by al, largest for green
        // (217 against 60 and 51).
        int keepRb = 256 - al + (al * 12 >> 8);
        int keepG = 256 - al + (al * 38 >> 8);
        // Red and blue are scaled in one multiply: the 0xff00ff mask keeps them in separate 16-bit
        // lanes, and with al at most 192 each lane stays below 65536, so blue never carries into
        // red.
        int rb = (((c & 0xff00ff) * keepRb + 0x3c0033 * al) >> 8) & 0xff00ff;
        // Precedence makes this (g * keepG + al * 217) >> 8; the clamp below bounds the result at
        // 255.
        int g = ((c >> 8) & 0xff) * keepG + al * 217 >> 8;
        // The top byte of the pixel is left 0.
        px[row + x] = rb | (g > 255 ? 255 : g) << 8;
      }
    }
  }

  private static void geometry(final int w, final int h) {
    if (w == gw && h == gh) return;
    colSq = new int[w];
    colEdge = new int[w];
    rowSq = new int[h];
    rowEdge = new int[h];
    double cx = w / 2.0;
    double cy = h / 2.0;
    for (int x = 0; x < w; x++) {
      double nx = (x - cx) / cx;
      // nx runs -1..1 across the width, and halving nx² makes a corner's colSq + rowSq come to
      // 1024. For w = 512, x = 0 gives 512 and x = 256 gives 0.
      colSq[x] = (int) (1024.0 * (nx * nx / 2.0));
      // Distance to the nearer side as a share of half the width, in 0..256: x = 0 gives 0, and
      // the middle column of a 512 frame gives 255.
      colEdge[x] = Math.min(256, (int) (Math.min(x, w - 1 - x) / cx * 256.0));
    }
    for (int y = 0; y < h; y++) {
      double ny = (y - cy) / cy;
      rowSq[y] = (int) (1024.0 * (ny * ny / 2.0));
      rowEdge[y] = Math.min(256, (int) (Math.min(y, h - 1 - y) / cy * 256.0));
    }
    // The cached size is stored only after every table is built.
    gw = w;
    gh = h;
  }

  /** The veins: each trunk as a wide faint halo under a core that tapers toward the tip,
   * and its branches once the trunk has grown past them; brighter on the beat. */
  private static void veins(final int[] px, final int stride, final int w, final int h,
                            final double sx, final double sy, final double p, final double reveal,
                             final double present, final double show) {
    // p here has already been lifted to 0.35 + 1.2 * beat and capped at 1; rgb clamps each
    // channel.
    int veinCol = rgb(30 + p * 120, 150 + 105 * p, 30 + 60 * p);
    // Alpha runs 120..240 with the pulse, faded by show.
    int alpha = (int) ((120 + p * 120) * show);
    // Widths scale with the smaller axis factor but never below 1.
    double ws = Math.max(1, Math.min(sx, sy));
    for (Vein v : VEINS) {
      // Example: at one stack present is 0.56, so only veins of rank 0.67 or less are drawn; at
      // five stacks all are.
      if (v.rank > 0.25 + 0.75 * present) continue;
      int n = v.xs.length;
      // At least one segment of every drawn vein shows.
      int shown = Math.max(2, (int) (n * reveal));
      for (int i = 0; i < shown - 1; i++) {
        // Width tapers toward the tip.
        int wid = Math.max(1, (int) Math.round((2.2 - 1.6 * i / n) * 1.05 * ws));
        // Halo first, three pixels wider, at a fifth of the alpha and stamped only every half
        // brush width; then the core over it.
        line(px, stride, w, h, v.xs[i] * sx, v.ys[i] * sy, v.xs[i + 1] * sx, v.ys[i + 1] * sy,
            wid + 3, veinCol, alpha / 5, Math.max(2, (wid + 3) / 2));
        line(px, stride, w, h, v.xs[i] * sx, v.ys[i] * sy, v.xs[i + 1] * sx, v.ys[i + 1] * sy,
            wid, veinCol, alpha, Math.max(1, wid / 3));
      }
      for (int b = 0; b < v.bx.length; b++) {
        // branchAt * n is the branch's start index, so a branch waits until the trunk has grown
        // two points past it.
        if (v.branchAt[b] * n >= shown - 2) continue;
        double[] bx = v.bx[b];
        double[] by = v.by[b];
        // Branches reveal by the same fraction and are drawn one scaled pixel wide at four fifths
        // of the alpha.
        int bshown = Math.max(2, (int) (bx.length * reveal));
        for (int i = 0; i < bshown - 1; i++) {
          line(px, stride, w, h, bx[i] * sx, by[i] * sy, bx[i + 1] * sx, by[i + 1] * sy,
              (int) Math.max(1, Math.round(ws)), veinCol, alpha * 4 / 5);
        }
      }
    }
  }

  /** A line stamped at every step. */
  private static void line(final int[] px, final int stride, final int w, final int h,
                           final double x0, final double y0, final double x1, final double y1,
                            final int width, final int col, final int alpha) {
    line(px, stride, w, h, x0, y0, x1, y1, width, col, alpha, 1);
  }

  /**
   * Stamps a square brush {@code width} wide every {@code every} steps along the line; a brush
   * wider than two pixels has its corners cut off.
   */
  private static void line(final int[] px, final int stride, final int w, final int h,
                           final double x0, final double y0, final double x1, final double y1,
                            final int width, final int col, final int alpha, final int every) {
    if (alpha <= 0) return;
    double dx = x1 - x0;
    double dy = y1 - y0;
    // Steps equal the longer axis span rounded up, so neighbouring stamps are at most one pixel
    // apart; a zero-length segment stamps the same point twice.
    int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))));
    // Offsets run from -r to width - r - 1, exactly width pixels: width 4 covers -2..1, width 3
    // covers -1..1.
    int r = width / 2;
    for (int s = 0; s <= steps; s += every) {
      int cx = (int) Math.round(x0 + dx * s / steps);
      int cy = (int) Math.round(y0 + dy * s / steps);
      // A one-pixel brush blends at full alpha; wider brushes use alpha / 2 + 1 for each of their
      // pixels.
      if (width <= 1) {
        blend(px, stride, w, h, cx, cy, col, alpha);
        continue;
      }
      for (int oy = -r; oy < width - r; oy++) {
        for (int ox = -r; ox < width - r; ox++) {
          boolean corner = (ox == -r || ox == width - r - 1)
              && (oy == -r || oy == width - r - 1);
          if (width > 2 && corner) continue;
          blend(px, stride, w, h, cx + ox, cy + oy, col, alpha / 2 + 1);
        }
      }
    }
  }

  /** The bubbles: rising along the sides and the bottom, swelling in, then popping as a
   * fading ring at the end of each life. */
  private static void bubbles(final int[] px, final int stride, final int w, final int h,
                              final double sx, final double sy, final double f, final double lv,
                               final double p, final double show) {
    // A near-zero bubble level draws nothing.
    if (lv <= 0.001) return;
    // Example: a bubble level of 1.25 (one stack) shows ranks up to about 0.36, and 4.25 (five) up
    // to about 0.87.
    double present = 0.15 + 0.17 * lv;
    double ws = Math.max(1, Math.min(sx, sy));
    for (int i = 0; i < BUBBLES; i++) {
      if (B_RANK[i] > present) continue;
      double life = B_LIFE[i];
      // Each bubble loops through its life in frames, offset by its phase; pos is the 0..1
      // position in that life.
      double age = (f + B_PHASE[i]) % life;
      double pos = age / life;
      // Bubbles sit further from their edge as the level rises, up to 34 * inv units in.
      double inv = 0.6 + 0.12 * lv;
      double depth = inv * 34 * B_DEPTH[i];
      double rise = pos * 26;
      // Sideways wobble of up to 1.5 units either way.
      double wob = Math.sin(B_WOB[i] + age * 0.5) * 1.5;
      double x;
      double y;
      char side = B_SIDE[i];
      if (side == 'l') {
        x = 3 + depth + wob;
        // Side bubbles climb 52 units per life, and the modulo wraps them within the 334-unit
        // height.
        y = REF_H - ((B_U[i] * REF_H + rise * 2) % REF_H);
      } else if (side == 'r') {
        x = 509 - depth + wob;
        y = REF_H - ((B_U[i] * REF_H + rise * 2) % REF_H);
      } else {
        x = B_U[i] * REF_W + wob;
        // Bottom bubbles rise only 15.6 units over a life.
        y = 330 - depth - rise * 0.6;
      }
      x *= sx;
      y *= sy;
      // The radius grows from 0.6 of full to full over the first third of the life.
      double r = B_R[i] * (0.6 + 0.4 * Math.min(1.0, pos * 3)) * ws;
      // The last 15% of the life is the pop: k runs 0..1, the ring widens to 1.9 times the radius
      // and its alpha falls from 200 toward 0.
      if (pos > 0.85) {
        double k = (pos - 0.85) / 0.15;
        ring(px, stride, w, h, x, y, r * (0.9 * k + 1), ACID, (int) (200 * (1 - k) * show));
        continue;
      }
      // A live bubble is a translucent body, a full outline, and a small highlight moved up and
      // left by 0.45 of the radius.
      disc(px, stride, w, h, x, y, r, FILL, (int) ((70 + 50 * p) * show));
      ring(px, stride, w, h, x, y, r, RING, (int) (220 * show));
      disc(px, stride, w, h, x - r * 0.45, y - r * 0.45, Math.max(1, r * 0.35), SHINE, (int) (220 * show));
    }
  }

  private static void disc(final int[] px, final int stride, final int w, final int h,
                           final double cx, final double cy, final double r, final int col, final int alpha) {
    if (alpha <= 0) return;
    // Scans the bounding box and blends the pixels within r of the centre; blend does the
    // clipping.
    int x0 = (int) Math.floor(cx - r);
    int x1 = (int) Math.ceil(cx + r);
    int y0 = (int) Math.floor(cy - r);
    int y1 = (int) Math.ceil(cy + r);
    double r2 = r * r;
    for (int y = y0; y <= y1; y++) {
      for (int x = x0; x <= x1; x++) {
        double dx = x - cx;
        double dy = y - cy;
        if (dx * dx + dy * dy <= r2) blend(px, stride, w, h, x, y, col, alpha);
      }
    }
  }

  private static void ring(final int[] px, final int stride, final int w, final int h,
                           final double cx, final double cy, final double r, final int col, final int alpha) {
    if (alpha <= 0) return;
    // The box is padded by one pixel, and pixels within 0.6 of the radius are blended, compared in
    // squared distance.
    int x0 = (int) Math.floor(cx - r - 1);
    int x1 = (int) Math.ceil(cx + r + 1);
    int y0 = (int) Math.floor(cy - r - 1);
    int y1 = (int) Math.ceil(cy + r + 1);
    double lo = Math.max(0, r - 0.6);
    lo *= lo;
    double hi = (r + 0.6);
    hi *= hi;
    for (int y = y0; y <= y1; y++) {
      for (int x = x0; x <= x1; x++) {
        double dx = x - cx;
        double dy = y - cy;
        double d2 = dx * dx + dy * dy;
        if (d2 >= lo && d2 <= hi) blend(px, stride, w, h, x, y, col, alpha);
      }
    }
  }

  private static void blend(final int[] px, final int stride, final int w, final int h,
                            final int x, final int y, final int col, final int alpha) {
    // Clips to the view width w, not the stride, so padding at the end of each row is never
    // written.
    if (x < 0 || y < 0 || x >= w || y >= h) return;
    int a = alpha > 255 ? 255 : alpha;
    int i = y * stride + x;
    int c = px[i];
    // 256 - a lets the divide be a shift; at a = 255 one 256th of the old colour remains.
    int ia = 256 - a;
    int r = ((c >> 16) & 0xff) * ia + ((col >> 16) & 0xff) * a >> 8;
    int g = ((c >> 8) & 0xff) * ia + ((col >> 8) & 0xff) * a >> 8;
    int b = (c & 0xff) * ia + (col & 0xff) * a >> 8;
    // Writes plain RGB with the top byte 0.
    px[i] = r << 16 | g << 8 | b;
  }

  // Bubble colours.
  private static final int FILL = 0x3cc828;   // body
  private static final int RING = 0xaaff6e;   // outline
  private static final int ACID = 0x96ff5a;   // the ring a bubble pops into
  private static final int SHINE = 0xe6ffd2;  // highlight
  private static final int RIM_EDGE = 36;     // past 36/256 of the way in, the border has gone
  private static final int FAINT = 5;         // alpha below which a pixel is left alone

  private static int rgb(final double r, final double g, final double b) {
    // Each channel is clamped to 0..255 and truncated before packing.
    return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
  }

  private static int clamp(final double v) {
    return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
  }

  /**
   * The status line: a skull, "Poison" and one pip per possible stack, filled up to the
   * count, all brighter on the beat.
   *
   * @return the y below what was drawn ({@code y} when nothing was).
   */
  public static int poisonStatus(final mudclient client, final int x, final int y) {
    try {
      // Read once, so every pip matches one count even if intercept changes it mid-draw.
      int n = stacks;
      // With no count nothing is drawn and the caller's y comes back unchanged.
      if (client == null || n <= 0) return y;
      MudClientGraphics g = client.getSurface();
      double p = heartbeat(System.currentTimeMillis() - beatAt);

      // The skull, 9 wide and 8 tall, with a black drop shadow.
      int hot = (int) (80.0 * p);
      int ink = Math.min(255, hot + 90) << 16 | 0xff00 | Math.min(255, hot + 60);
      int w = g.width2;
      // width2 serves as both width and stride, and the height is the array length over it.
      int h = g.pixelData.length / Math.max(1, w);
      int hx = x;
      // The skull's 8 rows run from y - 9 to y - 2, with the shadow one row lower.
      int hy = y - 9;
      for (int j = 0; j < SKULL.length; j++) {
        for (int i = 0; i < SKULL[j].length(); i++) {
          if (SKULL[j].charAt(i) == '#') {
            // Each '#' is a black pixel one down and right, then the ink pixel over it.
            blend(g.pixelData, w, w, h, hx + i + 1, hy + j + 1, 0, 255);
            blend(g.pixelData, w, w, h, hx + i, hy + j, ink, 255);
          }
        }
      }

      // "Poison" then a pip per stack, filled up to the stack count in the beat's colour.
      g.drawString("Poison", x + 13, y, ink, 1);
      // Pips start 7 pixels after the text and sit 9 apart: a black 3.4 disc with a 2.6 fill, ink
      // up to the count and a fixed unlit colour beyond it.
      int discX = x + 13 + g.stringWidth(1, "Poison") + 7;
      for (int i = 0; i < MAX_STACKS; i++) {
        double cx = discX + i * 9;
        double cy = y - 4;
        disc(g.pixelData, w, w, h, cx, cy, 3.4, 0, 255);
        disc(g.pixelData, w, w, h, cx, cy, 2.6, i < n ? ink : 0x142814, 255);
      }
      // Advances by a 14-pixel line so the caller can place the next status line below.
      return y + 14;
    } catch (Throwable t) {
      // Any failure, such as a null surface, stops drawing and returns y.
      return y;
    }
  }

  // The 9x8 skull, '#' where it is drawn.
  static final String[] SKULL = {
      "..#####..",
      ".#######.",
      "##.###.##",
      "#...#...#",
      "##.###.##",
      ".#######.",
      "..#.#.#..",
      "..#####.."
  };

  private static double round(final double v) {
    // Rounds to three decimals for the self-test messages.
    return Math.round(v * 1000) / 1000.0;
  }

  /**
   * A count that never arrived, or arrived before the last frame, is stale after a gap.
   */
  static boolean staleAfterGap(final long lastFrameAt, final long stacksArrivedAt) {
    // Example: with the last frame at 10000, a count from 9000 is stale, but one from 14000
    // arrived after it and is kept.
    return stacksArrivedAt == 0 || stacksArrivedAt < lastFrameAt;
  }

  /**
   * Each check passes a label and a pass flag to the callback. The test writes the shared count,
   * beat, slot and VIG table directly and ends with forget, so any live count is cleared.
   */
  public static void selfTest(final BiConsumer<String, Boolean> check) {
    forget();

    // The wire. The server's line is the whole interface.
    check.accept("POI-013 the prefix is the server's ~~POISON~~", "~~POISON~~".equals(PREFIX));
    // && runs intercept before stacks is read.
    check.accept("POI-013 a ~~POISON~~3 line is taken and read as 3", intercept("~~POISON~~3") && stacks == 3);
    check.accept("POI-013 a malformed line is still taken and keeps the count", intercept("~~POISON~~x") && stacks == 3);
    // The second intercept runs only if the first part passed.
    check.accept("POI-013 a count is clamped to 0..5", intercept("~~POISON~~9") && stacks == 5 && intercept("~~POISON~~-2") && stacks == 0);
    check.accept("POI-013 an ordinary chat line is not taken", !intercept("Hello ~~POISON~~3"));
    forget();

    // The beat. One stack going up must have beaten the heart.
    long t0 = System.currentTimeMillis();
    intercept("~~POISON~~1");
    // The beat time is checked against a window around the call, not an exact value.
    check.accept("POI-014 a stack going up beats the heart", t0 - beatAt <= 1000 && beatAt <= System.currentTimeMillis());

    // Our own hit-splat line beats too. Peeked, never taken.
    beatAt = Long.MIN_VALUE / 2;
    localIndex = 7;
    peek("~~HIT~~P7|3|-|3");
    // beatAt starts long ago, so a positive value means peek called beat.
    boolean mine = beatAt > 0;
    beatAt = Long.MIN_VALUE / 2;
    peek("~~HIT~~P8|3|-|3");   // another player's poison
    boolean other = beatAt > 0;
    peek("~~HIT~~P7|0|P8|3");  // a melee hit on us is not poison
    boolean melee = beatAt > 0;
    peek("~~HIT~~N7|3|-|3");   // an NPC with our number is not us
    boolean npc = beatAt > 0;
    check.accept("POI-014 my own poison hitsplat beats; another player's, a melee hit and an NPC's do not",
        mine && !other && !melee && !npc);
    localIndex = -1;

    // The heart: thump on the beat, a dip, a weaker second beat, then still.
    double b0 = heartbeat(0);
    // 218 ms falls between the two spikes (about 0.11) and 313 ms on the second (about 0.75).
    double dip = heartbeat(218);
    double b2 = heartbeat(313);
    double rest = heartbeat(2000);
    check.accept("POI-014 the heartbeat is thump-thump: 1, a dip, ~0.75, then still ("
            + b0 + ", " + round(dip) + ", " + round(b2) + ", " + round(rest) + ")",
        b0 == 1.0 && dip < 0.25 && b2 > 0.70 && b2 < 0.80 && rest < 0.001);

    // The level. One stack must be clearly greener than nothing, the veins reach further
    // each step, the beat brightens the edge, and the middle of the screen stays clear.
    double one = vignette(0.95, veinLevel(1), 0.0);
    double five = vignette(0.95, veinLevel(5), 0.0);
    check.accept("POI-014 the edge is greener at 5 stacks than at 1 (" + round(one) + " < " + round(five) + ")",
        one > 0.05 && five > one);
    check.accept("POI-014 the beat brightens the edge", vignette(0.95, veinLevel(3), 1.0) > vignette(0.95, veinLevel(3), 0.0));
    // At five stacks on the beat the gate is about 0.51, and edge 0.30 shifted by 0.078 is still
    // below it; rim is 0 past 0.14.
    check.accept("POI-014 the centre is clear even at 5 stacks on the beat", vignette(0.30, veinLevel(5), 1.0) == 0.0 && rim(0.5, 1.0) == 0.0);
    check.accept("POI-014 never more than 0.75 alpha anywhere", vignette(1.0, veinLevel(5), 1.0) <= 0.75);
    check.accept("POI-014 one stack is not faint: the edge rim alone is at least 0.22", rim(0.0, 0.0) >= 0.22 && veinLevel(1) >= 1.4);
    check.accept("POI-014 the veins reach further with each stack", veinLevel(1) < veinLevel(3) && veinLevel(3) < veinLevel(5));

    forget();
    intercept("~~POISON~~4");
    intercept("~~POISON~~0");   // the server's own cure / death line
    check.accept("POI-016 a cure or a death (the server's 0) clears the count", stacks == 0);

    check.accept("POI-015 the skull is 9 wide and 8 tall", SKULL.length == 8 && SKULL[0].length() == 9);

    // At 5 stacks on the beat, at three sizes: nothing thrown, the border green, the middle
    // untouched, and nothing written outside the view.
    int[][] frames = {{512, 334}, {1024, 668}, {1916, 1006}};
    for (int[] size : frames) {
      int w = size[0], h = size[1];
      int stride = w + 8;
      int[] px = new int[(h + 4) * stride];
      Arrays.fill(px, 0x606060);
      boolean threw = false;
      long worst = 0;
      for (int f = 0; f < 5; f++) {
        Arrays.fill(px, 0x606060);
        long r0 = System.nanoTime();
        // Each pass gets a fresh grey frame and a now 1 s later; the first pass builds the
        // geometry and is left out of the worst time.
        try { render(px, stride, w, h, 5, 1.0, f * 1000L); }
        catch (Throwable t) { threw = true; break; }
        if (f > 0) worst = Math.max(worst, System.nanoTime() - r0);
      }
      // One pixel in from the left edge at mid-height must be clearly green, and the exact centre
      // must be unchanged.
      int edge = px[(h / 2) * stride + 1];
      int centre = px[(h / 2) * stride + w / 2];
      boolean outside = true;
      for (int y = 0; y < h + 4 && outside; y++)
        for (int x = w; x < stride; x++) outside &= px[y * stride + x] == 0x606060;
      for (int x = 0; x < stride && outside; x++) outside &= px[(h + 1) * stride + x] == 0x606060;
      check.accept("POI-014 at " + w + "x" + h + " 5 stacks on the beat: drawn without a throw, edge green ("
              + Integer.toHexString(edge) + "), centre untouched, nothing outside the view; "
              + String.format("%.2f", worst / 1e6) + " ms",
          !threw && ((edge >> 8) & 0xff) > 0x90 && ((edge >> 8) & 0xff) > ((edge >> 16) & 0xff) + 0x30
              && centre == 0x606060 && outside);
    }
    Arrays.fill(VIG, 0);   // clear the table the renders above left behind

    // A count from before the gap is dropped; one that arrived after the last frame is kept.
    check.accept("POI-016 logout: a count from the last session is stale after the gap",
        staleAfterGap(10_000, 9_000));
    check.accept("POI-016 login: the server's restore, sent before the first frame, is kept",
        !staleAfterGap(10_000, 14_000));

    forget();
  }
}
