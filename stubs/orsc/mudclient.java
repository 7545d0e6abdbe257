/* Stand-in for the host client: mudclient is the client's own class, not part of this layer. */
package orsc;

public class mudclient {
}
