/* Stand-in for the host client: AudioFormat is the client's own class, not part of this layer. */
package orsc.android.sound;

/** Hands on to javax.sound.sampled. */
public class AudioFormat extends javax.sound.sampled.AudioFormat {
	public AudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
		super(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
	}
}
