/*
 * Opening never succeeds on Android: both open methods only append the reason to why and return
 * null, and the only constructor is private and unused here. Read, rumble and describe give a
 * disconnected, silent pad.
 */
package orsc.pad;

/**
 * Controller source for XInput pads. Controllers are not supported in the Android app, so opening
 * always fails and reading always reports a disconnected pad.
 */
public final class XInputSource implements PadSource {

  private XInputSource() {}

  /** Always null here, with {@code why} saying that controllers are not supported. */
  public static XInputSource open(final StringBuilder why) {
    // The one-argument form passes -1 as the slot, then fails the same way.
    return open(why, -1);
  }

  /** As {@link #open(StringBuilder)}, for a specific slot. */
  public static XInputSource open(final StringBuilder why, final int preferredSlot) {
    why.append("controllers are not supported in the Android app yet");
    return null;
  }

  @Override
  public PadState read() {
    return PadState.DISCONNECTED;
  }

  public void rumble(final float strength) {}

  public void rumble(final float low, final float high) {}

  @Override
  public String describe() {
    return "no controller (Android)";
  }

  public boolean rumbleIsDoubtful() {
    return true;
  }

}
