/*
 * The pad walks the stats grid, opens a skill's guide, pages its tabs and backs out to Stats.
 */
package orsc.pad;

import orsc.HostLoop;
import orsc.extras.SkillNav;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UiSkillTabTest extends UiSessionTest {

	@Test
	public void gridGuideTabsAndBack() throws Exception {
		HostLoop loop = start("", rest(2), press("Down"), press("Right"), press("A"), press("Left"), press("B"),
			rest(2));
		loop.run("login Tester", "at 120 640", "tab 3", "frames 4");
		assertEquals(1, SkillNav.padSkill());
		String out = loop.run("frames 10");
		// Right crosses to the second column, split at 10: Firemaking.
		assertTrue(out, out.contains("> skill guide Firemaking"));
		assertTrue(out, out.contains("> skill guide tab 2"));
		assertFalse(loop.client.skillGuideInterface.isVisible());
		assertEquals(3, loop.client.padUiTab());
	}
}
