/*
 * Keeps an armed flag and a fired flag for each trigger. update must run once per frame before
 * left and right are read, and each fired flag holds for that frame only.
 */
package orsc.pad;

/**
 * Turn an analogue trigger pull into exactly one press.
 *
 * <p>The pad reports triggers as continuous values, so thresholding the value every
 * frame would fire every frame the trigger is held. Here a press fires once when the
 * trigger crosses {@link #ON} from rest, and nothing fires again until it has been
 * released below {@link #OFF}.
 *
 * <p>Two thresholds, not one. If {@code ON == OFF} a trigger hovering near the line
 * chatters between "pressed" and "released"; the gap between them is what makes the
 * edge decisive.
 */
final class PadRatchet {

    /** Crossing this from below is a press. */
    static final float ON = 0.6f;

    /** Falling below this re-arms. Must be lower than {@link #ON}. */
    static final float OFF = 0.25f;

    private boolean armedLeft = true;
    private boolean armedRight = true;

    private boolean firedLeft = false;
    private boolean firedRight = false;

    void update(PadState pad) {
        // Cleared every frame, so a press reads true for exactly the one frame it happened on.
        firedLeft = false;
        firedRight = false;

        // For example, a pull at 0.3 then 0.7 fires once at 0.7; dropping to 0.4 does nothing;
        // only falling below 0.25 lets the next pull past 0.6 fire again.
        if (pad.leftTrigger < OFF) {
            armedLeft = true;
        } else if (armedLeft && pad.leftTrigger >= ON) {
            armedLeft = false;
            firedLeft = true;
        }

        if (pad.rightTrigger < OFF) {
            armedRight = true;
        } else if (armedRight && pad.rightTrigger >= ON) {
            armedRight = false;
            firedRight = true;
        }
    }

    boolean left() { return firedLeft; }

    boolean right() { return firedRight; }
}
