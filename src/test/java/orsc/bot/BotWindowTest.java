/*
 * The bot window opened from the Bot settings tab asks about the shown job, shows its needs,
 * keeps Start locked while one is unmet, and starts and stops the bot.
 */
package orsc.bot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class BotWindowTest {

	static final String OFF = "server ~~BOT~~0||2472000|steel|none|none|19200000|0|||0|";

	/** Whether any pixel of the box has exactly this colour. */
	static boolean painted(HostLoop host, int x0, int y0, int x1, int y1, int rgb) {
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (host.pixel(x, y) == rgb) return true;
		return false;
	}

	@Test public void openBrowseNeedsStartAndStop() {
		HostLoop host = new HostLoop();
		// the tab's first row, "Open bot window"
		String out = host.run("login Tester", "at 120 640", OFF, "tab 6 3", "frames 1", "click 330 106", "frames 1");
		assertTrue(BotWindow.isOpen());
		assertTrue(out, out.contains("> command: bot look guildminer"));

		out = host.run("server ~~BOTJOB~~guildminer|Mining 30#1|A pickaxe you can use#1|Be in the Mining Guild#0",
			"frames 1", "click 400 236", "key 10", "frames 1");
		assertFalse(out, out.contains("bot mode"));
		assertTrue("the footer names the unmet need in red", painted(host, 56, 258, 300, 270, 0xFF4040));

		// a click on the second job row shows it and asks about it
		out = host.run("click 120 90", "frames 1");
		assertTrue(out, out.contains("> command: bot look karamjalobsters"));
		out = host.run("key 38", "frames 1", "server ~~BOTJOB~~guildminer|Mining 30#1|A pickaxe you can use#1|Be in the Mining Guild#1",
			"frames 1", "click 400 236");
		assertTrue(out, out.contains("> command: bot look guildminer"));
		assertTrue(out, out.contains("> command: bot mode guildminer"));

		out = host.run("server ~~BOT~~1|guildminer|2472000|steel|none|none|19200000|1|Guild Miner|mining coal|1128000|116 coal banked",
			"frames 1", "key 10");
		assertTrue(out, out.contains("> command: bot off"));
		host.run("key 27");
		assertFalse(BotWindow.isOpen());
	}
}
