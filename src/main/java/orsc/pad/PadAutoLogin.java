/*
 * Parses a user:pass setting and, driven once per frame by update, calls the client's login until
 * the world reports in-game. The first try comes at frame FIRST_TRY_FRAME, later tries are spaced
 * RETRY_FRAMES apart, and there are at most MAX_TRIES. Once arrived is set, update does nothing
 * more.
 */
package orsc.pad;

import orsc.mudclient;

/**
 * Logs in on its own with credentials given as:
 *      user:pass
 *
 * It calls the client's login path with them, retrying a few times
 * until the world is entered.
 */
final class PadAutoLogin {

    /** Frames to wait before the first try. */
    private static final int FIRST_TRY_FRAME = 150;

    /** Frames to wait for the reply before trying again. */
    private static final int RETRY_FRAMES = 900;

    /** How many tries before it gives up. */
    private static final int MAX_TRIES = 3;

    private final String user;
    private final String pass;

    private int tries = 0;
    private long nextTryFrame = FIRST_TRY_FRAME;
    private boolean arrived = false;

    private PadAutoLogin(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    static PadAutoLogin from(String raw, StringBuilder warnings) {
        if (raw == null || raw.length() == 0) return null;

        int colon = raw.indexOf(':');
        // Splitting at the first colon lets the password hold colons; a colon at either end would
        // leave a side empty, so the setting is refused.
        if (colon <= 0 || colon == raw.length() - 1) {
            warnings.append("pad.login must look like user:pass");
            return null;
        }
        return new PadAutoLogin(raw.substring(0, colon), raw.substring(colon + 1));
    }

    void update(PadWorld world, mudclient client, long frame) {
        if (arrived) return;

        if (world.inGame()) {
            arrived = true;
            System.out.println("[pad] auto-login: in the world as " + user);
            return;
        }
        // After the last try it stops calling login, but inGame is still checked above, so a late
        // arrival is still noted.
        if (frame < nextTryFrame || tries >= MAX_TRIES) return;

        tries++;
        nextTryFrame = frame + RETRY_FRAMES;
        System.out.println("[pad] auto-login: attempt " + tries + " as " + user);
        client.padLogin(user, pass);
    }
}
