/*
 * The summon definitions and live summons from the server's lines, and the commands the magic
 * tab's Summons page sends for them.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Before;
import org.junit.Test;

public class ExtraSummonTabTest {

	static final String IMP = "~~SUMDEF~~imp|Animated imp|708|DEMON|20|10|59|33:2,34:1|1|50";

	@Before public void reset() { SummonTab.reset(); }

	@Test public void summonsPageSyncsCastsAndDismisses() {
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "tab 4 2", "frames 1",
			"server " + IMP, "server ~~SUMDEF~~END", "server ~~SUMSTATE~~5,imp,8,10", "frames 1",
			// the first castable row, then the first live summon's Dismiss box (panel x 145, y 130)
			"click 330 66", "click 470 170", "frames 1");
		assertTrue(out, out.contains("> command: summons sync"));
		assertFalse(out, out.contains("chat: ~~SUM"));
		assertTrue(out, out.contains("> command: summons cast imp"));
		assertTrue(out, out.contains("> command: summons dismiss 5"));
		assertEquals(1, out.split("summons sync", -1).length - 1);
	}

	@Test public void definitionBatchSurvivesBadRowsAndPublishesOnEnd() {
		assertTrue(GeneralExtras.intercept(IMP, orsc.enumerations.MessageType.GAME));
		assertEquals("nothing published before END", 0, SummonTab.rowCount());
		// too few fields, a bad number, a bad rune pair: each dropped, the good row kept
		assertTrue(SummonTab.intercept("~~SUMDEF~~ghost|Ghost|1|UNDEAD|5|5|59|33:1|1"));
		assertTrue(SummonTab.intercept("~~SUMDEF~~ghost|Ghost|x|UNDEAD|5|5|59|33:1|1|10"));
		assertTrue(SummonTab.intercept("~~SUMDEF~~ghost|Ghost|1|UNDEAD|5|5|59|33|1|10"));
		// a repeated key replaces the row and moves it last; an empty rune field is no runes
		SummonTab.intercept("~~SUMDEF~~rat|Rat|29||1|2|59||0|5");
		SummonTab.intercept("~~SUMDEF~~imp|Animated imp|708|DEMON|25|10|59|33:2|1|50");
		SummonTab.intercept("~~SUMDEF~~END");
		assertEquals(2, SummonTab.rowCount());
		assertEquals("rat", SummonTab.row(0).key);
		assertEquals(25, SummonTab.row(1).magicLevel);
		assertEquals(0, SummonTab.row(0).runes.length);
		assertNull(SummonTab.row(2));
		assertEquals("@red@Not for your god. @whi@, level 2. Uses up the bow.", SummonTab.description(SummonTab.row(0)));
		assertFalse(SummonTab.intercept("~~SUMDEFX"));
		assertFalse(SummonTab.intercept(null));
	}

	@Test public void liveListIsReplacedWholeOrNotAtAll() {
		SummonTab.intercept("~~SUMSTATE~~5,imp,8,10;7,rat,1,3");
		assertEquals(2, SummonTab.live().size());
		assertTrue(SummonTab.isOwn(7));
		// one bad entry keeps the previous list
		SummonTab.intercept("~~SUMSTATE~~5,imp,8,10;7,rat");
		assertEquals(2, SummonTab.live().size());
		SummonTab.intercept("~~SUMSTATE~~ - ");
		assertFalse(SummonTab.hasSummons());
		SummonTab.intercept("~~SUMSTATE~~");
		assertEquals("Your summons 0/2", SummonTab.activeHeader());
	}

	@Test public void syncOnlyOnceAndListSplit() {
		assertEquals("summons sync", SummonTab.syncCommand());
		assertNull(SummonTab.syncCommand());
		SummonTab.reset();
		assertEquals("summons sync", SummonTab.syncCommand());
		SummonTab.intercept(IMP);
		SummonTab.intercept("~~SUMDEF~~END");
		SummonTab.intercept("~~SUMSTATE~~5,imp,10,30;6,ghost,20,30;7,imp,21,30");
		// live rows first, then the definitions; past the end nothing
		assertEquals("summons dismiss 7", SummonTab.padCommand(2));
		assertEquals("summons cast imp", SummonTab.padCommand(3));
		assertNull(SummonTab.padCommand(4));
		assertEquals("", SummonTab.padLabel(4, 99, id -> 9));
		assertEquals("Dismiss imp 10/30", SummonTab.padLabel(0, 1, id -> 0));
		assertEquals("@whi@imp @red@10/30", SummonTab.activeLine(SummonTab.live().get(0)));
		assertEquals("@whi@ghost @or1@20/30", SummonTab.activeLine(SummonTab.live().get(1)));
		assertEquals("@whi@imp @gre@21/30", SummonTab.activeLine(SummonTab.live().get(2)));
		// ready only with the bow and every rune; a level short is black
		assertEquals("Level 20: Animated imp", SummonTab.padLabel(3, 20, id -> 2));
		assertEquals("- Level 20: Animated imp", SummonTab.padLabel(3, 20, id -> id == 34 ? 0 : 2));
		assertEquals("@bla@", SummonTab.colour(SummonTab.row(0), 19, id -> 9));
		// Dismiss boxes are half-open; the header splits in thirds
		int[] box = SummonTab.dismissBox(1, 190);
		assertEquals(1, SummonTab.dismissAt(box[0], box[1], 190));
		assertEquals(-1, SummonTab.dismissAt(box[0] + box[2], box[1], 190));
		assertEquals(2, SummonTab.headerTab(126, 190));
		assertEquals(1, SummonTab.headerTab(63, 190));
	}
}
