/* Stand-in for the host client: AudioFormat is the client's own class, not part of this layer. */
package orsc.android.sound;

public class AudioFormat {
}
