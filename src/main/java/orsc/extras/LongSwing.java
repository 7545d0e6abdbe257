/*
 * Chooses substitute frames and animations for a long sword swing. For players, playerFrame
 * returns a frame from one of two eight-step tables only when custom sprites are on,
 * DragonHands.worn accepts the body layer's animation and the weapon layer holds a listed
 * two-hander. playerAnim and ownsFrame then swap the body and sword layers to swing animations and
 * hide the gloves. For NPCs, frame uses the same tables when sprite 0 is the helm. Any lookup
 * failure falls back to the stock frame or animation.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.NPCDef;

import orsc.Config;

/**
 * Swing animation frames for two-handed swords held with dragon hands, and
 * for NPCs wearing the tall helm sprite.
 */
public final class LongSwing {

	/** Frame tables for the two sides of the swing, indexed by step. */
	private static final int[] SIDE_A = {16, 18, 19, 20, 17, 16, 15, 15};
	/**
	 * step & 7 wraps any step into 0-7, so step 9 reads index 1: 18 on side A and 16 on side B.
	 */
	private static final int[] SIDE_B = {17, 16, 15, 15, 16, 18, 19, 20};

	/** Mapped layer of the gloves, hidden during the swing. */
	private static final int GLOVES = 8;

	/** NPC head sprite that uses the swing tables. */
	private static final int HELM = 655;

	/** Body animation played on layer 1. */
	private static final int BODY_SWING = 659;

	/** Swing animations for each two-hander, in TWO_HANDERS order. */
	private static final int[] SWORD_SWING = {660, 661, 662};

	private LongSwing() {}

	/**
	 * Returns the swing frame for a two-hander wielded with dragon hands,
	 * otherwise {@code -1} for "leave the stock frame alone".
	 */
	public static int playerFrame(final int[] layerAnimation, final int step, final boolean sideA) {
		try {
			if (!Config.S_WANT_CUSTOM_SPRITES) return -1;
			if (layerAnimation == null || layerAnimation.length < 5) return -1;
			// Layer values are one above definition ids, so a stored 0 becomes -1 and leaves the
			// stock frame.
			final int body = layerAnimation[1] - 1;
			final int weapon = layerAnimation[4] - 1;
			if (body < 0 || weapon < 0) return -1;
			if (!DragonHands.worn(EntityHandler.getAnimationDef(body).getName())) return -1;
			if (sword(EntityHandler.getAnimationDef(weapon).getName()) < 0) return -1;
			return (sideA ? SIDE_A : SIDE_B)[step & 7];
		} catch (final RuntimeException e) {
			return -1;
		}
	}

	/** Collapses the extra swing frames 18-20 to their base pose. */
	public static int baseFrame(final int frame) {
		// For example, 18 becomes 16, 19 and 20 become 17, and 15 to 17 pass through unchanged.
		return frame == 18 ? 16 : frame > 18 ? 17 : frame;
	}

	/** Whether this class supplies the animation for the mapped layer. */
	public static boolean ownsFrame(final int mappedLayer) {
		return mappedLayer == 1 || mappedLayer == 4 || mappedLayer == GLOVES;
	}

	/**
	 * The animation to play for a mapped layer: the body swing on layer 1,
	 * the sword's own swing on layer 4, nothing on the gloves layer.
	 */
	public static int playerAnim(final int mappedLayer, final int animID) {
		if (mappedLayer == 1) return BODY_SWING;
		if (mappedLayer == 4) {
			try {
				final int i = sword(EntityHandler.getAnimationDef(animID).getName());
				// i indexes SWORD_SWING, so that array must list swings in the same order as
				// DragonHands.TWO_HANDERS.
				return i < 0 ? animID : SWORD_SWING[i];
			} catch (final RuntimeException e) {
				return animID;
			}
		}
		// -1 is how the gloves layer is hidden during the swing.
		if (mappedLayer == GLOVES) return -1;
		return animID;
	}

	/** Position of the name in DragonHands.TWO_HANDERS, or -1. */
	private static int sword(final String name) {
		for (int i = 0; i < DragonHands.TWO_HANDERS.length; i++)
			if (DragonHands.TWO_HANDERS[i].equals(name)) return i;
		return -1;
	}

	/** Swing frame for an NPC wearing the helm sprite, otherwise the stock frame. */
	public static int frame(final NPCDef def, final int stock, final int step, final boolean sideA) {
		try {
			// Only sprite 0 is checked; any other NPC keeps the frame it was given.
			if (def != null && def.getSprite(0) == HELM)
				return (sideA ? SIDE_A : SIDE_B)[step & 7];
			return stock;
		} catch (final RuntimeException e) {
			return stock;
		}
	}
}
