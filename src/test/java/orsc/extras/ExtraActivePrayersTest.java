/*
 * The names of the lit prayers on the host's prayer HUD.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import orsc.HostLoop;

import org.junit.Test;

public class ExtraActivePrayersTest {

	/**
	 * Looks in the HUD area, x 8 to 199 and y 290 to 333, for any pixel in ActivePrayers.COLOUR,
	 * which appears only when a prayer name is drawn.
	 */
	static boolean green(HostLoop host) {
		for (int y = 290; y < 334; y++) for (int x = 8; x < 200; x++) if (host.pixel(x, y) == ActivePrayers.COLOUR) return true;
		return false;
	}

	@Test public void litPrayersAreNamedOnTheHud() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "stat Prayer 40", "frames 1");
		assertFalse(green(host));
		// A Prayer level of 40 is set first so both prayers can be switched on; sending the same
		// two commands again toggles them back off.
		host.run("prayer 0", "prayer 2", "frames 1");
		assertTrue(green(host));
		host.run("prayer 0", "prayer 2", "frames 1");
		assertFalse(green(host));
	}

	@Test public void namesRules() {
		// names() keeps a name only where the flag is on, the index exists in both arrays and the
		// name is not empty or null: index 0 gives "a", 1 is off, 2 gives "c", 3 is empty and 4
		// has no name.
		boolean[] on = {true, false, true, true, true};
		assertEquals(Arrays.asList("a", "c"), ActivePrayers.names(on, new String[] {"a", "b", "c", ""}));
		assertEquals(Arrays.asList("a"), ActivePrayers.names(on, new String[] {"a", "b", null}));
		assertEquals(0, ActivePrayers.names(null, new String[] {"a"}).size());
		// The one-argument names() reads the loaded prayer definitions, which need the client
		// started; index 199 lies past them.
		orsc.mudclient.start();
		boolean[] past = new boolean[200];
		past[1] = past[199] = true;
		assertEquals("a prayer without a definition is skipped", Arrays.asList("Burst of strength"), ActivePrayers.names(past));
		assertEquals(0, ActivePrayers.names((boolean[]) null).size());
	}
}
