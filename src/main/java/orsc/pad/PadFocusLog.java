/*
 * Watches a PadFocus once per frame and prints a line to standard output whenever its key or lock
 * kind changes. Each line gives the old and new label and slot, plus the reason PadFocus recorded,
 * or a marker when that reason is not fresh. The last key, slot, lock and label are remembered
 * between frames to detect changes. Key changes are counted per 100-frame window, with at most 12
 * change lines printed per window, after which a rate summary is printed and the counters reset.
 */
package orsc.pad;

/** Logs each focus change with its reason, and the change rate every WINDOW frames, while
 * armed by the pad.focuslog property or at runtime. */
public final class PadFocusLog {
	private static final int WINDOW = 100;
	private static final int MAX_LINES = 12;

	private boolean checked;
	private boolean armed;
	private long lastKey = PadFocus.NONE;
	private int lastSlot = -1;
	private int lastLock = PadFocus.LOCK_NONE;
	private String lastLabel = "";
	private boolean first = true;
	private int frames, changes, printed;

	private boolean on() {
		// The property is read only on the first call; arm() sets checked, so a choice made at
		// runtime is never overridden by the property.
		if (!checked) { checked = true; armed = "1".equals(System.getProperty("pad.focuslog")); }
		return armed;
	}

	/** Turn logging on or off at runtime. */
	public void arm(boolean on) { checked = true; armed = on; }

	/** True when logging is currently on. */
	public boolean armed() { return on(); }

	/** Called once per gameplay frame. */
	public void frame(PadWorld world, PadFocus focus) {
		if (!on()) return;
		// Any exception from report is swallowed, so logging never interrupts the frame.
		try { report(world, focus); } catch (Throwable ignored) { }
	}

	private void report(PadWorld w, PadFocus f) {
		long key = f.key();
		// slot is the entity id behind the focused list index, or -1 when nothing is focused.
		int slot = f.index() < 0 ? -1 : PadTargets.idOf(f.index());
		int lock = f.lockKind();
		String label = f.index() < 0 ? "nothing"
			: w.targetLabel(PadTargets.kindOf(f.index()), PadTargets.idOf(f.index()));
		boolean keyChanged = key != lastKey;

		// The first frame only records a baseline; after that, a key change or a lock-kind change
		// produces a line, but only key changes count toward the rate.
		if (!first && (keyChanged || lock != lastLock)) {
			if (keyChanged) changes++;
			if (printed < MAX_LINES) {
				printed++;
				System.out.println("[pad] focus: " + lastLabel + " (slot " + lastSlot + ", id " + idOf(lastKey) + ")"
					+ " -> " + label + " (slot " + slot + ", id " + idOf(key) + ")"
					+ "  " + why(f, keyChanged, lock != lastLock)
					+ "  [" + f.available() + " visible, " + f.validCount() + " auto"
					+ ", lock " + lockName(lock)
					+ (f.auto() ? "" : ", auto off") + "]");
			}
		}
		lastKey = key;
		lastSlot = slot;
		lastLock = lock;
		lastLabel = label;
		first = false;

		if (++frames >= WINDOW) {
			System.out.println("[pad] focus rate: " + changes + " changes in " + WINDOW + " frames, "
				+ f.available() + " visible, " + f.validCount() + " auto-targetable"
				+ (printed >= MAX_LINES ? " (only the first " + MAX_LINES + " change lines shown)" : ""));
			// The chained assignment resets all three counters for the next window.
			frames = changes = printed = 0;
		}
	}

	private static String why(PadFocus f, boolean moved, boolean lockMoved) {
		// A lock change with the same key carries no PadFocus reason, so it gets its own text.
		if (!moved && lockMoved) return "\"lock changed\"";
		String reason = f.reason();
		if (!f.reasonFresh() || reason == null || reason.length() == 0)
			return "\"MOVED WITH NO REASON GIVEN\"";
		return "\"" + reason + "\"";
	}

	/**
	 * The key is cast to int, which keeps its low 32 bits.
	 */
	private static int idOf(long key) { return key == PadFocus.NONE ? -1 : (int) key; }

	private static String lockName(int lock) {
		switch (lock) {
			case PadFocus.LOCK_MANUAL: return "MANUAL";
			case PadFocus.LOCK_INTERACTION: return "INTERACTION";
			case PadFocus.LOCK_COMBAT: return "COMBAT";
			default: return "none";
		}
	}

	/** Re-anchor so the next frame prints no phantom change. */
	public void clear() {
		lastKey = PadFocus.NONE;
		lastSlot = -1;
		lastLock = PadFocus.LOCK_NONE;
		lastLabel = "";
		first = true;
		frames = changes = printed = 0;
	}

	/** Focus changes counted in the current window. */
	public int changes() { return changes; }
}
