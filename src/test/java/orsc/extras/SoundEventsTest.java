/*
 * Event sounds from the host loop - a server line matching a chat cue, a spell, wielding an
 * item, a creature's swing and death - each heard in the WAV or named by the log; and the rules for
 * chat cues, creature families, the plain spell sound and a click before login.
 */
package orsc.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static orsc.extras.SoundEnhancedTest.tone;
import static orsc.extras.SoundEnhancedTest.written;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

/**
 * One WAV capture and one property set serve both sound tests, because setUp runs once for the
 * class. Each check therefore reads the tone only from the byte count written taken just before
 * its own step.
 */
public class SoundEventsTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File wav;

	@BeforeClass public static void setUp() throws IOException {
		// Music and ambient are set to zero while effects and combat stay at full. The WAV then
		// carries little besides the event sounds whose tones are checked.
		wav = SoundEnhancedTest.setUp(TMP, "sound.music = 0", "sound.ambient = 0", "sound.effects = 100", "sound.combat = 100");
		// Set after setUp, this property makes the loop print the "[sound] ... -> ..." lines that
		// the asserts search for.
		System.setProperty("sound.log", "1");
	}

	@Test public void chatCueSpellEquipSwingAndDeathPlayTheirSounds() throws IOException {
		HostLoop loop = new HostLoop();
		SoundEnhancedTest.bankLoaded(loop);
		// The goblin (npc 62) stands at 122,640 and the player at 120,640, two tiles apart. Those
		// two tiles reappear as "at 2.0 tiles" in the death line below.
		loop.run("login Tester", "at 120 640", "npc 62 122 640", "frames 5");

		long at = written(wav);
		String out = loop.run("server You swing your bronze axe at the tree...", "frames 25");
		assertTrue(out, out.contains("-> world.chop chop.ogg") && out.contains("chat: You swing"));
		assertTrue("chop.ogg's 523 Hz", tone(wav, at, -1, 523) > 0.05);

		at = written(wav);
		// A click issued together with "equip 7" must be routed to equip.helmet. The stock ">
		// sound click" line must then be absent.
		out = loop.run("sound click", "equip 7", "frames 25");
		assertTrue(out, out.contains("[sound] click -> equip.helmet equip.ogg") && !out.contains("> sound click"));
		assertTrue("equip.ogg's 660 Hz", tone(wav, at, -1, 660) > 0.05);

		at = written(wav);
		// With spell 0 cast first, spellok resolves to spellok.air. So the stock spellok line must
		// not print.
		out = loop.run("spell 0", "sound spellok", "frames 25");
		assertFalse("Wind Strike plays spellok.air", out.contains("> sound spellok"));
		assertTrue("spell.ogg's 784 Hz", tone(wav, at, -1, 784) > 0.05);

		out = loop.run("fight npc 0");
		// The swing sound only comes by chance, so twenty tries are made. At 40% a swing, the odds
		// of none in twenty are 0.6^20, about 0.00004.
		for (int i = 0; i < 20; i++) out += loop.run("sound combat1a");
		assertTrue("a swing at a 40% chance in 20", out.contains("[sound] goblin attack -> goblin-attack.ogg"));

		at = written(wav);
		// Health 0 kills the goblin. The thirty frames after "clear" give its death sound time to
		// reach the WAV.
		out = loop.run("health 0 0", "frames 2", "clear", "frames 30");
		assertTrue(out, out.contains("[sound] death of npc 62 (goblin) at 2.0 tiles -> goblin-death.ogg"));
		assertTrue("goblin-death.ogg's sweep", tone(wav, at, -1, 249) > 0.03);
	}

	@Test public void aClickBeforeLoginIsThePlainClickAndNoEquipWaitsForLogin() {
		HostLoop loop = new HostLoop();
		SoundEnhancedTest.bankLoaded(loop);
		// The click is sent before login, so it has to resolve to the plain click.ogg.
		String out = loop.run("frames 1", "sound click", "login Tester", "frames 40");
		assertTrue(out, out.contains("[sound] click -> click.ogg"));
		// After login no extra click line may show, so no late equip check fires for the earlier
		// click.
		assertFalse("no equip check fires after login", out.contains("[sound] click -> click\n"));
	}

	@Test public void spellokIsTheRecentSpellsGroupElseThePlainKey() {
		// The loop is only constructed, never run, before the Router calls below.
		new HostLoop();
		Router.menuClicked(0);
		assertEquals("spellok.air", Router.route("spellok"));
		// A negative menu index leaves the remembered spell as it was. Routing stays
		// case-insensitive: "SpellOK" still gives spellok.air.
		Router.menuClicked(-1);
		assertEquals("a negative index keeps the last spell", "spellok.air", Router.route("SpellOK"));
		// Index 8 has no spell group, so spellok falls back to its plain key.
		Router.menuClicked(8);
		assertEquals("Telekinetic grab has no group", "spellok", Router.route("spellok"));
		assertEquals("other keys are only lower-cased", "combat1a", Router.route("Combat1A"));
	}

	@Test public void chatLinesPickTheirCueByTheLineRules() {
		assertEquals("world.chop", Router.messageKey("You swing your hatchet at the tree."));
		assertNull("a pickaxe is no axe", Router.messageKey("You swing your pickaxe at the rock."));
		assertNull("a swing with no axe", Router.messageKey("You swing your sword"));
		assertNull("placing without a furnace", Router.messageKey("You place the bucket on the table"));
		assertEquals("world.smelt", Router.messageKey("You place a lump of iron in the forge"));
		// The @gre@ colour code and the leading spaces are stripped, and "DRINK" still matches in
		// capitals.
		assertEquals("codes and spaces go first", "drink", Router.messageKey("@gre@  You DRINK the potion"));
		assertNull("the cue must start the line", Router.messageKey("Then you drink"));
		assertNull(Router.messageKey(null));
	}

	@Test public void npcsTxtLinesGiveFamiliesById() {
		Map<Integer, String> m = new HashMap<>();
		// Here is how each line is treated. "" and "= 5" have no family. The goblin line adds 62
		// and 63 and skips "62x". "orc=62" then overwrites 62. "rat = " lists no ids. The result
		// is {62 orc, 63 goblin}.
		for (String line : new String[] {"", "= 5", "goblin = 62, 62x, 63 ", "orc=62", "rat = "}) {
			Router.parseFamily(line, m);
		}
		Map<Integer, String> want = new HashMap<>();
		want.put(62, "orc");
		want.put(63, "goblin");
		assertEquals("no family, a bad id, a later duplicate, no ids", want, m);
	}
}
