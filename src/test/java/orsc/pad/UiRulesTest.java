/*
 * The rules the pad's UI layers rest on, run on the layers themselves over the stand-in client:
 * the shop grid's steps, the bank's count list and keypad, rows that need a tool, the stats grid's
 * columns, the D-pad arms' names, the triggers and the UI hold, and the rumble's cooldown,
 * priority and cap.
 */
package orsc.pad;

import orsc.HostLoop;
import orsc.extras.BankPadName;
import orsc.extras.SkillNav;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class UiRulesTest {

	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	@BeforeClass
	public static void conf() throws Exception {
		System.setProperty("pad.conf", TMP.newFile("pad.conf").getPath());
	}

	private final PadEdges edges = new PadEdges();

	private static PadState state(int buttons) {
		return new PadState(true, 0, 0, 0, 0, 0, 0, buttons);
	}

	/** A logged-in client and its world; no frame runs. */
	private static ClientWorld world(HostLoop loop, String... lines) {
		loop.run("login Tester", "at 120 640");
		loop.run(lines);
		return new ClientWorld(loop.client);
	}

	private void press(PadBank bank, PadWorld world, int button) {
		edges.update(button);
		bank.update(world, state(button), edges);
		edges.update(0);
		bank.update(world, state(0), edges);
	}

	@Test
	public void shopStepsPassEmptyCellsAndPickTheNearestColumn() {
		boolean[] used = new boolean[PadDialog.SHOP_CELLS];
		for (int cell : new int[] {0, 2, 16, 20}) used[cell] = true;
		assertEquals(2, PadDialog.shopStep(used, 0, 1, 0));
		assertEquals(16, PadDialog.shopStep(used, 2, 1, 0));
		assertEquals(20, PadDialog.shopStep(used, 20, 1, 0));
		// Down from column 2: columns 0 and 4 of row 2 are as near, and the lower wins.
		assertEquals(16, PadDialog.shopStep(used, 10, 0, 1));
		assertEquals(2, PadDialog.shopStep(used, 2, 0, -1));
		// No step off an empty cell: the nearest used one, the lower side first.
		used[8] = true;
		assertEquals(2, PadDialog.shopStep(used, 5, 0, 0));
	}

	@Test
	public void bankCountListAndKeypad() {
		HostLoop loop = new HostLoop();
		ClientWorld world = world(loop, "bank 10 500", "bank 1 200", "open bank");
		PadBank bank = new PadBank();
		press(bank, world, PadButton.Y);
		assertEquals(Arrays.asList("1", "5", "10", "50", "100", "150", "Enter amount", "All"),
			Arrays.asList(bank.quantityRows()));
		press(bank, world, PadButton.B);
		// Bread does not stack: only the small counts, until notes are asked for.
		press(bank, world, PadButton.DPAD_RIGHT);
		press(bank, world, PadButton.Y);
		assertArrayEquals(new String[] {"1", "5", "10", "Enter amount", "All"}, bank.quantityRows());
		press(bank, world, PadButton.B);
		bank.update(world, new PadState(true, 0, 0, 0, 0, 0.8f, 0, 0), edges);
		press(bank, world, PadButton.Y);
		assertEquals(8, bank.quantityRows().length);
		// Enter amount opens the keypad; the grid's name is not published under it.
		press(bank, world, PadButton.DPAD_UP);
		press(bank, world, PadButton.DPAD_UP);
		press(bank, world, PadButton.A);
		assertTrue(bank.keypadOpen());
		assertNull(BankPadName.name());
		// No leading zero, and OK on an empty field keeps the keypad open.
		for (int b : new int[] {PadButton.DPAD_DOWN, PadButton.DPAD_DOWN, PadButton.DPAD_DOWN, PadButton.DPAD_RIGHT,
				PadButton.A, PadButton.DPAD_RIGHT, PadButton.A}) press(bank, world, b);
		assertEquals("", bank.typed());
		assertTrue(bank.keypadOpen());
		// At most nine digits; X deletes one.
		press(bank, world, PadButton.DPAD_LEFT);
		press(bank, world, PadButton.DPAD_UP);
		for (int i = 0; i < 11; i++) press(bank, world, PadButton.A);
		assertEquals("888888888", bank.typed());
		press(bank, world, PadButton.X);
		assertEquals("88888888", bank.typed());
		press(bank, world, PadButton.B);
		assertFalse(bank.keypadOpen());
		assertNotNull(BankPadName.name());
	}

	@Test
	public void presetsGreyEmptyLoadsAndAskBeforeOverwriting() {
		HostLoop loop = new HostLoop();
		ClientWorld world = world(loop, "inv 3", "open bank");
		PadBank bank = new PadBank();
		Object before = loop.client.getBank().presets[0];
		press(bank, world, PadButton.RIGHT_STICK);
		press(bank, world, PadButton.A);
		assertTrue("an empty preset's load row swallows A", bank.choosingPreset());
		press(bank, world, PadButton.DPAD_DOWN);
		press(bank, world, PadButton.DPAD_DOWN);
		press(bank, world, PadButton.A);
		Object saved = loop.client.getBank().presets[0];
		assertTrue(saved != before && !bank.choosingPreset());
		// Saving over it asks, on "No, keep it" first.
		press(bank, world, PadButton.RIGHT_STICK);
		press(bank, world, PadButton.DPAD_DOWN);
		press(bank, world, PadButton.DPAD_DOWN);
		press(bank, world, PadButton.A);
		assertEquals(0, bank.overwriting());
		assertEquals("Keep", bank.presetVerb());
		press(bank, world, PadButton.A);
		assertSame(saved, loop.client.getBank().presets[0]);
		assertFalse(bank.choosingPreset());
	}

	@Test
	public void confirmScreensAcceptAndDecline() {
		HostLoop loop = new HostLoop();
		ClientWorld world = world(loop, "open trade confirm");
		PadDialog dialog = new PadDialog();
		edges.update(PadButton.X);
		dialog.update(world, state(PadButton.X), edges);
		assertTrue(loop.client.padTradeAccepted());
		loop.run("close", "open duel confirm");
		edges.update(0);
		edges.update(PadButton.B);
		dialog.update(world, state(PadButton.B), edges);
		assertFalse(loop.client.padDuelOpen() || loop.client.padDuelConfirmOpen());
		assertEquals(PadDialog.NONE, PadDialog.kindOf(world));
	}

	@Test
	public void rowsThatNeedAToolOrAMould() {
		HostLoop loop = new HostLoop();
		ClientWorld world = world(loop, "inv 376", "inv 293");
		boolean[] keep = new boolean[4];
		assertEquals(3, PadMenu.filter(world, new String[] {"Net Fishing spot", "Bait Fishing spot",
			"Examine Fishing spot", "Ring"}, keep));
		assertArrayEquals(new boolean[] {true, false, true, true}, keep);
		// Nothing usable: every row stays.
		assertEquals(2, PadMenu.filter(world, new String[] {"Necklace", "Amulet"}, keep));
		assertTrue(keep[0] && keep[1]);

		// A conversation passes over the replies it cannot use, wrapping round.
		loop.run("open dialogue - Necklace|Ring|Amulet");
		PadTalk talk = new PadTalk();
		edges.update(0);
		talk.update(world, edges);
		assertEquals(1, talk.choice());
		edges.update(PadButton.DPAD_DOWN);
		talk.update(world, edges);
		assertEquals(1, talk.choice());
		edges.update(0);
		edges.update(PadButton.A);
		talk.update(world, edges);
		assertFalse(loop.client.padDialogueOpen());
	}

	@Test
	public void statsGridWrapsWithinAColumnAndClampsAcross() {
		HostLoop loop = new HostLoop();
		ClientWorld world = world(loop, "tab 3");
		PadSkillTab tab = new PadSkillTab();
		// Up from the top wraps to the left column's last row; Right from there lands on the last skill
		// (clamped when the right column is shorter), from where Down wraps to the right column's top.
		int n = loop.client.getSkillNamesLong().length, split = loop.client.padSkillColumnSplit();
		int[] buttons = {PadButton.DPAD_UP, PadButton.DPAD_RIGHT, PadButton.DPAD_DOWN, PadButton.DPAD_LEFT};
		int[] skills = {split - 1, n - 1, split, 0};
		for (int i = 0; i < buttons.length; i++) {
			edges.update(buttons[i]);
			assertTrue(tab.frame(world, edges, Pad.bindings()));
			edges.update(0);
			assertEquals(skills[i], SkillNav.padSkill());
		}
		edges.update(PadButton.B);
		tab.frame(world, edges, Pad.bindings());
		assertEquals(-1, SkillNav.padSkill());
	}

	@Test
	public void quickArmNamesItemsAndSaving() throws Exception {
		HostLoop loop = new HostLoop();
		ClientWorld world = world(loop);
		PadQuick quick = new PadQuick();
		quick.bind(world, new String[] {"THICK SKIN", "eat:Shark", "confuse", "Fireball"});
		assertEquals(PadQuick.PRAYER, quick.kindOf(0));
		assertEquals(PadQuick.ITEM, quick.kindOf(1));
		assertEquals("Shark", quick.label(1));
		assertEquals(PadQuick.SPELL, quick.kindOf(2));
		assertEquals(1, quick.indexOf(2));
		assertEquals(PadQuick.NONE, quick.kindOf(3));
		assertEquals(1, quick.slotHolding("EAT:shark"));
		assertEquals("DOWN is now empty (was Shark).", quick.clearSlot(1));
		assertEquals(-1, quick.slotHolding("eat:Shark"));
		String saved = new String(Files.readAllBytes(TMP.getRoot().toPath().resolve("pad.conf")), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("quick.down ="));
	}

	@Test
	public void triggersFireOnceAndTheHoldLastsSevenTicks() {
		PadRatchet ratchet = new PadRatchet();
		float[] pulls = {0.5f, 0.7f, 0.7f, 0.3f, 0.7f, 0.2f, 0.6f};
		boolean[] fires = {false, true, false, false, false, false, true};
		for (int i = 0; i < pulls.length; i++) {
			ratchet.update(new PadState(true, 0, 0, 0, 0, pulls[i], 0, 0));
			assertEquals("pull " + i, fires[i], ratchet.left());
		}
		PadUiHold hold = new PadUiHold();
		assertFalse(hold.recent(0, 50));
		hold.note(1000);
		assertTrue(hold.recent(1349, 50));
		assertFalse(hold.recent(1350, 50));
		hold.note(2000);
		hold.clear();
		assertFalse(hold.recent(2001, 50));
	}

	@Test
	public void rumbleCooldownPriorityAndCap() {
		HostLoop loop = new HostLoop();
		ClientWorld world = world(loop);
		PadRumble rumble = new PadRumble();
		PadRumbleEvent.sound("combat1a");
		rumble.update(world, null, true, 1000);
		assertNotNull(rumble.currentForTest());
		rumble.update(world, null, true, 1050);
		assertNull("40 ms and it is over", rumble.currentForTest());
		PadRumbleEvent.sound("combat1a");
		rumble.update(world, null, true, 1100);
		assertNull("inside the combat family's gap", rumble.currentForTest());
		PadRumbleEvent.sound("combat1a");
		rumble.update(world, null, true, 1130);
		assertNotNull(rumble.currentForTest());
		rumble.update(world, null, true, 2000);

		PadRumbleEvent.xp(10, 40, true);
		rumble.update(world, null, true, 3000);
		PadRumbleEvent.sound("eat");
		PadRumbleEvent.xp(8, 0, false);
		rumble.update(world, null, true, 3100);
		assertSame("a lower pattern waits", PadRumbleTable.LEVEL, rumble.currentForTest());

		// Unbroken output is cut after a second and rests 200 ms.
		PadRumbleEvent.sound("death");
		rumble.update(world, null, true, 5000);
		PadRumbleEvent.sound("death");
		rumble.update(world, null, true, 5800);
		assertTrue(rumble.lowForTest() > 0f);
		rumble.update(world, null, true, 6000);
		assertEquals(0f, rumble.lowForTest(), 0f);
		PadRumbleEvent.sound("death");
		rumble.update(world, null, true, 6100);
		assertEquals(0f, rumble.lowForTest(), 0f);
		rumble.update(world, null, true, 6250);
		assertTrue(rumble.lowForTest() > 0f);
		rumble.update(world, null, false, 6300);
		assertEquals(0f, rumble.lowForTest(), 0f);
	}
}
