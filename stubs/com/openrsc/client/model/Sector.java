/* Stand-in for the host client: Sector is the client's own class, not part of this layer. */
package com.openrsc.client.model;

/** A 48 by 48 block of landscape tiles. */
public class Sector {
	private final Tile[] tiles = new Tile[48 * 48];

	public Sector() {
		for (int i = 0; i < tiles.length; i++) tiles[i] = new Tile();
	}

	public Tile getTile(int x, int y) {
		return tiles[x * 48 + y];
	}
}
