/*
 * A running bot's status line fills the window's run block and today bar, and the Bot tab's
 * rows.
 */
package orsc.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;
import orsc.graphics.gui.Panel;

import org.junit.Test;

public class BotStatusTest {

	@Test public void runTallyAndTimeLeft() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "tab 6 3",
			"server ~~BOT~~1|guildminer|245000|steel|none|none|19200000|2|Guild Miner|no pickaxe|3300000|812 coal banked#40,600 Mining xp",
			"frames 1");
		Panel panel = host.client.botSettingsPanel();
		int list = host.client.botSettingsControl();
		assertEquals("@whi@Bot - @gre@ON", panel.getControlListString(list, 1));
		assertEquals("@whi@Job - @yel@Guild Miner", panel.getControlListString(list, 2));
		assertEquals("@whi@Time left today - @yel@4m 5s", panel.getControlListString(list, 3));
		assertEquals("@red@Stop the bot", panel.getControlListString(list, 4));

		host.run("click 330 106", "frames 1");
		assertEquals("opens on the running job", 0, BotWindow.job());
		assertEquals("55m 0s", BotClient.describe((int) BotClient.runMs()));
		// "Waiting: no pickaxe" in red in the run block, 4m 5s of an hour in amber in the today bar
		assertTrue(BotWindowTest.painted(host, 224, 113, 400, 127, 0xFF4040));
		assertEquals(0xD88020, host.pixel(102, 228));
		assertEquals("4m 5s is 10 of 149 pixels", 0x383127, host.pixel(112, 228));
	}
}
