/* Stand-in for the host client: DoorDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

public class DoorDef {
}
