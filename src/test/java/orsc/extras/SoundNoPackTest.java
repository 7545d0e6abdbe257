/*
 * With no enhanced pack in the cache folder, Enhanced mode says so once, and every sound job falls
 * back to the stock sound with its one log line: nothing reaches the audio line.
 */
package orsc.extras;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.Config;
import orsc.HostLoop;

/**
 * Runs every kind of sound job once with no pack present, and checks the log lines and stdout
 * together.
 */
public class SoundNoPackTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File wav;
	static ByteArrayOutputStream all;

	@BeforeClass public static void setUp() throws IOException {
		wav = SoundEnhancedTest.setUp(TMP);
		System.setProperty("sound.log", "1");
		// The cache folder is the bare temp root, which has no "enhanced" folder, so both
		// sounds.txt and npcs.txt are missing.
		Config.F_CACHE_DIR = TMP.getRoot().getPath();
		// Stdout is captured so that the two missing-file notices can be checked; the asserts read
		// them from this capture rather than from the run's output.
		all = SoundEnhancedTest.captureOut();
	}

	@Test public void everyJobFallsBackToStockWithItsLogLine() {
		HostLoop loop = new HostLoop();
		// A single run covers a door, a click, a prayer, a spell, a combat swing, a chat cue and a
		// creature death.
		String out = loop.run("frames 10", "sound opendoor", "login Tester", "at 120 640", "stat Prayer 10",
			"npc 62 122 640", "frames 10", "server You swing your bronze axe at the tree...", "sound click",
			"prayer 0", "spell 0", "sound spellok", "fight npc 0", "sound combat1a", "health 0 0", "frames 2",
			"clear", "frames 20");
		String log = new String(all.toByteArray(), StandardCharsets.UTF_8);
		File folder = new File(TMP.getRoot(), "enhanced");
		assertTrue(log, log.contains("[sound] no " + new File(folder, "sounds.txt") + " - Enhanced plays stock sounds"));
		assertTrue(log, log.contains("[sound] no " + new File(folder, "npcs.txt") + " - creatures make no sound of their own"));
		for (String key : new String[] {"opendoor", "click", "prayeron", "spellok", "combat1a"}) {
			// Each job must print its stock fallback line directly followed by the stock "> sound"
			// line for the same key.
			assertTrue(key, out.contains("[sound] " + key + " -> stock\n> sound " + key + "\n"));
		}
		assertTrue(out, out.contains("-> world.chop nothing") && out.contains("chat: You swing"));
		assertFalse("no death sound", out.contains("death of npc"));
		// The stock sounds write nothing, so the WAV file is never created.
		assertFalse("nothing reached the audio line", wav.exists());
	}
}
