/* Stand-in for the host client: NPCDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

public class NPCDef {
}
