/*
 * The right stick turns the camera (the client turns it while the pad holds its camera keys),
 * and the stick then walks relative to the turned camera.
 */
package orsc.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import orsc.HostLoop;

public class CoreCameraTest {

	@ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

	@Test public void theRightStickTurnsTheCamera() throws IOException {
		CoreSessionTest.setUp(TMP, "", "20 0 0 0.7 0 0 0 -", "3 0 1 0 0 0 0 -");
		HostLoop loop = new HostLoop();
		loop.run("login Tester", "at 120 640", "frames 10");
		assertTrue(loop.client.keyLeft);
		String out = loop.run("frames 15");
		assertFalse(loop.client.keyLeft);
		assertEquals(40, loop.client.cameraRotation);
		assertTrue("up is away from the turned camera", out.contains("> walk 48,48 -> 53,53"));
	}
}
