/*
 * The pad withdraws, picks a count from the list and the keypad, deposits, sorts, banks a
 * worn item on the equipment tab and saves a preset.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiBankTest extends UiSessionTest {

	@Test
	public void bankMovesCountsSortEquipmentAndPresets() throws Exception {
		HostLoop loop = start("", rest(2), press("A"),
			press("Y"), press("Down"), press("Down"), press("Down"), press("A"),
			press("Y"), press("Up"), press("Up"), press("A"), press("A"), press("Right"), press("A"), press("X"),
			press("Down"), press("Down"), press("Down"), press("A"), press("Right"), press("A"),
			press("RB"), press("A"), press("LS"), press("A"),
			press("RT"), press("A"), press("RS"), press("Down"), press("Down"), press("A"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "inv 2 3", "equip 7", "bank 10 500", "open bank",
			"frames 70");
		for (String line : new String[] {"> bank withdraw 10 x1", "> bank withdraw 10 x50", "> bank withdraw 10 x10",
				"> bank deposit 2 x1", "> command: sortbank", "> bank unequip 0 7", "> bank preset save 0"}) {
			assertTrue(line + " in\n" + out, out.contains(line));
		}
	}
}
