/*
 * The Chest of Hoarding and Utevo Lux definitions at spell slots 48 and 49, and the spellbook
 * helpers the host's magic tab draws them with.
 */
package orsc.extras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.openrsc.client.entityhandling.EntityHandler;

import orsc.HostLoop;

import org.junit.Test;

/**
 * Spells 48 and 49 are looked up straight from EntityHandler after a HostLoop or mudclient start.
 */
public class ExtraSpellsTest {

	/**
	 * Scans the 11 pixel lines ending at a text baseline, across x 330..499, for pure yellow, the
	 * colour a castable spell's row is drawn in.
	 */
	static boolean yellowRow(HostLoop host, int baseline) {
		for (int y = baseline - 10; y <= baseline; y++) for (int x = 330; x < 500; x++) if (host.pixel(x, y) == 0xffff00) return true;
		return false;
	}

	@Test public void spellbookListsAndCastsTheExtraSpells() {
		HostLoop host = new HostLoop();
		assertEquals(HoardingSpell.NAME, EntityHandler.getSpellDef(48).getName());
		assertEquals(LuxSpell.NAME, EntityHandler.getSpellDef(49).getName());
		// rows from baseline 70, 12 apart: Wind Strike, then Utevo Lux at row 1; the Chest last (row 15)
		String out = host.run("login Tester", "at 120 640", "stat Magic 90", "stat Prayer 40 12", "inv 31 2", "inv 35 2",
			"tab 4 0", "frames 1");
		assertTrue(yellowRow(host, 82));
		// The Chest needs 30 prayer points, and "stat Prayer 40 12" leaves the player with 12
		// points of 40, so its row is white. The next line restores full prayer.
		assertFalse("short of prayer: white", yellowRow(host, 250));
		out += host.run("stat Prayer 40", "click 330 78", "click 330 246", "frames 1");
		assertTrue(yellowRow(host, 250));
		assertTrue(out, out.contains("> cast Utevo Lux"));
		assertTrue(out, out.contains("> cast Chest of Hoarding"));
	}

	@Test public void rowMappingColoursAndWrapping() {
		// This case calls no HostLoop, so the client is started here before the spell definitions
		// are read.
		orsc.mudclient.start();
		// With 50 spells, row 1 shows Lux (49) and rows 2..49 show spell r-1, so row 2 gives 1 and
		// row 49 gives 48, the Chest.
		assertEquals(49, LuxSpell.spellAtRow(1, 50));
		assertEquals(1, LuxSpell.spellAtRow(2, 50));
		assertEquals(48, LuxSpell.spellAtRow(49, 50));
		assertEquals(50, LuxSpell.spellAtRow(50, 51));
		assertEquals("short lists are not remapped", 1, LuxSpell.spellAtRow(1, 49));
		assertEquals(-1, LuxSpell.spellAtRow(-1, 50));
		// The Chest's row turns white below 30 prayer points (29 here). Otherwise the passed
		// colour stays, and other spells keep it too.
		assertEquals("@whi@", HoardingSpell.listColour(48, 29, "@yel@"));
		assertEquals("@yel@", HoardingSpell.listColour(48, 30, "@yel@"));
		assertEquals("@bla@", HoardingSpell.listColour(48, 0, "@bla@"));
		assertEquals("@yel@", HoardingSpell.listColour(47, 0, "@yel@"));
		assertFalse(HoardingSpell.isIndex(49));
		assertEquals("@red@Prayer points: 29/30", HoardingSpell.prayerLine(29));
		assertEquals("@gre@Prayer points: 30/30", HoardingSpell.prayerLine(30));
		HoardingSpell.Measure chars = String::length;
		// Words are split on any whitespace and packed up to width 5 as measured. A word wider
		// than the width, "efghijkl", gets a line to itself, and blank input gives no lines.
		assertArrayEquals(new String[] {"ab cd", "efghijkl", "m"}, HoardingSpell.wrap("  ab cd\tefghijkl m ", 5, chars));
		assertArrayEquals(new String[0], HoardingSpell.wrap(" \n ", 5, chars));
		// Lux needs two kinds of rune and the Chest none.
		assertEquals(2, LuxSpell.def().getRunesRequired().size());
		assertEquals(0, HoardingSpell.def().getRunesRequired().size());
	}
}
