/*
 * Fixed-price shops - the server's price list replaces the buy price the shop window shows,
 * and such a shop will not buy.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;
import orsc.graphics.two.GraphicsController;

import org.junit.Test;

public class ExtraFixedShopTest {

	/** The shop window's price line, as pixels. */
	static String priceLine(GraphicsController g) {
		StringBuilder b = new StringBuilder();
		for (int y = 238; y < 268; y++) for (int x = 10; x < 200; x++) b.append((g.pixelData[x + y * g.width2] & 0xffffff) == 0xffff00 ? '#' : '.');
		return b.toString();
	}

	@Test public void shopWindowShowsTheFixedPrice() {
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "server ~~FIXEDSHOP~~", "open shop 1 10 2 5", "click 30 75", "frames 1");
		String before = priceLine(host.client.getSurface());
		out += host.run("server ~~FIXEDSHOP~~ 1:5, 2:7", "frames 1");
		assertFalse(out, out.contains("chat: ~~FIXEDSHOP"));
		assertTrue(before.contains("#"));
		assertNotEquals("the price shown changed", before, priceLine(host.client.getSurface()));
		assertEquals(5, FixedShop.buy(1, 0, 0, 0));
	}

	@Test public void shopWithModifiersShowsItsOwnPriceAndBuys() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "server ~~FIXEDSHOP~~ 1:5", "open shop mod 100 60 1 10:3", "click 30 75", "frames 1");
		GraphicsController lines = new GraphicsController(512, 346);
		lines.drawString("Buy Bread for 3gp", 10, 250, 0xffff00, 1);
		lines.drawString("Bread: sell for 3gp each", 10, 264, 0xffff00, 1);
		assertTrue("the shop's own price, and it buys", priceLine(lines).equals(priceLine(host.client.getSurface())));
	}

	@Test public void priceListParsing() {
		FixedShop.intercept("~~FIXEDSHOP~~10:5,20:7");
		// one bad number abandons the whole list; the old prices stay
		assertTrue(FixedShop.intercept("~~FIXEDSHOP~~10:6,x:2"));
		assertEquals(5, FixedShop.buy(10, 99, 0, 0));
		// pieces without a colon, or with nothing before it, are skipped
		FixedShop.intercept("~~FIXEDSHOP~~ 3,:4, 30 : 8 ");
		assertEquals(99, FixedShop.buy(10, 99, 0, 0));
		assertEquals(8, FixedShop.buy(30, 99, 0, 0));
		// a shop with a modifier keeps its own price and buys
		assertEquals(99, FixedShop.buy(30, 99, 100, 0));
		assertEquals("Axe: sell for 4gp each", FixedShop.sellLabel("Axe", 4, 0, 60));
		assertEquals("Axe: he will not buy", FixedShop.sellLabel("Axe", 4, 0, 0));
		FixedShop.intercept("~~FIXEDSHOP~~");
		assertEquals(99, FixedShop.buy(30, 99, 0, 0));
		assertFalse(FixedShop.intercept("~~FIXEDSHO"));
	}
}
