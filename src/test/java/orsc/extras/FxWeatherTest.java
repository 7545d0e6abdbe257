/*
 * Weather from the host loop, with the Weather row on in pad.conf and rain forced: the tint and
 * streaks, and the rain cover of a roofed area the player stands in.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class FxWeatherTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();

	static final int GROUND = 0x3a5a2a;

	@BeforeClass public static void conf() throws Exception {
		File conf = DIR.newFile("pad.conf");
		Files.write(conf.toPath(), "show.weather = on\n".getBytes());
		System.setProperty("pad.conf", conf.getPath());
		System.setProperty("atm.weather", "rain");
	}

	/**
	 * Rain streaks over ten frames in a box: pixels well lighter than the ground, the player and
	 * his name left out.
	 */
	static int streaks(HostLoop h, int[]... boxes) {
		int n = 0;
		for (int f = 0; f < 10; f++) {
			h.run("frames 1");
			for (int[] b : boxes) {
				for (int y = b[1]; y <= b[3]; y++) {
					for (int x = b[0]; x <= b[2]; x++) {
						if ((h.pixel(x, y) >> 8 & 255) > (GROUND >> 8 & 255) + 12 && !(x >= 230 && x <= 290 && y >= 120 && y <= 180)) n++;
					}
				}
			}
		}
		return n;
	}

	@Test public void rainAndRainCover() {
		HostLoop h = new HostLoop();
		h.run("login Tester", "at 120 650", "frames 60");
		assertEquals("rain", 1, Weather.lastKind);
		int ground = 0;
		for (int y = 40; y < 330; y++) for (int x = 0; x < 512; x++) if (h.pixel(x, y) == GROUND) ground++;
		assertEquals("rain tints the whole scene", 0, ground);
		assertTrue("streaks fall round the player", streaks(h, new int[] {175, 90, 355, 270}) > 20);
		h.run("roof 116 646 124 654", "frames 30");
		assertEquals("indoors", 1.0, Weather.indoor(), 1e-9);
		assertEquals("no rain falls under the roof", 0, streaks(h, new int[] {175, 90, 355, 270}));
		assertTrue("... but it does outside", streaks(h, new int[] {380, 40, 511, 330}, new int[] {0, 40, 140, 330}) > 20);
	}
}
