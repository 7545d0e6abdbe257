/*
 * The replay script's rules: comments and blank lines are skipped, buttons join with + in any
 * case, a count of 0 still plays one frame, columns past the eighth are ignored, a newer TARGET
 * replaces one not yet taken, and the end reads as a connected pad at rest. A bad line refuses the
 * whole script and says where.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreReplayParseTest {

	@Rule public final TemporaryFolder tmp = new TemporaryFolder();

	File script(String text) throws IOException {
		File file = tmp.newFile();
		CoreSessionTest.write(file, text);
		return file;
	}

	String refusal(String text) throws IOException {
		StringBuilder why = new StringBuilder();
		assertNull(ReplaySource.open(script(text).getPath(), why));
		return why.toString();
	}

	@Test public void stepsPlayInOrder() throws IOException {
		ReplaySource r = ReplaySource.open(script("# walk\n\n  2 0.5 -1 0 0 0 0.7 a+rB extra\nTARGET goblin\n"
			+ "TARGET Man\n0 0 0 0 0 0 0 -\n").getPath(), new StringBuilder());
		PadState s = r.read();
		assertTrue(s.connected);
		assertEquals(0.5f, s.leftX, 0f);
		assertEquals(-1f, s.leftY, 0f);
		assertEquals(0.7f, s.rightTrigger, 0f);
		assertEquals(PadButton.byName("A") | PadButton.byName("RB"), s.buttons);
		r.read();
		assertFalse("a TARGET step reads as a disconnected pad", r.read().connected);
		r.read();
		assertEquals("the newer TARGET wins", "Man", r.takeTarget());
		assertNull(r.takeTarget());
		assertFalse(r.justFinished());
		r.read();
		assertTrue(r.justFinished());
		assertFalse(r.justFinished());
		s = r.read();
		assertTrue(s.connected && s.buttons == 0 && s.leftY == 0f);
	}

	@Test public void badScriptsAreRefused() throws IOException {
		assertTrue(refusal("1 0 0 0 0 0 0 A\n1 0 0 0 0 0 0 A+Q\n").startsWith("line 2: unknown button Q. Known: Up Down"));
		assertEquals("line 1 needs at least 7 columns, found 5", refusal("1 0 0 0 0\n"));
		assertTrue(refusal("1 0 0 0 0 0 zero -\n").contains(" at line 1: java.lang.NumberFormatException"));
		assertTrue(refusal("# nothing\n\n").endsWith(" has no steps in it"));
		StringBuilder why = new StringBuilder();
		assertNull(ReplaySource.open(new File(tmp.getRoot(), "none.replay").getPath(), why));
		assertTrue(why.toString(), why.toString().startsWith("no replay script at /"));
	}
}
