/*
 * The extra quests' list rows and journal text, and the Carpentry skill guide's tabs and rows,
 * as the host's quest list, journal and skill guide show them.
 */
package orsc.extras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import orsc.HostLoop;
import orsc.graphics.gui.Panel;

import org.junit.Test;

/**
 * Only numbered quest ids and names are exercised here. The UI case reads the skill guide's panel
 * and list through the client's own fields.
 */
public class ExtraQuestsTest {

	/**
	 * Journal text is the only thing checked for in pure cyan, tested with an exact compare. The
	 * scan covers x 20..299 and y 40..269.
	 */
	static boolean cyan(HostLoop host) {
		for (int y = 40; y < 270; y++) for (int x = 20; x < 300; x++) if (host.pixel(x, y) == 0x00ffff) return true;
		return false;
	}

	@Test public void journalAndCarpentryGuide() {
		HostLoop host = new HostLoop();
		// quest list entries from y 100, 14 apart: heading, six quests, then The Beyond at entry 7
		String out = host.run("login Tester", "at 120 640", "tab 3 1", "frames 1", "click 330 190", "frames 1");
		assertFalse("no journal text for a stock quest", cyan(host));
		// Quest 52 is set to stage 1 before The Beyond's row is clicked. This gives the journal a
		// stage to show lines for.
		out += host.run("click 285 146", "quest 52 1", "click 330 204", "frames 1");
		assertTrue(out, out.contains("> quest guide Goblin diplomacy"));
		assertTrue(out, out.contains("> quest guide The Beyond"));
		assertTrue("the stage's journal lines", cyan(host));
		out += host.run("click 285 238", "tab 3 0", "frames 1", "click 430 160", "frames 1");
		assertTrue(out, out.contains("> skill guide Carpentry"));
		// The Carpentry guide opens with four tabs, matching the four indices 0..3 the rows calls
		// below accept.
		assertEquals(4, host.client.skillGuideChosenTabs.size());
		Panel guide = host.client.skillGuideInterface.skillGuide;
		int list = host.client.skillGuideInterface.skillGuideScroll;
		assertEquals("@yel@Level 15@whi@  Oak plank", guide.getControlListString(list, 1));
		host.run("click 200 70", "frames 1");
		// Clicking x 200, y 70 picks another tab, and a tab with no rows leaves row 0 of the list
		// null.
		assertNull("the Garden tab has no rows", guide.getControlListString(list, 0));
	}

	@Test public void questTextRules() {
		// Null rows are skipped when rows are counted. In {"A", null, "B"}, row 0 is A (id 0) and
		// row 1 is B (id 2), so row 2 is past the end and gives -1, as do a null array and a
		// negative row.
		assertEquals(2, ExtraQuests.rowToId(new String[] {"A", null, "B"}, 1));
		assertEquals(-1, ExtraQuests.rowToId(new String[] {"A", null, "B"}, 2));
		assertEquals(-1, ExtraQuests.rowToId(null, 0));
		assertEquals(-1, ExtraQuests.rowToId(new String[] {"A"}, -1));
		assertArrayEquals(new String[] {"Bring Thurgo 3 runite bars.", "Bring the draconic magmacite too."},
			ExtraQuests.journal("Master of the Forge: Draconic Magmacite", 1));
		// Both a late stage (7) and stage -1 give a journal that opens with "QUEST COMPLETE.". A
		// stock quest name or null gives no journal at all.
		assertEquals("QUEST COMPLETE.", ExtraQuests.journal("Master of the Forge: Obsidian", 7)[0]);
		assertArrayEquals(new String[] {"Talk to Seras."}, ExtraQuests.journal("The Beyond", 3));
		assertEquals("QUEST COMPLETE.", ExtraQuests.journal("The Beyond", -1)[0]);
		assertEquals("Ask the Bartender about the tome.", ExtraQuests.journal("The Lost Tome of Imcando (members)", 2)[0]);
		assertNull(ExtraQuests.journal("Cook's assistant", 0));
		assertNull(ExtraQuests.journal(null, 0));
		assertEquals("Shields of Dragon Warding", ExtraQuests.reward(54)[2]);
		assertEquals(0, ExtraQuests.reward(51).length);
		assertArrayEquals(new String[] {"None"}, ExtraQuests.requirement(57));
		assertEquals("Thurgo south of Port Sarim", ExtraQuests.startWho(56) + " " + ExtraQuests.startWhere(56));
		// Ids with no start data fall back to "someone" and "somewhere".
		assertEquals("someone somewhere", ExtraQuests.startWho(52 - 1) + " " + ExtraQuests.startWhere(57));
		assertEquals(0, CarpentryGuide.rows(-1).length);
		assertEquals(0, CarpentryGuide.rows(4).length);
		List<String> tabs = CarpentryGuide.tabs();
		// Clearing the returned list does not change what the next tabs() call returns, so each
		// call gives its own list.
		tabs.clear();
		assertEquals("Planks", CarpentryGuide.tabs().get(0));
	}
}
