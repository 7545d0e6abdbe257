/*
 * The hint strip names the world controls at the top of the view, the combat ones in a fight,
 * and follows the open layer.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class UiHintsTest extends UiSessionTest {

	static String strip() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < PadHints.count(); i++) s.append(PadHints.entry(i)).append('|');
		return s.toString();
	}

	@Test
	public void stripForTheWorldAndForAnOpenModal() throws Exception {
		HostLoop loop = start("", rest(10));
		loop.run("login Tester", "at 120 640", "frames 2");
		assertEquals("pad Move|RT Lock|Sel Bag|Start Teleport|", strip());
		assertNotEquals(loop.pixel(5, 300), loop.pixel(3, 27));
		loop.run("npc 62 122 640", "fight npc 0", "frames 2");
		assertEquals("pad Move|A Act|Y Options|RB Nearest|LB Any|RT Unlock|LT Catch|Sel Bag|Start Teleport|"
				+ "B Retreat|X Controlled|", strip());
		loop.run("open modal", "frames 1");
		assertEquals("A Close|", strip());
	}
}
