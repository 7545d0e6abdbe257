/*
 * With -Dbot.mock=1 the session's botscene command puts the window and the tab into each mock
 * scene, and real bot lines are hidden without disturbing it.
 */
package orsc.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.BeforeClass;
import org.junit.Test;

public class BotMockTest {

	@BeforeClass public static void mock() {
		System.setProperty("bot.mock", "1");
	}

	@Test public void scenes() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "tab 6 3");
		// scene: window open, shown job, Start allowed, target list open
		Object[][] scenes = {
			{1, true, 0, true, false}, {2, true, 0, false, false}, {3, true, 2, true, false},
			{4, true, 3, false, false}, {5, true, 3, false, true}, {6, true, 0, false, false},
			{7, false, 0, false, false}, {8, false, 0, false, false}, {9, true, 0, false, false},
			{10, true, 2, true, false}, {11, true, 1, true, false}, {12, true, 4, true, false},
			{13, false, 0, false, false}};
		for (Object[] s : scenes) {
			String out = host.run("botscene " + s[0], "frames 1");
			String scene = "scene " + s[0];
			assertEquals(scene, s[1], BotWindow.isOpen());
			if ((Boolean) s[1]) {
				assertEquals(scene, s[2], BotWindow.job());
				assertEquals(scene, s[3], BotWindow.canStart());
				assertEquals(scene, s[4], BotWindow.choosing());
				assertTrue(scene + out, out.contains("> command: bot look "));
			}
		}
		host.run("frames 1");
		assertEquals("@whi@Time left today - @yel@55s",
			host.client.botSettingsPanel().getControlListString(host.client.botSettingsControl(), 3));

		// a real status line is hidden and changes nothing while the mock runs
		String out = host.run("server ~~BOT~~0||0|steel|none|none|19200000|0|||0|", "frames 1");
		assertFalse(out, out.contains("chat:"));
		assertTrue(BotClient.isOn());
		assertEquals(55000, BotClient.remainingMs());

		host.run("botscene 10", "frames 1");
		assertTrue("scene 10 shows the pad hints", BotWindow.padDriving());
		host.run("botscene 11", "frames 1");
		out = host.run("key 10", "frames 1");
		assertFalse("no time left: nothing is sent", out.contains("> command: bot"));
	}
}
