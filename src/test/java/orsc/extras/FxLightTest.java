/*
 * The day/night look, the server clock, the light pools, the carried light, figure lighting and
 * worn-rune glow, flame and lava bloom and the pools' occlusion, run from the host loop with
 * Day/night on in pad.conf. The cycle's minute comes from the server clock line.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

/**
 * Every case makes its own HostLoop after day/night is turned on once in pad.conf. Time is set
 * only by server clock lines.
 */
public class FxLightTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();

	/** The ground the host loop paints, as drawn and as graded at night. */
	static final int GROUND = 0x3a5a2a, NIGHT_GROUND = 0x121d15;

	/**
	 * The setting is written before any HostLoop exists, since the client reads it through the
	 * pad.conf property.
	 */
	@BeforeClass public static void conf() throws Exception {
		File conf = DIR.newFile("pad.conf");
		Files.write(conf.toPath(), "show.daynight = on\n".getBytes());
		System.setProperty("pad.conf", conf.getPath());
	}

	/** The server's clock line for a minute of the hour. */
	static String clock(double minute) {
		// A fixed instant is rounded down to its hour by removing the remainder modulo 3,600,000
		// ms. clock(10) then adds 10 * 60,000 = 600,000 ms.
		long hour = 1797400000000L - 1797400000000L % 3600000L;
		return "server ~~WEATHER~~" + (hour + (long) (minute * 60000));
	}

	/**
	 * A rough brightness: the plain sum of the red, green and blue channels, from 0 to 765.
	 */
	static int sum(int rgb) {
		return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
	}

	/** A logged-in client at (120, 650) at a minute, no light carried. */
	static HostLoop at(double minute) {
		HostLoop h = new HostLoop();
		// Both carried lights are put out with a remaining time of 0, so only the light a case
		// adds can brighten the player's ground.
		h.run("login Tester", "at 120 650", "server ~~LIGHT~~torch|0", "server ~~LIGHT~~lux|0", clock(minute));
		return h;
	}

	@Test public void dayNightAndAreaLooks() {
		// Minute 10 is the day look and minute 40 the night look, as the asserts below show.
		HostLoop h = at(10);
		h.run("frames 2");
		assertEquals("day leaves the scene as drawn", GROUND, h.pixel(10, 100));
		h.run(clock(40), "frames 2");
		assertEquals("night darkens and cools the scene", NIGHT_GROUND, h.pixel(10, 100));
		h.run(clock(10), "at 215 425", "frames 2");
		int wild = h.pixel(10, 100);
		assertTrue("the Wilderness by day is darker than day", sum(wild) < sum(GROUND));
		assertTrue("... but lighter than night", sum(wild) > sum(NIGHT_GROUND));
		// This compares the red-to-blue ratios by cross-multiplying, without division:
		// wild.r/wild.b > GROUND.r/GROUND.b.
		assertTrue("... and warmer (the dusk look)", (wild >> 16 & 255) * (GROUND & 255) > (GROUND >> 16 & 255) * (wild & 255));
		h.run("at 400 30", "frames 2");
		assertEquals("the Cataclysm region looks as the Wilderness", wild, h.pixel(10, 100));
		h.run("at 360 3320", "frames 2");
		// Tiles past y 3000 are underground. The two spots given have different looks: one darker
		// than night, one left stock.
		assertTrue("dark underground is darker than night", sum(h.pixel(10, 100)) < sum(NIGHT_GROUND));
		h.run("at 150 3520", "frames 2");
		assertEquals("the bright underground stays stock", GROUND, h.pixel(10, 100));
	}

	@Test public void serverClockLines() {
		HostLoop h = at(40);
		String out = h.run("frames 2");
		assertEquals(NIGHT_GROUND, h.pixel(10, 100));
		// The malformed and empty lines after clock(10) change nothing, so the scene keeps the day
		// look that minute 10 set.
		out = h.run(clock(10), "server ~~WEATHER~~not a time", "server ~~WEATHER~~", "frames 2");
		assertFalse("clock lines, even malformed ones, are hidden", out.contains("chat:"));
		assertEquals("a malformed line keeps the last time", GROUND, h.pixel(10, 100));
		// The same clock text, without "server ", is typed as the player's chat line.
		out = h.run("say " + clock(40).substring("server ".length()), "frames 2");
		assertTrue("a clock line typed as chat is shown", out.contains("chat: Tester: ~~WEATHER~~"));
		assertEquals("... and moves no clock", GROUND, h.pixel(10, 100));
		// Only the real server lines sent earlier set this.
		assertTrue(Atmosphere.heardServer());
	}

	@Test public void nightLightPools() {
		HostLoop h = at(40);
		// In order: a fire object, a guard NPC, a lava overlay (type 11) over tiles 126..129 by
		// 654..657, and object 1, which gives off no light.
		h.run("object 97 124 650", "npc 65 112 648", "overlay 126 654 129 657 11", "object 1 116 646", "frames 2");
		assertEquals("far from every light the night stays", NIGHT_GROUND, h.pixel(10, 100));
		assertTrue("the fire lights the ground beside it", sum(h.pixel(385, 165)) > sum(NIGHT_GROUND) + 20);
		assertTrue("a guard carries a light", sum(h.pixel(90, 110)) > sum(NIGHT_GROUND) + 20);
		int lava = h.pixel(440, 280);
		// Lava keeps red at 0xC8 or more and green at 0x50 or more at night.
		assertTrue("lava is not darkened", (lava >> 16 & 255) >= 0xC8 && (lava >> 8 & 255) >= 0x50);
		assertTrue("lava lights its banks", sum(h.pixel(380, 250)) > sum(NIGHT_GROUND) + 10);
		assertEquals("an unlit object is no light", NIGHT_GROUND, h.pixel(180, 66));
	}

	@Test public void carriedTorchAndLux() {
		HostLoop h = at(40);
		h.run("frames 2");
		assertEquals(NIGHT_GROUND, h.pixel(230, 160));
		// The fields after the kind are the remaining time and, as the Lux line suggests, the
		// total, here 600,000 ms each.
		String out = h.run("server ~~LIGHT~~torch|600000|600000", "frames 2");
		assertFalse("light lines are hidden", out.contains("chat:"));
		int torch = h.pixel(230, 160);
		assertTrue("a torch lights the ground round the player", sum(torch) > sum(NIGHT_GROUND) + 40);
		assertTrue("... warm", (torch >> 16 & 255) > (torch & 255) + 30);
		// A remaining field that is not a number leaves the torch as it was.
		h.run("server ~~LIGHT~~torch|5x|600000", "frames 2");
		assertTrue("a malformed line keeps it lit", sum(h.pixel(230, 160)) > sum(NIGHT_GROUND) + 40);
		h.run("server ~~LIGHT~~torch|0", "frames 2");
		assertEquals("remaining 0 puts it out", NIGHT_GROUND, h.pixel(230, 160));
		h.run("server ~~LIGHT~~lux|300000", "frames 2");
		int lux = h.pixel(230, 160);
		assertTrue("Lux without a total burns full", sum(lux) > sum(NIGHT_GROUND) + 40);
		// This reads lux.b/lux.r > 2 * torch.b/torch.r, with both sides cross-multiplied.
		assertTrue("... cooler than the torch", (lux & 255) * (torch >> 16 & 255) > (torch & 255) * (lux >> 16 & 255) * 2);
		// Lux is put out with a remaining time of 0. An unknown kind such as candle adds no light.
		h.run("server ~~LIGHT~~lux|0|300000", "server ~~LIGHT~~candle|600000", "frames 2");
		assertEquals("an unknown kind lights nothing", NIGHT_GROUND, h.pixel(230, 160));
	}

	@Test public void figureLightAndRuneGlow() {
		HostLoop h = at(40);
		h.run("npc 65 112 648", "player Ann 113 648", "player Bob 130 645", "player Robin 114 654",
			"wear 1 17 Robin", "frames 3");
		// The top and bottom of the figure next to the guard's light are one colour, so lighting
		// is applied to the figure as a whole, not per pixel.
		int top = h.pixel(88, 96), bottom = h.pixel(88, 123);
		assertEquals("a figure near a light is lit as a whole", top, bottom);
		assertTrue("... brighter than one far from it", sum(top) > sum(h.pixel(496, 50)) + 40);
		assertEquals("the ground beside the far figure is night", NIGHT_GROUND, h.pixel(480, 50));
		// Exact colours: the rune layer worn by Robin keeps more of its colour at night than the
		// figure's graded pixels next to it.
		assertEquals("a worn rune layer keeps some of its colour", 0x24366f, h.pixel(112, 250));
		assertEquals("the figure's own colour round it is graded", 0x142459, h.pixel(105, 240));
	}

	@Test public void flameAndLavaBloom() {
		HostLoop h = at(10);
		h.run("object 97 124 650", "overlay 126 654 129 657 11", "frames 2");
		assertEquals("far from flames the day is as drawn", GROUND, h.pixel(10, 100));
		int flame = h.pixel(352, 165);
		assertTrue("a flame is pulled toward its pale core", (flame >> 8 & 255) > 0x78 && (flame & 255) > 0x18);
		int halo = h.pixel(372, 160);
		assertTrue("a warm halo round it", (halo >> 16 & 255) > (GROUND >> 16 & 255) + 10);
		int lava = h.pixel(440, 280);
		assertTrue("lava brightens", (lava >> 16 & 255) > 0xC8 && (lava >> 8 & 255) > 0x50);
		int bank = h.pixel(380, 250);
		assertTrue("an orange halo over the bank", (bank >> 16 & 255) > (GROUND >> 16 & 255) + 10);
		h.run("clear", "overlay 126 654 129 657 0", "frames 2");
		assertEquals(GROUND, h.pixel(372, 160));
	}

	@Test public void aHillInFrontOfALightTakesItsGlow() {
		HostLoop h = at(40);
		h.run("object 51 118 647", "hill 118 653 8", "frames 3");
		// The count of pixels cut is read from the static field after the last frame.
		assertTrue("the live pass cut pixels", Occlusion.lastRemoved > 0);
		// The hill's top at y 90 matches its colour at y 200, away from the torch, so the torch's
		// pool does not light it.
		assertEquals("the hill's top over the torch's pool stays dark", h.pixel(208, 200), h.pixel(208, 90));
		assertTrue("the ground beside it is lit", sum(h.pixel(180, 90)) > sum(NIGHT_GROUND) + 20);
	}

	@Test public void occlusionRecordsTheScene() {
		HostLoop h = at(40);
		h.run("object 97 124 650", "object 1 116 646", "frames 3");
		assertEquals("each drawn object is one face", 2, Occlusion.lastFaces);
		// The buffer is 512 wide, so 160 + 66*512 is pixel (160, 66). surf holds a face index plus
		// one, which makes 0 mean no face, and a value of 2 here gives face 1.
		int onTree = 160 + 66 * 512, f = Occlusion.surf[onTree] - 1;
		assertEquals("its pixels are stamped with it", 1, f);
		// Each gate call is given a new light from nextLight. A result of 256 keeps the full glow
		// at that pixel and 0 cuts it.
		int light = Occlusion.nextLight();
		assertEquals("a light beside the object keeps its glow there", 256,
			Occlusion.gate(onTree, light, Occlusion.fcx[f], Occlusion.fcy[f] - 100, Occlusion.fcz[f], 400));
		light = Occlusion.nextLight();
		assertEquals("a light far from it is cut off there", 0,
			Occlusion.gate(onTree, light, Occlusion.fcx[f] + 2000, Occlusion.fcy[f], Occlusion.fcz[f], 400));
		// Pixel (10, 100) has no face stamped on it, so even the far light is let through there at
		// 256.
		assertEquals("ground no face covers keeps it", 256, Occlusion.gate(10 + 100 * 512, light, 5000, 0, 0, 400));
	}
}
