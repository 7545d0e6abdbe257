/* Stand-in for the host client: Sprite is the client's own class, not part of this layer. */
package com.openrsc.client.model;

/** An image; the stand-in draws it as a plain box of its size and colour. */
public class Sprite {
	public int width;
	public int height;
	public int colour;

	public Sprite(int width, int height, int colour) {
		this.width = width;
		this.height = height;
		this.colour = colour;
	}
}
