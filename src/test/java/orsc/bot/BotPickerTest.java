/*
 * A target list that arrives while the bot window is shut shows in the canvas picker; a pick
 * sends its kind and arg, Cancel and empty rows send nothing.
 */
package orsc.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class BotPickerTest {

	static final String CHESTS = "server ~~BOTPICK~~chest|613 568#Nature rune chest - Thieving 28|614 568#50 coin chest - Thieving 43";

	@Test public void pickFromTheCanvasList() {
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", CHESTS, "frames 1");
		assertFalse(out, out.contains("chat:"));
		assertTrue(BotPicker.isPicking());
		assertEquals("two chests and Cancel", 3, BotPicker.rowCount());
		out = host.run("key 40", "key 10", "frames 1");
		assertTrue(out, out.contains("> command: bot chest 614 568"));
		assertFalse(BotPicker.isPicking());

		// a click on the first row: the box is centred, rows 13 apart below the title
		out = host.run(CHESTS, "frames 1", "click 256 160", "frames 1");
		assertTrue(out, out.contains("> command: bot chest 613 568"));
		assertFalse(BotPicker.isPicking());
	}

	@Test public void botpickOpensThePickerAndAsksForTargets() {
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "botpick", "frames 1");
		assertTrue(out, out.contains("> command: bot targets"));
		assertTrue(BotPicker.isPicking());
		host.run(CHESTS, "frames 1");
		assertEquals("the reply fills the open picker", 3, BotPicker.rowCount());
		host.run("key 27");
	}

	@Test public void cancelEmptyArgsAndNoKindSendNothing() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640");
		// Up from the first row lands on Cancel
		String out = host.run(CHESTS, "frames 1", "key 38", "key 10", "frames 1");
		assertFalse(out, out.contains("bot chest"));
		assertFalse(BotPicker.isPicking());
		assertEquals("closing clears the list", 0, BotClient.pickCount());
		// a row with no arg only closes; a "none" list sends nothing for a row
		out = host.run("server ~~BOTPICK~~pocket|Nobody in reach", "frames 1", "key 10",
			"server ~~BOTPICK~~none|65#Guard", "frames 1", "key 10", "frames 1");
		assertFalse(out, out.contains("> command: bot"));
		assertFalse(BotPicker.isPicking());
		// Escape closes
		host.run(CHESTS, "frames 1", "key 27");
		assertFalse(BotPicker.isPicking());
	}
}
