/*
 * What the host loop draws on characters: Christmas hats and snow, the Sundering and Banishing
 * blooms, the dragon-hand and long-swing sprite tweaks, hairstyles, titles and overhead names. By
 * day, with Day/night and weather off.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.openrsc.client.entityhandling.EntityHandler;

import orsc.HostLoop;

/**
 * Cases share the pad.conf written once below and the client's static spell and animation
 * definitions.
 */
public class FxFiguresTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();
	/**
	 * This file is rewritten by the titles case to turn overhead names off, so it is kept as a
	 * field.
	 */
	static File conf;

	/**
	 * The flat ground colour the host loop paints. Pixels far from any effect are compared with it
	 * exactly.
	 */
	static final int GROUND = 0x3a5a2a;

	/**
	 * Overhead names are turned on in the file before any HostLoop is made, and the file is passed
	 * to the client through the pad.conf property.
	 */
	@BeforeClass public static void conf() throws Exception {
		conf = DIR.newFile("pad.conf");
		Files.write(conf.toPath(), "names.overhead = on\n".getBytes());
		System.setProperty("pad.conf", conf.getPath());
	}

	/** Pixels of one colour in a box. */
	static int count(HostLoop h, int x0, int y0, int x1, int y1, int rgb) {
		// Both corners are inclusive, so the box (155,192)-(165,218) covers 11 by 27 pixels.
		int n = 0;
		for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) if (near(h.pixel(x, y), rgb)) n++;
		return n;
	}

	/** Within a few steps per channel (snow tints the scene a little). */
	static boolean near(int a, int b) {
		// s takes 0, 8 and 16, so blue, green and red are each compared and alpha is ignored. For
		// example, 0x3a5a2a against 0x405f30 differs by 6, 5 and 6 and counts as near.
		for (int s = 0; s < 24; s += 8) if (Math.abs((a >> s & 255) - (b >> s & 255)) > 12) return false;
		return true;
	}

	@Test public void christmasHatsAndSnow() {
		HostLoop h = new HostLoop();
		// A snowing slot at the player's place.
		int biome = Weather.biome(120, 650);
		// The search starts at the slot of a fixed instant and counts up to the first slot whose
		// kind is 3, the snowing kind the later assert expects.
		long slot = Weather.slot(1797400000000L);
		while (Christmas.kind(slot, biome) != 3) slot++;
		h.run("login Tester", "at 120 650", "npc 62 116 652",
			"server ~~WEATHER~~" + (slot * Weather.SLOT_MS + 1000), "frames 1");
		assertEquals("a goblin as drawn", 0xc03030, h.pixel(160, 205));
		h.run("say ~~XMAS~~1", "frames 1");
		// The same line said as chat leaves the goblin's sprite layer 5 at -1 (no hat).
		assertEquals("Christmas typed as chat dresses nobody", -1, EntityHandler.getNpcDef(62).sprites[5]);
		// Hats are written into the shared NPC definition, so the finally block ends Christmas
		// even when an assert fails. Otherwise goblins would keep the hat.
		try {
			String out = h.run("server ~~XMAS~~1", "frames 15");
			assertFalse("the Christmas line is hidden", out.contains("chat: ~~XMAS"));
			assertEquals("goblins wear the hat", 31, EntityHandler.getNpcDef(62).sprites[5]);
			// There must be over 200 pixels near the hat red in the box around the goblin.
			assertTrue("... drawn on them", count(h, 155, 192, 165, 218, 0xD01818) > 200);
			assertEquals("it snows in a snowing slot", 3, Weather.lastKind);
			h.run("selftest");
			assertEquals("the self-test leaves the hats on", 31, EntityHandler.getNpcDef(62).sprites[5]);
		} finally {
			h.run("server ~~XMAS~~ yes", "frames 1");
		}
		assertEquals("any other word ends Christmas", -1, EntityHandler.getNpcDef(62).sprites[5]);
		assertEquals(0xc03030, h.pixel(160, 205));
	}

	@Test public void sunderingBloom() {
		HostLoop h = new HostLoop();
		h.run("login Tester", "at 120 650", "wear 4 559", "frames 3");
		// The weapon goes in slot 4. A pixel on the figure's outline is compared with its usual
		// grey (0xC6C6C8).
		int outline = h.pixel(256, 156);
		assertNotEquals("the outline is lifted", 0xC6C6C8, outline);
		assertTrue("... toward its pale blue", (outline & 255) > 0xC8 && (outline >> 8 & 255) > 0xC6);
		int beside = h.pixel(244, 156);
		// The blue channel beside the figure must rise more than 8 above the ground's.
		assertTrue("a halo beside the figure", (beside & 255) > (GROUND & 255) + 8);
		assertEquals("far pixels as drawn", GROUND, h.pixel(150, 156));
		h.run("wear 4 -1", "frames 2");
		assertEquals("no weapon, no halo", GROUND, h.pixel(244, 156));
	}

	@Test public void banishingBloomOnAWornLayer() {
		HostLoop h = new HostLoop();
		h.run("login Tester", "at 120 650", "wear 4 639", "frames 3");
		// Each channel is taken as its rise above the ground. An ember halo raises red by more
		// than 8 and by more than blue.
		int beside = h.pixel(244, 156), red = (beside >> 16) - (GROUND >> 16), blue = (beside & 255) - (GROUND & 255);
		assertTrue("an ember halo beside the figure", red > 8 && red > blue);
		assertEquals("far pixels as drawn", GROUND, h.pixel(150, 156));
	}

	@Test public void dragonHandsAndLongSwing() {
		HostLoop h = new HostLoop();
		h.run("login Tester", "at 120 650", "npc 62 116 652", "wear 1 17", "wear 4 19", "frames 1");
		// With body 17 the two-hander is drawn at x 252 and not at x 247. Body 9 below shifts it 5
		// pixels left and 12 down.
		assertEquals("a two-hander sits on the figure", 0xB8B8C0, h.pixel(252, 160));
		assertEquals("... not beside it", GROUND, h.pixel(247, 160));
		h.run("wear 1 9", "frames 1");
		assertEquals("in the dragon body's hands it moves left", 0xB8B8C0, h.pixel(247, 160));
		assertEquals("... and down", 0xB8B8C0, h.pixel(252, 172));
		h.run("fight npc 0", "frames 1");
		// The fight starts the swing, so both the body and the sword take their swing sprites and
		// x 247 is bare ground again.
		assertEquals("swinging, the body takes its swing animation", 0x902818, h.pixel(251, 160));
		assertEquals("... and the sword its own, at the swing's place", 0xB8B8C0, h.pixel(264, 160));
		assertEquals(GROUND, h.pixel(247, 160));
	}

	@Test public void hairstyles() {
		HostLoop h = new HostLoop();
		// Heads run from animation 573 (hair_crew) to 636, which is 64 entries.
		assertEquals("64 heads after the stock animations", "hair_sidetail_streaks", EntityHandler.getAnimationDef(636).getName());
		assertEquals("hair_crew", EntityHandler.getAnimationDef(573).getName());
		assertEquals("hair_lob_streaks", EntityHandler.getAnimationDef(609).getName());
		h.run("login Tester", "at 120 650", "wear 0 609", "frames 1");
		assertEquals("the head in its accent colour", 0xFF60B0, h.pixel(256, 160));
		// 578 is head 5 (578 - 573), and 5 with the high bit set is 133. Decoding 0xBF gives 573 +
		// 63 = 636.
		assertEquals("on the wire a head is its index with the high bit", 133, HairStyles.encode(578));
		assertEquals(578, HairStyles.decode((byte) 133));
		assertEquals("anything else rides through", 17, HairStyles.encode(17));
		assertEquals(17, HairStyles.decode((byte) 17));
		assertEquals("the last head", 636, HairStyles.decode((byte) 0xBF));
		// 637 is past the last head, so encode returns it unchanged.
		assertEquals("past the last head is no head", 637, HairStyles.encode(637));
	}

	@Test public void titlesAndOverheadNames() throws Exception {
		HostLoop h = new HostLoop();
		h.run("login Tester", "at 120 650", "player Robin 123 650", "title 80000010 Robin", "frames 1");
		// Yellow pixels are counted in the band above the heads, y 128..141.
		int named = count(h, 238, 128, 300, 141, 0xFFFF00);
		assertTrue("names are drawn above heads", named > 10);
		String out = h.run("title C0000002", "say hi", "mouse 328 160", "frames 1");
		assertTrue("an orange prefix title in chat", out.contains("chat: @ora@[Brave] Tester@yel@: hi"));
		assertTrue("... and orange above the head", count(h, 200, 128, 300, 141, 0xFF9040) > 10);
		// The title line is followed by a player name here, so Robin gets the suffix title shown
		// in the menu.
		assertEquals("a suffix title in the menu", "@whi@Robin [of Varrock]", h.client.menuCommon.getItemActor(0));
		out = h.run("title 8000001D", "say hi");
		assertTrue("an unknown title id is no title", out.contains("chat: Tester: hi"));
		Files.write(conf.toPath(), "names.overhead = off\n".getBytes());
		// The name setting is cached, so it is forgotten before the next frame makes the client
		// read the rewritten file.
		SubName.forgetForTest();
		h.run("frames 1");
		assertEquals("names hidden", 0, count(h, 200, 128, 360, 141, 0xFFFF00));
		SubName.toggleNames();
		// Toggling from off turns names on and writes the new value back into pad.conf.
		assertTrue("the toggle is saved", new String(Files.readAllBytes(conf.toPath())).contains("names.overhead = on"));
	}
}
