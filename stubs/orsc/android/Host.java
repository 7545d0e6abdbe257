/* Stand-in for the host client: Host is the client's own class, not part of this layer. */
package orsc.android;

import java.awt.Desktop;
import java.net.URI;

/** The client's platform shim. */
public class Host {
	/** Opens the page in the browser; false where there is none (headless). */
	public static boolean browse(String url) {
		System.out.println("> browse " + url);
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}
}
