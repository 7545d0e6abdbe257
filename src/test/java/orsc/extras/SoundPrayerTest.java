/*
 * A prayer switched on plays the pack's prayeron sound, switched off the stock prayeroff the
 * pack leaves unmapped; off members worlds a toggle makes no sound at all.
 */
package orsc.extras;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static orsc.extras.SoundEnhancedTest.tone;
import static orsc.extras.SoundEnhancedTest.written;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.Config;
import orsc.HostLoop;

/**
 * Checks prayer sounds on a members world and again with MEMBER_WORLD off.
 */
public class SoundPrayerTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File wav;

	@BeforeClass public static void setUp() throws IOException {
		// Music and ambient are off so that only the prayer's tone lands in the WAV.
		wav = SoundEnhancedTest.setUp(TMP, "sound.music = 0", "sound.ambient = 0");
	}

	@Test public void aPrayerClicksOnAndOff() throws IOException {
		HostLoop loop = new HostLoop();
		SoundEnhancedTest.bankLoaded(loop);
		long at = written(wav);
		String out = loop.run("login Tester", "stat Prayer 10", "prayer 0", "frames 20");
		// The pack maps prayeron, so the toggle prints the prayer line but no stock sound line.
		assertTrue(out, out.contains("> prayer Thick skin on") && !out.contains("> sound prayeron"));
		assertTrue("prayer.ogg's 587 Hz", tone(wav, at, -1, 587) > 0.05);
		out = loop.run("prayer 0");
		// The second toggle turns the prayer off. prayeroff is unmapped in the pack, so the stock
		// line prints.
		assertTrue(out, out.contains("> sound prayeroff"));
	}

	@Test public void offMembersWorldsAPrayerMakesNoSound() throws IOException {
		HostLoop loop = new HostLoop();
		SoundEnhancedTest.bankLoaded(loop);
		// MEMBER_WORLD is static and shared, so the finally block puts it back for later tests.
		Config.MEMBER_WORLD = false;
		try {
			String out = loop.run("login Tester", "stat Prayer 10", "frames 20");
			// The offset is taken after login so that only the two toggles are checked.
			long at = written(wav);
			out = loop.run("prayer 0", "prayer 0", "frames 20");
			assertTrue(out, out.contains("> prayer Thick skin off") && !out.contains("> sound"));
			// The exists() guard lets the check pass when no audio was ever written.
			assertFalse("no prayer.ogg", wav.exists() && tone(wav, at, -1, 587) > 0.02);
		} finally {
			Config.MEMBER_WORLD = true;
		}
	}
}
