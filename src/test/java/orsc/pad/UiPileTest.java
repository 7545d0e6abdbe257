/*
 * Three items underfoot show "Y Underfoot (3)"; Y lists them and A takes the highlighted one.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Replays Y, Down and A through the host loop, after a rest long enough for the three items to lie
 * underfoot. The hint strip is read between the two runs, before Y; the output is checked after
 * the take.
 */
public class UiPileTest extends UiSessionTest {

	@Test
	public void underfootListTakesTheHighlightedItem() throws Exception {
		HostLoop loop = start("", rest(6), press("Y"), press("Down"), press("A"), rest(3));
		loop.run("login Tester", "at 120 640", "ground 10 120 640", "ground 2 120 640", "ground 16 120 640",
			"frames 6");
		StringBuilder strip = new StringBuilder();
		// Each entry is followed by a bar, so the check matches a whole entry and not the start of
		// a longer one.
		for (int i = 0; i < PadHints.count(); i++) strip.append(PadHints.entry(i)).append('|');
		assertTrue(strip.toString(), strip.toString().contains("Y Underfoot (3)|"));
		String out = loop.run("frames 8");
		assertTrue(out, out.contains("> menu Take Lobster"));
	}
}
