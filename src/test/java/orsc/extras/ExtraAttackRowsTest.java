/*
 * A player's attack row by both combat levels and Wilderness depths, and the rows placed
 * beside it (here the summon order) taking its variant.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import orsc.HostLoop;
import orsc.enumerations.MenuItemAction;
import orsc.graphics.gui.Menu;

import org.junit.Test;

public class ExtraAttackRowsTest {

	/** The row of the menu with this verb, -1 when none. */
	static int row(Menu menu, String verb) {
		for (int i = 0; i < menu.getItemCount(0); i++) if (verb.equals(menu.getItemLabel(i))) return i;
		return -1;
	}

	/** Hovers the player standing on a local tile and returns the menu built for it. */
	static Menu hover(HostLoop host, int x, int z) {
		int[] at = new int[3];
		host.client.getScene().modProject(x * 128 + 64, 0, z * 128 + 64, at);
		host.run("mouse " + at[0] + " " + (at[1] - 10), "frames 1");
		return host.client.menuCommon;
	}

	@Test public void attackRowAndSummonOrderInAndOutOfTheWilderness() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 400", "player Robin 121 400 5", "server ~~SUMSTATE~~5,imp,8,10", "frames 1");
		// Wilderness level 5 each (depth 27), combats 3 and 5: within range
		Menu menu = hover(host, 49, 48);
		assertEquals(MenuItemAction.PLAYER_ATTACK_SIMILAR, menu.getItemAction(row(menu, "Attack")));
		int order = row(menu, "Command summons");
		assertEquals(MenuItemAction.SUMMON_COMMAND_PLAYER, menu.getItemAction(order));
		// out of the Wilderness the attack row and the rows beside it go low
		host.run("clear", "at 120 640", "player Robin 121 640 5", "frames 1");
		menu = hover(host, 49, 48);
		assertEquals(MenuItemAction.PLAYER_ATTACK_DIVERGENT, menu.getItemAction(row(menu, "Attack")));
		order = row(menu, "Command summons");
		assertEquals(MenuItemAction.SUMMON_COMMAND_PLAYER_LOW, menu.getItemAction(order));
		// the chosen order is sent with the player's server index
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.PrintStream console = System.out;
		System.setOut(new java.io.PrintStream(bytes, true));
		try {
			host.client.padClickMenuItem(order);
		} finally {
			System.setOut(console);
		}
		assertTrue(bytes.toString(), bytes.toString().contains("> command: summons attack player 201"));
		SummonTab.reset();
	}

	@Test public void lowRowsSortBelowWalkHere() {
		HostLoop host = new HostLoop();
		host.run("login Tester", "at 120 640", "player Robin 121 640 5", "frames 1");
		Menu menu = hover(host, 49, 48);
		// the divergent Attack row goes below the walk row with its neighbour
		assertEquals(menu.getItemCount(0) - 3, row(menu, "Walk here"));
		assertEquals(MenuItemAction.PLAYER_ATTACK_DIVERGENT, menu.getItemAction(menu.getItemCount(0) - 2));
		assertEquals(MenuItemAction.KEY_SET_TARGET_PLAYER_LOW, menu.getItemAction(menu.getItemCount(0) - 1));
		// so do the second NPC attack (a Knight, level 40, against combat 3) and its neighbour
		host.run("clear", "at 120 640", "npc 7 121 640", "frames 1");
		menu = hover(host, 49, 48);
		assertEquals(menu.getItemCount(0) - 3, row(menu, "Walk here"));
		assertEquals(MenuItemAction.NPC_ATTACK2, menu.getItemAction(row(menu, "Attack")));
		assertEquals(MenuItemAction.KEY_SET_TARGET_NPC_LOW, menu.getItemAction(menu.getItemCount(0) - 1));
		// in range the rows stay above the walk row
		host.run("clear", "at 120 400", "player Robin 121 400 5", "frames 1");
		menu = hover(host, 49, 48);
		assertTrue(row(menu, "Set target") < row(menu, "Walk here"));
		assertEquals(0, row(menu, "Attack"));
	}

	@Test public void rangeRules() {
		assertEquals(0, AttackRows.wildLevel(0));
		assertEquals(1, AttackRows.wildLevel(5));
		assertEquals(2, AttackRows.wildLevel(6));
		assertEquals(3, AttackRows.wildLevel(12));
		assertTrue(AttackRows.inRange(50, 53, 12, 18));
		assertFalse(AttackRows.inRange(50, 54, 12, 18));
		assertFalse("one side outside", AttackRows.inRange(50, 50, 0, 18));
		assertEquals(MenuItemAction.PLAYER_ATTACK_SIMILAR, AttackRows.attackRowFor(0, 90, 0, 0));
		assertEquals(MenuItemAction.PLAYER_ATTACK_DIVERGENT, AttackRows.attackRowFor(50, 50, 0, 0));
		assertEquals(MenuItemAction.KEY_SET_TARGET_NPC_LOW, AttackRows.rowBeside(MenuItemAction.NPC_ATTACK2, MenuItemAction.KEY_SET_TARGET_NPC));
		assertEquals(MenuItemAction.SUMMON_COMMAND_NPC, AttackRows.rowBeside(MenuItemAction.NPC_ATTACK1, MenuItemAction.SUMMON_COMMAND_NPC));
		assertEquals(MenuItemAction.NPC_ATTACK1, AttackRows.rowBeside(MenuItemAction.PLAYER_ATTACK_DIVERGENT, MenuItemAction.NPC_ATTACK1));
	}
}
