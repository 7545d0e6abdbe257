/* Stand-in for the host client: ORSCharacter is the client's own class, not part of this layer. */
package orsc;

public class ORSCharacter {
}
