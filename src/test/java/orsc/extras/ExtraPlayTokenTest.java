/*
 * The login screen logs in with the play name and one-use token from the environment, read
 * when the client starts (so each case runs the host loop in its own JVM).
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtraPlayTokenTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();

	/** Runs a session script in a new host loop with these two variables; what it printed. */
	static String session(String name, String token, String... lines) throws Exception {
		File script = DIR.newFile();
		Files.write(script.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Dpad.conf=" + new File(DIR.getRoot(), "pad.conf"), "-Dsound.wav=" + new File(DIR.getRoot(), "out.wav"),
			"-cp", System.getProperty("java.class.path"), "orsc.mudclient", script.getPath());
		pb.environment().remove("RSCX_PLAY_NAME");
		pb.environment().remove("RSCX_PLAY_TOKEN");
		if (name != null) pb.environment().put("RSCX_PLAY_NAME", name);
		if (token != null) pb.environment().put("RSCX_PLAY_TOKEN", token);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test public void loginScreenUsesTheTokenOnce() throws Exception {
		String out = session(" Zed ", "abc", "frames 1", "shot " + new File(DIR.getRoot(), "a.png"), "frames 4");
		// not before the second drawn frame, then once
		assertTrue(out, out.indexOf("> shot") < out.indexOf("> login Zed (token)"));
		assertEquals(out, 1, out.split("login Zed", -1).length - 1);
	}

	@Test public void incompletePairsDoNothing() throws Exception {
		assertFalse(session("Zed", " ", "frames 3").contains("(token)"));
		assertFalse(session(null, "abc", "frames 3").contains("(token)"));
		assertFalse(session("Zed", null, "frames 3").contains("(token)"));
	}
}
