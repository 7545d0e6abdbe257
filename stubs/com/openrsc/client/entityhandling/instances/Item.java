/* Stand-in for the host client: Item is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.instances;

public class Item {
}
