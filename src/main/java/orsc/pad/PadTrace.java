/*
 * Appends one line per movement decision to a timestamped log file in the working directory,
 * opened on the first in-game frame. frame is called each frame with the world, the pad state,
 * PadMovement and PadChase. It compares the camera, tile, heading and notes against the last
 * values it logged and writes only on a change. A walk or chase that was actually sent gives a
 * SEND line with its route converted to world coordinates. All state is static, and any exception
 * turns tracing off for the rest of the run.
 */
package orsc.pad;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes what movement is doing to a log file, so a misbehaving pad can be diagnosed without
 * being played. Enabled with {@code -Dpad.trace=1}.
 *
 * <p>
 * A line is one decision, not one frame:
 * <ul>
 *   <li>START - the file was opened.</li>
 *   <li>CAM   - the camera yaw moved past a little jitter, or its mode changed.</li>
 *   <li>TILE  - the player's tile changed, with the delta, flagged as a jump past two tiles.</li>
 *   <li>DIR   - a heading turn.</li>
 *   <li>WNOTE - why walking did not move, when that changes.</li>
 *   <li>SEND  - a walk or chase was sent: where the player was, where the walk started, the
 *               destination, the path and route, and the heading.</li>
 *   <li>CNOTE - why chasing did not move, when that changes.</li>
 * </ul>
 */

final class PadTrace {

    /**
     * Set by {@code -Dpad.trace=1}.
     */
    private static final boolean ON = "1".equals(System.getProperty("pad.trace"));


    /**
     * Set once writing fails, so a broken trace stops for good.
     */
    private static boolean off = false;

    private static BufferedWriter out;
    private static long startMs;

    /**
     * MIN_VALUE means no tile has been recorded yet, and -1 means no heading.
     */
    private static int lastWx = Integer.MIN_VALUE, lastWz = Integer.MIN_VALUE, lastHeading = -1;
    private static int lastCamLogged = -1;
    private static boolean lastAuto;
    /**
     * Starting empty means the first non-empty note is always logged.
     */
    private static String lastWalkNote = "", lastChaseNote = "";

    private PadTrace() {
    }

    static boolean on() {
        return ON && !off;
    }

    /**
     * Called once a frame with what was decided and what was sent.
     */
    static void frame(
            PadWorld world, PadState pad, PadMovement movement, PadChase chase,
            boolean sentPress, boolean sentChase, long nowMs
    ) {
        if (!on()) return;
        try {
            if (!world.inGame()) {
                lastWx = Integer.MIN_VALUE;
                // Forgetting the tile stops a return to the game from being reported as a jump
                // from the old position.
                return;
            }
            if (out == null) open(world, nowMs);

            // Times in the log are milliseconds since the file was opened.
            final long t = nowMs - startMs;

            // Offsets from local to world tile coordinates.
            final int offX = world.worldX() - world.playerX();
            final int offZ = world.worldZ() - world.playerZ();
            final int live = world.cameraRotation();
            final boolean auto = world.cameraAuto();
            // A turn is logged past a few units of jitter rather than on every change, and a change
            // of camera mode always.
            if (lastCamLogged < 0 || PadDirection.separation(live, lastCamLogged) >= 8 || auto != lastAuto) {
                write(t, "CAM", "live=" + live + " mode=" + (auto ? "auto" : "manual")
                        + " ref=" + movement.cameraReference());
                lastCamLogged = live;
                lastAuto = auto;
            }
            // The tile is logged with the delta from the last one, and flagged when it is too long to
            // be a step.
            final int wx = world.worldX(), wz = world.worldZ();
            if (wx != lastWx || wz != lastWz) {
                // The first tile after entering the game is only recorded, because there is no
                // previous tile to measure a delta from.
                if (lastWx != Integer.MIN_VALUE) {
                    final int dx = wx - lastWx, dz = wz - lastWz;
                    // For example a delta of 3,0 is flagged, while 1,1 or 2,-2 is not.
                    final boolean jump = Math.abs(dx) > 2 || Math.abs(dz) > 2;
                    write(t, "TILE", "at=" + wx + "," + wz
                            + " d=" + dx + "," + dz + (jump ? " jump=1" : "")
                            + " head=" + headName(movement.heading())
                            + " chasing=" + (chase.chasing() ? 1 : 0)
                            + " combat=" + (world.inCombat() ? 1 : 0));
                }
                lastWx = wx;
                lastWz = wz;
            }

            final int heading = movement.heading();
            if (heading != lastHeading) {
                // A negative heading (stopped) is not logged but is remembered, so the next DIR
                // line shows from=-.
                if (heading >= 0)
                    write(t, "DIR", "from=" + headName(lastHeading) + " to=" + headName(heading) + stick(pad, movement.cameraReference(), live));
                lastHeading = heading;
            }
            if (!sentPress && !sentChase) {
                final String note = movement.note();
                // Notes about waiting for the tick or marked unchanged are not written but are
                // still stored, so the note that follows one of them is compared against it.
                if (!note.equals(lastWalkNote)
                        && !note.contains("waiting for the tick") && !note.contains("(unchanged)"))
                    write(t, "WNOTE", "note=\"" + note + "\"");
                lastWalkNote = note;
            } else {
                final String note = sentChase ? chase.note() : movement.note();
                // A chase send is labelled chase; otherwise the label comes from the walk note's
                // prefix, with stick as the fallback.
                final String who = sentChase ? "chase"
                        : note.startsWith("stopped") ? "stop"
                        : note.startsWith("retreat") ? "retreat"
                        : "stick";

                final int destX = movement.lastDestX(), destZ = movement.lastDestZ();
                final int fx = movement.lastFromX(), fz = movement.lastFromZ();
                // The route is asked for from where the walk started, not where the player is now;
                // it comes back as flat x,z pairs in local coordinates, which offX and offZ shift
                // to world coordinates.
                final int[] corners = world.routeCornersFrom(fx, fz, destX, destZ);
                final StringBuilder ch = new StringBuilder();
                if (corners == null) {
                    ch.append("none");
                } else {
                    for (int i = 0; i < corners.length; i += 2) {
                        if (i > 0) ch.append(';');
                        ch.append(corners[i] + offX).append(',').append(corners[i + 1] + offZ);
                    }
                }

                String line = "who=" + who
                        + " src=" + wx + ',' + wz
                        + " from=" + (fx + offX) + ',' + (fz + offZ)
                        + " dst=" + (destX + offX) + ',' + (destZ + offZ)
                        + " path=" + world.pathTiles(destX, destZ) + " route=" + ch + " head=" + headName(heading);
                if (sentChase) line += " tgt=" + (chase.targetX() + offX) + ',' + (chase.targetZ() + offZ)
                        + " live=" + live;
                else line += stick(pad, movement.cameraReference(), live);
                write(t, "SEND", line + " note=\"" + note + "\"");
            }

            // The chase's own note, when it changes.
            final String cn = chase.note();
            if (!cn.equals(lastChaseNote)) {
                // A chase send already carries the chase note in its SEND line, so it is not
                // written again but is still stored, which keeps it from being logged next frame.
                if (!sentChase) write(t, "CNOTE", "note=\"" + cn + "\"");
                lastChaseNote = cn;
            }
        } catch (final Throwable problem) {
            // Stop, once, and say what happened: this runs inside the game's frame.
            off = true;
            System.out.println("[pad] trace stopped: " + problem);
        }
    }

    /**
     * The stick at the moment of the move, with its world angle and how far it sits from the edge
     * between two world octants.
     */
    private static String stick(
            PadState pad, int reference, int live
    ) {
        final int sa = PadDirection.screenAngle(pad.leftX, pad.leftY);
        if (sa < 0) return " stick=0";
        // The movement's camera reference is used when it has one (non-negative); otherwise the
        // live camera is used.
        final int against = reference >= 0 ? reference : live;
        // The & 255 wraps the sum into 0..255: a screen angle of 200 against 100 gives 44.
        final int wa = (sa + against) & 255;
        // Near 0, a small wobble of the stick changes the world direction.
        final int seg = wa % 32;
        // The 256 units split into eight octants of 32, with edges at 16 past each multiple of 32:
        // wa 40 gives seg 8 and margin 8, wa 48 gives margin 0, and wa 32 gives 16.
        final int margin = 16 - Math.min(seg, 32 - seg);
        return String.format(" stick=%.2f,%.2f sa=%d ref=%d live=%d wa=%d margin=%d",
                pad.leftX, pad.leftY, sa, reference, live, wa, margin);
    }

    private static String headName(int h) {
        return h < 0 ? "-" : PadDirection.name(h);
    }

    private static void open(PadWorld world, long nowMs) throws Exception {
        // The frame's own clock, so the frame that opens the file logs at t=0, not before it.
        startMs = nowMs;
        // The stamp is to the second, so separate runs write separate files.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(startMs));
        File f = new File("pad-trace-" + stamp + ".log");
        out = new BufferedWriter(new FileWriter(f));
        System.out.println("[pad] tracing movement to " + f.getAbsolutePath());
        // The START line records the tick length and the reach, which is 0 while no bindings are
        // loaded, along with the build banner.
        write(0, "START", "tick=" + PadMovement.tick()
                + " reach=" + (Pad.bindings() == null ? 0 : Pad.bindings().reach())
                + " build=\"" + PadBuild.banner() + "\"");
    }

    private static void write(long t, String ev, String rest) throws Exception {
        out.write("t=" + t + " ev=" + ev + " " + rest);
        out.newLine();
        // Each line is flushed at once, so the log is complete up to the last decision even if the
        // client stops abruptly.
        out.flush();
    }
}
