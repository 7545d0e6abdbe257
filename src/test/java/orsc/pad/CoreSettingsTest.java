/*
 * The controller's switches on the General settings page, clicked with the mouse: move
 * indicator style, move indicator, rumble and the controller itself. Each click flips the setting
 * and rewrites its pad.conf line in place, keeping comments, other lines and the CRLF endings.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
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

public class CoreSettingsTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	/** A click on the middle of the General list row whose label contains the text (the list starts at y 100). */
	static String click(HostLoop loop, String text) {
		int row = 0;
		while (!loop.client.padSettingsRowLabel(row).contains(text)) row++;
		int height = loop.client.getSurface().fontHeight(1) + 2;
		return "click 400 " + (100 + row * height + height / 2);
	}

	@Test public void theSwitchesFlipAndSaveInPlace() throws IOException {
		File conf = CoreSessionTest.setUp(TMP, "# mine\r\nrumble = true\r\nreach = 4\r\n");
		HostLoop loop = new HostLoop();
		loop.run("login Tester", "tab 6 1", "frames 1");
		assertTrue(Pad.enabled() && Pad.rumbleEnabled() && Pad.moveIndicatorEnabled() && !Pad.moveIndicatorSnaps());

		loop.run(click(loop, "Style - "));
		loop.run(click(loop, "Move indicator - "));
		loop.run(click(loop, "Controller rumble - "));
		String out = loop.run(click(loop, "Xbox controller - "));
		assertTrue(out, out.contains("[pad] controller off - mouse and keyboard"));
		assertFalse(Pad.enabled() || Pad.rumbleEnabled() || Pad.moveIndicatorEnabled());
		assertTrue(Pad.moveIndicatorSnaps());
		assertEquals("# mine\r\nrumble = false\r\nreach = 4\r\n\r\nmove.indicator.style = snap\r\n\r\nmove.indicator = off\r\n"
			+ "\r\ncontroller = off\r\n", new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
	}
}
