/* Stand-in for the host client: ItemDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

/** An item definition. */
public class ItemDef {
	private final String name;
	private final String[] command;
	private final boolean stackable;
	private final boolean wieldable;
	private final int pictureMask;
	private final int blueMask;
	public final int id;
	/** The sprite reference, e.g. "items:estatesaw"; null for the stock sprite. */
	public String spriteLocation;

	public ItemDef(String name, String[] command, boolean stackable, boolean wieldable,
			int pictureMask, int blueMask, int id) {
		this.name = name;
		this.command = command;
		this.stackable = stackable;
		this.wieldable = wieldable;
		this.pictureMask = pictureMask;
		this.blueMask = blueMask;
		this.id = id;
	}

	public String getName() { return name; }

	/** The inventory command words, e.g. {"Eat"}; empty for none. */
	public String[] getCommand() { return command; }

	public boolean isStackable() { return stackable; }

	public boolean isWieldable() { return wieldable; }

	public int getPictureMask() { return pictureMask; }

	public int getBlueMask() { return blueMask; }
}
