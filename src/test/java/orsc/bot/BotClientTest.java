/*
 * The bot's server lines through the chat chain: whole-line parsing, malformed and partial lines,
 * the split rules of needs and targets, lines typed on a chat channel, and the time texts.
 */
package orsc.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import orsc.enumerations.MessageType;
import orsc.extras.GeneralExtras;

import org.junit.Test;

/**
 * Every assertion reads BotClient's static state, which stays from one line to the next, so the
 * checks after a rejected line compare against the last line that was applied.
 */
public class BotClientTest {

	/**
	 * Feeds the line as a game message through the chat chain; true means it was taken as a bot
	 * line and hidden.
	 */
	static boolean server(String line) {
		return GeneralExtras.intercept(line, MessageType.GAME);
	}

	@Test public void statusLinesWholeOrNotAtAll() {
		assertTrue("the off line ends in an empty tally and still has 12 fields",
			server("~~BOT~~0||2472000|steel|none|none|19200000|0|||0|"));
		assertTrue(BotClient.isKnown());
		assertEquals(2472000, BotClient.remainingMs());
		assertEquals(0, BotClient.tallyCount());
		assertEquals("", BotClient.stateText());

		// The tally field splits on "#" into two lines, and the comma in "5,800" stays inside the
		// second.
		assertTrue(server("~~BOT~~1|guildminer|60000|iron|613 568|none|-1|1|Guild Miner|mining coal|5000|116 coal banked#5,800 Mining xp"));
		assertTrue(BotClient.isOn());
		assertEquals(2, BotClient.tallyCount());
		assertEquals("5,800 Mining xp", BotClient.tally(1));
		assertEquals(-1L, BotClient.resetMs());
		assertFalse(BotClient.noTarget(BotClient.chest()));
		assertTrue(BotClient.noTarget(BotClient.pocket()));

		// short, bad numbers, and on a chat channel: hidden or shown, but nothing changes
		assertTrue(server("~~BOT~~0||1000|steel|none|none|0|0|||0"));
		assertTrue(server("~~BOT~~0||lots|steel|none|none|0|0|||0|"));
		assertTrue(server("~~BOT~~0||1000|steel|none|none|0|x|||0|"));
		assertFalse(GeneralExtras.intercept("~~BOT~~0||1000|steel|none|none|0|0|||0|", MessageType.CHAT));
		// All three checks still match the Guild Miner line, not the rejected ones.
		assertTrue(BotClient.isOn());
		assertEquals(60000, BotClient.remainingMs());
		assertEquals("iron", BotClient.smelt());
		// A quest message counts as a server line, so this one is applied and turns the bot off.
		assertTrue("a quest line is a server line", GeneralExtras.intercept("~~BOT~~0||1000|steel|none|none|0|0|||0|", MessageType.QUEST));
		assertFalse(BotClient.isOn());
	}

	@Test public void needsAndTargetsSplitRules() {
		// The first need cuts at its last "#" and gets flag "1". "A chest chosen" has no flag, so
		// it is unmet. "Thieving 28" has flag "2", which is not "1".
		assertTrue(server("~~BOTJOB~~chestthief|Level #3 lockpick#1|A chest chosen|Thieving 28#2"));
		assertEquals("chestthief", BotClient.needsJob());
		assertEquals(3, BotClient.needCount());
		assertEquals("cut at the last #", "Level #3 lockpick", BotClient.needLabel(0));
		assertTrue(BotClient.needMet(0));
		assertFalse("no flag is unmet", BotClient.needMet(1));
		assertFalse("only 1 is met", BotClient.needMet(2));
		assertEquals("A chest chosen", BotClient.firstUnmet());
		// A line with only the job key replaces the rows with an empty list.
		assertTrue(server("~~BOTJOB~~guildminer"));
		assertEquals(0, BotClient.needCount());
		assertNull(BotClient.firstUnmet());
		assertFalse(GeneralExtras.intercept("~~BOTJOB~~chestthief|A chest chosen#0", MessageType.CHAT));
		assertEquals("guildminer", BotClient.needsJob());

		// The kind splits at its first "#" into "pocket" and its title. The first target cuts at
		// its first "#", so the label keeps "#2".
		assertTrue(server("~~BOTPICK~~pocket#Pick a mark|65#Guard #2 - Thieving 40|Nobody else"));
		assertEquals("pocket", BotClient.pickKind());
		assertEquals("Pick a mark", BotClient.pickTitle());
		assertEquals("65", BotClient.pickArg(0));
		assertEquals("cut at the first #", "Guard #2 - Thieving 40", BotClient.pickLabel(0));
		assertEquals("", BotClient.pickArg(1));
		assertEquals("Nobody else", BotClient.pickLabel(1));
		assertTrue("shown in the picker while the window is shut", BotPicker.isPicking());
		BotClient.clearPick();
		assertEquals(0, BotClient.pickCount());
		assertTrue("clearing the list leaves the picker to itself", BotPicker.isPicking());
		BotPicker.close();
	}

	@Test public void timeTexts() {
		assertEquals("41m 12s", BotClient.describe(2472000));
		assertEquals("55s", BotClient.describe(55999));
		assertEquals("0s", BotClient.describe(-5));
		assertEquals("1h 5m", BotClient.describe(3900000));
		// 19200000 ms is 320 minutes, which is 5h 20m.
		assertEquals("5h 20m", BotClient.describeLong(19200000L));
		assertEquals("20m", BotClient.describeLong(1200000L));
		assertEquals("0m", BotClient.describeLong(-1L));
	}
}
