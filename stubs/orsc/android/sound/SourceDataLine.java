/* Stand-in for the host client: SourceDataLine is the client's own class, not part of this layer. */
package orsc.android.sound;

public class SourceDataLine {
}
