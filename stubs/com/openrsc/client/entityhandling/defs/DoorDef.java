/* Stand-in for the host client: DoorDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

/** A wall (boundary) object definition. */
public class DoorDef {
	private final String name;
	private final String command1;
	private final String command2;

	public DoorDef(String name, String description, String command1, String command2, int doorType,
			int unknown, int modelVar1, int modelVar2, int modelVar3, int id) {
		this.name = name;
		this.command1 = command1;
		this.command2 = command2;
	}

	public String getName() { return name; }

	public String getCommand1() { return command1; }

	public String getCommand2() { return command2; }
}
