/*
 * Keeps the previous frame's button mask so it can work out which bits went down or up this frame,
 * and counts how many frames in a row each bit has been held. update must run exactly once per
 * frame before the queries, because each call overwrites pressed and released. reset clears
 * everything, so a button still held afterwards reports as newly pressed on the next update.
 */
package orsc.pad;

/** Turns the gamepad's level-based button bits into edge events.
 *
 * The pad reports what is held each frame, but most actions should fire once when pressed,
 * not once per frame the button is held. This tracks the previous frame and reports the
 * transitions, along with how many frames each button has been held.
 */
public final class PadEdges {
	private int previous = 0;
	private int pressed = 0;
	private int released = 0;

	/** Frames each of the 16 button bits has been held, 0 while up. */
	private final int[] held = new int[16];

	/** Call once per frame with the buttons held now. */
	public void update(int buttonsNow) {
		// With previous 0b01 and now 0b11, pressed is 0b10 and released is 0.
		pressed = (~previous) & buttonsNow;
		released = previous & (~buttonsNow);
		previous = buttonsNow;
		for (int b = 0; b < 16; b++) {
			// The count reaches 1 on the press frame itself, so heldFor(button, 1) is already true
			// then; only bits 0-15 are counted, though higher bits still show in pressed and
			// released.
			if ((buttonsNow & (1 << b)) != 0) held[b]++;
			else held[b] = 0;
		}
	}

	/** True on the frame the button went down. */
	public boolean pressed(int button) {
		// button is a mask: when it has several bits, the result is true if any of them went down.
		return (pressed & button) != 0;
	}

	/** True if any button went down this frame. */
	public boolean anyPressed() {
		return pressed != 0;
	}

	public boolean released(int button) {
		return (released & button) != 0;
	}

	/** Frames the button has been held, 0 if it is up or not a single button bit. */
	public int heldFrames(int button) {
		for (int b = 0; b < 16; b++) {
			// Only an exact single-bit value matches, so a combined mask returns 0.
			if (button == (1 << b)) return held[b];
		}
		return 0;
	}

	/** True once the button has been held for at least frames frames. */
	public boolean heldFor(int button, int frames) {
		return heldFrames(button) >= frames;
	}

	public void reset() {
		previous = 0;
		pressed = 0;
		released = 0;
		for (int b = 0; b < 16; b++) held[b] = 0;
	}
}
