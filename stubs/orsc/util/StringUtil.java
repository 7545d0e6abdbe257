/* Stand-in for the host client: StringUtil is the client's own class, not part of this layer. */
package orsc.util;

public class StringUtil {
}
