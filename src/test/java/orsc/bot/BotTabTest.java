/*
 * The Bot settings tab, reached by its cell on the strip, shows the bot's state and time left,
 * stops a running bot from its last row, and opens the window from its first row by pad.
 */
package orsc.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import orsc.HostLoop;
import orsc.graphics.gui.Panel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BotTabTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();

	@BeforeClass public static void pad() throws Exception {
		File replay = DIR.newFile("tab.replay");
		// rest while the mouse works the tab, then A takes the row focus and A presses row 0
		Files.write(replay.toPath(), Arrays.asList("8 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 A", "2 0 0 0 0 0 0 -",
			"1 0 0 0 0 0 0 A", "3 0 0 0 0 0 0 -"));
		System.setProperty("pad.replay", replay.getPath());
		System.setProperty("pad.conf", DIR.newFile("pad.conf").getPath());
	}

	@Test public void stripRowsStopAndPadOpen() {
		HostLoop host = new HostLoop();
		Panel panel = host.client.botSettingsPanel();
		int list = host.client.botSettingsControl();
		// the strip's third cell is the Bot tab
		String out = host.run("login Tester", "at 120 640", "server ~~BOT~~0||2472000|steel|none|none|19200000|0|||0|",
			"tab 6 1", "frames 1", "click 433 70", "frames 1");
		assertEquals(3, host.client.botSettingTab());
		assertTrue(out, out.contains("> command: bot status"));
		assertFalse(out, out.contains("chat:"));
		assertEquals("@whi@Bot - @red@off", panel.getControlListString(list, 1));
		assertEquals("@whi@Time left today - @yel@41m 12s", panel.getControlListString(list, 3));
		assertEquals("no Stop row while off", 4, host.client.padSettingsRowCount());

		out = host.run("server ~~BOT~~1|guildminer|2472000|steel|none|none|19200000|1|Guild Miner|mining coal|1128000|",
			"frames 1", "click 330 162");
		assertTrue(out, out.contains("> command: bot off"));
		assertFalse(BotWindow.isOpen());

		host.run("frames 8");
		assertTrue("the pad's A on row 0 opens the window", BotWindow.isOpen());
		assertEquals("@gre@Open bot window @cya@<", panel.getControlListString(list, 0));
	}
}
