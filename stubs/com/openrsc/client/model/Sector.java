/* Stand-in for the host client: Sector is the client's own class, not part of this layer. */
package com.openrsc.client.model;

public class Sector {
}
