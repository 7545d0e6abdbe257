/*
 * The layer's own self-check suites, each run from the host loop's selftest and failing on any
 * failed check, naming it.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.junit.Test;

public class SelfTestsTest {

	/**
	 * Hands the suite a callback that tallies every check and records the name of each failed one.
	 * The tally lives in an array because a lambda cannot assign a captured local. The final
	 * assertion fails a suite that ran no checks, so an empty suite cannot pass.
	 */
	private static void suite(Consumer<BiConsumer<String, Boolean>> run) {
		List<String> failed = new ArrayList<>();
		int[] count = {0};
		run.accept((name, ok) -> {
			count[0]++;
			if (!ok) failed.add(name);
		});
		assertEquals("failed checks", new ArrayList<String>(), failed);
		org.junit.Assert.assertTrue("no checks ran", count[0] > 0);
	}

	/**
	 * Each suite runs as its own test, so one failing suite does not hide the results of the
	 * others.
	 */
	@Test public void atmosphere() { suite(Atmosphere::selfTest); }
	@Test public void weather() { suite(Weather::selfTest); }
	@Test public void poison() { suite(PoisonFx::selfTest); }
	@Test public void portalAura() { suite(PortalAura::selfTest); }
	@Test public void christmas() { suite(Christmas::selfTest); }
	@Test public void hitCluster() { suite(HitCluster::selfTest); }
	@Test public void enhancedSound() { suite(EnhancedSound::selfTest); }
	@Test public void soundSelfTest() { suite(orsc.extras.sound.SoundSelfTest::run); }
}
