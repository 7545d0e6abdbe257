/*
 * Each frame, update drains the PadRumbleEvent ring, turns each entry into a pattern through
 * PadRumbleTable and admits or drops it in offer. drive then samples the single current pattern by
 * elapsed time and writes both motors through set. Admission replaces the current pattern outright
 * and restarts its clock at nowMs. Cooldowns, durations and the cap are all measured against the
 * caller's nowMs, in milliseconds.
 */
package orsc.pad;

/**
 * The rumble motors, driven from events the game reports through
 * {@link PadRumbleEvent}. The mapping from an event to a pattern lives in
 * {@link PadRumbleTable}; this class only decides what plays and when.
 *
 * <ul>
 *   <li><b>Off outside the game.</b> {@link #update} drops pending events and zeroes
 *       the motors on any frame that is disabled or not in game.</li>
 *   <li><b>Capped.</b> A run of non-zero output longer than {@link #MAX_CONTINUOUS_MS}
 *       is stopped, and the motors rest for {@link #FORCED_GAP_MS}.</li>
 *   <li><b>Cooldowns and priority.</b> A pattern is refused inside its family's
 *       minimum gap, and while one plays a new one must not be outranked by it.</li>
 *   <li><b>Deduped writes.</b> {@link #set} skips a write that would not change the
 *       motor values.</li>
 * </ul>
 *
 * <p>{@code -Dpad.rumble=1} logs every pattern that plays and every ignored sound.
 */
final class PadRumble {

    /** The longest the motors may run continuously before being forced quiet. */
    static final int MAX_CONTINUOUS_MS = 1000;

    /** How long the motors rest at zero after hitting the cap. */
    static final int FORCED_GAP_MS = 200;

    /** Diagnostic logging, enabled with -Dpad.rumble=1. */
    private static final boolean LOG =
            "1".equals(System.getProperty("pad.rumble"));

    /**
     * The pattern now playing, or null; startedAt is the time offer admitted it.
     */
    private PadRumblePattern current;
    private long startedAt;

    /** When the current run of non-zero output started, to measure the cap against. */
    private long runningSince;

    /** Set when the cap is hit; nothing plays until it passes. */
    private long quietUntil;

    /** Last start per family. Refused requests never update this. */
    private final long[] lastOfFamily = new long[PadRumblePattern.FAMILIES];

    /** What the motors were last told, to dedupe against. */
    private boolean everSet;
    private float lastLow;
    private float lastHigh;

    /**
     * Scratch buffer that motorsAt fills, reused every frame so sampling allocates nothing.
     */
    private final float[] motors = new float[2];

    void update(PadWorld world, PadSource source, boolean enabled, long nowMs) {
        // Disabling rumble or leaving the game also wipes cooldowns through release, so nothing
        // queued or cooling down carries over.
        if (!enabled || world == null || !world.inGame()) {
            PadRumbleEvent.clear();
            release(source);
            return;
        }

        // Intake runs first, so an event from this frame can start playing in this same frame's
        // drive.
        intake(nowMs);
        drive(source, nowMs);
    }

    // ---- Intake --------------------------------------------------------------------

    private void intake(long nowMs) {
        // The size is read once and the ring is cleared after the loop.
        final int n = PadRumbleEvent.size();
        for (int i = 0; i < n; i++) {
            PadRumblePattern p = translate(i);
            if (p != null) offer(p, nowMs);
        }
        PadRumbleEvent.clear();
    }

    private PadRumblePattern translate(int i) {
        switch (PadRumbleEvent.kindAt(i)) {
            case PadRumbleEvent.KIND_SOUND: {
                String name = PadRumbleEvent.soundAt(i);
                PadRumblePattern p = PadRumbleTable.forSound(name);
                if (p == null && LOG) {
                    System.out.println("[pad] rumble - ignoring sound '" + name + "'");
                }
                return p;
            }

            case PadRumbleEvent.KIND_XP: {
                // A level-up always maps to LEVEL whatever the gain; otherwise argA is the skill
                // and argB the gain.
                if (PadRumbleEvent.argCAt(i)) return PadRumbleTable.LEVEL;
                if (PadRumbleEvent.argBAt(i) <= 0) return null;   // no gain
                return PadRumbleTable.forSkill(PadRumbleEvent.argAAt(i));
            }

            case PadRumbleEvent.KIND_DAMAGE: {
                // The arguments arrive in the order damage pushes them: argA is the amount, argB
                // the max and argC the self flag.
                final int amount = PadRumbleEvent.argAAt(i);
                final int max = PadRumbleEvent.argBAt(i);
                final boolean self = PadRumbleEvent.argCAt(i);
                // Zero or negative damage plays nothing; hits taken use hurt with the max, and
                // hits dealt use hit with the amount alone.
                if (amount <= 0) return null;
                return self ? PadRumbleTable.hurt(amount, max)
                            : PadRumbleTable.hit(amount);
            }

            default: return null;
        }
    }

    /**
     * Admit or refuse a request. A refused request is simply dropped.
     */
    private void offer(PadRumblePattern p, long nowMs) {
        // Cooldown is per family.
        int minGap = PadRumblePattern.MIN_GAP_MS[p.family];
        // A timestamp of 0 means the family never started, so its first request always passes; for
        // example, with combat's 120 ms gap and a start at 1000, a request at 1100 is refused and
        // one at 1120 is admitted.
        if (minGap > 0 && lastOfFamily[p.family] != 0L
                && (nowMs - lastOfFamily[p.family]) < minGap) {
            return;
        }

        // Interruption, never stacking: a request is refused if it ranks below what is
        // still playing.
        if (current != null && (nowMs - startedAt) < current.durationMs
                && p.priority < current.priority) {
            return;
        }

        // Equal priority, or any priority once the current pattern's duration has passed, replaces
        // the current pattern and restarts the clock.
        current = p;
        startedAt = nowMs;
        lastOfFamily[p.family] = nowMs;
        if (LOG) System.out.println("[pad] rumble " + p);
    }

    // ---- Output --------------------------------------------------------------------

    private void drive(PadSource source, long nowMs) {
        PadRumblePattern p = current;
        // Nothing playing also ends any run of output, so the cap starts counting afresh.
        if (p == null) {
            runningSince = 0;
            set(source, 0f, 0f);
            return;
        }

        // A cap was hit recently: keep both motors at zero.
        if (nowMs < quietUntil) {
            set(source, 0f, 0f);
            return;
        }

        // Elapsed time counts from admission, so a pattern admitted during the forced rest keeps
        // its clock running and resumes part way through, or has ended, once the rest is over.
        int elapsed = (int) (nowMs - startedAt);
        // Past its duration the pattern is dropped and the motors go quiet.
        if (!p.motorsAt(elapsed, motors)) {
            current = null;
            runningSince = 0;
            set(source, 0f, 0f);
            return;
        }

        // Enforce the cap ourselves rather than trusting every pattern to be short.
        float outLow = motors[0];
        float outHigh = motors[1];
        if (outLow > 0f || outHigh > 0f) {
            // runningSince is not reset when one pattern replaces another, so the cap measures
            // unbroken non-zero output across patterns; for example, output starting at 5000 is
            // cut at 6000 and held at zero until 6200.
            if (runningSince == 0L) runningSince = nowMs;
            else if ((nowMs - runningSince) >= MAX_CONTINUOUS_MS) {
                quietUntil = nowMs + FORCED_GAP_MS;
                runningSince = 0;
                current = null;
                set(source, 0f, 0f);
                return;
            }
        } else {
            // Any zero frame, such as a pulse gap, ends the run, so a pulsed pattern restarts the
            // cap count with each pulse.
            runningSince = 0;
            set(source, 0f, 0f);
            return;
        }

        set(source, outLow, outHigh);
    }

    /**
     * Drop the current pattern, the cap state and every family cooldown, and zero
     * the motors.
     */
    void release(PadSource source) {
        current = null;
        runningSince = 0;
        quietUntil = 0;
        for (int i = 0; i < lastOfFamily.length; i++) lastOfFamily[i] = 0L;
        set(source, 0f, 0f);
    }

    /**
     * Set both motors, skipping the write when nothing would change. Only an
     * {@link XInputSource} is actually driven.
     */
    private void set(PadSource source, float low, float high) {
        // everSet forces the very first write, even of zeros, so the motors start from a known
        // state.
        if (everSet && low == lastLow && high == lastHigh) return;
        everSet = true;
        lastLow = low;
        lastHigh = high;
        // For any other source only the last values are recorded, and no motor is driven.
        if (source instanceof XInputSource) {
            ((XInputSource) source).rumble(low, high);
        }
    }

    // ---- Test seams ----------------------------------------------------------------

    float lowForTest() { return lastLow; }

    float highForTest() { return lastHigh; }

    PadRumblePattern currentForTest() { return current; }
}
