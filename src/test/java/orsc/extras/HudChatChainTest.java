/*
 * Every server line goes through the chat chain; control lines are hidden and acted on, the
 * same text typed by a player is shown and changes nothing, and plain lines pass.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;
import orsc.enumerations.MessageType;

import org.junit.Test;

public class HudChatChainTest {

	@Test public void controlLinesHiddenSpoofsShown() {
		RaidHud.clear();
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "say ~~RAIDHUD~~ 90 45 3 5", "say ~~HIT~~on",
			"server Welcome to the world.", "server ~~NOTOURS~~ 1", "frames 1");
		assertTrue(out, out.contains("chat: Tester: ~~RAIDHUD~~ 90 45 3 5"));
		assertTrue(out, out.contains("chat: Welcome to the world."));
		assertTrue("a prefix nobody claims is shown", out.contains("chat: ~~NOTOURS~~ 1"));
		assertEquals("", RaidHud.describe(System.currentTimeMillis()));
		assertFalse(HitCluster.active());

		out = host.run("server ~~RAIDHUD~~ 90 45 3 5", "server ~~HIT~~on", "frames 1");
		assertFalse(out, out.contains("chat:"));
		assertTrue(RaidHud.describe(System.currentTimeMillis()).startsWith("NEXT WAVE 1:"));
		assertTrue(HitCluster.active());
	}

	@Test public void everyPrefixClaimedOnlyFromTheServer() {
		String[] prefixes = {"~~POISON~~", "~~HIT~~", "~~RAIDHUD~~", "~~SUMDEF~~", "~~SUMSTATE~~", "~~HOARD~~",
			"~~GE~~", "~~REN~~", "~~FIXEDSHOP~~", "~~PORTALAURA~~", "~~ESTATE~~", "~~QGUIDE~~", "~~WEATHER~~",
			"~~XMAS~~", "~~LIGHT~~", "~~XPSPLIT~~", "~~BOT~~", "~~BOTJOB~~", "~~BOTPICK~~"};
		for (String prefix : prefixes) {
			// a malformed body is still hidden; on a chat channel the colour in front defeats the prefix
			assertFalse(prefix, GeneralExtras.intercept(prefix + "?", MessageType.CHAT));
			assertTrue(prefix, GeneralExtras.intercept(prefix + "?", MessageType.GAME));
			assertTrue(prefix, GeneralExtras.intercept(prefix + "?", MessageType.INVENTORY));
		}
		assertFalse(GeneralExtras.intercept(null, MessageType.GAME));
		assertFalse("a colour in front is not a control line", GeneralExtras.intercept("@whi@~~HIT~~on", MessageType.GAME));
	}
}
