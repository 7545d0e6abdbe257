/*
 * The quest guide's step lines paint the HUD panel, mark the waypoint in the world, colour the
 * dialogue option the step asks for and fill the journal; tracking by the journal's button; the
 * line rules and the panel's compaction.
 */
package orsc.extras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import orsc.HostLoop;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HudQuestGuideTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();

	@BeforeClass public static void settings() throws Exception {
		System.setProperty("pad.conf", DIR.newFile("pad.conf").getPath());
	}

	static int count(HostLoop host, int x0, int y0, int x1, int y1, int rgb) {
		int n = 0;
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (host.pixel(x, y) == rgb) n++;
		return n;
	}

	@Test public void panelMarkerOptionsAndJournal() {
		QuestGuideHud.clear();
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 105 610", "frames 1", "server ~~QGUIDE~~B12|Cook's Assistant",
			"server ~~QGUIDE~~L+Get a pot", "server ~~QGUIDE~~L-Get flour", "server ~~QGUIDE~~L>Talk to the cook",
			"server ~~QGUIDE~~OYes, I'll help", "server ~~QGUIDE~~W110|615", "server ~~QGUIDE~~E",
			"open dialogue - No thanks|Yes, I'll help you", "frames 1");
		assertFalse(out, out.contains("chat:"));
		// panel at x 4, y 122: gold title, green done box, cyan next hop with its distance
		assertTrue(count(host, 10, 124, 200, 137, QuestGuideHud.TITLE) > 0);
		assertEquals(QuestGuideHud.DONE, host.pixel(12, 145));
		assertTrue(count(host, 10, 167, 200, 180, QuestGuideHud.HOP) > 0);
		assertEquals(" (5)", QuestGuideHud.distanceText(host.client));
		// the second option is the one the step asks for
		assertTrue(count(host, 6, 56, 120, 68, QuestGuideHud.GREEN) > 0);
		assertEquals(0, count(host, 6, 42, 120, 54, QuestGuideHud.GREEN));
		// the marker's gold triangle stands over tile 110,615 (5 tiles right and down, 24 px a tile)
		int gold = 0;
		for (int y = 150; y < 300; y++) for (int x = 360; x < 395; x++) {
			int p = host.pixel(x, y);
			if ((p >> 16) > 0x90 && (p & 0xFF) < 0x40) gold++;
		}
		assertTrue("no marker", gold > 10);
		assertArrayEquals(new String[] {"[x] Get a pot", "[ ] Get flour", "> Talk to the cook"}, QuestGuideHud.journal(12));

		// the GE window hides it; C clears it
		host.run("close", "server ~~GE~~O", "frames 2");
		assertEquals(0, count(host, 10, 124, 50, 137, QuestGuideHud.TITLE));
		host.run("server ~~GE~~X", "server ~~QGUIDE~~C", "frames 1");
		assertEquals(0, count(host, 10, 124, 200, 137, QuestGuideHud.TITLE));
		assertEquals("", QuestGuideHud.distanceText(host.client));
	}

	@Test public void trackingByTheJournalsButton() {
		HostLoop host = new HostLoop();
		// the quest list's entry 6 is Goblin diplomacy (id 5); the journal's Track button sits left of Close
		String out = host.run("login Tester", "at 105 610", "tab 3 1", "frames 1", "click 330 190", "frames 1", "click 230 146");
		assertTrue(out, out.contains("> command: qg track 5"));
		assertEquals("Untrack", QuestGuideHud.trackLabel());
		out = host.run("click 230 146");
		assertTrue(out, out.contains("> command: qg untrack"));
		assertEquals(-1, QuestGuideHud.trackedQuest());
	}

	@Test public void lineRulesAndCompaction() {
		QuestGuideHud.clear();
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 105 610");
		// nothing shows before E; a bad id or coordinate changes nothing
		QuestGuideHud.intercept("~~QGUIDE~~B3|Ghost");
		QuestGuideHud.intercept("~~QGUIDE~~L-Find the skull");
		assertEquals(1, QuestGuideHud.journal(3).length);
		QuestGuideHud.intercept("~~QGUIDE~~E");
		// a step line after E waits for the next B..E and leaves the shown step alone
		QuestGuideHud.intercept("~~QGUIDE~~L-Stray");
		assertArrayEquals(new String[] {"[ ] Find the skull"}, QuestGuideHud.journal(3));
		QuestGuideHud.intercept("~~QGUIDE~~W110|615");
		QuestGuideHud.intercept("~~QGUIDE~~W110|far");
		QuestGuideHud.intercept("~~QGUIDE~~Tnone");
		assertEquals(" (5)", QuestGuideHud.distanceText(host.client));
		assertEquals(-1, QuestGuideHud.trackedQuest());
		QuestGuideHud.intercept("~~QGUIDE~~W110|1559");
		assertEquals("another plane shows no distance", "", QuestGuideHud.distanceText(host.client));
		QuestGuideHud.intercept("~~QGUIDE~~W ");
		assertEquals("", QuestGuideHud.distanceText(host.client));

		// ! + + - - - - in 5 rows: the done rows fold into a count, the to-do rows into "+n more"
		List<String[]> rows = new ArrayList<>();
		for (String k : new String[] {"!", "+", "+", "-", "-", "-", "-"}) rows.add(new String[] {k, "x"});
		QuestGuideHud.fit(rows, 5);
		StringBuilder shown = new StringBuilder();
		for (String[] r : rows) shown.append(r[0]).append(r[1]).append(',');
		assertEquals("!x,+2 done,-x,-x, +2 more,", shown.toString());
	}
}
