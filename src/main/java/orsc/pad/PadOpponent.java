/*
 * Decides whether a mob is attacking the player: only when it is in an opposing stance and
 * standing exactly on the player's tile.
 */
package orsc.pad;

/**
 * The question of who is actually attacking you.
 */
public final class PadOpponent
{
    private PadOpponent()
    {
    }

    /**
     * Whether a mob claims the player: it is in an opposing stance and standing on the player's tile.
     */
    public static boolean claims(final boolean opposingStance, final int whoX, final int whoZ, final int meX, final int meZ)
    {
        return opposingStance && whoX == meX && whoZ == meZ;
    }
}
