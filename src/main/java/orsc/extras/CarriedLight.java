/*
 * Parses server light messages into end times for a torch and a Lux light, then each frame turns
 * whatever is still burning into up to two light pools. intercept() converts the remaining time to
 * an absolute end on the client clock and stores it in volatile fields. pools() and the cheaper
 * any() read those fields, so a message must arrive before frames show light. The torch takes its
 * flicker from Firelight or Atmosphere. selfTest() runs the parsing and pool rules, resetting both
 * lights before and after.
 */
package orsc.extras;

import java.util.function.BiConsumer;

/**
 * The light pools that follow the player: a torch (warm) and Lux (cool).
 *
 * <p>The server announces them in a message starting with {@link #PREFIX}.
 * Body behind the prefix:</p>
 *
 * <pre>kind|remainingMs|totalMs   kind = torch | lux
 * remainingMs 0 or less = gone; totalMs missing = remainingMs</pre>
 *
 * <p>remainingMs counts down on the client's clock from the moment the message
 * is applied. totalMs is the full duration, for the fraction left.</p>
 */
public final class CarriedLight {

    public static final String PREFIX = "~~LIGHT~~";

    /**
     * Times are absolute client milliseconds. An end of 0 means no light, since any current time
     * is past it.
     */
    private static volatile long torchEnd = 0L, torchTotal = 0L;
    private static volatile long luxEnd = 0L, luxTotal = 0L;

    /** A torch pool's radius in pixels, and the same radius in pool units. */
    static final double TORCH_PX = 214.0;
    /**
     * TORCH_UNITS corresponds to TORCH_PX, and Lux radii are converted to pool units through this
     * same ratio.
     */
    static final int TORCH_UNITS = 1180;
    /** A torch shrinks, dims and flickers more in its last two minutes. */
    static final long GUTTER_MS = 120_000;
    /** Lux's radius in pixels when full and when spent. */
    static final double LUX_MAX_PX = 264.0;
    static final double LUX_MIN_PX = 154.0;

    /**
     * Whether the message is a light line; if so it is applied and is not to
     * be shown. A malformed line is swallowed and keeps the lights as they were.
     */
    public static boolean intercept(final String message) {
        if (message == null || !message.startsWith(PREFIX)) return false;
        try {
            // A missing remaining time parses as 0, which puts the light out. A bad number throws
            // into the catch below and changes nothing.
            final String[] p = message.substring(PREFIX.length()).trim().split("\\|");
            final String kind = p[0].trim();
            final long remainingMs = p.length > 1 ? Long.parseLong(p[1].trim()) : 0L;
            final long totalMs = p.length > 2 ? Long.parseLong(p[2].trim()) : remainingMs;
            // remaining <= 0 means nothing is carried: the light goes out.
            final long endAt = remainingMs > 0
                    ? System.currentTimeMillis() + remainingMs : 0L;
            // An unknown kind is still consumed and hidden, but changes neither light.
            if ("torch".equals(kind)) {
                torchEnd = endAt;
                torchTotal = totalMs;
            } else if ("lux".equals(kind)) {
                luxEnd = endAt;
                luxTotal = totalMs;
            }
        } catch (RuntimeException malformed) {
            // Untrusted line: drop it, keep the lights that were burning.
        }
        return true; // ours either way: never shown
    }

    /** Clears both lights. */
    static void reset() {
        torchEnd = torchTotal = luxEnd = luxTotal = 0L;
    }

    /** Whether any light is burning right now. */
    public static boolean any(final long now) {
        return torchEnd > now || luxEnd > now;
    }

    /**
     * Fills {@code out} with this frame's pools, each {size in pool units,
     * strength x1000, palette, grade brightness x1000}, and returns the count.
     */
    static int pools(final long now, final int[][] out) {
        int n = 0;
        // Only with the atm.testlux property set: whenever less than a minute of Lux is left, it
        // is refilled to a full 420 seconds.
        if (TEST_LUX && luxEnd < now + 60_000L) {
            luxTotal = 420_000L;
            luxEnd = now + luxTotal; // a full lamp, re-armed for testing
        }
        if (torchEnd > now) {
            final long left = torchEnd - now;
            final double t = now / 1000.0;
            double shade = 1.0, flicker, strength;
            if (Firelight.ON) {
                // A live flame: the pool and the grade breathe with the flutter;
                // strength is capped at 1.0.
                shade = 1.0 + 0.14 * Firelight.flutter(t, 31);
                flicker = 0.05 * Atmosphere.flicker(t, 17);
                // The cap means a shade above 10/9 cannot push strength past 1.0.
                strength = 0.9 * Math.min(10.0 / 9.0, shade);
            } else {
                // A steady hum: small flicker, near-constant strength.
                flicker = 0.035 * Atmosphere.flicker(t, 17);
                strength = 0.9 + 0.025 * Atmosphere.flicker(t, 31);
            }
            // The gutter: in the last stretch the pool shrinks toward 55%,
            // dims and flickers harder.
            double size = 1.0;
            if (left < GUTTER_MS) {
                // Example: 30 s left gives f = 0.25. Size becomes 0.6625, flicker is multiplied by
                // 2.5 and strength by 0.775.
                final double f = left / (double) GUTTER_MS;
                size = 0.55 + 0.45 * f;
                flicker *= 1 + 2 * (1 - f);
                strength *= 0.7 + 0.3 * f;
            }
            // Each row holds, in order, the radius in pool units, strength times 1000, the palette
            // index and grade brightness times 1000. out needs room for two rows of four.
            out[n][0] = (int) (TORCH_UNITS * size * (1.0 + flicker));
            out[n][1] = (int) (1000 * strength);
            out[n][2] = 0; // the warm pool palette
            // Without Firelight, shade stays 1.0, so the grade is exactly 1000.
            out[n][3] = (int) Math.round(shade * 1000);
            n++;
        }
        // A zero total is skipped, which keeps it out of the division below.
        if (luxEnd > now && luxTotal > 0) {
            // Lux shrinks and weakens linearly with the fraction left.
            final double k = Math.min(1.0, (double) (luxEnd - now) / luxTotal);
            // Example: full Lux gives 264 px, which is 264 * 1180 / 214, about 1455 units at
            // strength 950. At 10% left it gives 165 px, about 909 units at strength 500.
            out[n][0] = (int) ((LUX_MIN_PX + (LUX_MAX_PX - LUX_MIN_PX) * k) * TORCH_UNITS / TORCH_PX);
            out[n][1] = (int) (1000 * (0.45 + 0.5 * k));
            out[n][2] = 7; // the cool palette
            out[n][3] = 1000;
            n++;
        }
        return n;
    }

    /* ---- self-test ---- */

    /** Keeps a full Lux burning for testing (-Datm.testlux=1). */
    static final boolean TEST_LUX = "1".equals(System.getProperty("atm.testlux"));

    static void selfTest(final BiConsumer<String, Boolean> check) {
        // Starts from no lights so earlier messages cannot affect the checks; the final reset
        // leaves none burning.
        reset();
        final int[][] out = new int[2][4];
        final long now = System.currentTimeMillis();

        int n = pools(now, out);
        check.accept("ATM-051 no light until the server says one burns", n == 0 && !any(now));

        check.accept("ATM-051 the light line is ours and hidden",
                intercept("~~LIGHT~~torch|600000|600000")
                        && !intercept("~~WEATHER~~1"));

        n = pools(now, out);
        check.accept("ATM-048 a fresh torch: warm, full size, strength ~0.9",
                n == 1 && out[0][2] == 0
                        && out[0][0] > TORCH_UNITS * 0.9 && out[0][0] < TORCH_UNITS * 1.1
                        && (Firelight.ON
                        ? out[0][1] >= 770 && out[0][1] <= 1000
                        : out[0][1] > 820 && out[0][1] < 980));
        check.accept("ATM-085 the carried torch carries its flicker's brightness to the grade",
                Firelight.ON
                        ? out[0][3] >= 860 && out[0][3] <= 1140
                        : out[0][3] == 1000);

        // Near the end the torch pool shrinks.
        intercept("~~LIGHT~~torch|30000|600000");
        n = pools(System.currentTimeMillis(), out);
        check.accept("ATM-048 a guttering torch (30 s left) is smaller",
                n == 1 && out[0][0] < TORCH_UNITS * 0.8);

        // Lux alone: full, then nearly spent.
        intercept("~~LIGHT~~torch|0|0");
        intercept("~~LIGHT~~lux|420000|420000");
        n = pools(System.currentTimeMillis(), out);
        final int fresh = out[0][0];
        check.accept("ATM-050 Lux: cool, 264 px of 214, strength 0.95",
                n == 1 && out[0][2] == 7
                        && Math.abs(fresh - TORCH_UNITS * 264 / 214) < 10
                        && Math.abs(out[0][1] - 950) < 5);
        intercept("~~LIGHT~~lux|42000|420000"); // 10% left
        pools(System.currentTimeMillis(), out);
        check.accept("ATM-050 Lux weakens steadily: at 10% it is near 154 px and 0.5",
                out[0][0] < fresh * 0.65 && Math.abs(out[0][1] - 500) < 10);

        // Both at once: two pools.
        intercept("~~LIGHT~~torch|600000|600000");
        n = pools(System.currentTimeMillis(), out);
        check.accept("ATM-051 torch and Lux together are two pools", n == 2);

        // Reads the kind "garbage", then fails parsing "x" inside the try, so the torch and Lux
        // set before stay lit.
        intercept("~~LIGHT~~garbage|x");
        check.accept("ATM-051 a malformed line keeps the lights", any(System.currentTimeMillis()));
        reset();
    }
}
