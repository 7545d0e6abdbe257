/*
 * The friend list's party invite row, shown for a friend who is not in your party.
 */
package orsc.extras;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;
import orsc.graphics.gui.Menu;

import org.junit.Test;

/**
 * Each case builds its own HostLoop, so the party and friend state set in one case does not reach
 * another.
 */
public class ExtraPartyMenuTest {

	/**
	 * Hovers the pointer at screen x 330 and the given y, draws one frame so the menu is rebuilt,
	 * then scans labels 0 up to the menu's reported item count for the exact invite label.
	 */
	static boolean offersInvite(HostLoop host, int y) {
		host.run("mouse 330 " + y, "frames 1");
		Menu menu = host.client.menuCommon;
		for (int i = 0; i < menu.getItemCount(0); i++) if ("Invite to party".equals(menu.getItemLabel(i))) return true;
		return false;
	}

	@Test public void inviteRowOnlyForOutsiders() {
		HostLoop host = new HostLoop();
		// friend rows from y 58, 14 apart
		host.run("login Tester", "at 120 640", "friend Bob_Smith", "friend Alice", "tab 5", "frames 1");
		// Rows start at y 58 and are 14 high, so y 64 is row 0 (Bob_Smith, at 58..71) and y 78 is
		// row 1 (Alice, at 72..85).
		assertTrue("no party: everyone", offersInvite(host, 64));
		assertTrue(offersInvite(host, 78));
		// The party is given as ALICE, yet the Alice row loses its invite below, so the membership
		// check does not depend on letter case.
		host.run("party ALICE", "frames 1");
		assertTrue(offersInvite(host, 64));
		assertFalse("already a member", offersInvite(host, 78));
		assertEquals("Message", host.client.menuCommon.getItemLabel(0));
		// A bare "party" line leaves the party, so Alice is an outsider again and her row offers
		// the invite once more.
		host.run("party");
		assertTrue(offersInvite(host, 78));
	}

	@Test public void inviteRowPickedByRightClick() {
		HostLoop host = new HostLoop();
		String out = host.run("login Tester", "at 120 640", "friend Alice", "tab 5", "frames 1", "click 330 64 2");
		assertTrue(out, out.contains("option menu:\n  0 Message Alice\n  1 Invite to party Alice\n"));
		// the menu opens at the pointer: a title row, then rows 15 pixels high
		out = host.run("click 330 100");
		assertTrue(out, out.contains("> menu Invite to party Alice"));
	}

	@Test public void memberRules() {
		// In the third case "bob" is at index 1 but the member total is 1, so he is not counted
		// and the invite shows. With a total of 5 he is counted as a member and it does not.
		assertFalse(PartyMenu.showInvite(false, false, "bob", new String[0], 0));
		assertTrue("not in a party", PartyMenu.showInvite(true, false, "bob", new String[] {"bob"}, 1));
		assertTrue("past the total", PartyMenu.showInvite(true, true, "bob", new String[] {"al", "bob"}, 1));
		assertFalse(PartyMenu.showInvite(true, true, "bob", new String[] {"al", "bob"}, 5));
		// The key is trimmed, the underscore becomes a space and the letters are lowered. A null
		// list or a count of 0 gives no keys.
		assertArrayEquals(new String[] {"bob smith"}, PartyMenu.keys(new String[] {" Bob_Smith "}, 3));
		assertEquals(0, PartyMenu.keys(null, 2).length);
		assertEquals(0, PartyMenu.keys(new String[] {"a"}, 0).length);
		assertFalse(PartyMenu.isMember(null, new String[] {"a"}, 1));
		assertFalse(PartyMenu.isMember("a", null, 1));
	}
}
