/*
 * Stick walking from a replay. The stick sends a walk as far as the reach; let go, it stops on
 * the next tile of the client's route, which goes round a short barrier (World.findPath). A
 * barrier with no way round clamps the walk to the last clear tile.
 */
package orsc.pad;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreWalkTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void theStickWalksRoundABarrierAndStopsAtAWall() throws IOException {
		CoreSessionTest.setUp(TMP, "", "30 0 1 0 0 0 0 -", "10 0 0 0 0 0 0 -", "40 0 1 0 0 0 0 -", "5 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "object 1 119 642", "object 1 120 642", "object 1 121 642",
			"frames 40");
		assertTrue(out, out.contains("> walk 48,48 -> 48,53"));
		assertTrue("the stop is the first tile of the way round", out.contains("> walk 47,48 -> 47,48"));

		String[] wall = new String[30];
		for (int i = 0; i < wall.length; i++) wall[i] = "object 1 " + (105 + i) + " 642";
		loop.run(wall);
		out = loop.run("frames 45");
		assertTrue(out, out.contains("> walk 48,48 -> 48,49"));
		assertTrue(out, !out.contains("-> 48,5"));
	}
}
