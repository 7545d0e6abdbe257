/* Stand-in for the host client: MenuItemAction is the client's own class, not part of this layer. */
package orsc.enumerations;

/** What a menu row does. The _LOW variants, PLAYER_ATTACK_DIVERGENT and NPC_ATTACK2 sort below the walk row. */
public enum MenuItemAction {
	PLAYER_ATTACK_SIMILAR,
	PLAYER_ATTACK_DIVERGENT,
	NPC_ATTACK1,
	NPC_ATTACK2,
	KEY_SET_TARGET_PLAYER,
	KEY_SET_TARGET_PLAYER_LOW,
	KEY_SET_TARGET_NPC,
	KEY_SET_TARGET_NPC_LOW,
	SUMMON_COMMAND_PLAYER,
	SUMMON_COMMAND_PLAYER_LOW,
	SUMMON_COMMAND_NPC,
	SUMMON_COMMAND_NPC_LOW
}
