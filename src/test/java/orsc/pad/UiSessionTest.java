/*
 * Shared set-up of the UI layer tests: each writes a replay script and a pad.conf into a temporary
 * folder and names them to the pad layer through its system properties before the first frame.
 * Every subclass runs in its own JVM, since the pad opens its replay once a session.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A host loop driven by a replay script, with its own pad.conf. */
public abstract class UiSessionTest {

	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	/** The pad.conf of the session. */
	static File conf;

	/** One frame with the button (or "LT"/"RT" pulled), then one at rest. */
	static String press(String button) {
		String pull = "LT".equals(button) ? "0.8 0 -" : "RT".equals(button) ? "0 0.8 -" : "0 0 " + button;
		return "1 0 0 0 0 " + pull + "\n" + rest(1);
	}

	static String rest(int frames) {
		return frames + " 0 0 0 0 0 0 -";
	}

	/** Writes the conf and the replay, names them to the pad and makes a client. */
	static HostLoop start(String settings, String... replay) throws IOException {
		File script = TMP.newFile();
		conf = TMP.newFile();
		Files.write(script.toPath(), Arrays.asList(replay));
		Files.write(conf.toPath(), settings.getBytes(StandardCharsets.UTF_8));
		System.setProperty("pad.replay", script.getPath());
		System.setProperty("pad.conf", conf.getPath());
		return new HostLoop();
	}

	/** The pad.conf as it stands. */
	static String confText() throws IOException {
		return new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
	}
}
