/*
 * The GFX+ settings tab drawn on settings sub-tab 4, its clicks flipping the effect switches,
 * and the pad's row mark.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;
import orsc.graphics.gui.Panel;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtraGfxTabTest {

	@ClassRule public static final TemporaryFolder DIR = new TemporaryFolder();

	@Test public void tabRowsFlipTheirSwitches() throws Exception {
		System.setProperty("pad.conf", DIR.newFile("pad.conf").getPath());
		HostLoop host = new HostLoop();
		Panel panel = host.client.botSettingsPanel();
		int list = host.client.botSettingsControl();
		host.run("login Tester", "at 120 640", "tab 6 4", "frames 1");
		assertEquals("@yel@Graphics", panel.getControlListString(list, 0));
		assertEquals(807, panel.getControlSelectedListInt(list, 2));
		String weather = panel.getControlListString(list, 2);
		// row 2 (Weather) at y 128..141; a right click on it does nothing
		host.run("click 330 134 2", "frames 1");
		assertEquals(weather, panel.getControlListString(list, 2));
		host.run("click 330 134", "frames 1");
		assertNotEquals(weather, panel.getControlListString(list, 2));
		GfxTab.setPadRow(2);
		host.run("frames 1");
		assertTrue(panel.getControlListString(list, 2).endsWith(" @cya@<"));
		assertEquals(1, panel.getControlListString(list, 2).split("@cya@<", -1).length - 1);
		GfxTab.setPadRow(-1);
	}
}
