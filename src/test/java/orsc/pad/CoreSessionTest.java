/*
 * The controller session from the host loop. With "controller = off" in pad.conf the layer
 * opens nothing; once on, the replay named by pad.replay is opened on the first frame and drives
 * the pad, with the reach from pad.conf.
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

public class CoreSessionTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	/** Writes pad.conf and, when given, the replay lines, and points the layer at both. */
	static File setUp(TemporaryFolder tmp, String conf, String... replay) throws IOException {
		File file = tmp.newFile("pad.conf");
		write(file, conf);
		System.setProperty("pad.conf", file.getPath());
		if (replay.length > 0) {
			File script = tmp.newFile("run.replay");
			write(script, String.join("\n", replay) + "\n");
			System.setProperty("pad.replay", script.getPath());
		}
		return file;
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test public void theConfSwitchesTheSessionAndAReplayDrivesIt() throws IOException {
		File conf = setUp(TMP, "controller = off\n", "5 0 1 0 0 0 0 -", "2 0 0 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "frames 3");
		assertFalse("off: no source is opened", out.contains("[pad]"));
		assertFalse(PadPointer.owned());

		write(conf, "controller = on\nreach = 3\n");
		Pad.forgetEnabledForTest();
		out = loop.run("frames 10");
		assertTrue(out, out.contains("[pad] input from replay step 1/2 "));
		assertTrue(out, out.contains("[pad] controller is live: replay step 1/2 "));
		assertTrue("the stick walks as far as pad.conf's reach", out.contains("> walk 48,48 -> 48,51"));
		assertTrue(out, out.contains("[pad] replay script finished"));
		assertTrue(Pad.connected());
	}
}
