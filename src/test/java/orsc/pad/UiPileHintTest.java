/*
 * With two items underfoot the strip offers Take and the Underfoot list only while the
 * focus is on the pile; with a goblin focused it offers the goblin's Act and Options, as Y would.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiPileHintTest extends UiSessionTest {

	@Test
	public void takeAndUnderfootOnlyWithTheFocusOnThePile() throws Exception {
		HostLoop loop = start("", rest(4), "TARGET goblin", rest(4), "TARGET item", rest(4));
		loop.run("login Tester", "at 120 640", "npc 62 121 640", "ground 10 120 640", "ground 16 120 640",
			"frames 9");
		String goblin = UiHintsTest.strip();
		assertTrue(goblin, goblin.contains("A Act|Y Options|") && !goblin.contains("Underfoot"));
		loop.run("frames 5");
		String pile = UiHintsTest.strip();
		assertTrue(pile, pile.contains("A Take|Y Underfoot (2)|"));
	}
}
