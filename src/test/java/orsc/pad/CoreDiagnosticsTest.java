/*
 * Diagnostics. pad.debug paints the overlay panel, pad.calibrate prints the walker's notes,
 * pad.trace logs each walk sent (times from the opening frame on, never negative) and
 * pad.collisiondump writes the collision field round the player in world tiles.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

/**
 * Turns on all four diagnostics at once, then checks the overlay pixel, the calibrate note, the
 * trace file and the first collision dump.
 */
public class CoreDiagnosticsTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
	static File dumps;

	@BeforeClass public static void setUp() throws IOException {
		CoreSessionTest.setUp(TMP, "", "10 0 1 0 0 0 0 -");
		dumps = TMP.newFolder("dumps");
		System.setProperty("pad.debug", "1");
		System.setProperty("pad.calibrate", "1");
		System.setProperty("pad.trace", "1");
		// Collision dumps go to a folder of their own so the file 0000.txt can be found by name.
		System.setProperty("pad.collisiondump", dumps.getPath());
	}

	@Test public void overlayNotesTraceAndDump() throws IOException {
		HostLoop loop = new HostLoop();
		String out = loop.run("login Tester", "at 120 640", "object 1 121 641", "wall 2 119 640 0", "frames 3");
		assertEquals("the overlay panel's edge", 0x606060, loop.pixel(6, 60));
		assertTrue(out, out.contains("[pad] walk: S reach 5  world (120,640)  local (48,48)  camRef 0 live 0 manual"));

		String at = "[pad] tracing movement to ";
		// The trace path is read from the log, taking the text after the marker up to the first
		// line break.
		File trace = new File(out.substring(out.indexOf(at) + at.length()).split("\\R")[0]);
		try {
			List<String> lines = Files.readAllLines(trace.toPath(), StandardCharsets.UTF_8);
			assertTrue(lines.toString(), lines.get(0).startsWith("t=0 ev=START tick=640 reach=5"));
			// Reach 5 from the tile 120,640 gives the sent destination 120,645.
			assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(" ev=SEND who=stick src=120,640 from=120,640 dst=120,645 ")));
			assertTrue(lines.toString(), lines.stream().noneMatch(l -> l.startsWith("t=-")));
		} finally {
			// The trace file is deleted in finally, so it goes even when an assert fails.
			trace.delete();
		}

		String dump = new String(Files.readAllBytes(new File(dumps, "0000.txt").toPath()), StandardCharsets.UTF_8);
		// The base is the world tile minus the local tile: 120-48 gives 72, and 640-48 gives 592.
		assertTrue(dump, dump.startsWith("# time ") && dump.contains(" base 72 592 player 120 640"));
		// The object placed at 121,641 and the wall at 119,640 must each appear in the dump with
		// their own value.
		assertTrue(dump, dump.contains("\n121 641 64") && dump.contains("\n119 640 1"));
	}
}
