/*
 * Describes one immutable effect: start and end levels for the low and high motors, a duration, a
 * pulse count, and the family and priority that PadRumble uses to admit it. motorsAt samples it by
 * elapsed time, ramping linearly across the whole duration and blanking the tail of each pulse
 * period. scaled derives a copy with rescaled levels and a different length.
 */
package orsc.pad;

/**
 * One nameable rumble effect: two motor levels ramped over a duration, optionally cut
 * into pulses.
 *
 * <p>A pattern is a value queried by elapsed time: {@link #motorsAt} answers "how loud
 * are the motors this many milliseconds in", and reports the end once the duration
 * has passed.
 */
final class PadRumblePattern {

    /** How many cooldown families exist - the size of the per-family timestamp array. */
    static final int FAMILIES = 7;

    // ---- Families ------------------------------------------------------------------

    /** Incoming hits. No cooldown. */
    static final int FAMILY_DAMAGE = 0;

    /** Combat events. */
    static final int FAMILY_COMBAT = 1;

    /** Spell outcomes. */
    static final int FAMILY_MAGIC = 2;

    /** XP gained. */
    static final int FAMILY_SKILL = 3;

    /** Progress events. No cooldown. */
    static final int FAMILY_PROGRESS = 4;

    /** World state. */
    static final int FAMILY_WORLD = 5;

    /** Alerts. No cooldown. */
    static final int FAMILY_ALERT = 6;

    // ---- Priorities ----------------------------------------------------------------

    // A request only replaces what is playing if it does not rank below it.

    static final int P_WORLD = 10;

    static final int P_SKILL = 30;

    static final int P_COMBAT = 40;

    static final int P_ALERT = 80;

    static final int P_DAMAGE = 90;

    /** Above everything. */
    static final int P_DEATH = 100;

    /**
     * Priorities rank by value, not by their order here: victory at 60 sits between combat at 40
     * and alert at 80, and progress at 70 between victory and alert.
     */
    static final int P_VICTORY = 60;

    static final int P_PROGRESS = 70;

    // ---- Cooldowns, in milliseconds ------------------------------------------------

    /** Per-family minimum spacing between starts. Zero means no cooldown. */
    static final int[] MIN_GAP_MS = {
        0,      // FAMILY_DAMAGE
        120,    // FAMILY_COMBAT
        150,    // FAMILY_MAGIC
        400,    // FAMILY_SKILL
        0,      // FAMILY_PROGRESS
        250,    // FAMILY_WORLD
        0       // FAMILY_ALERT
    };

    // ---- Fields --------------------------------------------------------------------

    /** What this is, for `-Dpad.rumble=1` logging. */
    final String name;

    /** Motor levels at the start of the pattern. */
    final float low;
    final float high;

    /** Motor levels at the end of the pattern. Equal to low/high for a constant pattern. */
    final float lowEnd;
    final float highEnd;

    /** Length in milliseconds. */
    final int durationMs;

    /**
     * How many pulses the duration is cut into. 1 is a continuous ramp; at least 1.
     */
    final int pulses;

    /**
     * family indexes MIN_GAP_MS and PadRumble's per-family timestamps, so it must lie in 0 to
     * FAMILIES - 1.
     */
    final int family;
    final int priority;

    PadRumblePattern(String name, float low, float high, int durationMs, int pulses,
            int family, int priority) {
        // The short form repeats the start levels as end levels, which gives a constant pattern.
        this(name, low, high, low, high, durationMs, pulses, family, priority);
    }

    PadRumblePattern(String name, float lowStart, float highStart,
            float lowEnd, float highEnd, int durationMs, int pulses, int family, int priority) {
        this.name = name;
        this.low = lowStart;
        this.high = highStart;
        this.lowEnd = lowEnd;
        this.highEnd = highEnd;
        this.durationMs = durationMs;
        // Pulse counts below 1 become 1, so motorsAt never divides the duration by zero pulses.
        this.pulses = pulses < 1 ? 1 : pulses;
        this.family = family;
        this.priority = priority;
    }

    /**
     * The two motor values {@code elapsed} milliseconds into this pattern.
     *
     * <p>Writes into {@code out} and returns false once the pattern is over (or before
     * it starts). Allocation free.
     */
    boolean motorsAt(int elapsed, float[] out) {
        out[0] = 0f;
        out[1] = 0f;

        // The end is exclusive, so a pattern with a zero or negative duration never plays.
        if (elapsed < 0 || elapsed >= durationMs) return false;

        if (pulses > 1) {
            int period = durationMs / pulses;
            // A duration shorter than the pulse count gives a zero period, which ends the pattern
            // at once.
            if (period <= 0) return false;
            // For example, 600 ms in 3 pulses gives a 200 ms period; (elapsed % 200) * 5 >= 600
            // means the motors are off from 120 to 199 ms of each period.
            if ((elapsed % period) * 5 >= period * 3) {
                // Off for the last 40% of each pulse period.
                return true;
            }
        }

        // The ramp spans the whole duration, not each pulse; for example, low 0.2 to 0.6 over 400
        // ms is 0.4 at 200 ms, and since t stays below 1 the end level itself is never output.
        float t = elapsed / (float) durationMs;
        out[0] = low + (lowEnd - low) * t;
        out[1] = high + (highEnd - high) * t;
        return true;
    }

    /**
     * A copy with every motor level multiplied by {@code by} and a new duration.
     */
    PadRumblePattern scaled(float by, int newDuration) {
        // Name, pulses, family and priority carry over unchanged; the scaled levels are not
        // clamped.
        return new PadRumblePattern(name,
                low * by, high * by, lowEnd * by, highEnd * by,
                newDuration, pulses, family, priority);
    }

    @Override
    public String toString() {
        // Used by offer's -Dpad.rumble=1 log line to show what started.
        return name + " low=" + low + ".." + lowEnd
                + " high=" + high + ".." + highEnd
                + " " + durationMs + "ms x" + pulses;
    }
}
