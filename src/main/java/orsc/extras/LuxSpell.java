/*
 * Defines Utevo Lux at one fire rune and one mind rune, and remaps spellbook rows so that the
 * spell, stored at INDEX, appears at ROW.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.defs.SpellDef;

import java.util.LinkedHashMap;

/**
 * Client definition for the Utevo Lux spell, and the mapping from spellbook
 * rows to spell indices once it is in the list.
 */
public final class LuxSpell {

	public static final int INDEX = 49;
	public static final String NAME = "Utevo Lux";
	public static final String DESCRIPTION = "A light around you for seven minutes";
	public static final int LEVEL = 1;
	public static final int CLIENT_TYPE = 0;
	public static final int FIRE_RUNE = 31;
	public static final int MIND_RUNE = 35;

	/** Spellbook row the spell is shown at. */
	public static final int ROW = 1;

	private LuxSpell() {}

	/**
	 * Maps a spellbook row to a spell index. When the list holds this spell,
	 * ROW maps to INDEX and the rows after it up to INDEX shift back by one.
	 */
	public static int spellAtRow(final int row, final int rows) {
		// Remapping applies only when the list has more than INDEX rows. For example, with 50
		// rows, row 0 stays 0, row 1 gives 49, row 2 gives 1 and row 49 gives 48.
		if (row < 0 || rows <= INDEX)
			return row;
		if (row == ROW)
			return INDEX;
		return (row > ROW && row <= INDEX) ? row - 1 : row;
	}

	public static SpellDef def() {
		// The LinkedHashMap keeps the fire rune before the mind rune when iterated.
		final LinkedHashMap<Integer, Integer> runes = new LinkedHashMap<Integer, Integer>();
		runes.put(FIRE_RUNE, 1);
		runes.put(MIND_RUNE, 1);
		return new SpellDef(NAME, DESCRIPTION, LEVEL, CLIENT_TYPE, 2, runes);
	}
}
