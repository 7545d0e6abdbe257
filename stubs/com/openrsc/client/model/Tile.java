/* Stand-in for the host client: Tile is the client's own class, not part of this layer. */
package com.openrsc.client.model;

public class Tile {
}
