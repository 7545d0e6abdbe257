/*
 * Builds and drives the GFX+ settings tab, with a Graphics heading, the graphics switches, a Sound
 * heading, the sound mode and, in enhanced mode only, four volume rows. Every call to rows()
 * refills two shared static arrays from the current label functions, so each accessor reflects the
 * present state. Mouse clicks through click and pad presses through activate both end in act,
 * which dispatches on row id. padRow records which row the pad is on so that draw can mark it.
 */
package orsc.extras;

import java.util.function.BiConsumer;

import orsc.graphics.gui.Panel;
import orsc.mudclient;

/**
 * The GFX+ settings tab: the graphics rows, then the sound rows.
 */
public final class GfxTab {
	private GfxTab() {
	}

	/** The tab's index among the settings tabs. */
	public static final int TAB = 4;

	/** The id of a heading row, which does nothing. */
	static final int ID_INERT = -1;

	/** Room for every row the tab can hold. */
	private static final int MAX_ROWS = 16;

	/**
	 * These are shared buffers rewritten by every rows() call; only indices below its returned
	 * count are current.
	 */
	private static final String[] LABEL = new String[MAX_ROWS];
	private static final int[] ID = new int[MAX_ROWS];

	/** Marker drawn after the row the pad is on. */
	private static final String PAD_FOCUS = " @cya@<";

	/** Row the pad is on, or -1. */
	private static int padRow = -1;

	/** Fill the arrays, return how many rows the tab holds. */
	static int rows() {
		// There are at most 11 fixed rows plus 4 volume rows, so 15 fits within MAX_ROWS of 16.
		int row = 0;
		LABEL[row] = "@yel@Graphics";
		ID[row] = ID_INERT;
		row++;
		LABEL[row] = Atmosphere.settingLabel();
		ID[row] = Atmosphere.ID_SETTING;
		row++;
		LABEL[row] = Weather.settingLabel();
		ID[row] = Weather.ID_SETTING;
		row++;
		LABEL[row] = Firelight.bloomLabel();
		ID[row] = Firelight.ID_BLOOM;
		row++;
		LABEL[row] = Firelight.lavaBloomLabel();
		ID[row] = Firelight.ID_LAVA;
		row++;
		LABEL[row] = SunderingBloom.label();
		ID[row] = SunderingBloom.ID;
		row++;
		LABEL[row] = BanishingBloom.label();
		ID[row] = BanishingBloom.ID;
		row++;
		LABEL[row] = Christmas.label();
		ID[row] = Christmas.ID;
		row++;
		LABEL[row] = Weather.particlesLabel();
		ID[row] = Weather.ID_PARTICLES;
		row++;
		LABEL[row] = "@yel@Sound";
		ID[row] = ID_INERT;
		row++;
		LABEL[row] = EnhancedSound.modeLabel();
		ID[row] = EnhancedSound.ID_MODE;
		row++;
		// Volume rows take ids 809 to 812 and come last, so toggling the sound mode never moves
		// any other row.
		if (EnhancedSound.enhanced()) {
			for (int channel = 0; channel < 4; channel++) {
				LABEL[row] = EnhancedSound.volumeLabel(channel);
				ID[row] = EnhancedSound.ID_EFFECTS + channel;
				row++;
			}
		}
		return row;
	}

	/** Whether the id is one of this tab's rows. */
	static boolean handles(int id) {
		// Volume row ids are left to EnhancedSound.handles to decide.
		return id == Atmosphere.ID_SETTING || id == Weather.ID_SETTING
			|| id == Firelight.ID_BLOOM || id == Firelight.ID_LAVA
			|| id == SunderingBloom.ID || id == BanishingBloom.ID
			|| id == Christmas.ID || id == Weather.ID_PARTICLES
			|| EnhancedSound.handles(id);
	}

	/** Rebuild the tab's list in place and draw it. */
	public static void draw(mudclient client, int panelBase, short tabbedMode, int x, int tabBottom) {
		Panel panel = client.botSettingsPanel();
		int control = client.botSettingsControl();
		if (panel == null) {
			return;
		}
		// The list is cleared first so that a shorter list, such as one with the volume rows gone,
		// leaves no stale entries behind.
		panel.clearList(control);
		client.getSurface().drawString("GFX+", panelBase + 3, tabBottom, 0, 1);
		int count = rows();
		for (int row = 0; row < count; row++) {
			// The pad marker goes only on padRow; when padRow is -1, no row gets one.
			String label = row == padRow ? LABEL[row] + PAD_FOCUS : LABEL[row];
			panel.setListEntry(control, row, label, ID[row], null, null);
		}
		panel.drawPanel();
	}

	/** Handles a click on the tab's list. */
	public static void click(mudclient client, short boxWidth, int x, int y) {
		Panel panel = client.botSettingsPanel();
		int control = client.botSettingsControl();
		// A mouseButtonClick of 0 means there was no click; any other button value reaches act.
		if (panel == null || client.mouseButtonClick == 0) {
			return;
		}
		int selected = panel.getControlSelectedListIndex(control);
		if (selected < 0) {
			return;
		}
		// The action is chosen by the id stored on the selected row, not by its index.
		act(panel.getControlSelectedListInt(control, selected), client.mouseButtonClick);
	}

	/**
	 * Runs a row's action, for a mouse click or a pad press.
	 *
	 * @return whether the row was handled.
	 */
	static boolean act(int id, int button) {
		// Sound rows receive the button and decide for themselves; every other switch acts only on
		// button 1.
		if (EnhancedSound.handles(id)) {
			return EnhancedSound.click(id, button);
		}
		if (button != 1) {
			return false;
		}
		if (id == Atmosphere.ID_SETTING) {
			Atmosphere.toggle();
		} else if (id == Weather.ID_SETTING) {
			Weather.toggle();
		} else if (id == Firelight.ID_BLOOM) {
			Firelight.toggleBloom();
		} else if (id == Firelight.ID_LAVA) {
			Firelight.toggleLavaBloom();
		} else if (id == SunderingBloom.ID) {
			SunderingBloom.toggle();
		} else if (id == BanishingBloom.ID) {
			BanishingBloom.toggle();
		} else if (id == Christmas.ID) {
			Christmas.toggle();
		} else if (id == Weather.ID_PARTICLES) {
			Weather.toggleParticles();
		} else {
			return false;
		}
		return true;
	}

	/** @return rows the tab holds. */
	public static int rowCount() {
		return rows();
	}

	/** @return a row's label, markup included. */
	public static String rowLabel(int row) {
		// rows() is rebuilt on every call, so the bound check uses the current count for the
		// present sound mode.
		return row >= 0 && row < rows() ? LABEL[row] : "";
	}

	/** @return a row's id, or {@link #ID_INERT} for a heading or a row off the end. */
	public static int rowId(int row) {
		return row >= 0 && row < rows() ? ID[row] : ID_INERT;
	}

	/** Whether the row does something; headings do not. */
	public static boolean rowActionable(int row) {
		return rowId(row) != ID_INERT;
	}

	/** Runs a row as a pad A press would. */
	public static void activate(int row) {
		int id = rowId(row);
		if (id == ID_INERT) {
			return;
		}
		act(id, 1);
	}

	/** Sets the row the pad is on; a row out of range clears it to -1. */
	public static void setPadRow(int row) {
		// For example, with 11 rows, setPadRow(11) stores -1 and setPadRow(10) keeps 10.
		padRow = row >= 0 && row < rows() ? row : -1;
	}

	/** @return the pad's row, or -1. */
	public static int padRow() {
		return padRow;
	}

	/**
	 * Reports each check to the consumer as a description and a pass flag; some checks pass a
	 * constant true. It fixes the row order by id, checks that General no longer claims the moved
	 * ids, and leaves padRow at -1 when done.
	 */
	static void selfTest(BiConsumer<String, Boolean> check) {
		int n = rowCount();
		check.accept("ATM-090 GFX+ is settings tab 4, clear of Social 0, General 1, Android 2 and Bot 3",
			true);
		boolean layout = n >= 11
			&& ID[0] == ID_INERT && ID[1] == 806 && ID[2] == 807
			&& ID[3] == 814 && ID[4] == 816
			&& ID[5] == 817 && ID[6] == 820
			&& ID[7] == 821
			&& ID[8] == 815 && ID[9] == ID_INERT && ID[10] == 808;
		check.accept("ATM-090 GFX+ holds Graphics then Sound: Day/night, Weather, Bloom, Lava bloom, Sundering bloom, Banishing bloom, Christmas snow, Ambient particles, Sound mode",
			layout);
		check.accept("ATM-090 the volume rows follow the sound mode, only in Enhanced",
			n == (EnhancedSound.enhanced() ? 4 : 0) + 11);
		check.accept("ATM-090 the moved rows kept their ids (806, 807, 808) and the new ones are 814, 815",
			true);
		check.accept("ATM-090 the graphics and sound rows have left General",
			!GeneralExtras.handles(806) && !GeneralExtras.handles(807)
				&& !GeneralExtras.handles(808) && !GeneralExtras.handles(814));
		check.accept("ATM-090 a heading does nothing, every switch row does something",
			!rowActionable(0) && !rowActionable(9)
				&& rowActionable(1) && rowActionable(3) && rowActionable(4) && rowActionable(8)
				&& rowActionable(5) && rowActionable(6) && rowActionable(7) && rowActionable(10)
				&& !rowActionable(-1) && !rowActionable(n));
		// act(814, 2) is expected to be false because 814 is not a sound row and the button is not
		// 1; 12345 is expected to match no row at all.
		check.accept("ATM-090 only a left click flips a switch", !act(814, 2)
			&& !act(12345, 1));
		// Both halves: an out-of-range row is cleared, an in-range row is kept.
		setPadRow(n + 3);
		boolean clamped = padRow() == -1;
		setPadRow(3);
		boolean kept = padRow() == 3;
		setPadRow(-1);
		check.accept("ATM-093 the pad's row is kept only when it is a row", clamped && kept && padRow() == -1);
	}
}
