/*
 * On the quest list the pad moves the marker, opens the quest's guide and tracks it with X.
 */
package orsc.pad;

import orsc.HostLoop;
import orsc.extras.QuestNav;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UiQuestTabTest extends UiSessionTest {

	@Test
	public void markerGuideAndTrack() throws Exception {
		HostLoop loop = start("", rest(2), press("Down"), press("A"), press("X"), press("B"), rest(2));
		loop.run("login Tester", "at 120 640", "tab 3 1", "frames 4");
		assertEquals(1, QuestNav.padRow());
		String out = loop.run("frames 8");
		assertTrue(out, out.contains("> quest guide Cook's assistant"));
		assertTrue(out, out.contains("> command: qg track 1"));
		assertTrue(!loop.client.padQuestGuideOpen() && loop.client.padStatsSubTab() == 1);
	}
}
