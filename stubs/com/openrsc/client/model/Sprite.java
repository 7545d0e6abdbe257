/* Stand-in for the host client: Sprite is the client's own class, not part of this layer. */
package com.openrsc.client.model;

public class Sprite {
}
