/*
 * The hotkey bind menu, with the controller off. An unbound F-key shows the kinds, a kind
 * lists its choices, and the pick is saved to pad.conf and told to the player; the bound key then
 * fires it, and Shift+F2's clear row takes it off again. With the controller on, the press opens
 * nothing.
 */
package orsc.pad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreBindMenuTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void anUnboundKeyOpensTheMenuAndThePickIsSaved() throws IOException {
		File conf = CoreSessionTest.setUp(TMP, "controller = off\n");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "frames 1", "key 113", "frames 1");
		assertTrue(out, out.contains("bind menu:\n  0 Bind a spell to @whi@F2\n  1 Bind a prayer to @whi@F2\n"
			+ "  2 Bind food to @whi@F2\n  3 Bind a weapon to @whi@F2\n  -1 Cancel \n"));
		out = loop.run("pick 1", "frames 1");
		assertTrue(out, out.contains("bind menu:\n  0 Bind @whi@Thick skin\n  -1 Cancel \n"));
		out = loop.run("pick 0", "frames 1");
		assertTrue(out, out.contains("quest: F2 is now Thick skin."));
		assertTrue(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("\nkey.f2 = prayer:Thick skin"));

		out = loop.run("key 113", "frames 1");
		assertTrue("a bound key fires", out.contains("> prayer Thick skin on"));
		out = loop.run("key 113 shift", "frames 1");
		assertTrue(out, out.contains("  -2 Clear F2, currently @lre@Thick skin"));
		out = loop.run("pick 4", "frames 1");
		assertTrue(out, out.contains("quest: F2 is no longer Thick skin."));
		assertTrue(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("\nkey.f2 = \n"));

		Pad.setEnabled(true);
		out = loop.run("key 114", "frames 1");
		assertFalse(out, out.contains("bind menu"));
	}
}
