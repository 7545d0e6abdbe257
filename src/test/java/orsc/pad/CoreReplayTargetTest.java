/*
 * Replay TARGET and CHOOSE steps. TARGET aims the pointer at the named thing; a name that
 * matches nothing leaves the focus where it was; the options button lists the rows the client
 * built for the pointer (a TARGET step reads as a disconnected pad, yet the pointer stays the
 * pad's), and CHOOSE clicks the matching row.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreReplayTargetTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void targetAimsAndChooseClicksTheRow() throws IOException {
		CoreSessionTest.setUp(TMP, "", "5 0 0 0 0 0 0 -", "TARGET dragon", "3 0 0 0 0 0 0 -", "TARGET goblin",
			"1 0 0 0 0 0 0 Y", "1 0 0 0 0 0 0 -", "CHOOSE attack", "5 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		loop.run("login Tester", "at 120 640", "npc 3 118 640", "player Eve 121 641", "npc 62 122 640", "frames 5");
		String was = Pad.focusLabel();
		String out = loop.run("frames 4");
		assertTrue(out, out.contains("[pad] TARGET \"dragon\" matched none of 3 targets, focus stays " + was));
		assertEquals("an unmatched name leaves the focus where it was", was, Pad.focusLabel());

		out = loop.run("frames 8");
		assertTrue(out, out.contains("[pad] TARGET \"goblin\" is Goblin (5)"));
		int goblin = PadTargets.indexOfKey(PadTargets.keyOfEntity(1, 1));
		assertEquals(PadTargets.pickX(goblin), PadPointer.x());
		assertEquals(PadTargets.pickY(goblin), PadPointer.y());
		assertTrue(out, out.contains("[pad] chose [0] Attack Goblin"));
		assertTrue(out, out.contains("> menu Attack Goblin"));
	}
}
