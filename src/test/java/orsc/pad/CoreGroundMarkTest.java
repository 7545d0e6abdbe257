/*
 * The ground-move indicator. While the stick is pushed, the pixels round the player's tile are
 * blended with the arc and arrow; with the indicator switched off they are left alone.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreGroundMarkTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	/** How many pixels under the player's feet (projected at the view's centre) differ from the rest frame. */
	static int changed(HostLoop loop, int[] rest) {
		int n = 0;
		for (int y = 174; y < 200; y++) {
			for (int x = 232; x < 280; x++) {
				if (loop.pixel(x, y) != rest[(y - 174) * 48 + x - 232]) n++;
			}
		}
		return n;
	}

	@Test public void thePushedStickMarksTheGround() throws IOException {
		CoreSessionTest.setUp(TMP, "", "5 0 0 0 0 0 0 -", "40 0 1 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		loop.run("login Tester", "at 120 640", "frames 5");
		int[] rest = new int[26 * 48];
		for (int y = 174; y < 200; y++) {
			for (int x = 232; x < 280; x++) rest[(y - 174) * 48 + x - 232] = loop.pixel(x, y);
		}
		loop.run("frames 10");
		assertTrue(changed(loop, rest) > 10);

		Pad.toggleMoveIndicator();
		loop.run("frames 2");
		assertEquals(0, changed(loop, rest));
	}
}
