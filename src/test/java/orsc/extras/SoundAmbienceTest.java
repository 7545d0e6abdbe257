/*
 * The title track plays before login, the region's track after it, and standing on grass at
 * dusk plays both beds, grass fading into night; each heard in the WAV the audio line writes.
 */
package orsc.extras;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static orsc.extras.SoundEnhancedTest.tone;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class SoundAmbienceTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File wav;

	@BeforeClass public static void setUp() throws IOException {
		wav = SoundEnhancedTest.setUp(TMP, "sound.music = 100", "sound.ambient = 100");
		System.setProperty("atm.minute", "28");
		System.setProperty("sound.log", "1");
	}

	@Test public void titleBeforeLoginThenTheRegionTrackAndBothBedsOnGrassAtDusk() throws IOException {
		HostLoop loop = new HostLoop();
		loop.run("frames 60");
		// The byte count at this point splits the WAV into the part before login and the part
		// after it.
		long login = SoundEnhancedTest.written(wav);
		loop.run("login Tester", "at 120 640", "frames 75");
		// Each tone value reads about half the amplitude, so 0.01 means the sine peaks near 2% of
		// full scale.
		double title = tone(wav, 0, login, 494), region = tone(wav, login, -1, 392);
		double grass = tone(wav, login, -1, 219), night = tone(wav, login, -1, 877);
		String heard = "title " + title + ", Lumbridge " + region + ", grass " + grass + ", night " + night;
		assertTrue(heard, title > 0.01 && region > 0.02 && grass > 0.01 && night > 0.01);
		// The 392 Hz region tone must stay near silent before login.
		assertTrue("no Lumbridge track before login: " + tone(wav, 0, login, 392), tone(wav, 0, login, 392) < 0.005);
	}

	@Test public void aLoginInsideTheWildernessIsNoEntryAfterALogoutOutside() {
		HostLoop loop = new HostLoop();
		SoundEnhancedTest.bankLoaded(loop);
		// The player logs out at 215 445 and logs back in at 215 425, which the next step shows is
		// across the Wilderness edge, and no entry line may follow.
		String out = loop.run("login Tester", "at 215 445", "frames 10", "logout", "frames 10", "at 215 425", "login Tester", "frames 10");
		assertFalse(out, out.contains("into the Wilderness"));
		// Walking the same step while logged in must report the entry.
		out = loop.run("at 215 445", "frames 5", "at 215 425", "frames 5");
		assertTrue(out, out.contains("[sound] into the Wilderness"));
	}
}
