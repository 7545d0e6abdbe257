/* Stand-in for the host client: Menu is the client's own class, not part of this layer. */
package orsc.graphics.gui;

public class Menu {
}
