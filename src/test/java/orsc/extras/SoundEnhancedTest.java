/*
 * In Enhanced mode a stock sound from the host plays the pack's sound in its place, and a key
 * the pack does not map stays stock. Also holds the helpers the other sound tests share: the tone
 * meter that reads the WAV the audio line writes, and the wait for the sound map.
 */
package orsc.extras;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class SoundEnhancedTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File wav;

	@BeforeClass public static void setUp() throws IOException {
		wav = setUp(TMP, "sound.music = 0", "sound.ambient = 0");
	}

	@Test public void aStockSoundPlaysThePacksSoundInstead() throws IOException {
		HostLoop loop = new HostLoop();
		bankLoaded(loop);
		String out = loop.run("sound opendoor", "frames 40", "sound victory");
		assertFalse(out, out.contains("> sound opendoor"));
		assertTrue("a key the pack does not map plays stock", out.contains("> sound victory"));
		assertTrue("the door's 440 Hz in the WAV", tone(wav, 0, -1, 440) > 0.05);
	}

	/**
	 * Writes a pad.conf in Enhanced mode with the extra lines, points pad.conf and sound.wav into
	 * the folder, and returns the WAV file.
	 */
	static File setUp(TemporaryFolder tmp, String... conf) throws IOException {
		File file = tmp.newFile("pad.conf");
		Files.write(file.toPath(), ("sound.mode = enhanced\n" + String.join("\n", conf) + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("pad.conf", file.getPath());
		File out = new File(tmp.getRoot(), "out.wav");
		System.setProperty("sound.wav", out.getPath());
		return out;
	}

	/** Runs frames until the loader has published the sound map (at most 5 s). */
	static void bankLoaded(HostLoop loop) {
		for (int i = 0; i < 250 && EnhancedSound.bank().size() == 0; i++) loop.run("frames 1");
	}

	/** Everything printed from now on, by any thread, still echoed to the console. */
	static ByteArrayOutputStream captureOut() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override public synchronized void write(int b) {
				all.write(b);
				console.write(b);
			}
		}, true, StandardCharsets.UTF_8));
		return all;
	}

	/** Bytes of sound the WAV holds so far. */
	static long written(File wav) {
		return wav.exists() ? wav.length() - 44 : 0;
	}

	/**
	 * The loudest 0.1 s of a tone in the WAV's sound bytes from..to (to -1: the end), as about half
	 * the tone's amplitude (a full-scale sine reads 0.5).
	 */
	static double tone(File wav, long from, long to, double hz) throws IOException {
		byte[] b = Files.readAllBytes(wav.toPath());
		int n = 4410;
		long end = to < 0 ? b.length : Math.min(b.length, 44 + to);
		double k = 2 * Math.cos(2 * Math.PI * hz / 44100), best = 0;
		for (long at = 44 + from / 4 * 4; at + 4L * n <= end; at += 2L * n) {
			double s1 = 0, s2 = 0;
			for (int i = 0; i < n; i++) {
				int p = (int) at + 4 * i;
				double x = ((short) (b[p] & 0xFF | b[p + 1] << 8) + (short) (b[p + 2] & 0xFF | b[p + 3] << 8)) / 65536.0;
				double s0 = x + k * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			best = Math.max(best, Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - k * s1 * s2)) / n);
		}
		return best;
	}
}
