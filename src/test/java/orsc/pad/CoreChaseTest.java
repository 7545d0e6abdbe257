/*
 * Chase a locked target. RT locks the goblin two tiles off and LT turns catch on: the chase
 * walks to the tile next to it. Once the player stands next to it, the chase clicks its Attack row.
 */
package orsc.pad;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreChaseTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void catchWalksUpToTheTargetAndAttacks() throws IOException {
		CoreSessionTest.setUp(TMP, "", "5 0 0 0 0 0 0 -", "1 0 0 0 0 0 1 -", "2 0 0 0 0 0 0 -", "1 0 0 0 0 1 0 -",
			"80 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "npc 62 122 640", "frames 12");
		assertTrue(out, out.contains("> walk 48,48 -> 49,48"));
		assertTrue(Pad.chasing());
		out = loop.run("at 121 640", "frames 40");
		assertTrue(out, out.contains("> menu Attack Goblin"));
	}
}
