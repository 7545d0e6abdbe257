/* Stand-in for the host client: AnimationDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs.extras;

public class AnimationDef {
}
