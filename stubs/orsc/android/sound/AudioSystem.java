/* Stand-in for the host client: AudioSystem is the client's own class, not part of this layer. */
package orsc.android.sound;

public class AudioSystem {
	/** The sound card's line for the format, or, where none is to be had, a line into a WAV file. */
	public static SourceDataLine getSourceDataLine(AudioFormat format) {
		try {
			return new SourceDataLine(javax.sound.sampled.AudioSystem.getSourceDataLine(format));
		} catch (Exception e) {
			return new SourceDataLine(null);
		}
	}
}
