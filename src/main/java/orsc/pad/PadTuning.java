/*
 * Turns raw controller readings into shaped values: stick axes are rescaled outside a radial
 * deadzone, trigger bytes are mapped to 0..1, and a vector is reduced to one of eight octants.
 */
package orsc.pad;

/**
 * Stick shaping and trigger handling.
 *
 * <p>Stateless, so every pass shapes the input the same way. */
public final class PadTuning {

    private PadTuning() {}

    /** Radial deadzone of the left stick, in raw axis units. */
    public static final int LEFT_DEADZONE = 7_849;

    // Full deflection of a raw axis.
    private static final float MAX = 32767f;

    /** Radial deadzone of the right stick, in raw axis units. */
    public static final int RIGHT_DEADZONE = 8_689;

    /// Raw trigger values at or below this read as released.
    public static final int TRIGGER_THRESHOLD = 30;

    /**
     * Rescales the stick so that the deadzone edge is 0 and full deflection is 1, keeping its
     * direction.
     *
     * @param out receives the shaped x and y
     */
    public static void applyRadialDeadzone(int rawX, int rawY, int deadzone, float[] out) {
        float dx = rawX;
        float dy = rawY;
        float magnitude = (float) Math.sqrt(dx * dx + dy * dy);
        // The magnitude == 0 test keeps the divisions below from dividing by zero even when a
        // deadzone of zero or less is passed.
        if (magnitude <= deadzone || magnitude == 0f) {
            out[0] = 0f;
            out[1] = 0f;
            return;
        }
        float cappedMagnitude = Math.min(magnitude, MAX);
        // For example, (16000, 0) with LEFT_DEADZONE gives (16000 - 7849) / (32767 - 7849) ≈
        // 0.327; a diagonal beyond MAX is capped, so it reads as 1.
        float rescaledMagnitude = (cappedMagnitude - deadzone) / (MAX - deadzone);
        out[0] = dx / magnitude * rescaledMagnitude;
        out[1] = dy / magnitude * rescaledMagnitude;
    }

    /**
     * The trigger as 0..1 past {@link #TRIGGER_THRESHOLD}.
     */
    public static float applyTrigger(int raw) {
        int pulled = raw & 255;
        if (pulled <= TRIGGER_THRESHOLD) return 0f;
        // Only the low byte is used; a raw value of 142 gives 112 / 225 ≈ 0.498.
        return (pulled - TRIGGER_THRESHOLD) / (255f - TRIGGER_THRESHOLD);
    }

    /**
     * The octant (0..7, counter-clockwise from +x) a vector points in, or -1 when it is zero.
     */
    public static int octant(float cx, float cy) {
        if (cx == 0f && cy == 0f) return -1;
        double ang = Math.atan2(cy, cx);
        if (ang < 0) ang += 2 * Math.PI;
        // Rounding centres each octant on its axis: (1, 0.4) is about 0.38 rad, giving 0.48 and
        // octant 0; the & 7 turns 8 (just under 2π) back into 0.
        return (int) Math.round(ang / (Math.PI / 4)) & 7;
    }
}
