/*
 * The bank helpers the host's bank window draws and hit-tests with - the Sort button and its
 * confirmation box, the title row's wealth, and the pad's item name.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class ExtraBankTest {

	@Test public void sortButtonAsksFirstAndTitleShowsWealth() {
		HostLoop host = new HostLoop();
		// The click at (100, 210) falls inside the bank's Sort button, whose box spans x 86 to 125
		// and y 205 to 220.
		String out = host.run("login Tester", "at 120 640", "bank 10 1250000", "bank 1 5", "open bank", "frames 1",
			"click 100 210", "frames 2");
		assertTrue("the Sort button opens the question", BankSortConfirm.isOpen());
		// With no arguments wealthText() returns the text last drawn on the title row; 1,250,000
		// gp shows with one decimal as 1.2M.
		assertEquals("Wealth: 1.2M gp", BankTitleRow.wealthText());
		// (300, 140) lies inside the box's Cancel area, whose bottom edge is y 151.
		out += host.run("click 300 140", "frames 1");
		assertFalse("Cancel closes it", BankSortConfirm.isOpen());
		assertFalse(out, out.contains("sortbank"));
		// The second click lands on the box away from both of its buttons, so the box stays open
		// and nothing is sent.
		out += host.run("click 100 210", "click 250 100", "frames 1");
		assertTrue("a click on the box only stays there", BankSortConfirm.isOpen());
		// (200, 140) lies on the box's Sort button, which takes x 164 but not x 244.
		out += host.run("click 200 140", "frames 1");
		assertTrue(out, out.contains("> command: sortbank"));
		assertFalse(BankSortConfirm.isOpen());
		// a box that stops being drawn closes itself
		host.run("click 100 210", "close", "frames 15", "open bank", "frames 1");
		// The box is not drawn while the bank is closed for 15 frames, so it counts as unseen and
		// is shut when the bank reopens.
		assertFalse(BankSortConfirm.isOpen());
	}

	@Test public void padNameSessions() {
		// A base time well ahead of the clock keeps every publication here later than the frame
		// calls that test for a stale session.
		long t = System.currentTimeMillis() + 1_000_000;
		assertFalse("a frame long after any publication ends the session", BankPadName.frame(0, 0, Long.MAX_VALUE / 4));
		BankPadName.publish("Bread", 3, false, t);
		// A frame 100 ms after publishing, with the mouse unmoved, continues the session; the next
		// frame with x moved to 6 ends it.
		assertTrue(BankPadName.frame(5, 5, t + 100));
		assertFalse("the mouse moved", BankPadName.frame(6, 5, t + 150));
		BankPadName.publish("Shark", 3, true, t + 200);
		assertTrue("a press takes it back", BankPadName.frame(6, 5, t + 200));
		assertEquals("Shark", BankPadName.name());
		assertEquals(3, BankPadName.font());
		// 251 ms after the Shark publication is too late, so the frame drops the session even
		// though the mouse has not moved.
		assertFalse("stale", BankPadName.frame(6, 5, t + 451));
		BankPadName.publish("Shark", 1, false, t + 1000);
		assertTrue("a new session", BankPadName.frame(9, 9, t + 1000));
	}

	@Test public void boxesAndWealthRules() {
		// Opened at time 1000, the box counts as seen 250 ms later but not 501 ms later.
		BankSortConfirm.open(1000);
		assertTrue(BankSortConfirm.seen(1250));
		assertFalse(BankSortConfirm.seen(1501));
		assertTrue(BankSortConfirm.onSort(164, 132) && !BankSortConfirm.onSort(244, 132));
		assertTrue(BankSortConfirm.onCancel(343, 151) && !BankSortConfirm.onCancel(343, 152));
		assertTrue(BankSortConfirm.onBox(144, 84) && !BankSortConfirm.onBox(364, 84));
		// The failing points at x 85 and 126 and y 221 show the button's edges are inclusive: x 86
		// to 125, y 205 to 220.
		assertTrue(BankButtonRow.onSort(86, 205) && BankButtonRow.onSort(125, 220));
		assertFalse(BankButtonRow.onSort(126, 205) || BankButtonRow.onSort(85, 210) || BankButtonRow.onSort(86, 221));
		String[] wealth = {"99,999", "100K", "999K", "1M", "1.2M", "1.2B", "-5"};
		long[] gp = {99_999, 100_000, 999_999, 1_000_000, 1_250_000, 1_250_000_000L, -5};
		// Below 100,000 the number keeps its commas; 999,999 shows as 999K, so thousands are not
		// rounded up to 1M, and a negative amount is shown plainly.
		for (int i = 0; i < gp.length; i++) assertEquals(wealth[i] + " gp", BankTitleRow.wealthText(true, gp[i]));
		assertEquals("Total wealth: 1234 gp", BankTitleRow.wealthText(false, 1234));
		// With wealth shown the count text starts 74 pixels further left, at 258 instead of 332.
		assertEquals(332, BankTitleRow.countStart(30, 40, false));
		assertEquals(258, BankTitleRow.countStart(30, 40, true));
		assertEquals(188, BankTitleRow.wealthStart(60, 30, 40));
		// only the title's own text counts, and the reach is cleared after each test
		BankTitleRow.drawn(8, 15, 300);
		BankTitleRow.drawn(7, 15, 200);
		BankTitleRow.wealthAt("w", 216);
		// The first check reports the wealth hidden and clears the recorded reach, so the next
		// check sees it shown.
		assertFalse(BankTitleRow.wealthShows());
		assertTrue(BankTitleRow.wealthShows());
		BankTitleRow.drawn(7, 15, 199);
		assertTrue(BankTitleRow.wealthShows());
	}
}
