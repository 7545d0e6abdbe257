/* Stand-in for the host client: SourceDataLine is the client's own class, not part of this layer. */
package orsc.android.sound;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Hands on to a javax.sound.sampled line. Where none opens, the PCM goes to the WAV file named by
 * -Dsound.wav (default sound-out.wav): one file per run, later opens append, the header is patched
 * after every write, and write blocks at real-time pace, as a sound card would.
 */
public class SourceDataLine {
	private static RandomAccessFile wav;
	private static long wavData;

	private javax.sound.sampled.SourceDataLine out;
	private int bytesPerSecond, buffer;
	private long startNanos, written;

	SourceDataLine(javax.sound.sampled.SourceDataLine out) {
		this.out = out;
	}

	public void open(AudioFormat format, int bufferSize) throws IOException {
		if (out != null) {
			try {
				out.open(format, bufferSize);
				return;
			} catch (Exception e) {
				out = null;
			}
		}
		bytesPerSecond = (int) format.getSampleRate() * format.getFrameSize();
		buffer = bufferSize;
		synchronized (SourceDataLine.class) {
			if (wav == null) {
				String name = System.getProperty("sound.wav", "sound-out.wav");
				wav = new RandomAccessFile(name, "rw");
				wav.setLength(0);
				header(format);
				System.out.println("> sound output: no audio device, writing " + name);
			}
		}
	}

	public void start() {
		if (out != null) {
			out.start();
			return;
		}
		startNanos = System.nanoTime();
		written = 0;
	}

	public int write(byte[] b, int off, int len) throws IOException, InterruptedException {
		if (out != null) {
			return out.write(b, off, len);
		}
		synchronized (SourceDataLine.class) {
			wav.seek(44 + wavData);
			wav.write(b, off, len);
			wavData += len;
			header(null);
		}
		// After an underrun the clock restarts from what was written, as a sound card's would.
		long now = System.nanoTime();
		if ((now - startNanos) / 1e9 * bytesPerSecond > written) {
			startNanos = now - (long) (written * 1e9 / bytesPerSecond);
		}
		written += len;
		// Hold the caller until no more than one line buffer is ahead of the real-time clock.
		long aheadMs = (written - buffer) * 1000L / bytesPerSecond - (now - startNanos) / 1000000L;
		if (aheadMs > 0) {
			Thread.sleep(aheadMs);
		}
		return len;
	}

	public void drain() {
		if (out != null) {
			out.drain();
		}
	}

	public void close() {
		if (out != null) {
			out.close();
		}
	}

	/** Writes the whole 44-byte header for format, or with null only patches the two sizes. */
	private static void header(AudioFormat format) throws IOException {
		if (format != null) {
			int channels = format.getChannels(), rate = (int) format.getSampleRate();
			wav.seek(0);
			wav.writeBytes("RIFF");
			wav.writeInt(0);
			wav.writeBytes("WAVEfmt ");
			wav.writeInt(Integer.reverseBytes(16));
			wav.writeShort(Short.reverseBytes((short) 1));
			wav.writeShort(Short.reverseBytes((short) channels));
			wav.writeInt(Integer.reverseBytes(rate));
			wav.writeInt(Integer.reverseBytes(rate * format.getFrameSize()));
			wav.writeShort(Short.reverseBytes((short) format.getFrameSize()));
			wav.writeShort(Short.reverseBytes((short) format.getSampleSizeInBits()));
			wav.writeBytes("data");
		}
		wav.seek(4);
		wav.writeInt(Integer.reverseBytes((int) (36 + wavData)));
		wav.seek(40);
		wav.writeInt(Integer.reverseBytes((int) wavData));
	}
}
