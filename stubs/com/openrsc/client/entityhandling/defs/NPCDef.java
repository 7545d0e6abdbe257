/* Stand-in for the host client: NPCDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

/** An NPC definition. */
public class NPCDef {
	private final String name;
	private final String command1;
	private final String command2;
	private final boolean attackable;
	private final int level;
	/** Animation index per sprite layer, -1 for an empty layer. */
	public int[] sprites;

	public NPCDef(String name, String command1, String command2, boolean attackable, int level,
			int[] sprites) {
		this.name = name;
		this.command1 = command1;
		this.command2 = command2;
		this.attackable = attackable;
		this.level = level;
		this.sprites = sprites;
	}

	public String getName() { return name; }

	/** The first command word, e.g. "Talk-to"; "" for none. */
	public String getCommand1() { return command1; }

	public String getCommand2() { return command2; }

	public boolean isAttackable() { return attackable; }

	public int getLevel() { return level; }

	public int getSprite(int layer) { return sprites[layer]; }
}
