/* Stand-in for the host client: MudClientGraphics is the client's own class, not part of this layer. */
package orsc.graphics.two;

public class MudClientGraphics extends GraphicsController {
}
