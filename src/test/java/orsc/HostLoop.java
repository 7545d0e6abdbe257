/*
 * Test helper: drives the stand-in client the way the host loop does, one session-script line at
 * a time, and keeps everything it printed.
 */
package orsc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** A fresh client and the lines its session printed. */
public final class HostLoop {

	public final mudclient client = mudclient.start();

	/** Runs the lines in order and returns what they printed (also echoed to the console). */
	public String run(String... lines) {
		PrintStream console = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			for (String line : lines) client.command(line);
		} finally {
			System.setOut(console);
		}
		String text = bytes.toString(StandardCharsets.UTF_8);
		console.print(text);
		return text;
	}

	/** The surface pixel at a view point. */
	public int pixel(int x, int y) {
		return client.getSurface().pixelData[x + y * client.getSurface().width2] & 0xFFFFFF;
	}
}
