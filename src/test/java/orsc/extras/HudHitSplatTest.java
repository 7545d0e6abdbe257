/*
 * After a second of drawing the client asks for clustered splats; once the server turns them
 * on, a hit line paints its splat on the NPC it names, and a player's copy of the line paints
 * nothing.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;

import org.junit.Test;

public class HudHitSplatTest {

	@Test public void askThenSplatOnTheNpc() {
		HostLoop host = new HostLoop();
		// the goblin is drawn first, so it is NPC slot 0 with server index 100
		String out = host.run("login Tester", "at 120 640", "npc 62 121 641", "frames 55");
		assertTrue(out, out.contains("> command: hitfx on"));
		int[] at = new int[3];
		host.client.getScene().modProject(49 * 128 + 64, 0, 49 * 128 + 64, at);
		int cx = at[0], cy = at[1] - 16;

		out = host.run("server ~~HIT~~on", "say ~~HIT~~N100|0|P200|7", "frames 1");
		assertTrue(HitCluster.active());
		assertNotEquals("no splat from a chat line", 0xB01010, host.pixel(cx - 10, cy - 10));
		out = host.run("server ~~HIT~~N100|0|P200|7", "server ~~HIT~~N100|2|P201|3", "frames 1");
		assertFalse(out, out.contains("chat:"));
		assertEquals("the big melee splat on the centre", 0xB01010, host.pixel(cx - 10, cy - 10));
		// magic: an 18 px splat on a ring spot, its number in cyan
		int cyan = 0;
		for (int y = cy - 40; y < cy + 40; y++) for (int x = cx - 40; x < cx + 40; x++) if (host.pixel(x, y) == 0x66FFFF) cyan++;
		assertTrue(cyan > 0);
	}
}
