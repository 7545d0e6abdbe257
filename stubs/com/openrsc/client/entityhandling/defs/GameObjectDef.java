/* Stand-in for the host client: GameObjectDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

/** A scenery object definition. */
public class GameObjectDef {
	private final String name;
	private final String command1;
	private final String command2;
	/** Stand-in: the colour the host loop paints the object's box in; 0 for the plain one. */
	public int colour;

	public GameObjectDef(String name, String description, String command1, String command2,
			int type, int width, int height, int groundItemVar, String objectModel, int id) {
		this.name = name;
		this.command1 = command1;
		this.command2 = command2;
	}

	public String getName() { return name; }

	public String getCommand1() { return command1; }

	public String getCommand2() { return command2; }
}
