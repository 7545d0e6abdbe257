/* Stand-in for the host client: soundPlayer is the client's own class, not part of this layer. */
package orsc;

public class soundPlayer {
	/** The client's sound: an enhanced one plays in its place when it says so, else the stock one. */
	public static void playSoundFile(String name) {
		if (orsc.extras.EnhancedSound.play(name)) return;
		System.out.println("> sound " + name);
	}
}
