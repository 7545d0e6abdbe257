/*
 * Turns a semicolon-separated setting into a queue of chat commands and, once the world is
 * entered, replays them into the client's key handler, one command per due frame. from builds the
 * instance, update is called once per frame with a rising frame count, and done reports when the
 * queue is empty. All timing lives in two fields: next indexes the queue, and sendAtFrame holds
 * the frame for the next send, starting unset.
 */
package orsc.pad;

import orsc.mudclient;

/**
 * Sends commands on its own once the world is entered, so you can check
 * what one does without typing it.
 *
 * Several commands are separated with ; and go out one at a time:
 *      ::bank; ::save
 *
 * The first command waits some frames after entering the world, and
 * each later one waits a gap after the one before it.
 *
 * Each command is pushed through handleKeyPress one character at a time
 * and then Enter, so it lands in the same path a typed command does.
 */
final class PadAutoCommand {

    private static final int ENTER = 13;

    private final String[] commands;

    /** How many frames after entering the world the first goes out. */
    private static final int SETTLE_FRAMES = 60;

    /** How many frames between commands. */
    private static final int GAP_FRAMES = 90;

    private int next = 0;
    /**
     * -1 means no schedule yet; the first in-game update sets it SETTLE_FRAMES ahead instead of
     * sending anything.
     */
    private long sendAtFrame = -1;

    private PadAutoCommand(String[] commands) {
        this.commands = commands;
    }

    /** Drops the blank ones, so a trailing ; or two does not send an
     *  empty line. Null when nothing was given, or when nothing is left,
     *  which also notes a warning. */
    static PadAutoCommand from(String raw, StringBuilder warnings) {
        if (raw == null || raw.length() == 0) return null;
        // Example: "::bank; ;::save;" splits into "::bank", " ", "::save" because split drops
        // trailing empty pieces, and trimming keeps two commands.
        String[] parts = raw.split(";");
        int kept = 0;
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
            if (parts[i].length() > 0) kept++;
        }
        if (kept == 0) {
            warnings.append("pad.command was set but held no command");
            return null;
        }
        String[] out = new String[kept];
        int write = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) out[write++] = parts[i];
        }
        return new PadAutoCommand(out);
    }

    boolean done() {
        return next >= commands.length;
    }

    void update(PadWorld world, mudclient client, long frame) {
        if (done() || world == null || client == null || !world.inGame()) return;

        if (sendAtFrame < 0) {
            sendAtFrame = frame + SETTLE_FRAMES;
            return;
        }
        if (frame < sendAtFrame) return;

        String line = commands[next++];
        System.out.println("[pad] auto-command: " + line);
        for (int i = 0; i < line.length(); i++) {
            // Every character goes through the same call with the same first argument, so the
            // client sees it exactly as a typed key.
            client.handleKeyPress((byte) 126, line.charAt(i));
        }
        client.handleKeyPress((byte) 126, ENTER);

        // Measured from the frame of this send, so a command sent at frame 200 makes the next one
        // due at frame 290.
        sendAtFrame = frame + GAP_FRAMES;
    }
}
