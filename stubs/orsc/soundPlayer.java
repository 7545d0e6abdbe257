/* Stand-in for the host client: soundPlayer is the client's own class, not part of this layer. */
package orsc;

public class soundPlayer {
	/** The client's stock sound; the stand-in says which one it would play. */
	public static void playSoundFile(String name) {
		System.out.println("> sound " + name);
	}
}
