/*
 * Receives the autoloot item list as prefixed chat messages, keeps an on/off flag per item, and
 * paints the list as a scrolling checklist whose clicks are sent back as commands. intercept
 * strips the prefix and passes each message to accept. On BEGIN, accept resets its buffers; on
 * each G message it appends one group's cells; on OPEN it has commit rebuild the parallel
 * ids/on/groupOf arrays and the row list, then shows the window. render runs each frame while
 * visible and uses a Panel only for scroll position. Its clicks call toggleCell, toggleGroup or
 * allOff, which flip the local flags at once and return the string passed to sendCommandString.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.ItemDef;

import java.util.ArrayList;
import java.util.List;

import orsc.graphics.gui.Panel;
import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Checklist for the crown's autoloot: a click on an item toggles it, a click
 * on a group name turns the whole group on or off.
 * <p>
 * Switched-on cells draw in green, switched-off cells in red. State changes
 * are sent to the server as hoard commands.
 */
public final class HoardWindow {

	/**
	 * Marker that tells intercept a message belongs to this window; it is cut off before the body
	 * is parsed.
	 */
	public static final String PREFIX = "~~HOARD~~";
	/**
	 * First word of every command sent back; for example, toggling item 546 sends "hoard t 546".
	 */
	public static final String COMMAND = "hoard";
	/**
	 * commit builds each item row as a four-slot array, so those arrays must stay as long as this
	 * value.
	 */
	public static final int COLUMNS = 4;

	private static final int TITLE = 0xE5D8C0;
	/**
	 * Height of the title bar in pixels; the grid starts 4 pixels below it.
	 */
	private static final int HEADER = 15;
	private static final int BOX = 0x1D1711;
	private static final int BORDER = 0x5F5147;
	private static final int HEADER_COLOUR = 0x957357;
	private static final int GROUP_BAR = 0x432C26;
	private static final int HOVER = 0x202F39;
	private static final int ON = 0x40D040;
	private static final int OFF = 0xE05050;
	private static final int FONT = 1;
	private static final int ROW_PAD = 3;
	/**
	 * W and H are the preferred size; render shrinks them to fit the game area with a margin.
	 */
	private static final int W = 492;
	private static final int H = 300;

	private static Panel panel;
	/**
	 * commit replaces rows, ids, on and groupOf as whole objects. Each render reads rows once into
	 * a local, so one frame draws a single list.
	 */
	private static volatile List<Row> rows = new ArrayList<Row>();
	/**
	 * ids, on and groupOf are parallel arrays indexed by cell number, and Row.cells entries point
	 * into them.
	 */
	private static volatile int[] ids = new int[0];
	private static volatile boolean[] on = new boolean[0];
	private static volatile int[] groupOf = new int[0];

	/** Accumulates while a BEGIN..OPEN transmission is in flight. */
	private static List<int[]> incoming = new ArrayList<int[]>();
	/**
	 * Group names indexed by group number, padded with null for numbers not yet seen.
	 */
	private static List<String> incomingNames = new ArrayList<String>();

	private static volatile boolean visible = false;
	/**
	 * Set by OPEN so that the next render returns the list to its top.
	 */
	private static volatile boolean resetScroll = false;
	/**
	 * Handle of the scrolling list inside panel; it stays -1 until the first render, which keeps
	 * scroll a no-op before then.
	 */
	private static int list = -1;

	private HoardWindow() {}

	public static boolean isVisible() {
		return visible;
	}

	public static void close() {
		visible = false;
	}

	/** Consumes a prefixed message; returns whether it was one of ours. */
	public static boolean intercept(final String message) {
		// Null or unprefixed messages are left for the caller to handle.
		if (message == null || !message.startsWith(PREFIX))
			return false;
		// Any parse error, such as a G message with no '|' or a non-numeric id, is swallowed, and
		// true is still returned.
		try {
			accept(message.substring(PREFIX.length()));
		} catch (final Throwable t) {
			// A malformed transmission is dropped silently.
		}
		return true;
	}

	/** Handles one transmission item - BEGIN, a G page, or OPEN. */
	static synchronized void accept(final String body) {
		// BEGIN discards any half-received list. G messages that arrive without a BEGIN add to
		// whatever is already buffered.
		if (body.startsWith("BEGIN")) {
			incoming = new ArrayList<int[]>();
			incomingNames = new ArrayList<String>();
		} else if (body.startsWith("G ")) {
			// A G message reads "G <group> <name>|<id>:<flag>,...". For example, "G 2
			// Gems|157:1,158:0" gives group 2, named Gems, with item 157 on and item 158 off. The
			// name may contain spaces, because only the first space is split on.
			final int bar = body.indexOf('|');
			final String head = body.substring(2, bar);
			final int space = head.indexOf(' ');
			final int group = Integer.parseInt(head.substring(0, space));
			final String name = head.substring(space + 1);
			while (incomingNames.size() <= group) incomingNames.add(null);
			incomingNames.set(group, name);
			// Each cell becomes {id, flag, group}; any flag other than "1" counts as off.
			for (final String cell : body.substring(bar + 1).split(",")) {
				final int colon = cell.indexOf(':');
				incoming.add(new int[] {
					Integer.parseInt(cell.substring(0, colon).trim()),
					"1".equals(cell.substring(colon + 1).trim()) ? 1 : 0,
					group
				});
			}
		} else if (body.startsWith("OPEN")) {
			// The buffers are passed to commit but not cleared, so an OPEN with no new BEGIN shows
			// the same list again.
			commit(incoming, incomingNames);
			resetScroll = true;
			visible = true;
		}
	}

	/**
	 * Flattens the grouped cells into the rows the list paints: one heading
	 * row per group, then item rows in at most four columns.
	 */
	static void commit(final List<int[]> cells, final List<String> names) {
		final int n = cells.size();
		final int[] newIds = new int[n];
		final boolean[] newOn = new boolean[n];
		final int[] newGroup = new int[n];
		final List<Row> newRows = new ArrayList<Row>();
		int i = 0;
		// Consecutive cells with the same group form one block, so a group interrupted by another
		// group's cells gets a second heading. The arrival order of G messages therefore sets the
		// layout.
		while (i < n) {
			final int group = cells.get(i)[2];
			// A group with no received name is headed "?".
			final String name = group < names.size() && names.get(group) != null
				? names.get(group) : "?";
			newRows.add(new Row(group, name, null));
			int[] row = null;
			int col = 0;
			while (i < n && cells.get(i)[2] == group) {
				// The row array is made lazily, so a group whose size is a multiple of four ends
				// with no empty row. For example, six cells starting at index 0 give {0,1,2,3} and
				// then {4,5,-1,-1}.
				if (row == null) row = new int[] { -1, -1, -1, -1 };
				newIds[i] = cells.get(i)[0];
				newOn[i] = cells.get(i)[1] == 1;
				newGroup[i] = group;
				row[col++] = i;
				i++;
				if (col == COLUMNS) {
					newRows.add(new Row(group, null, row));
					row = null;
					col = 0;
				}
			}
			if (row != null)
				newRows.add(new Row(group, null, row));
		}
		// Each array is swapped in whole rather than edited in place, and rows is replaced last.
		ids = newIds;
		on = newOn;
		groupOf = newGroup;
		rows = newRows;
	}

	static int rowCount() {
		return rows.size();
	}

	static int onCount() {
		int c = 0;
		for (final boolean b : on)
			if (b) c++;
		return c;
	}

	/**
	 * A group number with no cells counts as not all on.
	 */
	static boolean groupAllOn(final int group) {
		boolean any = false;
		for (int i = 0; i < ids.length; i++) {
			if (groupOf[i] != group) continue;
			any = true;
			if (!on[i]) return false;
		}
		return any;
	}

	/** Flips one item and returns the command to send. */
	static String toggleCell(final int index) {
		// index is a cell number taken from a Row. The local flag flips before the command goes
		// out.
		on[index] = !on[index];
		return COMMAND + " t " + ids[index];
	}

	/** Flips a whole group and returns the command to send. */
	static String toggleGroup(final int group) {
		// If the whole group is on, every item goes off; otherwise every item goes on, so a mixed
		// group becomes fully on. The command carries the new state, as in "hoard g 3 0".
		final boolean set = !groupAllOn(group);
		for (int i = 0; i < ids.length; i++)
			if (groupOf[i] == group) on[i] = set;
		return COMMAND + " g " + group + " " + (set ? 1 : 0);
	}

	/** Switches everything off and returns the command to send. */
	static String allOff() {
		// Clears only the local flags; the server is told by the returned "hoard none".
		for (int i = 0; i < on.length; i++) on[i] = false;
		return COMMAND + " none";
	}

	public static void scroll(final int amount) {
		// Ignores scrolling until render has created the panel and its list.
		if (panel != null && list >= 0) {
			panel.scrollMethodList(list, amount);
		}
	}

	public static synchronized void render(final mudclient mud) {
		final GraphicsController g = mud.getSurface();
		// For example, a game 400 pixels wide gives w = min(492, 392) = 392 and x = 4.
		final int w = Math.min(W, mud.getGameWidth() - 8);
		final int h = Math.min(H, mud.getGameHeight() - 20);
		final int x = (mud.getGameWidth() - w) / 2;
		final int y = (mud.getGameHeight() - h) / 2 - 10;
		final int rowH = g.fontHeight(FONT) + ROW_PAD;

		final int gridX = x + 4;
		final int gridY = y + HEADER + 4;
		final int gridW = w - 8;
		final int gridH = h - HEADER - 4 - 30;
		// For example, h = 300 and rowH = 15 give gridH = 251 and 16 visible rows; at least one
		// row is always shown.
		final int visibleRows = Math.max(1, gridH / rowH);

		// The panel and list are created once, with room for 1000 entries. Later frames only
		// reposition them to follow the window size.
		if (panel == null) {
			panel = new Panel(g, 2);
			list = panel.addScrollingList2(gridX, gridY, gridW, visibleRows * rowH,
				1000, 1, true);
		}
		panel.reposition(list, gridX, gridY, gridW, visibleRows * rowH);
		if (resetScroll) {
			panel.resetScrollIndex(list);
			resetScroll = false;
		}

		final int mx = mud.getMouseX();
		final int my = mud.getMouseY();
		final boolean inside = mx >= x && mx <= x + w && my >= y && my <= y + h;

		g.drawBox(x, y, w, HEADER, HEADER_COLOUR);
		g.drawBoxAlpha(x, y + HEADER, w, h - HEADER, BOX, 220);
		g.drawBoxBorder(x - 1, w + 2, y - 1, h + 2, BORDER);
		g.drawColoredStringCentered(x + w / 2, "Crown of the Hoarder - autoloot",
			TITLE, 0, FONT, y + HEADER - 3);
		if (button(mud, g, x + w - 16, y + 1, 14, 13, "X", false))
			visible = false;

		// Keep the panel's scroll bookkeeping in step with the snapshot we
		// are about to draw - the panel is only used for its scrolling.
		final List<Row> rows = HoardWindow.rows;
		// handleMouse runs before the entries are refilled and drawn. Each entry is a blank
		// placeholder, one per row up to 1000, so the panel's scroll range follows the row count.
		panel.handleMouse(mx, my, mud.getMouseButtonDown(), mud.getLastMouseDown());
		panel.clearList(list);
		for (int r = 0; r < rows.size() && r < 1000; r++)
			panel.setListEntry(list, r, "", 0, null, null);
		panel.drawPanel();
		// Index of the first row to paint. Rows from here to first + visibleRows are drawn by hand
		// over the panel.
		final int first = panel.getScrollPosition(list);

		// Cells share the grid width less a 14-pixel right margin, the same margin the heading
		// bars leave.
		final int cellW = (gridW - 14) / COLUMNS;
		for (int r = first; r < rows.size() && r < first + visibleRows; r++) {
			final Row row = rows.get(r);
			final int ry = gridY + (r - first) * rowH;
			if (row.heading != null) {
				final boolean hover = mx >= gridX && mx < gridX + gridW - 14
					&& my >= ry && my < ry + rowH;
				g.drawBoxAlpha(gridX, ry, gridW - 14, rowH - 1,
					hover ? HOVER : GROUP_BAR, 200);
				final boolean full = groupAllOn(row.group);
				g.drawString(row.heading + (full ? "  - all on" : ""),
					gridX + 4, ry + rowH - 4,
					full ? ON : TITLE, FONT);
				// setMouseClick(0) consumes the click, so later cells, buttons and the final clear
				// in this frame do not act on it again.
				if (hover && mud.getMouseClick() == 1) {
					mud.sendCommandString(toggleGroup(row.group));
					mud.setMouseClick(0);
				}
				continue;
			}
			for (int c = 0; c < COLUMNS; c++) {
				final int index = row.cells[c];
				// -1 marks an empty slot at the end of a group's last row.
				if (index < 0)
					continue;
				final int cx = gridX + c * cellW;
				final boolean hover = mx >= cx && mx < cx + cellW
					&& my >= ry && my < ry + rowH;
				if (hover)
					g.drawBoxAlpha(cx, ry, cellW - 1, rowH - 1, HOVER, 200);
				final boolean isOn = on[index];
				final int colour = isOn ? ON : OFF;
				mark(g, cx + 3, ry + (rowH - 7) / 2, isOn, colour);
				// Names are looked up every frame and shortened to leave room for the 7-pixel mark
				// and its gaps.
				g.drawString(fit(g, name(ids[index]), cellW - 16),
					cx + 13, ry + rowH - 4, colour, FONT);
				if (hover && mud.getMouseClick() == 1) {
					mud.sendCommandString(toggleCell(index));
					mud.setMouseClick(0);
				}
			}
		}

		final int fy = y + h - 24;
		if (button(mud, g, x + 6, fy, 70, 18, "All off", false))
			mud.sendCommandString(allOff());
		g.drawColoredStringCentered(x + w / 2,
			onCount() + " of " + ids.length + " looted - click a name to switch it",
			TITLE, 0, FONT, fy + 13);
		if (button(mud, g, x + w - 76, fy, 70, 18, "Done", false))
			visible = false;

		// Any click inside the window that nothing consumed is cleared here.
		if (inside && mud.getMouseClick() != 0)
			mud.setMouseClick(0);
	}

	/**
	 * Items without a definition are shown as "#" followed by their id.
	 */
	private static String name(final int id) {
		final ItemDef def = EntityHandler.getItemDef(id);
		return def == null ? "#" + id : def.getName();
	}

	private static String fit(final GraphicsController g, final String s, final int width) {
		if (g.stringWidth(FONT, s) <= width)
			return s;
		String t = s;
		// Trims one character at a time until the text plus ".." fits, but always keeps at least
		// one character.
		while (t.length() > 1 && g.stringWidth(FONT, t + "..") > width)
			t = t.substring(0, t.length() - 1);
		return t + "..";
	}

	/** A tick when on, a cross when off. */
	private static void mark(final GraphicsController g, final int x, final int y,
			final boolean tick, final int colour) {
		if (tick) {
			// Two offset strokes drawn pixel by pixel make a thick tick inside a 7 by 6 area.
			final int[][] pts = {
				{0, 3}, {1, 4}, {2, 5}, {3, 4}, {4, 3}, {5, 2}, {6, 1},
				{1, 3}, {2, 4}, {3, 3}, {4, 2}, {5, 1}, {6, 0}
			};
			for (final int[] p : pts)
				g.drawBox(x + p[0], y + p[1], 1, 1, colour);
		} else {
			// Two diagonals across a 7 by 7 square cross at pixel (3,3).
			for (int i = 0; i < 7; i++) {
				g.drawBox(x + i, y + i, 1, 1, colour);
				g.drawBox(x + 6 - i, y + i, 1, 1, colour);
			}
		}
	}

	/**
	 * Draws the button and hit-tests it in one call. A click inside returns true once and consumes
	 * the click; pressed only changes the colour.
	 */
	private static boolean button(final mudclient mud, final GraphicsController g,
			final int x, final int y, final int w, final int h,
			final String text, final boolean pressed) {
		final boolean hover = mud.getMouseX() >= x && mud.getMouseX() <= x + w
			&& mud.getMouseY() >= y && mud.getMouseY() <= y + h;
		g.drawBoxAlpha(x, y, w, h, hover || pressed ? 0x6580B7 : 0x333333, 192);
		g.drawBoxBorder(x, w, y, h, 0x242424);
		g.drawString(text, w / 2 + x - g.stringWidth(FONT, text) / 2,
			h / 2 + y + 5, 0xFFFFFF, FONT);
		if (hover && mud.getMouseClick() == 1) {
			mud.setMouseClick(0);
			return true;
		}
		return false;
	}

	/**
	 * One list row: a group heading painted edge to edge, or up to four item
	 * cells.
	 */
	static final class Row {
		/**
		 * For a heading row, heading is set and cells is null; for an item row, it is the other
		 * way round. render tells them apart by heading.
		 */
		final int group;
		final String heading;
		final int[] cells;

		Row(final int group, final String heading, final int[] cells) {
			this.group = group;
			this.heading = heading;
			this.cells = cells;
		}
	}
}
