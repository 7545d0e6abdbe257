/*
 * Buffers game events in a fixed ring of parallel static arrays that the public hooks fill and
 * PadRumble drains each frame. Each hook checks Pad.accepting, then pushes one entry with
 * arguments specific to its kind. The reader walks the entries oldest-first through the At
 * accessors, which offset from head, and then calls clear.
 */
package orsc.pad;

/**
 * The mailbox between the game's hooks and the rumble motors.
 *
 * <p>When rumble is not accepting, a hook costs one call to {@link Pad#accepting}.
 * Every push is wrapped in a catch of {@link Throwable}, so a hook can never throw
 * into the game.
 *
 * <p>The buffer is a small ring; on overflow the OLDEST entry is dropped rather than
 * blocking.
 */
public final class PadRumbleEvent {

    /** Capacity of the ring. */
    static final int CAPACITY = 16;

    // What a buffered request is.
    static final int KIND_SOUND = 0;
    static final int KIND_XP = 1;
    static final int KIND_DAMAGE = 2;

    /**
     * Slot i of each array belongs to one entry; fields that a kind does not use hold null, 0 or
     * false.
     */
    private static final int[] kind = new int[CAPACITY];

    private static final String[] sound = new String[CAPACITY];
    private static final int[] argA = new int[CAPACITY];
    private static final int[] argB = new int[CAPACITY];
    private static final boolean[] argC = new boolean[CAPACITY];

    /**
     * head is the slot of the oldest entry; count is the number of live entries, at most CAPACITY.
     */
    private static int head = 0;
    private static int count = 0;

    private PadRumbleEvent() { }

    // ---- The hooks -----------------------------------------------------------------

    /** A sound the game just asked to play. */
    public static void sound(String name) {
        if (!Pad.accepting()) return;
        try {
            push(KIND_SOUND, name, 0, 0, false);
        } catch (Throwable oops) {
            // Ignored: a hook must never disturb the game.
        }
    }

    /** XP gained in a skill, and whether it was a level-up. */
    public static void xp(int skill, int delta, boolean levelUp) {
        if (!Pad.accepting()) return;
        try {
            // XP packs the skill into argA, the delta into argB and the level-up flag into argC.
            push(KIND_XP, null, skill, delta, levelUp);
        } catch (Throwable oops) {
        }
    }

    /** Damage taken ({@code self}) or dealt. */
    public static void damage(boolean self, int amount, int max) {
        if (!Pad.accepting()) return;
        try {
            push(KIND_DAMAGE, null, amount, max, self);
        } catch (Throwable oops) {
        }
    }

    // ---- The mailbox ---------------------------------------------------------------

    private static void push(int what, String name, int a, int b, boolean c) {
        // Drop-oldest, never block.
        int slot;
        if (count < CAPACITY) {
            // When not full, the entry goes in the slot after the newest; for example, head 14 and
            // count 5 give (14 + 5) % 16 = 3.
            slot = (head + count) % CAPACITY;
            count++;
        } else {
            // Full: overwrite the oldest entry and advance head past it.
            slot = head;
            // For example, when full with head 3, slot 3 is overwritten and head moves to 4, which
            // becomes index 0 for the reader.
            head = (head + 1) % CAPACITY;
        }

        kind[slot] = what;
        sound[slot] = name;
        argA[slot] = a;
        argB[slot] = b;
        argC[slot] = c;
    }

    static int size() { return count; }

    /**
     * i counts from the oldest entry, and callers keep it below size().
     */
    static int kindAt(int i) { return kind[(head + i) % CAPACITY]; }

    static String soundAt(int i) { return sound[(head + i) % CAPACITY]; }

    static int argAAt(int i) { return argA[(head + i) % CAPACITY]; }

    static int argBAt(int i) { return argB[(head + i) % CAPACITY]; }

    static boolean argCAt(int i) { return argC[(head + i) % CAPACITY]; }

    /** Discard every entry. */
    static void clear() {
        for (int i = 0; i < CAPACITY; i++) sound[i] = null;   // let the strings go
        // Resetting head and count is enough to empty the ring; stale numbers left in the arrays
        // are never read.
        head = 0;
        count = 0;
    }
}
