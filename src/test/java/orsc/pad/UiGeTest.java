/*
 * The pad switches the exchange's tabs, types a search on the letter pad (Right from Del
 * reaches OK), and closes the window.
 */
package orsc.pad;

import orsc.HostLoop;
import orsc.extras.GeWindow;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UiGeTest extends UiSessionTest {

	@Test
	public void tabsLetterPadAndClose() throws Exception {
		HostLoop loop = start("", rest(2), press("RB"), press("LB"),
			press("Y"), press("A"), press("Down"), press("Down"), press("Down"), press("Down"), press("Right"),
			press("A"), rest(2), press("B"), press("B"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "server ~~GE~~O", "frames 24");
		assertTrue(out, out.contains("> command: gex offers"));
		// OK closed the letter pad and kept the search; Del would have erased it.
		assertEquals("a", GeWindow.searchText());
		out = loop.run("frames 8");
		assertTrue(out, out.contains("> command: gex close"));
		assertFalse(GeWindow.isVisible());
	}
}
