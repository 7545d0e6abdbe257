/* Stand-in for the host client: Tile is the client's own class, not part of this layer. */
package com.openrsc.client.model;

/** One landscape tile of a sector. */
public class Tile {
	public byte groundTexture;
	public byte groundOverlay;
	public byte roofTexture;
	public byte horizontalWall;
	public byte verticalWall;
}
