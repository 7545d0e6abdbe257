/*
 * Supplies the Chest of Hoarding spell's runeless definition and the spellbook helpers around it:
 * a check that a slot really holds this spell, a prayer status line, a row colour and a word
 * wrapper. isIndex checks both the slot number and the stored name, so listColour only changes
 * this spell's row. Both prayerLine and listColour compare the current prayer against PRAYER_COST.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.SpellDef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Client side of the Chest of Hoarding spell: its definition, the prayer
 * rule for casting it, and the helpers that draw it in the spellbook.
 */
public final class HoardingSpell {

	public static final int INDEX = 48;

	public static final String NAME = "Chest of Hoarding";

	public static final String DESCRIPTION =
		"Summon a magic chest for 15 seconds. "
		+ "Chest deposits inventory, you keep the food.";

	public static final int LEVEL = 85;

	/** Prayer points needed to cast. */
	public static final int PRAYER_COST = 30;

	public static final int CLIENT_TYPE = 0;

	public static final int LINE_HEIGHT = 11;

	private HoardingSpell() {}

	/** The definition for the spell; it takes no runes. */
	public static SpellDef def() {
		// The empty rune map gives the spell no rune requirements.
		return new SpellDef(NAME, DESCRIPTION, LEVEL, CLIENT_TYPE, 0,
			new LinkedHashMap<Integer, Integer>());
	}

	/** True only for slot 48 holding a spell with this exact name. */
	public static boolean isIndex(final int spellIndex) {
		if (spellIndex != INDEX)
			return false;
		// Reads the live definition, so another spell placed at slot 48 is not treated as this
		// one.
		final SpellDef def = EntityHandler.getSpellDef(spellIndex);
		return def != null && NAME.equals(def.getName());
	}

	/** "Prayer points: X/Y", green when enough and red when short. */
	public static String prayerLine(final int currentPrayer) {
		// For example, 12 prayer gives "@red@Prayer points: 12/30", while 30 or more is green.
		return (currentPrayer >= PRAYER_COST ? "@gre@" : "@red@")
			+ "Prayer points: " + currentPrayer + "/" + PRAYER_COST;
	}

	/**
	 * Colour for a spellbook list row: this spell shows white instead of
	 * yellow while the caster lacks the prayer.
	 */
	public static String listColour(final int spellIndex, final int currentPrayer,
			final String basicColour) {
		// Only a row that would otherwise be yellow changes colour; any other colour passes
		// through unchanged.
		if (isIndex(spellIndex) && currentPrayer < PRAYER_COST
				&& "@yel@".equals(basicColour))
			return "@whi@";
		return basicColour;
	}

	/** Measures a string in whatever font the renderer draws the line with. */
	public interface Measure {
		int width(String text);
	}

	/** Word wrap using the client's own measure, so lines never overrun the box. */
	public static String[] wrap(final String text, final int maxWidth, final Measure measure) {
		final List<String> lines = new ArrayList<String>();
		final StringBuilder line = new StringBuilder();
		// Splitting on runs of whitespace after trimming can yield one empty word for blank input,
		// which is skipped, so blank text gives an empty array.
		for (final String word : text.trim().split("\\s+")) {
			if (word.isEmpty())
				continue;
			// A word is never split: it starts a new line even when it alone is wider than
			// maxWidth.
			if (line.length() == 0) {
				line.append(word);
			} else if (measure.width(line + " " + word) <= maxWidth) {
				line.append(' ').append(word);
			} else {
				lines.add(line.toString());
				line.setLength(0);
				line.append(word);
			}
		}
		if (line.length() > 0)
			lines.add(line.toString());
		return lines.toArray(new String[lines.size()]);
	}
}
