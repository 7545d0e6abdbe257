/* Stand-in for the host client: BufferedImage is the client's own class, not part of this layer. */
package orsc.android;

public class BufferedImage {
}
