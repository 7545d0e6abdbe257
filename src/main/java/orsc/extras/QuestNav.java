/*
 * Marks the quest journal's objective entry by appending the MARK suffix to the list entry that
 * follows a remembered row, then scrolls that entry into view. The row is stored once through
 * setPadRow and read by every later mark call, which returns early and keeps the entry as it is
 * when the entry is out of range, empty or already marked, so it can be called repeatedly.
 */
package orsc.extras;

import orsc.graphics.gui.Panel;

/** Quest-log objective marker bookkeeping.
 *
 *  Remembers which detail-pane row the objective marker belongs after, and
 *  re-appends the marker to that list entry when it is missing.
 *
 *  All state is plain and static; tests exercise the bookkeeping without an
 *  applet. */
public final class QuestNav {

	private QuestNav() {
	}

	/** Rows scrolled into view when the marked row is brought on screen. */
	public static final int VISIBLE_ROWS = 16;

	/** Marker appended to the objective row. */
	private static final String MARK = " @cya@<";

	/** The remembered row; the marked entry is the one after it. -1 = none. */
	private static int padRow = -1;

	/**
	 * Any negative value turns marking off until a row of zero or more is set.
	 */
	public static void setPadRow(int row) {
		padRow = row;
	}

	/** The remembered objective-row index. */
	public static int padRow() {
		return padRow;
	}

	/** Appends the marker to the entry after the remembered row, unless that
	 *  entry is out of range, empty or already marked, and scrolls it into
	 *  view. */
	public static void mark(Panel panel, int controlId, int rows) {
		if (panel == null || padRow < 0) {
			return;
		}
		// For example, with padRow 4 the entry at index 5 is marked, and only when rows is at
		// least 6.
		final int row = padRow + 1;
		if (row >= rows) {
			return;
		}
		try {
			String text = panel.getControlListString(controlId, row);
			// The endsWith test keeps repeated calls from stacking markers on the same entry.
			if (text == null || text.length() == 0 || text.endsWith(MARK)) {
				return;
			}
			// The entry's existing int value is read back and passed through unchanged, so only
			// the text changes.
			int links = panel.getControlSelectedListInt(controlId, row);
			panel.setListEntry(controlId, row, text + MARK, links, null, null);
			panel.scrollListInto(controlId, row, VISIBLE_ROWS);
		} catch (Throwable ignored) {
			// Never let ornament break the journal.
		}
	}

	/** Test-only: clear all bookkeeping so tests are independent. */
	public static void forgetForTest() {
		padRow = -1;
	}
}
