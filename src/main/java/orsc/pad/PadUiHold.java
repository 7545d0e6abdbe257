/*
 * Keeps a screen counted as open for HOLD_TICKS ticks after its last note; callers supply the
 * clock and the tick length.
 */
package orsc.pad;

/**
 * Remembers when a pad screen was last seen, so that it still counts as open for a few ticks
 * after.
 */
final class PadUiHold {

    /**
     * Ticks a screen still counts as open after it was last seen.
     */
    static final int HOLD_TICKS = 7;

    private boolean ever = false;
    private long lastAt = 0;

    void note(long nowMs) {
        ever = true;
        lastAt = nowMs;
    }

    /**
     * @return whether a screen was seen within the last {@link #HOLD_TICKS} ticks
     */
    boolean recent(long nowMs, long tickMs) {
        // For example, with tickMs at 600 the screen counts as open while less than 4200 ms have
        // passed since the last note.
        return ever && nowMs - lastAt < HOLD_TICKS * tickMs;
    }

    /**
     * Forgets the last sighting.
     */
    void clear() {
        // lastAt is left as it is; ever alone makes recent false.
        ever = false;
    }
}
