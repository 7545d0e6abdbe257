/* Stand-in for the host client: GraphicsController is the client's own class, not part of this layer. */
package orsc.graphics.two;

public class GraphicsController {
}
