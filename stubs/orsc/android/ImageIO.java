/* Stand-in for the host client: ImageIO is the client's own class, not part of this layer. */
package orsc.android;

import java.io.File;
import java.io.IOException;

/** The client's image writer shim, handing on to javax.imageio. */
public class ImageIO {
	public static boolean write(BufferedImage image, String format, File out) throws IOException {
		return javax.imageio.ImageIO.write(image, format, out);
	}
}
