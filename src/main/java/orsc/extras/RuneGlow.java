/*
 * Flags worn rune animation layers and brightens their colours. A boolean table indexed by
 * animation id is filled once from WORN, and isRuneLayer reads it only when the system property
 * leaves the feature on and custom sprites are drawn; glow lifts a graded colour partway toward a
 * brighter drawn one.
 */
package orsc.extras;

import orsc.Config;

/**
 * Glow for rune gear layers, drawn only with custom sprites.
 */
public final class RuneGlow {

  private RuneGlow() {
  }

  /**
   * Share of a brighter drawn colour's gap over the graded colour that is kept.
   */
  static final double GLOW = 0.3;
  /**
   * Animation ids of the worn rune layers.
   */
  static final int[] WORN = {18, 75, 26, 34, 60, 529, 42, 251, 447, 53, 264, 271, 278, 285, 483, 114, 235, 121, 220,
      393, 103, 242, 560, 561, 562, 563, 564, 565, 566, 567};

  /**
   * Rock ids.
   */
  static final int[] ROCKS = {210, 211};

  /**
   * Off with -Datm.rune=0.
   */
  static final boolean ON = !"0".equals(System.getProperty("atm.rune"));

  /**
   * Is this animation layer a rune layer, with the configured custom sprites setting?
   */
  public static boolean isRuneLayer(final int animId) {
    return isRuneLayer(animId, Config.S_WANT_CUSTOM_SPRITES);
  }

  /**
   * Is this animation layer a rune layer? Only when enabled and drawn with custom sprites.
   */
  public static boolean isRuneLayer(final int animId, final boolean customSprites) {
    // Ids below 0 or from 1024 up are never rune layers, so the table is never indexed out of
    // range.
    return ON && customSprites && (animId >= 0 && animId < RUNE_ANIM.length && RUNE_ANIM[animId]);
  }

  // --- glow ---

  /**
   * GLOW in 1/256 steps (>>8 in {@link #glow}).
   */
  static final int GLOW_256 = (int) Math.round(GLOW * 256);

  // flags for the WORN ids, each stored one below its id
  private static final boolean[] RUNE_ANIM = new boolean[1024];

  static {
    for (final int a : WORN) {
      // isRuneLayer reads this table at animId itself, so an id listed in WORN is matched when
      // animId is that id minus one.
      RUNE_ANIM[a - 1] = true;
    }
  }

  public static int[] worn() {
    // A copy, so callers cannot change WORN itself.
    return WORN.clone();
  }

  /**
   * The graded colour, moved GLOW of the way toward a brighter drawn one.
   */
  static int glow(final int graded, final int drawn) {
    // GLOW_256 is 0.3 × 256 = 76.8 rounded to 77. With graded 100 and drawn 200: 100 + (100 × 77
    // >> 8) = 100 + 30 = 130; a drawn value not above graded leaves graded.
    return drawn > graded ? graded + (((drawn - graded) * GLOW_256) >> 8) : graded;
  }
}
