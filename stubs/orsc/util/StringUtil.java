/* Stand-in for the host client: StringUtil is the client's own class, not part of this layer. */
package orsc.util;

public class StringUtil {
	/** A plain key for a display name: trimmed, lower-case, runs of spaces and underscores as one space. */
	public static String displayNameToKey(String name) {
		if (name == null) return null;
		return name.trim().toLowerCase().replaceAll("[\\s_]+", " ");
	}
}
