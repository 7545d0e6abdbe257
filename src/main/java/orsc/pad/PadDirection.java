/*
 * Maps an analogue stick offset to one of eight walk directions. screenAngle turns dx/dy into a
 * 0-255 angle, direction adds the camera rotation and rounds to the nearest 32-unit sector, and
 * directionHeld adds a tolerance so the chosen sector sticks near a border. The DX/DZ tables give
 * each index's tile step, and of() maps a step back to its index. angle, separation and closer
 * compare directions by angle. Everything is static and holds no state.
 */
package orsc.pad;

/** The eight walk directions, and the conversions between a screen-space stick angle and a world walk step.
 *
 * Direction d moves (DX[d], DZ[d]) tiles. The directions are 45 degrees (32 angle units) apart.
 */
public final class PadDirection {
	private PadDirection() { }

	/** Screen angle of direction index 0, in camera angle units (256 per turn). */
	public static final int SCREEN_UP = 0;

	/** World tile deltas for the eight directions, 45 degrees apart. delta = {-1,0,1}. */
	private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
	private static final int[] DZ = {1, 1, 0, -1, -1, -1, 0, 1};

	/** Each direction's angle in the same camera units (n * 32). */
	private static final int[] ANGLE = {0, 32, 64, 96, 128, 160, 192, 224};

	/** Screen angle (0-255, camera units) for a stick dx/dy, or -1 in the dead centre. */
	public static int screenAngle(float dx, float dy) {
		if (dx == 0 && dy == 0) return -1;
		double degrees = Math.toDegrees(Math.atan2(dy, dx));
		// Convert degrees to camera units, offset by a quarter turn.
		double cameraUnits = 0x40 - degrees * 0x100 / 360.0;
		int a = (int) Math.round(cameraUnits);
		// Java's % keeps the sign of the dividend, so adding 256 and taking % again brings
		// negative values into 0-255.
		return ((a % 0x100) + 0x100) % 0x100;
	}

	/** A world walk direction for the stick, accounting for camera rotation, or -1 in the dead centre.
	 *
	 * screenAngle is measured against the camera; rotating it by the camera rotation turns it
	 * into a world walk index.
	 */
	public static int direction(float dx, float dy, int cameraRotation) {
		int screen = screenAngle(dx, dy);
		if (screen < 0) return -1;
		int world = (((screen + cameraRotation) % 0x100) + 0x100) % 0x100;
		// Sectors are centred on multiples of 32: a world angle of 16 gives 0.5, which Math.round
		// rounds up to 1, and 240 gives 8, which & 7 wraps back to 0.
		return (int) Math.round(world / 32.0) & 7;
	}

	/** direction() with hysteresis for a drifting stick.
	 *
	 * Keeps the current direction while the stick's world angle stays within 16 + hold angle
	 * units of it, so a wobble near a sector border does not flicker between two directions;
	 * a larger turn picks the new sector as usual.
	 */
	public static int directionHeld(float dx, float dy, int cameraRotation, int currentDirection, int hold) {
		int fresh = direction(dx, dy, cameraRotation);
		if (fresh < 0 || currentDirection < 0 || fresh == currentDirection) return fresh;
		int world = (((screenAngle(dx, dy) + cameraRotation) % 0x100) + 0x100) % 0x100;
		// For example, with current direction 0 and a world angle of 20, fresh is 1, but the
		// separation of 20 is within 16 + 8 for a hold of 8, so direction 0 is kept.
		if (separation(world, angle(currentDirection)) <= 0x10 + hold) return currentDirection & 7;
		return fresh;
	}

	/**
	 * Both accessors mask with & 7, so any int, negatives included, selects one of the eight table
	 * entries.
	 */
	public static int dx(int direction) { return DX[direction & 7]; }
	public static int dz(int direction) { return DZ[direction & 7]; }

	/** The direction index for a world tile step of (-1,0,1)^2, or -1 for (0,0). */
	public static int of(int dx, int dz) {
		for (int i = 0; i < DX.length; i++) {
			// Only exact table matches count, so (0,0) or a step of 2 on either axis returns -1.
			if (DX[i] == dx && DZ[i] == dz) return i;
		}
		return -1;
	}

	/** The world angle (0-255) of a direction. */
	public static int angle(int direction) { return ANGLE[direction & 7] % 0x100; }

	/** Of two directions, the one whose angle lies closer to a world angle; a on a tie. */
	public static int closer(int worldAngle, int a, int b) {
		int da = separation(worldAngle, angle(a));
		int db = separation(worldAngle, angle(b));
		return da <= db ? a : b;
	}

	/** The smallest angle between two angles, 0-128. */
	public static int separation(int a, int b) {
		// Masking with 0xFF wraps the difference into 0-255: a=10, b=250 gives 16, while a=250,
		// b=10 gives 240, which becomes 256 - 240 = 16.
		int gap = Math.abs((a - b) & 0xFF);
		return gap > 0x80 ? 256 - gap : gap;
	}

	public static String name(int direction) {
		// The mask maps any index to one of the eight names, including the -1 that direction()
		// returns for a centred stick.
		switch (direction & 7) {
			case 0: return "S";
			case 1: return "SW";
			case 2: return "W";
			case 3: return "NW";
			case 4: return "N";
			case 5: return "NE";
			case 6: return "E";
			default: return "SE";
		}
	}
}
