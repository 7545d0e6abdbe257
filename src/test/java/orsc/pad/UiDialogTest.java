/*
 * The pad buys, sells and picks a count in a shop, offers and accepts in a trade, and toggles
 * a duel rule.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiDialogTest extends UiSessionTest {

	@Test
	public void shopTradeAndDuelByPad() throws Exception {
		HostLoop loop = start("", rest(2), press("A"), press("Right"), press("Y"), press("Up"), press("A"),
			press("RB"), press("A"), rest(2),
			press("Right"), press("A"), press("X"), rest(2),
			press("Y"), press("Down"), press("A"), press("B"), rest(3));
		String out = loop.run("login Tester", "at 120 640", "inv 10 500", "inv 2 3", "open shop 1 10 3 5",
			"frames 16", "close", "frames 1", "open trade", "frames 8", "close", "frames 1", "open duel", "frames 10");
		for (String line : new String[] {"> shop buy Bread x1", "> shop buy Shark x50", "> shop sell Shark x1",
				"> trade offer Lobster", "> trade accept", "> duel rule 1 on"}) {
			assertTrue(line + " in\n" + out, out.contains(line));
		}
	}
}
