/*
 * The player-versus-player rules auto-targeting rests on (PadPvp), on the host loop's world. In
 * the Wilderness a player of your clan, or one out of combat range, is left out; one you may
 * attack is not, and close by it is an enemy. Outside the Wilderness every player is left out;
 * NPCs and ground items never are.
 */
package orsc.pad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CorePvpTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	static int index(int kind, int slot) {
		return PadTargets.indexOfKey(PadTargets.keyOfEntity(kind, slot));
	}

	@Test public void clanRangeAndWilderness() throws IOException {
		CoreSessionTest.setUp(TMP, "");
		HostLoop loop = new HostLoop();
		// At z 400 both are 27 deep: Wilderness level 5, so levels within 5 of yours (3) are in range.
		loop.run("login Tester", "clan ABC", "at 120 400", "npc 62 123 400", "ground 10 121 401",
			"player Bob 121 400 3 ABC", "player Eve 120 401 8 XYZ", "player Max 119 400 9 XYZ",
			"player Ann 124 400 3", "frames 1");
		ClientWorld w = new ClientWorld(loop.client);
		assertTrue("same clan", PadPvp.excluded(w, index(0, 1)));
		assertFalse(PadPvp.excluded(w, index(0, 2)));
		assertTrue("6 levels apart", PadPvp.excluded(w, index(0, 3)));
		assertFalse(PadPvp.excluded(w, index(0, 4)));
		assertFalse(PadPvp.excluded(w, index(1, 0)) || PadPvp.excluded(w, PadTargets.indexOfKey(PadTargets.keyOfEntity(2, 10))));
		assertTrue(PadPvp.nearEnemy(w, index(0, 2), 48, 49, 48, 48));
		assertFalse("four tiles off", PadPvp.nearEnemy(w, index(0, 4), 52, 48, 48, 48));
		assertFalse("a clan mate is no enemy", PadPvp.nearEnemy(w, index(0, 1), 49, 48, 48, 48));

		loop.run("at 120 640", "frames 1");
		assertTrue("no Wilderness, no fight", PadPvp.excluded(w, index(0, 2)));
		assertFalse(PadPvp.excluded(w, index(1, 0)));
	}
}
