/*
 * Spells in the world. A spell armed on the magic tab is cast at the goblin with A; autocast
 * then arms it again. B puts the spell down, and autocast leaves it down.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreSpellTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void autocastReArmsAndBackPutsTheSpellDown() throws IOException {
		CoreSessionTest.setUp(TMP, "", "3 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 A", "5 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 A",
			"10 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 B", "10 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "npc 62 122 640", "inv 33 10", "inv 35 10", "tab 4",
			"frames 5", "tab 0", "frames 15");
		int cast = out.indexOf("> menu Cast Wind Strike on Goblin");
		assertTrue(out, out.indexOf("> spell Wind Strike") < cast && cast > 0);
		assertTrue("re-armed after the cast", out.indexOf("> spell Wind Strike", cast) > 0);
		assertEquals("Wind Strike", loop.client.padArmedSpell());

		out = loop.run("frames 11");
		assertTrue(out, out.contains("> spell put down"));
		assertFalse(out, out.contains("> spell Wind Strike"));
	}
}
