/* Stand-in for the host client: GameObjectDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

public class GameObjectDef {
}
