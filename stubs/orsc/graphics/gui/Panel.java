/* Stand-in for the host client: Panel is the client's own class, not part of this layer. */
package orsc.graphics.gui;

public class Panel {
}
