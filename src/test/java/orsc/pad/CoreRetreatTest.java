/*
 * Retreat in combat. B walks straight back from the camera as far as the reach; with the
 * stick held the retreat goes the stick's way, and a blocked way is turned aside.
 */
package orsc.pad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreRetreatTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void bBacksOffInAFight() throws IOException {
		CoreSessionTest.setUp(TMP, "", "3 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 B", "3 0 0 0 0 0 0 -",
			"1 -1 0 0 0 0 0 B", "3 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 B", "3 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 B", "3 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "npc 62 121 640", "fight npc 0", "frames 7");
		assertTrue(out, out.contains("> walk 48,48 -> 48,43"));
		out = loop.run("frames 4");
		assertTrue("the stick's way", out.contains("> walk 48,48 -> 43,48"));
		out = loop.run("object 1 120 639", "frames 4");
		assertTrue("turned aside from the tree", out.contains("> walk 48,48 -> 43,48") || out.contains("> walk 48,48 -> 53,48"));
		out = loop.run("tab 3", "frames 4");
		assertFalse("on another tab B is a back, not a retreat", out.contains("> walk"));
	}
}
