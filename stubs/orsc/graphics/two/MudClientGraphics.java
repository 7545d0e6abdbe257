/* Stand-in for the host client: MudClientGraphics is the client's own class, not part of this layer. */
package orsc.graphics.two;

import orsc.mudclient;

/** The game's surface, knowing the client it draws for. */
public class MudClientGraphics extends GraphicsController {
	public mudclient mudClientRef;

	public MudClientGraphics(int width, int height) {
		super(width, height);
	}
}
