/*
 * Wraps a Src at another rate and yields frames at Mixer.RATE by linear interpolation between
 * neighbouring input frames. read walks a fractional position through a buffer holding one carried
 * frame plus up to 1024 fresh frames, and calls refill whenever the next pair would run off the
 * end.
 */
package orsc.extras.sound;

/**
 * Converting wrapper for a source whose rate differs. Linear interpolation.
 */
final class Resample implements Src {
	private final Src in;
	private final int ch;

	/** Input frames advanced per output frame. */
	private final double step;

	private final float[] buf;
	/** Valid frames in {@code buf}: carried-over last frame + fresh input. */
	private int bufFrames;
	/** Read position, in frames relative to buf[0]. */
	private double pos;
	private final float[] last; // last input frame, for interpolation across refills
	private boolean ended;

	Resample(Src in, int toRate) {
		this.in = in;
		ch = in.channels();
		// 22050 Hz into 44100 gives 0.5, so each input frame yields two outputs; 48000 Hz gives
		// about 1.088.
		step = in.rate() / (double) toRate;
		buf = new float[(1024 + 1) * ch];
		last = new float[ch];
	}

	public int channels() {
		return ch;
	}

	public int rate() {
		return Mixer.RATE;
	}

	private boolean refill() {
		if (ended)
			return false;
		// Keep the last frame as buf[0] so interpolation crosses the refill boundary.
		if (bufFrames > 0)
			System.arraycopy(buf, (bufFrames - 1) * ch, last, 0, ch);
		System.arraycopy(last, 0, buf, 0, ch);

		float[] tmp = new float[1024 * ch];
		int n = in.read(tmp, 1024);
		if (n <= 0) {
			ended = true;
			return false;
		}
		System.arraycopy(tmp, 0, buf, ch, n * ch);
		bufFrames = n + 1;
		return true;
	}

	public int read(float[] dst, int frames) {
		int out = 0;
		while (out < frames) {
			if (pos + 1 >= bufFrames) {
				// Distance past the last buffered frame, which becomes the new buf[0]: pos 1024.3
				// with 1025 frames gives 0.3. On the first call bufFrames is 0, so carry is 1 and
				// output starts on the first real input frame, not on the zero carried frame.
				double carry = pos - (bufFrames - 1);
				if (!refill())
					break;
				pos = Math.max(0, carry);
			}
			int i = (int) pos;
			float f = (float) (pos - i);
			for (int c = 0; c < ch; c++) {
				float a = buf[i * ch + c];
				float b = buf[(i + 1) * ch + c];
				// Blends frames i and i+1: f = 0.25 gives three quarters of a plus one quarter of
				// b.
				dst[out * ch + c] = a + (b - a) * f;
			}
			out++;
			pos += step;
		}
		return out;
	}

	public boolean rewind() {
		return false;
	}

	public void close() {
		in.close();
	}
}
