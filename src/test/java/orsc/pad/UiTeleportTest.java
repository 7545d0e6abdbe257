/*
 * Start opens the teleport list, Down passes over a teleport without its runes, A casts.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiTeleportTest extends UiSessionTest {

	@Test
	public void startListsTeleportsAndActCasts() throws Exception {
		HostLoop loop = start("", rest(2), press("Start"), press("Down"), press("A"), rest(3));
		// Runes for Varrock's teleport only; Lumbridge's is listed without them.
		String out = loop.run("login Tester", "at 120 640", "stat Magic 35", "inv 31 1", "inv 33 3", "inv 37 1",
			"frames 5");
		assertTrue("the list is drawn beside the player", loop.pixel(200, 160) != loop.pixel(5, 300));
		out += loop.run("frames 6");
		assertTrue(out, out.contains("> cast Varrock teleport"));
	}
}
