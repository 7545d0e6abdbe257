/*
 * Called each frame with the world and the pad reading, and decides which camera keys to report
 * through world.camera. In automatic mode each axis has its own armed flag: a step fires once when
 * the stick passes STEP_ON, and the axis is re-armed only after the stick drops below STEP_OFF.
 * Outside the world, or with no pad, every key is released.
 */
package orsc.pad;

/**
 * The right stick, turned into the camera keys.
 *
 * With the automatic camera a flick of the stick steps the camera once
 * and the stick has to come back near the middle before it steps again.
 * Otherwise the keys are held for as long as the stick is pushed.
 */
public final class PadCamera {

    private static final float LIVE = 0.15f;

    /** A flick steps once past STEP_ON and re-arms below STEP_OFF. */
    private static final float STEP_ON  = 0.6f;
    private static final float STEP_OFF = 0.3f;

    /** Right on the stick presses the left key. */
    private static final boolean PAN_RIGHT_IS_KEY_LEFT = true;

    private boolean armedX = true;
    private boolean armedY = true;

    public void update(PadWorld world, PadState pad) {
        boolean inWorld = world.inGame();
        if (!inWorld || !pad.connected) {
            // Releasing every key and re-arming both axes means that leaving the world or
            // unplugging mid-flick never leaves a key held or a step locked.
            world.camera(false, false, false, false);
            armedX = true; armedY = true;
            return;
        }

        float sx = pad.rightX;
        float sy = pad.rightY;

        if (world.cameraAuto()) {
            boolean left = false, right = false, up = false, down = false;

            if (Math.abs(sx) < STEP_OFF) {
                armedX = true;
            } else if (armedX && Math.abs(sx) >= STEP_ON) {
                armedX = false;
                // Positive x maps to the left key; between 0.3 and 0.6 nothing changes, so a stick
                // resting at 0.5 neither steps again nor re-arms.
                left  = sx > 0;
                right = sx < 0;
            }

            if (Math.abs(sy) < STEP_OFF) {
                armedY = true;
            } else if (armedY && Math.abs(sy) >= STEP_ON) {
                armedY = false;
                up   = sy > 0;
                down = sy < 0;
            }
            world.camera(left, right, up, down);
        } else {
            // Held mode compares against the smaller LIVE threshold every frame with no arming;
            // for example, rightX 0.2 holds the left key until the stick falls back to 0.15 or
            // less.
            world.camera(sx >  LIVE, sx < -LIVE, sy >  LIVE, sy < -LIVE);
        }
    }
}
