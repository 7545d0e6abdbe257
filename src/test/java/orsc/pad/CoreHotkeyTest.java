/*
 * Desktop hotkeys from pad.conf. F-keys toggle a prayer, cast at the opponent (or put the
 * spell in hand with no target), eat, wield a bow with its arrows and arm a spell. Ctrl, or a press while
 * logged out, leaves the key to the game; a bound name nothing matches is reported once, read
 * from pad.conf as UTF-8.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreHotkeyTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@BeforeClass public static void setUp() throws IOException {
		CoreSessionTest.setUp(TMP, "key.f1 = prayer:Thick skin\nkey.f2 = cast:Wind Strike\nkey.f3 = eat:Shark\n"
			+ "key.f4 = bow:Shortbow + Arrows\nkey.f5 = eat:Crème brûlée\nkey.f6 = prayer:Thick skn\nkey.f7 = Wind Strike\n");
	}

	@Test public void theKeysPrayCastEatAndWield() {
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "npc 62 122 640", "inv 33 10", "inv 35 10", "inv 3",
			"inv 14", "inv 11 50", "frames 1", "key 112", "key 113");
		assertTrue(out, out.contains("> prayer Thick skin on"));
		assertTrue(out, out.contains("> spell Wind Strike\n> say Wind Strike is in your hand - click what to cast it on,"
			+ " or right-click somebody and choose Set target."));
		out = loop.run("fight npc 0", "key 113", "key 114", "key 115", "key 118");
		assertTrue(out, out.contains("> cast Wind Strike on Goblin"));
		assertTrue(out, out.contains("> item Eat Shark"));
		assertTrue(out, out.contains("> equip Shortbow\n> equip Arrows"));
		assertTrue("a bare spell name arms it", out.contains("> spell Wind Strike"));
	}

	@Test public void ctrlLoggedOutAndUnknownNames() {
		HostLoop loop = new HostLoop();
		String out = loop.run("key 112", "login Tester", "frames 1", "key 112 ctrl", "key 116", "key 117", "key 117");
		assertEquals("logged out and with Ctrl the game has the key (code 112 types a p)", "pp", loop.client.inputTextCurrent);
		assertFalse(out, out.contains("> prayer"));
		assertTrue("the name is read as UTF-8", out.contains("> say You have no Crème brûlée."));
		assertEquals(out, 1, out.split("\\[key\\] key.f6: nothing called \"Thick skn\"", -1).length - 1);
	}
}
