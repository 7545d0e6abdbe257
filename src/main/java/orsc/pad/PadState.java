/*
 * An immutable snapshot of one controller reading: two sticks, two triggers and a button bitmask,
 * plus a connected flag. The DISCONNECTED constant serves as the all-zero reading.
 */
package orsc.pad;

public final class PadState {

    public static final PadState DISCONNECTED = new PadState(false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0);

    public final boolean connected;

    public final float leftX;

    public final float leftY;

    public final float rightX;

    public final float rightY;

    public final float leftTrigger;

    public final float rightTrigger;

    public final int buttons;

    public PadState(boolean connected, float leftX, float leftY, float rightX, float rightY,
            float leftTrigger, float rightTrigger, int buttons) {
        this.connected = connected;
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
        this.leftTrigger = leftTrigger;
        this.rightTrigger = rightTrigger;
        this.buttons = buttons;
    }

    /**
     * The argument is a bitmask. For example, with buttons 0b0101, down(4) is true and down(2) is
     * false.
     */
    public boolean down(int button) {
        return (buttons & button) != 0;
    }

    /**
     * Euclidean length of the stick vector. For example, (0.6, 0.8) gives 1.0.
     */
    public float leftMagnitude() {
        return (float) Math.sqrt((leftX * leftX + leftY * leftY));
    }

    public float rightMagnitude() {
        return (float) Math.sqrt((rightX * rightX + rightY * rightY));
    }

    /**
     * Compares values exactly with zero and ignores connected, so DISCONNECTED counts as idle.
     */
    public boolean idle() {
        return (buttons == 0
                && leftX == 0.0F && leftY == 0.0F
                && rightX == 0.0F && rightY == 0.0F
                && leftTrigger == 0.0F && rightTrigger == 0.0F);
    }

    @Override
    public String toString() {
        if (!connected) {
            return "PadState(disconnected)";
        }
        return String.format("PadState(L %.2f,%.2f R %.2f,%.2f LT %.2f RT %.2f btn %s)", new Object[]{
            leftX, leftY, rightX, rightY, leftTrigger, rightTrigger, PadButton.describe(buttons)
        });
    }
}
