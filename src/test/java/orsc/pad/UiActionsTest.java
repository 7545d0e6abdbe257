/*
 * A takes the focused NPC's first option, Y opens the option list, and a CHOOSE step picks a
 * row by its text; fishing rows without their tool are filtered out of the list.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiActionsTest extends UiSessionTest {

	@Test
	public void oneTapListAndChoose() throws Exception {
		HostLoop loop = start("", rest(3), press("RB"), press("A"), press("Y"), press("Down"), press("A"),
			press("Y"), "CHOOSE examine", rest(14), press("LB"), press("Y"), "CHOOSE bait", press("A"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "npc 62 122 640", "frames 16");
		for (String line : new String[] {"> menu Attack Goblin", "> menu Talk-to Goblin", "> menu Examine Goblin"}) {
			assertTrue(line + " in\n" + out, out.contains(line));
		}
		// Only the net is carried: the Bait row is not in the list, so CHOOSE finds nothing and A takes Net.
		out = loop.run("clear", "object 193 121 640", "inv 376", "frames 22");
		assertTrue(out, out.contains("> menu Net Fishing spot") && !out.contains("Bait"));
	}
}
