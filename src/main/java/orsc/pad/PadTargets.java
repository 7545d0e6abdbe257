/*
 * Collects the on-screen entities reported while a frame is drawn and exposes them to the pad as
 * indexed targets. note and noteObject stage entries into the live arrays. beginFrame copies them
 * into the promoted arrays, resets staging and asks the Identity resolver for a stable identity
 * for each target, so the accessors always describe the last complete frame. Keys built from kind
 * and stable identity let a selection be found again on later frames even when the entity's index
 * moves. All state is static and shared, and clear empties both buffers.
 */
package orsc.pad;

/**
 * The screen targets seen this frame: players, NPCs, floor items and objects.
 *
 * <p>
 * Two buffers: targets are staged while the frame is drawn and promoted once it is done, so a
 * list being built is never read half written.
 * </p>
 */
public final class PadTargets {

    private PadTargets() {}

    /**
     * A player.
     */
    public static final int KIND_PLAYER = 0;

    /**
     * An NPC.
     */
    public static final int KIND_NPC = 1;

    /**
     * A floor item.
     */
    public static final int KIND_ITEM = 2;

    /**
     * A world object.
     */
    public static final int KIND_OBJECT = 3;

    // Targets held per frame.
    private static final int MAX = 128;

    /**
     * No identity known.
     */
    public static final int UNKNOWN = Integer.MIN_VALUE;

    /**
     * Optional; while it is null every target's stable identity is its scene slot.
     */
    private static Identity identity;
    // Promoted targets: kind, scene slot and stable identity.
    private static final int[] kind = new int[MAX], id = new int[MAX], stable = new int[MAX];

    /**
     * Resolves a stable identity for one live entity, or {@link #UNKNOWN}.
     */
    public interface Identity {
        /**
         * Called with one of the KIND_ constants and the target's scene slot; returning UNKNOWN or
         * throwing leaves the scene slot as the identity.
         */
        int identityOf(int kind, int slot);
    }


    /**
     * Sets the resolver used for stable identities.
     */
    public static void identify(final Identity of) {
        identity = of;
    }

    public static void forgetIdentity() {
        identity = null;
    }

    // Screen box and pick point of each promoted target.
    private static final int[] sx = new int[MAX], sy = new int[MAX], sw = new int[MAX], sh = new int[MAX];
    private static final int[] px = new int[MAX], py = new int[MAX];
    /**
     * Number of promoted targets; the accessors are meaningful only for indices below it, and
     * entries above it keep data from earlier frames.
     */
    private static int count = 0;

    // Staging buffers, written while the frame is drawn.
    private static final int[] liveKind = new int[MAX];
    private static final int[] liveId = new int[MAX];
    private static final int[] liveX = new int[MAX], liveY = new int[MAX], liveW = new int[MAX], liveH = new int[MAX];
    private static final int[] livePX = new int[MAX], livePY = new int[MAX];
    /**
     * Reset to 0 by beginFrame and clear; once it reaches MAX, further entries are dropped
     * silently until the next beginFrame.
     */
    private static int liveCount = 0;


    /**
     * Stages one seen entity.
     * 
     * @param index the slot: a player {@code index + 5000}, an NPC {@code index + 20000} or an
     *              item {@code index + 40000}; anything else is ignored
     */
    public static void note(
            final int index,
            final int x,
            final int y,
            final int w,
            final int h
    ) {
        if (!Pad.enabled()) return;
        if (liveCount >= MAX) return;
        final int k;
        final int id;
        // Ranges are tested highest first; for example 20007 becomes NPC slot 7 and 45000 becomes
        // item slot 5000, while 4999 or 50000 is dropped.
        if (index >= 40000 && index < 50000) {
            k = KIND_ITEM;
            id = index - 40000;
        } else if (index >= 20000 && index < 40000) {
            k = KIND_NPC;
            id = index - 20000;
        } else if (index >= 5000 && index < 20000) {
            k = KIND_PLAYER;
            id = index - 5000;
        } else {
            return;
        }

        liveKind[liveCount] = k;
        liveId[liveCount] = id;
        liveX[liveCount] = x;
        liveY[liveCount] = y;
        liveW[liveCount] = w;
        liveH[liveCount] = h;
        // Entities are pressed at the centre of their box.
        livePX[liveCount] = x + w / 2;
        // Integer division rounds down: a box at x=100 with w=31 is pressed at 115.
        livePY[liveCount] = y + h / 2;
        liveCount++;
    }

    public static void noteObject(final int id, final int x, final int y, final int w, final int h) {
        // Without an explicit aim point, objects are pressed at their box centre, just as note
        // does for entities.
        noteObject(id, x, y, w, h, x + w / 2, y + h / 2);
    }

    /**
     * Stages one seen object with the point a press should aim at, which need not be the centre
     * of its box.
     *
     * @param id the object id; boundaries are offset by 10000
     */
    public static void noteObject(final int id, final int x, final int y, final int w, final int h, final int cx, final int cy) {
        if (!Pad.enabled()) return;
        if (liveCount >= MAX) return;
        liveKind[liveCount] = KIND_OBJECT;
        liveId[liveCount] = id;
        liveX[liveCount] = x;
        liveY[liveCount] = y;
        liveW[liveCount] = w;
        liveH[liveCount] = h;
        livePX[liveCount] = cx;
        livePY[liveCount] = cy;
        liveCount++;
    }

    /// Object ids from 10000 up are boundaries.
    public static boolean isBoundary(final int id) {
        return id >= 10000;
    }

    /// The object id with the boundary offset removed.
    public static int slotOf(final int id) {
        // For example 10012 is boundary slot 12, while 9999 stays object 9999.
        return isBoundary(id) ? id - 10000 : id;
    }

    /// Promotes the staged targets and resolves their identities.
    public static void beginFrame() {
        // Only the first liveCount entries are copied, so slots past the new count keep whatever a
        // larger earlier frame left there.
        System.arraycopy(liveKind, 0, kind, 0, liveCount);
        System.arraycopy(liveId, 0, id, 0, liveCount);
        System.arraycopy(liveX, 0, sx, 0, liveCount);
        System.arraycopy(liveY, 0, sy, 0, liveCount);
        System.arraycopy(liveW, 0, sw, 0, liveCount);
        System.arraycopy(liveH, 0, sh, 0, liveCount);
        System.arraycopy(livePX, 0, px, 0, liveCount);
        System.arraycopy(livePY, 0, py, 0, liveCount);
        count = liveCount;
        liveCount = 0;
        // Resolution runs after count is set, because its loop runs up to count.
        resolveIdentities();
    }

    /**
     * Fills every target's stable identity once per frame.
     */
    private static void resolveIdentities() {
        // The resolver is read once, so the whole frame uses the same one even if identify or
        // forgetIdentity replaces it during the loop.
        final Identity of = identity;
        for (int i = 0; i < count; i++) {
            // Without an answer, the scene slot stands in.
            stable[i] = id[i];
            if (of == null) continue;
            final int kindI = kind[i];
            // Floor items keep their scene slot.
            if (kindI == KIND_ITEM) continue;
            // A failing resolver leaves the scene slot.
            try {
                final int answer = of.identityOf(kindI, id[i]);
                // stable[i] was already set to the scene slot before the call, so a throw also
                // leaves the slot in place.
                if (answer == UNKNOWN) stable[i] = id[i];
                else stable[i] = answer;
            } catch (final Throwable ignored) {
            }
        }
    }


    public static int count() {
        return count;
    }

    public static int kindOf(final int i) {
        return kind[i];
    }

    public static int idOf(final int i) {
        return id[i];
    }

    public static int screenX(final int i) {
        return sx[i];
    }

    public static int screenY(final int i) {
        return sy[i];
    }

    public static int screenWidth(final int i) {
        return sw[i];
    }

    public static int screenHeight(final int i) {
        return sh[i];
    }

    public static int centreX(final int i) {
        // This is the centre of the box, which for objects can differ from pickX and pickY.
        return sx[i] + sw[i] / 2;
    }

    public static int centreY(final int i) {
        return sy[i] + sh[i] / 2;
    }

    /**
     * Where a press is aimed.
     * 
     * <p>
     * For {@link #KIND_OBJECT} this is the point given to
     * {@link #noteObject(int,int,int,int,int,int,int)}, which need not be the centre of the box.
     * </p>
     */
    public static int pickX(final int i) {
        return px[i];
    }

    public static int pickY(final int i) {
        return py[i];
    }

    // The kind in the high half, the stable identity in the low half.
    public static long keyOf(final int i) {
        // The mask stops a negative identity from sign-extending over the kind: kind 1 with
        // identity 42 gives 0x1_0000002A, and with identity -1 gives 0x1_FFFFFFFF rather than -1.
        return ((long) kind[i] << 32) | (stable[i] & 0xFFFFFFFFL);
    }

    /**
     * The resolved identity at {@code at}, or {@link #UNKNOWN} when out of range.
     */
    public static int identityAt(int at) {
        return (at >= 0 && at < count) ? stable[at] : UNKNOWN;
    }

    /**
     * The key of the target with this kind and scene slot, or {@link Long#MIN_VALUE} if it is not
     * on this frame.
     */
    public static long keyOfEntity(final int kind, final int id) {
        // Linear scan over at most MAX targets; the first target with a matching kind and slot
        // wins.
        for (int i = 0; i < count; i++)
            if (PadTargets.kind[i] == kind && PadTargets.id[i] == id) return keyOf(i);
        return Long.MIN_VALUE;
    }

    /**
     * The index a key names on this frame, or -1.
     * 
     * @param key a key from {@link #keyOf(int)}
     */
    public static int indexOfKey(final long key) {
        // Because keys use the stable identity, a key kept from an earlier frame finds the same
        // entity at its new index; where the identity fell back to the scene slot, the key matches
        // whatever now holds that slot.
        for (int i = 0; i < count; i++) if (keyOf(i) == key) return i;
        return -1;
    }

    /**
     * Empties both buffers.
     */
    public static void clear() {
        // Only the counts reset; the arrays keep their contents, which become unreachable through
        // count().
        count = 0;
        liveCount = 0;
    }
}
