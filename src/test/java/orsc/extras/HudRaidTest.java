/*
 * The raid scoreboard line paints the bar across the top of the view, counts down locally
 * and goes stale; partial and malformed lines.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class HudRaidTest {

	/**
	 * Scans rows 38 to 55, x from 100 to 411, and returns at the first pixel that exactly matches
	 * rgb.
	 */
	static boolean painted(HostLoop host, int rgb) {
		for (int y = 38; y < 56; y++) for (int x = 100; x < 412; x++) if (host.pixel(x, y) == rgb) return true;
		return false;
	}

	@Test public void barCountsDownAndGoesStale() {
		RaidHud.clear();
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "server ~~RAIDHUD~~ 90 45 3 5", "frames 1");
		assertFalse(out, out.contains("chat:"));
		assertTrue("wave time in gold", painted(host, 0xFFE119));
		assertTrue("champion time in red", painted(host, 0xE6194B));
		long now = System.currentTimeMillis();
		// The line's 90 and 45 are seconds: 90 s shows as 1:30 and 45 s as 0:45.
		assertEquals("NEXT WAVE 1:30   CHAMPION 0:45", RaidHud.describe(now));
		// 2.1 s later two whole seconds have gone, so 90 − 2 = 88 reads 1:28 and 43 reads 0:43.
		assertEquals("NEXT WAVE 1:28   CHAMPION 0:43", RaidHud.describe(now + 2100));
		assertEquals("stale after 4 s", "", RaidHud.describe(now + 4100));
	}

	@Test public void hiddenCellsAndBadLines() {
		RaidHud.clear();
		long now = System.currentTimeMillis();
		// A wave field of -1 hides that cell, so only the champion cell is described.
		assertTrue(RaidHud.intercept("~~RAIDHUD~~-1 2 1 3"));
		assertEquals("CHAMPION 0:02", RaidHud.describe(now));
		// 3.9 s after a 2 s count, the time stops at zero instead of going negative.
		assertEquals("counts down to 0:00, not below", "CHAMPION 0:00", RaidHud.describe(now + 3900));
		// short or malformed: hidden, nothing changes
		assertTrue(RaidHud.intercept("~~RAIDHUD~~ 30 20"));
		assertTrue(RaidHud.intercept("~~RAIDHUD~~x 30 1 3"));
		assertTrue(RaidHud.intercept("~~RAIDHUD~~"));
		assertEquals("CHAMPION 0:02", RaidHud.describe(now));
		// With both fields at -1 there is no cell left to show.
		assertTrue(RaidHud.intercept("~~RAIDHUD~~-1 -1 1 3"));
		assertFalse("both cells hidden", RaidHud.showing(System.currentTimeMillis()));
	}
}
