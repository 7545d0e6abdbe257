/*
 * Select opens the inventory, the ring moves and A uses the item under it; LT pages to the
 * equipment, where A takes the worn item's row; Select closes the panel.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UiPanelTest extends UiSessionTest {

	@Test
	public void inventoryAndEquipmentByPad() throws Exception {
		HostLoop loop = start("", rest(2), press("Back"), press("Right"), rest(2), press("A"),
			press("LT"), rest(2), press("A"), press("Back"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "inv 10 50", "inv 3", "equip 7", "frames 7");
		assertEquals(1, loop.client.padUiTab());
		assertEquals(1, Pad.inventorySlot());
		out += loop.run("frames 15");
		assertTrue(out, out.contains("> menu Eat Shark"));
		assertTrue(out, out.contains("> menu Remove Large Rune Helmet"));
		assertEquals(0, loop.client.padUiTab());
	}
}
