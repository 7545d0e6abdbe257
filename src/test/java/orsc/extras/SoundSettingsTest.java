/*
 * The sound rows of the GFX+ settings tab, clicked with the mouse from the host loop: the mode
 * row switches RSC and Enhanced and shows the four volume rows, which read pad.conf's sound.* keys
 * and step by ten; both are saved to pad.conf, and leaving Enhanced fades out what plays.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;
import orsc.extras.sound.Mixer;

public class SoundSettingsTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File conf;

	@BeforeClass public static void setUp() throws IOException {
		SoundEnhancedTest.setUp(TMP);
		conf = new File(System.getProperty("pad.conf"));
		Files.write(conf.toPath(), "sound.mode = rsc\nsound.effects = loud\nsound.music = 45\nsound.combat = 140\n"
			.getBytes(StandardCharsets.UTF_8));
	}

	@Test public void theGfxTabRowsSwitchTheModeAndStepTheVolumes() throws IOException {
		HostLoop loop = new HostLoop();
		loop.run("login Tester", "at 120 640", "tab 6 4", "frames 1");
		assertEquals("RSC: no volume rows", 11, GfxTab.rowCount());

		loop.run(click(loop, EnhancedSound.ID_MODE, 1));
		assertTrue(conf(), conf().contains("sound.mode = enhanced"));
		assertEquals(15, GfxTab.rowCount());
		assertTrue("a nonsense volume reads as the default", label(EnhancedSound.ID_EFFECTS).endsWith("@70%"));
		assertTrue("a volume is rounded down to tens", label(EnhancedSound.ID_MUSIC).endsWith("@40%"));
		assertTrue("a volume over 100 is 100", label(EnhancedSound.ID_COMBAT).endsWith("@100%"));

		loop.run(click(loop, EnhancedSound.ID_EFFECTS, 2));
		assertTrue(conf(), conf().contains("sound.effects = 60"));
		assertTrue(label(EnhancedSound.ID_EFFECTS).endsWith("@60%"));

		loop.run("frames 30");
		assertTrue("music and the grass bed play", Mixer.liveVoices() > 0);
		loop.run(click(loop, EnhancedSound.ID_MODE, 1), "frames 40");
		assertTrue(conf(), conf().contains("sound.mode = rsc"));
		assertEquals(11, GfxTab.rowCount());
		assertEquals("leaving Enhanced fades every voice out", 0, Mixer.liveVoices());
	}

	/** A click on the middle of the settings list row that holds the id (the list starts at y 100). */
	static String click(HostLoop loop, int id, int button) {
		int row = 0;
		while (GfxTab.rowId(row) != id) row++;
		int height = loop.client.getSurface().fontHeight(1) + 2;
		return "click 400 " + (100 + row * height + height / 2) + " " + button;
	}

	static String label(int id) {
		int row = 0;
		while (GfxTab.rowId(row) != id) row++;
		return GfxTab.rowLabel(row);
	}

	static String conf() throws IOException {
		return new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
	}
}
