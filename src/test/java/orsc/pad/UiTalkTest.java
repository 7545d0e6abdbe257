/*
 * The pad answers an NPC conversation; a reply the quest guide asks for is drawn green.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UiTalkTest extends UiSessionTest {

	@Test
	public void downThenActSendsTheSecondReply() throws Exception {
		// Four idle frames, then Down and A, each followed by one idle frame from press, then
		// three idle frames.
		HostLoop loop = start("", rest(4), press("Down"), press("A"), rest(3));
		loop.run("login Tester", "at 120 640",
			"server ~~QGUIDE~~B3|Cook's Assistant", "server ~~QGUIDE~~OWhat's wrong?", "server ~~QGUIDE~~E",
			"open dialogue - Yes please|What's wrong?|No thanks", "frames 3");
		boolean green = false;
		// Searches a 210 by 100 pixel area for pure green, and both loops stop at the first match.
		for (int x = 150; x < 360 && !green; x++) {
			for (int y = 120; y < 220 && !green; y++) green = loop.pixel(x, y) == 0x00FF00;
		}
		assertTrue("the quest guide's reply is green", green);
		// Down moves from the first of the three replies to the second, so A sends What's wrong?
		String out = loop.run("frames 6");
		assertTrue(out, out.contains("> dialogue What's wrong?"));
		assertFalse(loop.client.padDialogueOpen());
	}
}
