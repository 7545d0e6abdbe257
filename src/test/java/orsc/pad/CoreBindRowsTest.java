/*
 * The client's "Bind to hotkey" and "Set target" rows, chosen by pad. The inventory row puts
 * the food on the first free F-key (and the row then offers to unbind it); the NPC row sets the
 * cast target, which a cast key then hits without a fight.
 */
package orsc.pad;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreBindRowsTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void theRowsBindAKeyAndSetTheCastTarget() throws IOException {
		File conf = CoreSessionTest.setUp(TMP, "key.f2 = cast:Wind Strike\n", "3 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 Right",
			"1 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 Right", "1 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 Y", "1 0 0 0 0 0 0 -",
			"CHOOSE bind to hotkey", "10 0 0 0 0 0 0 -", "1 0 0 0 0 0 0 Y", "1 0 0 0 0 0 0 -", "CHOOSE set target",
			"3 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "npc 62 122 640", "inv 33 10", "inv 35 10", "inv 3",
			"tab 1", "frames 10");
		assertTrue(out, out.contains("> menu Bind to hotkey Shark\nchat: Shark is now on F1."));
		assertTrue(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("\nkey.f1 = eat:Shark"));
		loop.run("frames 1");
		assertTrue(loop.client.menuCommon.getItemLabel(4).equals("Unbind hotkey"));

		out = loop.run("tab 0", "frames 15", "key 113");
		assertTrue(out, out.contains("> menu Set target Goblin\nquest: Target set to Goblin."));
		assertTrue(out, out.contains("> cast Wind Strike on Goblin"));
	}
}
