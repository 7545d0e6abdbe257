/*
 * Tracks the skill the pad addresses and whether the pad made the last move. setPadSkill sets that
 * flag when the pad picks a new skill, and mouseOwns clears it when the mouse moves or clicks,
 * comparing against the position from its previous call.
 */
package orsc.extras;

/**
 * Decides whether the pad or the mouse steers the skill page: whoever moved last is steering.
 */
public final class SkillNav {

  private static int padSkill = -1;

  private static boolean padDrove = false;

  /**
   * Integer.MIN_VALUE in both coordinates marks that no position has been recorded.
   */
  private static int lastX = Integer.MIN_VALUE;

  private static int lastY = Integer.MIN_VALUE;

  private SkillNav() {
  }

  /**
   * The skill the pad currently addresses, -1 when none.
   */
  public static int padSkill() {
    return padSkill;
  }

  /**
   * Sets the skill the pad addresses; a new non-negative skill hands steering to the pad.
   */
  public static void setPadSkill(final int skill) {
    if (skill != padSkill) {
      // Moving to -1 also clears the flag, so with no skill addressed the mouse steers; setting
      // the same skill again changes nothing.
      padDrove = skill >= 0; // the pad chose it, so the pad steers
    }
    padSkill = skill;
  }

  /**
   * True when the mouse steers. A resting mouse does not steer; moving it since the last call, or
   * clicking, takes steering back from the pad. The first call only records the position.
   */
  public static boolean mouseOwns(final int mouseX, final int mouseY, final boolean clicked) {
    final boolean first = lastX == Integer.MIN_VALUE && lastY == Integer.MIN_VALUE;
    // For example, calls at (10, 20) then (10, 20) see no move, so the pad keeps steering; a third
    // at (11, 20) hands steering to the mouse.
    final boolean moved = !first && (mouseX != lastX || mouseY != lastY);
    lastX = mouseX;
    lastY = mouseY;
    if (moved || clicked) {
      padDrove = false;
    }
    return !padDrove;
  }

  public static void forgetForTest() {
    padSkill = -1;
    padDrove = false;
    lastX = lastY = Integer.MIN_VALUE;
  }
}
