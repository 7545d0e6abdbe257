/*
 * The poison overlay and status line, the portal aura and portal lighting, and the frame stats and
 * screenshots, run from the host loop with perf.log, perf.shot and aura.shot set.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

/**
 * Each test builds its own HostLoop, but all of them share the system properties set once in
 * properties() and the static state of PoisonFx and PortalAura, so a test that changes that state
 * has to put it back.
 */
public class FxOverlayTest {

	/**
	 * Holds the empty pad.conf and the perf and aura screenshot folders; JUnit deletes it after
	 * the class.
	 */
	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();

	static final int GROUND = 0x3a5a2a;

	@BeforeClass public static void properties() throws Exception {
		System.setProperty("pad.conf", DIR.newFile("pad.conf").getPath());
		System.setProperty("perf.log", "1");
		System.setProperty("perf.shot", new File(DIR.getRoot(), "perf").getPath());
		System.setProperty("perf.shot.count", "1");
		System.setProperty("aura.shot", new File(DIR.getRoot(), "aura").getPath());
		System.setProperty("aura.shot.count", "1");
	}

	/**
	 * True when green beats red by more than 40 and the ground's green by more than 20. For
	 * example, 0x3a8a2a gives 138 > 58 + 40 and 138 > 90 + 20, so it is true, while GROUND itself
	 * gives 90 > 98, which is false.
	 */
	static boolean green(int rgb) {
		return (rgb >> 8 & 255) > (rgb >> 16 & 255) + 40 && (rgb >> 8 & 255) > (GROUND >> 8 & 255) + 20;
	}

	@Test public void poisonOverlayAndStatusLine() {
		HostLoop h = new HostLoop();
		h.run("login Tester", "at 120 650", "frames 1");
		assertEquals(GROUND, h.pixel(1, 167));
		assertEquals("no status line unpoisoned", GROUND, h.pixel(12, 309));
		// run returns everything printed, so the absence of a "chat:" line shows the server line
		// was consumed rather than shown.
		String out = h.run("server ~~POISON~~3", "frames 10");
		assertFalse("the poison line is hidden", out.contains("chat:"));
		assertTrue("the edges turn green", green(h.pixel(1, 167)));
		assertEquals("the centre stays", GROUND, h.pixel(256, 100));
		assertTrue("a status line with its skull", (h.pixel(12, 309) >> 8 & 255) > 200);
		h.run("server ~~POISON~~-2", "frames 70");
		assertEquals("a count below 0 cures", 0, PoisonFx.stacks());
		assertEquals("cured: not a pixel left", GROUND, h.pixel(1, 167));
		assertEquals(GROUND, h.pixel(12, 309));
		// 9 is clamped to 5; the malformed "x" body and the chat copy through "say" both leave the
		// count at 5.
		h.run("server ~~POISON~~9", "server ~~POISON~~x", "say ~~POISON~~0");
		assertEquals("counts clamp to 5, a malformed or chat line keeps them", 5, PoisonFx.stacks());
		// Resets the static stack count so tests run after this one start unpoisoned.
		h.run("server ~~POISON~~0");
	}

	@Test public void portalAuraAndLighting() {
		HostLoop h = new HostLoop();
		String out = h.run("login Tester", "at 120 650", "object 1301 124 650", "object 5 116 650",
			"server ~~PORTALAURA~~124,650,2 bad 1,2,9", "frames 3");
		assertFalse("aura lines are hidden", out.contains("chat:"));
		assertEquals("a named portal takes its face", 2, PortalAura.faceOf(1301, 124, 650));
		// The aura line's "bad" token and its out-of-range face 9 are both ignored, so faceOf
		// falls back to (x·31 + y·17) % 4, which is 65 % 4 = 1.
		assertEquals("a face out of range is skipped", (1 * 31 + 2 * 17) % 4, PortalAura.faceOf(1301, 1, 2));
		assertEquals("the tutorial portal always pulses", 3, PortalAura.faceOf(1429, 124, 650));
		assertEquals("a glowing ground patch under the portal", 1,
			h.client.getScene().models.size());
		// The patch model's face count must equal 69 landscape tiles times 16 faces, which is
		// 1104.
		assertEquals("... laid over the landscape's tiles round it, 16 faces a tile", 69 * 16,
			h.client.getScene().models.get(0).faceHead);
		int particles = 0;
		// Scans a box to the right of the centred player, where the portal stands four tiles east,
		// for pixels with blue above 240 and at least 30 over red.
		for (int y = 100; y < 240; y++) {
			for (int x = 280; x < 430; x++) {
				int p = h.pixel(x, y);
				// The particles are brighter than the glowing patch under them.
				if ((p & 255) > 240 && (p & 255) > (p >> 16 & 255) + 30) particles++;
			}
		}
		assertTrue("blue particles round it", particles > 20);
		// Instance 0 is the 1301 portal placed first and instance 1 is object 5.
		assertEquals("the portal model is lit bright", 62, h.client.getGameObjectInstanceModel(0).vertDiffuseLight[0]);
		assertEquals("other models are not", 0, h.client.getGameObjectInstanceModel(1).vertDiffuseLight[0]);
		h.run("clear", "frames 1");
		assertEquals("gone with the portal", 0,
			h.client.getScene().models.size());
	}

	@Test public void frameStatsAndScreenshots() {
		HostLoop h = new HostLoop();
		String out = h.run("login Tester", "at 120 650", "object 1302 124 650", "frames 110");
		// (?s) lets . span newlines, so the FramePerf line can sit anywhere in the output.
		assertTrue("a frame-rate line every two seconds", out.matches("(?s).*FramePerf: [0-9.]+ fps, slowest \\d+ ms, "
			+ "polygons \\d+ avg \\d+ max, \\d+ models, at 120,650, camera 0.*"));
		assertTrue("a perf screenshot", new File(DIR.getRoot(), "perf/perf-00.png").length() > 0);
		assertFalse("only as many as asked for", new File(DIR.getRoot(), "perf/perf-01.png").exists());
		assertTrue("a portal screenshot", new File(DIR.getRoot(), "aura/aura-00.png").length() > 0);
	}
}
