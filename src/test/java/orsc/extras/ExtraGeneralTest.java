/*
 * The General settings page's own rows and the server's ~~XPSPLIT~~ line behind the two xp
 * rows and the stats tab's xp lines.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import orsc.HostLoop;
import orsc.enumerations.MessageType;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtraGeneralTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();
	/**
	 * The conf file is shared by every test in the class, and the pad.conf property points the
	 * client at it.
	 */
	static File conf;

	@BeforeClass public static void settings() throws Exception {
		conf = DIR.newFile("pad.conf");
		System.setProperty("pad.conf", conf.getPath());
	}

	/** Whether any pixel of the box has exactly this colour. */
	static boolean painted(HostLoop host, int x0, int y0, int x1, int y1, int rgb) {
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (host.pixel(x, y) == rgb) return true;
		return false;
	}

	@Test public void xpRowsSendAndFollowTheServersSplit() throws Exception {
		// Clears any xp split from earlier tests, then empties the conf file and drops the cached
		// settings so the empty file is read again.
		GeneralExtras.forgetExperienceForTest();
		Files.write(conf.toPath(), new byte[0]);
		GeneralExtras.forgetForTest();
		HostLoop host = new HostLoop();
		// rows from y 100, 14 apart: 0 sound, 1 bot window, 2 tile info, 3 combat xp, 4 skill xp
		String out = host.run("login Tester", "at 120 640", "tab 6 1", "frames 1",
			"click 330 148", "click 330 162", "click 330 134", "server ~~XPSPLIT~~1|0",
			"say ~~XPSPLIT~~0|1", "frames 1");
		// Rows 3 and 4 each send their xp command; the tile-info click switches show.readouts on,
		// which the conf check below confirms.
		assertTrue(out, out.contains("> command: xp combat"));
		assertTrue(out, out.contains("> command: xp skill"));
		// The server's 1|0 line is hidden from chat, while the same text said by a player is shown
		// and not acted on.
		assertFalse(out, out.contains("chat: ~~XPSPLIT~~1|0"));
		assertTrue("a player's line is shown", out.contains("chat: Tester: ~~XPSPLIT~~0|1"));
		// The rows follow the server's 1|0 (combat off, skill on) and not the player's 0|1.
		assertEquals("@whi@Combat experience - @red@off", host.client.botSettingsPanel().getControlListString(host.client.botSettingsControl(), 3));
		assertEquals("@whi@Skill experience - @gre@on", host.client.botSettingsPanel().getControlListString(host.client.botSettingsControl(), 4));
		assertTrue(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("show.readouts = on"));
		// the stats tab: skill xp green above, combat xp red below, right-aligned in the panel
		host.run("tab 3 0", "frames 1");
		// In the stats panel, x 400 to 508, skill xp is green in rows y 176 to 187 and combat xp
		// red in y 188 to 199.
		assertTrue(painted(host, 400, 176, 509, 188, 0x00ff00));
		assertTrue(painted(host, 400, 188, 509, 200, 0xff0000));
	}

	@Test public void malformedOrChatSplitLinesChangeNothing() {
		GeneralExtras.forgetExperienceForTest();
		assertFalse("unknown follows the client", GeneralExtras.combatExperienceOff(null));
		// A blank line is not an xp split line and is passed on.
		assertFalse(GeneralExtras.intercept(" ", MessageType.GAME));
		// Spaces around the fields and the pipe are tolerated, and a quest-type line counts: 0|1
		// sets combat on and skill off.
		assertTrue(GeneralExtras.intercept("~~XPSPLIT~~ 0 | 1 ", MessageType.QUEST));
		// Each malformed line is hidden but leaves the 0|1 state: no values, an empty field, a
		// value of 2, a letter, or a third field.
		for (String bad : new String[] {"~~XPSPLIT~~", "~~XPSPLIT~~|0", "~~XPSPLIT~~2|0", "~~XPSPLIT~~1|a", "~~XPSPLIT~~1|0|1"}) {
			assertTrue(bad, GeneralExtras.intercept(bad, MessageType.INVENTORY));
			assertFalse(bad, GeneralExtras.combatExperienceOff(null));
			assertTrue(bad, GeneralExtras.skillExperienceOff(null));
		}
		// A chat-type line is passed on and changes nothing, so skill experience stays off.
		assertFalse(GeneralExtras.intercept("~~XPSPLIT~~1|0", MessageType.CHAT));
		assertTrue(GeneralExtras.skillExperienceOff(null));
		// untrusted() prefixes chat-type text with the yellow tag; with no type the text comes
		// back unchanged.
		assertEquals("@yel@~~XPSPLIT~~1|0", GeneralExtras.untrusted("~~XPSPLIT~~1|0", MessageType.CHAT));
		assertEquals("~~XPSPLIT~~1|0", GeneralExtras.untrusted("~~XPSPLIT~~1|0", null));
	}

	@Test public void clicksAndTheStoredReadoutsSetting() throws Exception {
		HostLoop host = new HostLoop();
		// Button 2 is not a left click, so click() does nothing and returns false.
		host.client.mouseButtonClick = 2;
		assertFalse("only a left click acts", GeneralExtras.click(host.client, GeneralExtras.ID_XP));
		host.client.mouseButtonClick = 1;
		// 806 is not one of this page's row ids.
		assertFalse("not a row of this page", GeneralExtras.click(host.client, 806));
		assertEquals("xp combat", GeneralExtras.command(1234));
		// The value is matched without regard to case, so "ON" counts as on and "yes" does not;
		// the toggle then turns it on and writes it back, read again after the cache is dropped.
		Files.write(conf.toPath(), "show.readouts = ON\n".getBytes(StandardCharsets.UTF_8));
		GeneralExtras.forgetForTest();
		assertTrue(GeneralExtras.showReadouts());
		Files.write(conf.toPath(), "show.readouts = yes\n".getBytes(StandardCharsets.UTF_8));
		GeneralExtras.forgetForTest();
		assertFalse(GeneralExtras.showReadouts());
		GeneralExtras.toggleReadouts();
		GeneralExtras.forgetForTest();
		assertTrue("the toggle is saved", GeneralExtras.showReadouts());
	}
}
