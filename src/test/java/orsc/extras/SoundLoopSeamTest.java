/*
 * An ambience loop plays on through its seams. The grass bed (a steady 2 s tone) loops three
 * times at noon; no 5 ms of the WAV after its fade-in falls quiet, as a decoded tail past the
 * stream's last granule position would make it at every seam.
 */
package orsc.extras;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class SoundLoopSeamTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File wav;

	@BeforeClass public static void setUp() throws IOException {
		wav = SoundEnhancedTest.setUp(TMP, "sound.music = 0", "sound.ambient = 100");
		System.setProperty("atm.minute", "10");
	}

	@Test public void theGrassLoopHasNoGapAtItsSeams() throws IOException {
		HostLoop loop = new HostLoop();
		loop.run("login Tester", "at 120 640", "frames 100");
		long from = SoundEnhancedTest.written(wav);
		loop.run("frames 300");
		byte[] b = Files.readAllBytes(wav.toPath());
		double quietest = Double.MAX_VALUE, loudest = 0;
		for (long at = 44 + from / 4 * 4; at + 4 * 220 <= b.length; at += 4 * 110) {
			double sum = 0;
			for (int i = 0; i < 220; i++) {
				int p = (int) at + 4 * i;
				double x = (short) (b[p] & 0xFF | b[p + 1] << 8) / 32768.0;
				sum += x * x;
			}
			double rms = Math.sqrt(sum / 220);
			quietest = Math.min(quietest, rms);
			loudest = Math.max(loudest, rms);
		}
		assertTrue("quietest 5 ms " + quietest + " of loudest " + loudest, loudest > 0.01 && quietest > loudest / 2);
	}
}
