/* Stand-in for the host client: World is the client's own class, not part of this layer. */
package orsc.graphics.three;

public class World {
}
