/*
 * On the magic tab the pad selects a spell, maps it to a D-pad arm, toggles a prayer, casts a
 * summon and picks a combat style; in combat X steps the style.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiSpellsTest extends UiSessionTest {

	@Test
	public void spellsPrayersSummonsAndStyles() throws Exception {
		HostLoop loop = start("", rest(2), press("Down"), press("A"), press("X"), press("Down"), press("A"),
			press("RB"), press("A"), press("Y"), press("Down"), press("A"), press("RB"), press("A"),
			rest(4), press("X"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "stat Magic 30", "stat Prayer 10",
			"inv 32 10", "inv 33 10", "inv 34 10", "inv 36 10",
			"server ~~SUMDEF~~wolf|Wolf|62|melee|5|10|14|33:2|1|20", "server ~~SUMDEF~~END",
			"tab 4", "frames 28", "tab 0", "fight npc 0", "frames 6");
		for (String line : new String[] {"> spell Confuse", "quest: DOWN is now Confuse.", "> prayer Thick skin on",
				"> combat style 1", "> command: summons cast wolf", "> combat style 2"}) {
			assertTrue(line + " in\n" + out, out.contains(line));
		}
		assertTrue(confText().contains("quick.down = Confuse"));
	}
}
