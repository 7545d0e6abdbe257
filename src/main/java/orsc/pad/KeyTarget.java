/*
 * Holds one cast target in static volatile fields. set stores a kind and a server index together
 * with a name stripped of colour tags and level suffix; anything invalid clears the target
 * instead. check runs before each use, clears a target the world reports gone and tells the
 * player. announce refreshes the name from the world before saying it.
 */
package orsc.pad;

/**
 * The target the player has chosen to cast at, by kind and server index,
 * with the name it was chosen under.
 *
 * <p>The target is checked as still alive before each use, and dropped with
 * a message when it is gone.
 */
public final class KeyTarget {

    /**
     * Kind codes. Whenever nothing is set, NONE pairs with index -1 and a null name.
     */
    public static final int NONE = 0;
    public static final int PLAYER = 1;
    public static final int NPC = 2;

    /**
     * Each field is volatile, so a write on one thread is seen by readers on another; held needs
     * both a kind and an index.
     */
    private static volatile int kind = NONE;
    private static volatile int serverIndex = -1;
    private static volatile String name = null;

    private KeyTarget() {}

    /** {@code true} exactly when a target is set. */
    public static boolean held() {
        return kind != NONE && serverIndex >= 0;
    }

    public static int kind() { return kind; }

    /** The server's index for the target of {@link #kind}. */
    public static int serverIndex() { return serverIndex; }

    /** The target's name as it was when chosen, with colour tags and any
     * level suffix stripped. */
    public static String name() {
        return name;
    }

    /** Sets the target; anything but a player or npc with a valid index
     * clears it instead. */
    public static void set(int whatKind, int index, String readableName) {
        // Example: set(NPC, -1, "Goblin") clears any existing target rather than leaving it
        // unchanged.
        if ((whatKind != PLAYER && whatKind != NPC) || index < 0) {
            clear();
            return;
        }
        kind = whatKind;
        serverIndex = index;
        name = strip(readableName);
    }

    /** Tells the player which target is set. */
    public static void announce(PadWorld w) {
        if (w == null || !held()) return;
        // Prefer the name the world has for the index now.
        String latest = w.nameOfServerIndex(kind, serverIndex);
        // A null or empty name from the world keeps the name stored at set time.
        if (latest != null && latest.length() > 0) name = strip(latest);
        w.questSay(name == null || name.length() == 0
                ? "Target set." : "Target set to " + name + ".");
    }

    public static void clear() {
        kind = NONE;
        serverIndex = -1;
        name = null;
    }

    /** Whether a target is set and still alive. A target that is gone is
     * cleared, and the player told so. */
    public static boolean check(PadWorld w) {
        if (!held()) return false;
        // A null world cannot confirm the target, so the target is cleared without a message.
        if (w != null && w.targetAlive(kind, serverIndex)) return true;
        // Kept before clear() nulls the field, so the message can still name the target.
        String lost = name;
        clear();
        if (w != null) {
            w.questSay(lost == null || lost.length() == 0
                    ? "You have lost your target."
                    : "You have lost " + lost + ".");
        }
        return false;
    }

    /** The readable part of an {@code @xxx@Name (level-N)} blob: colour tags
     * removed and everything from " (level" on cut off. */
    private static String strip(String raw) {
        if (raw == null) return null;
        StringBuilder out = new StringBuilder();
        // Example: "@yel@Goblin (level-2)" becomes "Goblin". The tag is skipped from the at-sign
        // at i through the one at i + 4, then the suffix is cut. The i + 4 < length test keeps a
        // tag that ends the string.
        for (int i = 0; i < raw.length(); i++) {
            // Skip colour tags: an at-sign, three characters, an at-sign.
            if (raw.charAt(i) == '@' && i + 4 < raw.length()
                    && raw.charAt(i + 4) == '@') { i += 4; continue; }
            out.append(raw.charAt(i));
        }
        String s = out.toString();
        int paren = s.indexOf(" (level");
        // paren > 0, so a string that begins with " (level" is kept whole.
        if (paren > 0) s = s.substring(0, paren);
        return s.trim();
    }
}
