/*
 * Relights the portal models by object id: the blue portal, the red portal and the tutorial portal
 * get a fixed high ambient and a low diffuse. isPortal and isRed classify ids, and light applies
 * the setting to a model only for those ids.
 */
package orsc.extras;

import orsc.graphics.three.RSModel;

/**
 * Portal-model lighting: a high ambient so the mesh stays bright and a low directional
 * diffuse so faces still differ.
 */
public final class Portals {

	/** The blue portal. */
	public static final int BLUE = 1301;

	/** The red portal and the tutorial portal. */
	public static final int RED = 1302;
	public static final int TUTORIAL = 1429;

	/** A bright ambient floor so the portal reads as a self-lit glowing gate. */
	static final int AMBIENT = 62;
	static final int DIFFUSE = 48;

	private Portals() {
	}

	public static boolean isPortal(final int objectId) {
		return objectId == BLUE || isRed(objectId);
	}

	/** The red portal family. */
	public static boolean isRed(final int objectId) {
		return objectId == RED || objectId == TUTORIAL;
	}

	/**
	 * Reshape the lighting on a portal model. Guarded: a failure leaves the model's
	 * lighting as it was.
	 */
	public static void light(final RSModel model, final int objectId) {
		if (model == null || !isPortal(objectId)) {
			return;
		}
		try {
			// Only a RuntimeException thrown by the call is swallowed; errors still propagate.
			model.setDiffuseLightAndColor(0, -50, 0, AMBIENT, DIFFUSE, true, 0);
		} catch (RuntimeException ignored) {
			// Leave its lighting as it was.
		}
	}
}
