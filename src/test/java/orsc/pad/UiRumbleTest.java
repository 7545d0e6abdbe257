/*
 * Game events the host reports make the pad rumble, each by its pattern; sounds without one
 * are ignored.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiRumbleTest extends UiSessionTest {

	@Test
	public void soundsHitsAndLevelsRumble() throws Exception {
		System.setProperty("pad.rumble", "1");
		HostLoop loop = start("", rest(30));
		String out = loop.run("login Tester", "at 120 640", "frames 2", "sound eat", "frames 2", "sound zzz",
			"frames 2", "hit self 3", "frames 25", "xp 10 40 up", "frames 2");
		for (String line : new String[] {"[pad] rumble eat low=0.3..0.3 high=0.0..0.0 160ms x1",
				"[pad] rumble - ignoring sound 'zzz'", "[pad] rumble hurt ", "[pad] rumble level "}) {
			assertTrue(line + " in\n" + out, out.contains(line));
		}
	}
}
