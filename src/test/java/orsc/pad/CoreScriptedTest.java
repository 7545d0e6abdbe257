/*
 * Scripted login and chat commands. pad.login calls the client's login at frame 150 while
 * logged out; pad.command types each command into the chat line 60 frames after entering the
 * world. Malformed settings are refused with a reason, blank commands are dropped.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreScriptedTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void theScriptLogsInAndTypesTheCommand() throws IOException {
		CoreSessionTest.setUp(TMP, "");
		System.setProperty("pad.login", "bob:se:cret");
		System.setProperty("pad.command", " ; ::bank;");
		HostLoop loop = new HostLoop();
		String out = loop.run("frames 149");
		assertTrue(out, !out.contains("> login"));
		out = loop.run("frames 1");
		assertTrue(out, out.contains("[pad] auto-login: attempt 1 as bob") && out.contains("> login bob"));

		out = loop.run("login bob", "frames 60");
		assertTrue(out, out.contains("[pad] auto-login: in the world as bob"));
		assertTrue(out, !out.contains("auto-command"));
		out = loop.run("frames 1");
		assertTrue(out, out.contains("[pad] auto-command: ::bank"));
		assertTrue(out, out.contains("> key enter: ::bank") && out.contains("> command: bank"));
	}

	@Test public void malformedSettingsAreRefused() {
		for (String bad : new String[] {"bob", ":pass", "bob:"}) {
			StringBuilder why = new StringBuilder();
			assertNull(bad, PadAutoLogin.from(bad, why));
			assertEquals("pad.login must look like user:pass", why.toString());
		}
		StringBuilder why = new StringBuilder();
		assertNull(PadAutoLogin.from("", why));
		assertNull(PadAutoCommand.from(" ; ;", why));
		assertEquals("pad.command was set but held no command", why.toString());
	}
}
