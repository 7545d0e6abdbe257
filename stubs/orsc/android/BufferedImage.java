/* Stand-in for the host client: BufferedImage is the client's own class, not part of this layer. */
package orsc.android;

/** The client's image shim, handing on to java.awt.image.BufferedImage. */
public class BufferedImage extends java.awt.image.BufferedImage {
	public BufferedImage(int width, int height, int type) {
		super(width, height, type);
	}
}
