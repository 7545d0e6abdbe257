/* Stand-in for the host client: SpellDef is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling.defs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A spell definition. Types: 0 cast on yourself (teleports), 1 on a player, 2 on a player or
 * NPC, 3 on an item, 4 on a ground item or object.
 */
public class SpellDef {
	private final String name;
	private final String description;
	private final int reqLevel;
	private final int type;
	private final LinkedHashMap<Integer, Integer> runes;

	public SpellDef(String name, String description, int reqLevel, int type, int runeCount,
			LinkedHashMap<Integer, Integer> runes) {
		this.name = name;
		this.description = description;
		this.reqLevel = reqLevel;
		this.type = type;
		this.runes = runes;
	}

	public String getName() { return name; }

	public String getDescription() { return description; }

	public int getReqLevel() { return reqLevel; }

	public int getSpellType() { return type; }

	/** Rune item id to amount, in order. */
	public Set<Map.Entry<Integer, Integer>> getRunesRequired() { return runes.entrySet(); }
}
