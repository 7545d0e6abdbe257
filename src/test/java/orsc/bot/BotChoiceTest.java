/*
 * In the bot window Left/Right steps the Falador Smelter's bar, and a target job asks for its
 * targets, lists them inside the window and sends the one picked.
 */
package orsc.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class BotChoiceTest {

	@Test public void barAndTargetChoice() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "server ~~BOT~~0||2472000|steel|none|none|19200000|0|||0|",
			"tab 6 3", "frames 1", "click 330 106", "key 40", "key 40", "frames 1");
		assertEquals(2, BotWindow.job());
		// Steel is the server's bar; Right sends the next one and shows it before the answer
		String out = host.run("key 39", "frames 1");
		assertTrue(out, out.contains("> command: bot smelt gold"));
		assertTrue(out, out.contains("> command: bot look faladorsmelter"));
		assertEquals("Gold", BotJobs.barLabel(BotWindow.bar()));
		// the "<" button steps back
		out = host.run("click 265 203", "frames 1");
		assertTrue(out, out.contains("> command: bot smelt steel"));

		// the Chest Thief has no chest saved: Enter asks for the chests
		out = host.run("key 40", "frames 1", "key 10");
		assertTrue(out, out.contains("> command: bot targets chest"));
		host.run("server ~~BOTPICK~~chest|613 568#Nature rune chest - Thieving 28|614 568#50 coin chest - Thieving 43", "frames 1");
		assertTrue(BotWindow.choosing());
		assertFalse("the list shows in the window, not the picker", BotPicker.isPicking());
		out = host.run("key 40", "frames 1", "key 10", "frames 1");
		assertTrue(out, out.contains("> command: bot chest 614 568"));
		assertFalse(BotWindow.choosing());
		assertEquals(0, BotClient.pickCount());
	}
}
