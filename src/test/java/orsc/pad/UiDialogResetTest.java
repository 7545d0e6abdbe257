/*
 * A shop, trade or duel window opens fresh: the shop's Sell mode and the trade's offer side do not
 * carry over to the next window.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiDialogResetTest extends UiSessionTest {

	@Test
	public void nextWindowStartsOnBuyAndOnYourInventory() throws Exception {
		HostLoop loop = start("", rest(2), press("RB"), rest(2), press("A"), rest(2),
			press("RB"), rest(2), press("A"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "inv 2 3", "open shop 1 10",
			"frames 4", "close", "frames 1", "open shop 1 10", "frames 3",
			"close", "open trade", "frames 4", "close", "frames 1", "open duel", "frames 4");
		assertTrue(out, out.contains("> shop buy Bread x1"));
		assertTrue(out, out.contains("> duel offer Lobster"));
	}
}
