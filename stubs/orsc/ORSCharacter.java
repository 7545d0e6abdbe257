/* Stand-in for the host client: ORSCharacter is the client's own class, not part of this layer. */
package orsc;

/**
 * A player or NPC in view. Positions are region-local world units, 128 per tile (tile centre at
 * tile * 128 + 64).
 */
public class ORSCharacter {
	public int serverIndex;
	/** NPC definition id; unused for players. */
	public int npcId;
	/** Combat level, 0 when unknown. */
	public int level;
	public int currentX;
	public int currentZ;
	public int healthCurrent;
	public int healthMax;
	public String displayName;
	public String clanTag;
	/** The sprite word: a crown icon, or a title record when the top bit is set. */
	public int icon;
	/** Worn sprite layers of a player: animation index + 1 per layer, 0 for an empty layer. */
	public int[] layerAnimation = new int[12];

	/** Walk targets, a ring of 10 in world units; the next one is at waypointIndexNext. */
	public int[] waypointsX = new int[10];
	public int[] waypointsZ = new int[10];
	public int waypointIndexCurrent;
	public int waypointIndexNext = 1;

	public boolean isDev() {
		return false;
	}
}
