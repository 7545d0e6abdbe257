/*
 * The enhanced sound's fallbacks in a pack of one's own: a key mapped to a missing file, or to stock first, plays
 * the stock sound (the missing file said once); a key written in capitals still plays its file.
 */
package orsc.extras;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.Config;
import orsc.HostLoop;

/**
 * Builds a small pack of its own in the temp folder and checks, for each kind of mapping, whether
 * the stock line or the pack's file plays.
 */
public class SoundPackFallbackTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File wav, pack;
	static ByteArrayOutputStream all;

	@BeforeClass public static void setUp() throws IOException {
		wav = SoundEnhancedTest.setUp(TMP, "sound.music = 0");
		System.setProperty("sound.log", "1");
		pack = TMP.newFolder("enhanced");
		Files.copy(new File("Cache/enhanced/door.ogg").toPath(), new File(pack, "door.ogg").toPath());
		// opendoor points at a file that does not exist, victory lists stock first, and DEATH is
		// written in capitals.
		Files.write(new File(pack, "sounds.txt").toPath(),
			"opendoor = nosuch.ogg\nvictory = stock ; door.ogg\nDEATH = door.ogg\n".getBytes(StandardCharsets.UTF_8));
		Config.F_CACHE_DIR = TMP.getRoot().getPath();
		all = SoundEnhancedTest.captureOut();
	}

	@Test public void aMissingFileOrStockFirstPlaysStock() throws IOException {
		HostLoop loop = new HostLoop();
		SoundEnhancedTest.bankLoaded(loop);
		// opendoor is sent twice so the check below can prove that the missing-file notice appears
		// once and not per play.
		String out = loop.run("sound opendoor", "sound opendoor", "sound victory", "sound death", "frames 30");
		assertTrue(out, out.contains("[sound] opendoor -> stock (missing nosuch.ogg)\n> sound opendoor"));
		assertTrue(out, out.contains("> sound victory"));
		// death resolves to door.ogg, so no stock line may print for it.
		assertFalse(out, out.contains("> sound death"));
		String missing = "[sound] missing " + new File(pack, "nosuch.ogg") + " - stock plays instead";
		String log = new String(all.toByteArray(), StandardCharsets.UTF_8);
		// The first and last positions of the notice being equal means it was logged exactly once.
		assertTrue(log, log.contains(missing) && log.indexOf(missing) == log.lastIndexOf(missing));
		// Stock sounds write nothing to the WAV, so reading it from offset 0 hears only door.ogg's
		// tone.
		assertTrue("death plays door.ogg", SoundEnhancedTest.tone(wav, 0, -1, 440) > 0.05);
	}
}
