/*
 * Contract for a stream of interleaved float PCM frames, with channel count, sample rate, rewind
 * and close.
 */
package orsc.extras.sound;

/**
 * A PCM source, interleaved.
 */
interface Src
{
	int channels();

	int rate();

	/**
	 * Fill up to <code>maxFrames</code> back to back and return how many frames were
	 * produced. 0 means the source is over.
	 */
	int read(float[] buffer, int maxFrames);

	/** Back to the start, for looping. A source that cannot loop returns false. */
	boolean rewind();

	void close();
}
