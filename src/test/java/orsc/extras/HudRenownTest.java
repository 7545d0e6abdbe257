/*
 * The client says hello until the server acknowledges; the renown value shows as a line on the
 * stats tab, a click on it opens the details pane, a click outside closes it; the value line's
 * rules.
 */
package orsc.extras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class HudRenownTest {

	@Test public void helloLineAndPane() {
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "frames 1", "server ~~REN~~H",
			"server ~~REN~~S12|0|2024-05-01:3;2024-05-02:1", "tab 3 0", "frames 45");
		assertEquals("one hello, then acknowledged", out.indexOf("> command: ren hi 1"), out.lastIndexOf("> command: ren hi 1"));
		assertFalse(out, out.contains("chat:"));
		// Renown:12 under the skills, 12 in yellow
		boolean yellow = false;
		for (int y = 181; y < 195; y++) for (int x = 360; x < 400; x++) yellow |= host.pixel(x, y) == 0xFFFF00;
		assertTrue(yellow);

		host.run("click 330 189", "frames 1");
		assertTrue(Renown.isVisible());
		assertArrayEquals(new String[] {"2024-05-02  Daily quest +1", "2024-05-01  Weekly quest +3"}, Renown.gainLines());
		host.run("click 5 5", "frames 1");
		assertFalse(Renown.isVisible());
	}

	@Test public void valueLineRules() {
		Renown.loggedIn();
		assertTrue(Renown.intercept("~~REN~~S60|1|"));
		assertEquals("clamped to 45", 45, Renown.days());
		assertTrue(Renown.intercept("~~REN~~S5||"));
		assertTrue("an empty flag is not 0", Renown.draining());
		assertEquals(0, Renown.gainLines().length);
		// a bad number changes nothing; an unknown record is ignored
		assertTrue(Renown.intercept("~~REN~~Sfive|0|2024-05-01:3"));
		assertTrue(Renown.intercept("~~REN~~Z"));
		assertEquals(5, Renown.days());
		assertTrue(Renown.draining());
		assertEquals("x  Quest +2", Renown.gainLine("x:2"));
		assertEquals("no colon stays as sent", "2024", Renown.gainLine("2024"));
		assertEquals("cut at the last colon", "12:30  Daily quest +1", Renown.gainLine("12:30:1"));
		// below zero hides the line and shuts the pane
		assertTrue(Renown.intercept("~~REN~~S-5|1|"));
		assertFalse(Renown.shown());
		assertFalse(Renown.isVisible());
	}
}
