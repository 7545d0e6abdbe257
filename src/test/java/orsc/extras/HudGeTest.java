/*
 * The Grand Exchange opened from a banker's option lists the market, opens an item's page and
 * buys through the confirm box; the market records' batching, stale and partial rules.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;
import orsc.enumerations.MessageType;
import orsc.graphics.gui.Menu;

import org.junit.Test;

public class HudGeTest {

	@Test public void bankerMarketPageAndBuy() {
		GeWindow.forgetForTest();
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "npc 95 121 641", "frames 1", "server ~~GE~~H",
			"server ~~GE~~K1|155,171", "server ~~GE~~M", "server ~~GE~~m155:100:5:90:3", "server ~~GE~~E",
			"server ~~GE~~S5000|3|1|2|");
		assertFalse(out, out.contains("chat:"));
		// the banker's menu carries the exchange option once the hello is answered
		int[] at = new int[3];
		host.client.getScene().modProject(49 * 128 + 64, 0, 49 * 128 + 64, at);
		host.run("mouse " + at[0] + " " + (at[1] - 10), "frames 1");
		Menu menu = host.client.menuCommon;
		int row = -1;
		for (int i = 0; i < menu.getItemCount(0); i++) if (GeWindow.BANKER_OPTION.equals(menu.getItemLabel(i))) row = i;
		assertTrue("no exchange row", row >= 0);
		java.io.PrintStream console = System.out;
		java.io.ByteArrayOutputStream chosen = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(chosen, true));
		try {
			host.client.padClickMenuItem(row);
		} finally {
			System.setOut(console);
		}
		assertTrue(chosen.toString(), chosen.toString().contains("> command: gex banker 100"));
		out = host.run("server ~~GE~~O", "frames 1");
		assertTrue(GeWindow.isVisible());

		out = host.run("click 232 83", "frames 1");
		assertTrue(out, out.contains("> command: gex item 155"));
		host.run("server ~~GE~~I155|250|100|10|0|0", "server ~~GE~~a100:5:0,110:10:2", "server ~~GE~~b90:3:0",
			"server ~~GE~~J", "frames 1");
		assertEquals(155, GeMarket.page.id);
		out = host.run("click 386 240", "frames 1", "click 186 148", "frames 1", "key 27", "key 27");
		assertTrue(out, out.contains("> command: gex buy 155 1 100"));
		assertTrue(out, out.contains("> command: gex close"));
		assertFalse(GeWindow.isVisible());
	}

	@Test public void recordsBatchStaleAndPartial() {
		GeMarket.reset();
		// owed items keep the order sent: the footer names the first
		GeneralExtras.intercept("~~GE~~S5000|3|1|2|2:20,17:5", MessageType.GAME);
		assertEquals("20 lobster and 1 more wait for bank space.", GeWindow.slotsFooter(GeMarket.slotMode,
			GeMarket.mayPost, GeMarket.offers, GeMarket.owed, GeMarket.owedKinds, GeMarket.offersKnown, GeWindow.NAMES));
		GeneralExtras.intercept("~~GE~~S5000|3|1|2|995:20,33:5|4", MessageType.GAME);
		assertEquals(995, (int) GeMarket.owed.keySet().iterator().next());
		assertEquals(4, GeMarket.owedKinds);

		// a page header short of six fields never commits; a malformed ladder entry is dropped
		String[] lines = {"~~GE~~I155|250|100|10|0", "~~GE~~a100:5", "~~GE~~J", "~~GE~~K", "~~GE~~m1:2:3:4", "~~GE~~E"};
		for (String line : lines) assertTrue(line, GeneralExtras.intercept(line, MessageType.GAME));
		assertNull(GeMarket.page);
		assertTrue(GeMarket.market.isEmpty());
		GeneralExtras.intercept("~~GE~~I155|250|100|10|0|0", MessageType.GAME);
		GeneralExtras.intercept("~~GE~~a100:5,110:10:2", MessageType.GAME);
		GeneralExtras.intercept("~~GE~~J", MessageType.GAME);
		assertEquals(1, GeMarket.page.asks.size());

		// an answer to an older bank request is dropped; the newest one is kept
		GeMarket.askBank();
		GeMarket.askBank();
		for (String line : new String[] {"~~GE~~P1", "~~GE~~p155:3:1", "~~GE~~Q"}) GeneralExtras.intercept(line, MessageType.GAME);
		assertFalse(GeMarket.bankKnown);
		for (String line : new String[] {"~~GE~~P", "~~GE~~p155:3:1,bad", "~~GE~~Q"}) GeneralExtras.intercept(line, MessageType.GAME);
		assertTrue(GeMarket.bankKnown);
		assertEquals(1, GeMarket.bank.size());
		// a player cannot open the window by chat
		assertFalse(GeneralExtras.intercept("~~GE~~O", MessageType.CHAT));
		assertFalse(GeMarket.openRequested);
	}
}
