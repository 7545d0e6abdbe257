/*
 * The pad walks the General settings rows, presses one, pages to the Bot tab and back, and
 * switches the controller off, which leaves no General row marked.
 */
package orsc.pad;

import orsc.HostLoop;
import orsc.extras.SettingsNav;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UiSettingsTest extends UiSessionTest {

	@Test
	public void rowsPagesAndControllerOff() throws Exception {
		HostLoop loop = start("controller = on\n", rest(2), press("Down"), press("Up"), press("A"), press("Right"),
			rest(2), press("Left"), press("Down"), press("Down"), press("Down"), press("Down"), press("Down"),
			press("A"), rest(3));
		String out = loop.run("login Tester", "at 120 640", "tab 6 1", "frames 9");
		assertTrue(out, out.contains("> sound effects off"));
		assertEquals(3, loop.client.botSettingTab());
		loop.run("frames 15");
		assertEquals(5, SettingsNav.padRow());
		loop.run("frames 5");
		assertTrue(confText().contains("controller = off"));
		assertEquals(-1, SettingsNav.padRow());
	}
}
