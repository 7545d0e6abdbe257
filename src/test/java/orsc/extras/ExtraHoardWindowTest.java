/*
 * The crown's autoloot checklist - the list from the server's lines, the window the host draws
 * and the hoard commands its clicks send.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class ExtraHoardWindowTest {

	@Test public void checklistOpensAndItsClicksSendCommands() {
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640",
			"server ~~HOARD~~BEGIN", "server ~~HOARD~~G 2 Gems|31:1,33:0", "server ~~HOARD~~G 3 Runes|35:1",
			"server ~~HOARD~~OPEN", "frames 1",
			// grid at (14,26); 15-pixel rows: the Gems heading, then its cells
			"click 30 46", "click 200 30", "click 40 292", "click 460 292", "frames 1");
		assertFalse(out, out.contains("chat: ~~HOARD"));
		assertTrue(out, out.contains("> command: hoard t 31"));
		assertTrue(out, out.contains("> command: hoard g 2 1"));
		assertTrue(out, out.contains("> command: hoard none"));
		assertFalse("Done hides the window", HoardWindow.isVisible());
		assertEquals(0, HoardWindow.onCount());
	}

	@Test public void wheelBringsTheLastRowIntoView() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "server ~~HOARD~~BEGIN");
		// ten groups of five cells: a heading and two rows each, 30 rows, 16 shown
		for (int g = 1; g <= 10; g++) {
			host.run("server ~~HOARD~~G " + g + " Group|" + (g * 10) + ":0," + (g * 10 + 1) + ":0," + (g * 10 + 2) + ":0,"
				+ (g * 10 + 3) + ":0," + (g * 10 + 4) + ":0");
		}
		String out = host.run("server ~~HOARD~~OPEN", "frames 1", "wheel 50", "frames 1", "click 30 256");
		assertTrue(out, out.contains("> command: hoard t 104"));
	}

	@Test public void transmissionRules() {
		HoardWindow.intercept("~~HOARD~~BEGIN");
		HoardWindow.intercept("~~HOARD~~G 1 Big gems|1:1,2:1,3:0,4:1,5:1");
		// malformed pages are hidden, and the cells read before the fault stay
		assertTrue(HoardWindow.intercept("~~HOARD~~G 1 no bar"));
		assertTrue(HoardWindow.intercept("~~HOARD~~G 4 Odd|6:1,x:1"));
		assertFalse(HoardWindow.intercept("~~HOAR~~BEGIN"));
		HoardWindow.intercept("~~HOARD~~OPEN");
		assertTrue(HoardWindow.isVisible());
		// group 1: heading + two rows (4 + 1 cells); group 4: heading + one row
		assertEquals(5, HoardWindow.rowCount());
		assertEquals(5, HoardWindow.onCount());
		assertFalse("a mixed group is not all on", HoardWindow.groupAllOn(1));
		assertFalse("no cells, not all on", HoardWindow.groupAllOn(9));
		assertEquals("hoard g 1 1", HoardWindow.toggleGroup(1));
		assertTrue(HoardWindow.groupAllOn(1));
		assertEquals("hoard g 1 0", HoardWindow.toggleGroup(1));
		// G pages without a BEGIN add to the buffered list; OPEN shows it again
		HoardWindow.intercept("~~HOARD~~G 5 More|7:1");
		HoardWindow.intercept("~~HOARD~~OPEN");
		assertEquals(7, HoardWindow.rowCount());
	}
}
