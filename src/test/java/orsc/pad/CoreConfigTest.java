/*
 * pad.conf values the controller cannot use are reported once at the start, each keeping its
 * default (the walk still goes the default reach), while the good ones are taken.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreConfigTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void badValuesAreReportedAndKeepTheirDefaults() throws IOException {
		CoreSessionTest.setUp(TMP, "act = Q\nreach = 12\ntick.ms = fast\nautocast = maybe\noptions = x\n",
			"3 0 1 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "frames 3");
		assertTrue(out, out.contains("[pad] pad.conf: act: unknown button 'Q'. Known: Up Down Left Right Start Back LS RS"
			+ " LB RB A B X Y. Keeping default. reach: 12 is outside 1..10. Keeping default. tick.ms: 'fast' is not a"
			+ " whole number. Keeping default. autocast: 'maybe' is not true or false. Keeping default. \n"));
		assertTrue(out, out.contains("> walk 48,48 -> 48,53"));
		assertEquals(PadButton.byName("A"), Pad.bindings().act());
		assertEquals(PadButton.byName("X"), Pad.bindings().options());
		assertTrue(Pad.bindings().autocast());
	}
}
