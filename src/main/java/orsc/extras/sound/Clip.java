/*
 * Holds a sound decoded whole into 16-bit samples so it can be cached and played by many voices at
 * once. of drains any Src into a Clip, and each cursor is an independent Src that reads the same
 * array starting from frame 0.
 */
package orsc.extras.sound;

/**
 * A fully-decoded sound: interleaved 16-bit PCM at {@link Mixer#RATE}.
 */
final class Clip {
	final short[] data;
	final int channels;
	final int rate;
	/** Frame count – a frame is one sample per channel. */
	final int frames;

	Clip(short[] data, int channels, int rate) {
		this.data = data;
		this.channels = channels;
		this.rate = rate;
		// Assumes data holds whole frames; with 2 channels and 10 samples this gives 5 frames.
		this.frames = data.length / channels;
	}

	/** Resident size in bytes. */
	int bytes() {
		return data.length * 2;
	}

	/** A fresh cursor over this clip. Cheap – shares the sample array. */
	Src cursor() {
		return new Cursor(this);
	}

	/** Decode an entire source to an in-memory clip. */
	static Clip of(Src src) {
		int ch = src.channels();
		float[] tmp = new float[ch * 4096];
		short[] acc = new short[Mixer.RATE * ch]; // one second to start
		int filled = 0;
		int n;
		while ((n = src.read(tmp, 4096)) > 0) {
			// Grows to at least double the size; one second of stereo (88200 samples) becomes
			// 176400 when the next 4096-frame read would not fit.
			if (filled + n * ch > acc.length) {
				short[] bigger = new short[Math.max(acc.length * 2, filled + n * ch)];
				System.arraycopy(acc, 0, bigger, 0, filled);
				acc = bigger;
			}
			// Scales floats in -1..1 to shorts by 32767, so 1.0 becomes 32767.
			for (int i = 0; i < n * ch; i++)
				acc[filled++] = (short) Math.max(-32768, Math.min(32767, Math.round(tmp[i] * 32767f)));
		}
		// Trimmed to the filled length so bytes() counts only real samples.
		short[] data = new short[filled];
		System.arraycopy(acc, 0, data, 0, filled);
		return new Clip(data, ch, src.rate());
	}

	private static final class Cursor implements Src {
		private final Clip clip;
		private int pos; // frame index

		Cursor(Clip clip) {
			this.clip = clip;
		}

		public int channels() {
			return clip.channels;
		}

		public int rate() {
			return clip.rate;
		}

		public int read(float[] dst, int frames) {
			int ch = clip.channels;
			int n = Math.min(frames, clip.frames - pos);
			if (n <= 0)
				return 0;
			short[] data = clip.data;
			int base = pos * ch;
			// Dividing by 32768 means a stored 32767 plays as about 0.99997, never above 1.
			for (int i = 0, total = n * ch; i < total; i++)
				dst[i] = data[base + i] * (1f / 32768f);
			pos += n;
			return n;
		}

		/**
		 * An in-memory clip can always restart, so a looping voice reuses its cursor instead of
		 * reopening the file.
		 */
		public boolean rewind() {
			pos = 0;
			return true;
		}

		public void close() {
		}
	}
}
