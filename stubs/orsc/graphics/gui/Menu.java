/* Stand-in for the host client: Menu is the client's own class, not part of this layer. */
package orsc.graphics.gui;

import orsc.enumerations.MenuItemAction;

import java.util.ArrayList;

/**
 * The right-click option list: rows of a verb ("Attack"), an actor ("@yel@Goblin"), the action and
 * its index-or-x value.
 */
public class Menu {
	private final ArrayList<Row> rows = new ArrayList<>();

	private static final class Row {
		final String verb;
		final String actor;
		final MenuItemAction action;
		final int indexOrX;

		Row(String verb, String actor, MenuItemAction action, int indexOrX) {
			this.verb = verb;
			this.actor = actor;
			this.action = action;
			this.indexOrX = indexOrX;
		}
	}

	public void addCharacterItem(int indexOrX, MenuItemAction action, String verb, String actor) {
		rows.add(new Row(verb, actor, action, indexOrX));
	}

	/** Stand-in: empties the list. */
	public void clear() {
		rows.clear();
	}

	/**
	 * Stand-in: moves the low rows (the _LOW variants, the divergent player attack and the second NPC
	 * attack), in their order, below the others (the walk row among them).
	 */
	public void sort() {
		rows.sort(java.util.Comparator.comparing(row -> row.action != null && (row.action.name().endsWith("_LOW")
			|| row.action == MenuItemAction.PLAYER_ATTACK_DIVERGENT || row.action == MenuItemAction.NPC_ATTACK2)));
	}

	public int getItemCount(int unused) {
		return rows.size();
	}

	/** The row's verb, colour codes and all. */
	public String getItemLabel(int row) {
		return rows.get(row).verb;
	}

	public String getItemActor(int row) {
		return rows.get(row).actor;
	}

	public MenuItemAction getItemAction(int row) {
		return rows.get(row).action;
	}

	public int getItemIndexOrX(int row) {
		return rows.get(row).indexOrX;
	}
}
