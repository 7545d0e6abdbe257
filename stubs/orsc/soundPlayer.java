/* Stand-in for the host client: soundPlayer is the client's own class, not part of this layer. */
package orsc;

public class soundPlayer {
}
