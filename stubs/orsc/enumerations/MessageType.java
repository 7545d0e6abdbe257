/* Stand-in for the host client: MessageType is the client's own class, not part of this layer. */
package orsc.enumerations;

/** Chat-line channels, each with the colour code its lines are shown in (null for none). */
public enum MessageType {
	GAME("@whi@"),
	QUEST("@whi@"),
	INVENTORY("@whi@"),
	CHAT("@yel@");

	public final String color;

	MessageType(String color) {
		this.color = color;
	}
}
