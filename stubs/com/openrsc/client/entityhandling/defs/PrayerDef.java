/* Stand-in for the host client: PrayerDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

/** A prayer definition. */
public class PrayerDef {
	private final String name;
	private final int reqLevel;

	public PrayerDef(String name, int reqLevel) {
		this.name = name;
		this.reqLevel = reqLevel;
	}

	public String getName() { return name; }

	public int getReqLevel() { return reqLevel; }
}
