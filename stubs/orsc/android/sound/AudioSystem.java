/* Stand-in for the host client: AudioSystem is the client's own class, not part of this layer. */
package orsc.android.sound;

public class AudioSystem {
}
