/* Stand-in for the host client: Panel is the client's own class, not part of this layer. */
package orsc.graphics.gui;

import orsc.graphics.two.GraphicsController;

import java.util.ArrayList;

/**
 * A set of scrolling text lists. A click on a list row selects it; the selection, entries, ids and
 * scroll position are kept per list.
 */
public class Panel {
	private final GraphicsController graphics;
	private final ArrayList<ScrollList> lists = new ArrayList<>();

	private static final class ScrollList {
		int x, y, w, h, font;
		int scroll;
		int selected = -1;
		final ArrayList<String> text = new ArrayList<>();
		final ArrayList<Integer> ids = new ArrayList<>();
	}

	public Panel(GraphicsController graphics, int maxControls) {
		this.graphics = graphics;
	}

	/** Adds a list and returns its control id. */
	public int addScrollingList2(int x, int y, int w, int h, int maxEntries, int font, boolean flag) {
		ScrollList l = new ScrollList();
		l.font = font;
		lists.add(l);
		reposition(lists.size() - 1, x, y, w, h);
		return lists.size() - 1;
	}

	public void reposition(int control, int x, int y, int w, int h) {
		ScrollList l = lists.get(control);
		l.x = x;
		l.y = y;
		l.w = w;
		l.h = h;
	}

	public void clearList(int control) {
		ScrollList l = lists.get(control);
		l.text.clear();
		l.ids.clear();
	}

	public void setListEntry(int control, int row, String text, int id, String extra1, String extra2) {
		ScrollList l = lists.get(control);
		while (l.text.size() <= row) {
			l.text.add("");
			l.ids.add(0);
		}
		l.text.set(row, text);
		l.ids.set(row, id);
	}

	public String getControlListString(int control, int row) {
		ScrollList l = lists.get(control);
		return row >= 0 && row < l.text.size() ? l.text.get(row) : null;
	}

	/** The id stored on a row. */
	public int getControlSelectedListInt(int control, int row) {
		ScrollList l = lists.get(control);
		return row >= 0 && row < l.ids.size() ? l.ids.get(row) : -1;
	}

	public int getListSize(int control) {
		return lists.get(control).text.size();
	}

	/** Makes a row the selected one, as a click on it would. */
	public void select(int control, int row) {
		lists.get(control).selected = row;
	}

	/** The clicked row, -1 for none. */
	public int getControlSelectedListIndex(int control) {
		return lists.get(control).selected;
	}

	public int getScrollPosition(int control) {
		return lists.get(control).scroll;
	}

	public void resetScrollIndex(int control) {
		lists.get(control).scroll = 0;
	}

	/**
	 * Scrolls by rows, capped so the last row shows. The cap counts rows of fontHeight + 3, the pitch a
	 * window drawing its own rows sizes the list for (HoardWindow); the stand-in's own rows are a pixel
	 * tighter.
	 */
	public void scrollMethodList(int control, int amount) {
		ScrollList l = lists.get(control);
		int shown = Math.max(1, l.h / (graphics.fontHeight(l.font) + 3));
		l.scroll = Math.max(0, Math.min(l.scroll + amount, l.text.size() - shown));
	}

	/** Scrolls just enough to show the row. */
	public void scrollListInto(int control, int row, int visibleRows) {
		ScrollList l = lists.get(control);
		if (row < l.scroll) l.scroll = row;
		else if (row >= l.scroll + visibleRows) l.scroll = row - visibleRows + 1;
	}

	/** A click (lastDown != 0) selects the row under the pointer in each list, or -1. */
	public void handleMouse(int mx, int my, int down, int lastDown) {
		if (lastDown == 0) return;
		for (ScrollList l : lists) {
			int row = l.scroll + (my - l.y) / rowHeight(l);
			boolean inside = mx >= l.x && mx < l.x + l.w && my >= l.y && my < l.y + l.h;
			l.selected = inside && row < l.text.size() ? row : -1;
		}
	}

	/** Draws the visible rows of each list. */
	public void drawPanel() {
		for (ScrollList l : lists) {
			int rh = rowHeight(l);
			for (int r = l.scroll; r < l.text.size() && r < l.scroll + visible(l); r++)
				graphics.drawString(l.text.get(r), l.x + 2, l.y + (r - l.scroll + 1) * rh - 2, 0xFFFFFF, l.font);
		}
	}

	private int rowHeight(ScrollList l) {
		return graphics.fontHeight(l.font) + 2;
	}

	private int visible(ScrollList l) {
		return Math.max(1, l.h / rowHeight(l));
	}
}
