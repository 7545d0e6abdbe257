/* Stand-in for the host client: EntityHandler is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling;

public class EntityHandler {
}
