/*
 * Target focus from a replay, in the Wilderness. Auto-targeting skips a player of your own
 * clan and takes the NPC; the highlight brackets it and the pointer sits on it, so A clicks its
 * Attack row. RT drops that interaction lock, LB steps to the skipped player and RT locks it,
 * which turns the brackets red. A mouse click in the world still acts while the replay drives the pad.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreFocusTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void focusSkipsAClanMateLocksAndAimsThePointer() throws IOException {
		CoreSessionTest.setUp(TMP, "", "5 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 A", "1 0 0 0 0 0 0 -", "1 0 0 0 0 0 1 -",
			"1 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 LB", "1 0 0 0 0 0 0 -", "1 0 0 0 0 0 1 -", "5 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		loop.run("login Tester", "clan ABC", "at 120 400", "npc 62 123 400", "player Bob 121 400 3 ABC", "frames 5");
		assertEquals("Goblin (5)", Pad.focusLabel());
		int goblin = PadTargets.indexOfKey(Pad.focusKey());
		assertEquals(0x00FF66, loop.pixel(PadTargets.screenX(goblin), PadTargets.screenY(goblin)));
		assertEquals(PadTargets.pickX(goblin), PadPointer.x());
		assertEquals(PadTargets.pickY(goblin), PadPointer.y());
		assertTrue(PadPointer.owned());

		String out = loop.run("frames 1");
		assertTrue(out, out.contains("> menu Attack Goblin"));

		loop.run("frames 6");
		assertEquals("Bob (3)", Pad.focusLabel());
		assertTrue(Pad.focusLocked());
		int bob = PadTargets.indexOfKey(Pad.focusKey());
		assertEquals(0xFF3B30, loop.pixel(PadTargets.screenX(bob), PadTargets.screenY(bob)));

		// the real mouse still acts beside the pad: its click walks, its right click opens the menu under it
		int[] at = new int[3];
		loop.client.getScene().modProject(48 * 128 + 64, 0, 52 * 128 + 64, at);
		out = loop.run("click " + at[0] + " " + at[1], "click " + at[0] + " " + at[1] + " 2");
		assertTrue(out, out.contains("> menu Walk here") && out.contains("option menu:\n  0 Walk here\n"));
	}
}
