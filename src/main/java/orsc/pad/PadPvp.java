/*
 * Applies the player-versus-player rules to pad targets. A player is left out of auto-targeting
 * unless it may be attacked: it must not share your clan tag, and both of you must be in the
 * Wilderness within each other's combat range, as AttackRows decides for the attack menu row.
 * NPCs and ground items are never left out. An attackable player close by is an enemy, which the
 * focus sorts ahead of everything but the current opponent.
 */
package orsc.pad;

import orsc.extras.AttackRows;
import orsc.extras.CataclysmRegion;

/** Player-versus-player rules for choosing targets. */
final class PadPvp {

    /** How many tiles on either axis a player may be from you and still count as a nearby enemy. */
    static final int ENEMY_TILES = 2;

    /**
     * The Wilderness bounds in world tiles, as Atmosphere draws them: floor 0, x below WILD_MAX_X
     * or inside CataclysmRegion, and z below WILD_MAX_Z, the depth counting down from there.
     */
    private static final int WILD_MAX_X = 336;
    private static final int WILD_MAX_Z = 427;

    /**
     * All members are static; no instance is ever made.
     */
    private PadPvp() {
    }

    /**
     * Whether the target at {@code index} must be kept out of auto-targeting. Only players can
     * be: one that shares your non-empty clan tag, or one out of combat range. It can still be
     * reached by cycling through every target.
     */
    static boolean excluded(PadWorld w, int index) {
        if (PadTargets.kindOf(index) != PadTargets.KIND_PLAYER) {
            return false;
        }
        int slot = PadTargets.idOf(index);
        // Slot -1 asks the world about your own character.
        String mine = w.clanTag(-1);
        if (mine != null && mine.length() > 0 && mine.equals(w.clanTag(slot))) {
            return true;
        }
        // Targets are in local tiles; the player's offset between the two turns them into world
        // tiles.
        int offX = w.worldX() - w.playerX();
        int offZ = w.worldZ() - w.playerZ();
        int theirDepth = depth(w.targetX(index) + offX, w.targetZ(index) + offZ);
        return !AttackRows.inRange(w.combatLevel(-1), w.combatLevel(slot),
                depth(w.worldX(), w.worldZ()), theirDepth);
    }

    /**
     * Whether the target at {@code index}, on local tile (x, z), is an attackable player within
     * {@link #ENEMY_TILES} of you at (px, pz).
     */
    static boolean nearEnemy(PadWorld w, int index, int x, int z, int px, int pz) {
        if (PadTargets.kindOf(index) != PadTargets.KIND_PLAYER) {
            return false;
        }
        return Math.max(Math.abs(x - px), Math.abs(z - pz)) <= ENEMY_TILES
                && !excluded(w, index);
    }

    // Wilderness depth of a world tile for AttackRows, 0 outside: z 426 gives 1, which is
    // wilderness level 1, and z 391 gives 36, level 7.
    private static int depth(int x, int z) {
        boolean wild = z >= 0 && z < WILD_MAX_Z
                && (x < WILD_MAX_X || CataclysmRegion.contains(x, z));
        return wild ? WILD_MAX_Z - z : 0;
    }
}
