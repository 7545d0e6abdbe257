/* Stand-in for the host client: MessageType is the client's own class, not part of this layer. */
package orsc.enumerations;

public enum MessageType {
}
