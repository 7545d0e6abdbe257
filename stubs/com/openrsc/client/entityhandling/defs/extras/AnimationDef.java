/* Stand-in for the host client: AnimationDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs.extras;

/** A sprite-layer animation definition (heads, bodies, worn items...). */
public class AnimationDef {
	private final String name;
	private final int blueMask;

	public AnimationDef(String name, String category, int part, int blueMask, int gender,
			boolean hasA, boolean hasF, int number) {
		this.name = name;
		this.blueMask = blueMask;
	}

	public String getName() { return name; }

	public int getBlueMask() { return blueMask; }
}
