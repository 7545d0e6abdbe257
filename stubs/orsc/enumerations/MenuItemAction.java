/* Stand-in for the host client: MenuItemAction is the client's own class, not part of this layer. */
package orsc.enumerations;

public enum MenuItemAction {
}
