/*
 * Holds a play name and one-use token read from the environment once, when the class loads, and
 * hands them out only after two frames have been drawn. drawn counts frames, and take decides
 * whether a usable pair is ready. name and then token read it out, and token clears both. All
 * methods synchronise on the class, so drawn and take may run on different threads.
 */
package orsc.extras;

/**
 * A play name and token taken from the environment (RSCX_PLAY_NAME, RSCX_PLAY_TOKEN).
 */
public final class PlayToken {
    /**
     * Capped at 2 by drawn(), so it cannot overflow however many frames are counted.
     */
    private static int drawn;
    private static String name = System.getenv("RSCX_PLAY_NAME");
    private static String token = System.getenv("RSCX_PLAY_TOKEN");

    private PlayToken() {
    }

    /** Counts a drawn frame, up to two. */
    public static synchronized void drawn() {
        if (drawn < 2) {
            drawn++;
        }
    }

    /**
     * False while fewer than two frames are drawn and a token is held. Otherwise true
     * when both name and token are set; when either is missing both are cleared.
     */
    public static synchronized boolean take() {
        // With no token held, take does not wait for frames; it falls through, finds the pair
        // incomplete and returns false.
        if (drawn < 2 && token != null) {
            return false;
        }
        // A blank or whitespace-only value counts as missing, and both values are then dropped, so
        // every later take returns false.
        boolean ok = name != null && !name.trim().isEmpty()
            && token != null && !token.trim().isEmpty();
        if (!ok) {
            name = null;
            token = null;
            return false;
        }
        return true;
    }

    /** The trimmed name. */
    public static synchronized String name() {
        // Call this before token(), which clears the name.
        return name.trim();
    }

    /** Reads and clears. The token is one-use; the caller must consume this read. */
    public static synchronized String token() {
        String out = token.trim();
        name = null;
        token = null;
        return out;
    }
}
