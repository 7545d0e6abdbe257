/*
 * A D-pad arm from pad.conf toggles its prayer; the host's item row opens the arm picker,
 * which saves the arm, and the arm then eats.
 */
package orsc.pad;

import orsc.HostLoop;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class UiQuickTest extends UiSessionTest {

	@Test
	public void armFiresAndPickerBindsAnItem() throws Exception {
		HostLoop loop = start("quick.up = Thick skin\ntick.ms = 50\n", rest(2), press("Up"), rest(2),
			press("Down"), press("A"), rest(20), press("Down"), rest(2));
		String out = loop.run("login Tester", "at 120 640", "stat Prayer 10", "inv 3", "frames 5");
		assertTrue(out, out.contains("> prayer Thick skin on"));
		Pad.bindItem("eat:Shark", "Shark");
		out = loop.run("frames 30");
		assertTrue(out, out.contains("quest: DOWN is now Shark."));
		assertTrue(confText().contains("quick.down = eat:Shark"));
		assertTrue(out, out.contains("> item Eat Shark"));
	}
}
