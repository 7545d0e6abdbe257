/*
 * Turns left-stick input, combat state and the player's tile into walk packets, at most one per
 * tick, sent through the world interface. Each update first records the player's tile, then goes
 * to combat handling, to letting go of the stick, or to a stick walk. A stick walk passes through
 * recover, deflect and aimFor before send. send expands the route into tile lists that origin
 * later uses to start the next packet one step ahead of the player, so packets chain without a
 * pause. Stick walks, chases and stops share the tick gate, the last destination and the route
 * fields, so any one of them delays the others.
 */
package orsc.pad;

/**
 * Turns the stick into walking.
 *
 * The stick is read a direction at a time: each tick it sends a short walk packet a few tiles ahead in
 * the held direction, relative to the camera as it was when the push began. {@link #chaseTo} walks to a
 * given tile instead, and while in combat the stick is ignored and only the retreat button walks.
 */
public final class PadMovement
{
    /** The default reach in tiles, used when the bindings do not set one. */
    public static final int MAX_REACH = 5;

    /** The default retreat button, used when the bindings do not set one. */
    public static final int RETREAT_BUTTON = 1 << 13;

    /** The default time between walk packets, used when the bindings do not set one. */
    public static final long TICK_MS = 640;

    /** How many tiles longer than the straight line a found path may be and still count as reaching. */
    private static final int DETOUR_TOLERANCE = 2;

    /** How strongly the held direction is kept against a stick drifting toward a neighbour. */
    static final int DIRECTION_HOLD = 6;

    /** Whether any walk packet has gone out yet. */
    private boolean everSent = false;

    /** When the last walk packet went out. */
    private long lastTickAt = 0;

    /** Where the last walk packet asked to go. */
    private int lastDestX = Integer.MIN_VALUE;
    private int lastDestZ = Integer.MIN_VALUE;

    /**
     * Set by every send and cleared by letting go, by reset and by every combat frame; chaseTo
     * puts back whatever it was before, so only stick walks end with a stop packet.
     */
    private boolean walking = false;

    /** Where the player was when the last walk packet was judged, for telling whether it moved as asked. */
    private int lastSeenX = Integer.MIN_VALUE;
    private int lastSeenZ = Integer.MIN_VALUE;

    /**
     * Which way is forward, for as long as the stick is held. Fixed from the camera when the push begins,
     * and re-fixed while the right stick turns the camera.
     */
    private int cameraRef = -1;

    /** The tiles the last walk packet was expanded into, starting from the player's tile. */
    private int[] routeTiles = null;

    /** When {@link #routeTiles} was built. */
    private long routeSentAt = 0;

    /** The same route expanded from the tile the packet was sent from, when that was not the player's tile. */
    private int[] routeAhead = null;

    /** Where the last walk packet was sent from. */
    private int lastFromX = Integer.MIN_VALUE;
    private int lastFromZ = Integer.MIN_VALUE;

    /** The player's last reported tile and when it was first seen there. */
    private int seenX = Integer.MIN_VALUE;
    private int seenZ = Integer.MIN_VALUE;
    private long seenAt = 0;

    /**
     * The stick's direction, 0 to 7, or -1 with no stick walk; a change restarts the stall count,
     * reach limit and slide.
     */
    private int intent = -1;

    /**
     * Judged ticks in a row without moving as asked, counted by recover up to STALL_TICKS.
     */
    private int stalledTicks = 0;
    /**
     * Upper bound on the reach, shrunk by stalls down to one and grown back one tile per tick of
     * progress.
     */
    private int reachLimit = MAX_REACH;

    /**
     * How many eighths the destination is laid to the side of the asked direction (zero is the asked
     * line). Only non-zero while the asked one keeps stalling, and it goes back to zero once the player
     * moves as asked.
     */
    private int slide = 0;

    /**
     * Rewritten by almost every path, and some paths append to it, as send does with "
     * (unchanged)".
     */
    private String lastNote = "idle";

    /** Walk one frame of stick input; returns true when a walk packet went out. */
    public boolean update(final PadWorld world, final PadState pad, final PadEdges edges, final long nowMs)
    {
        return update(world, pad, edges, nowMs, true);
    }

    /**
     * @param retreatFree whether the retreat button really was a retreat when it was pressed - see {@link #combat}
     */
    public boolean update(final PadWorld world, final PadState pad, final PadEdges edges, final long nowMs,
                          final boolean retreatFree)
    {
        // reset clears the walk state but keeps everSent and lastTickAt, so the spacing between
        // packets still holds after reconnecting.
        if (!world.inGame() || !pad.connected)
        {
            reset("not in game");
            return false;
        }

        // Tile tracking first, every frame.
        noteTile(world, nowMs);

        final float magnitude = pad.leftMagnitude();
        // Worked out before the combat branch because a retreat uses it to choose between the
        // stick's direction and straight back.
        final boolean pushing = magnitude > 0f;

        // A fight owns the stick: only the retreat button walks.
        if (world.inCombat())
        {
            // Checked before the rest test, so letting go of the stick during a fight never sends
            // a stop.
            return combat(world, pad, edges, nowMs, pushing, retreatFree);
        }

        if (!pushing)
        {
            // The stick is at rest.
            return releaseStick(world, nowMs);
        }

        if (intent < 0 || cameraRef < 0 || pad.rightMagnitude() > 0f)
        {
            // A fresh run fixes «forward» from where you are looking when you push, and the right stick
            // re-fixes it while you are turning the camera.
            cameraRef = world.cameraRotation();
        }

        // The current intent and DIRECTION_HOLD go in so a stick resting between two directions
        // keeps the one already walked; -1 means no usable direction and is handled like letting
        // go.
        final int direction = PadDirection.directionHeld(pad.leftX, pad.leftY, cameraRef, intent, DIRECTION_HOLD);
        if (direction < 0)
        {
            return releaseStick(world, nowMs);
        }

        // A new direction starts at the full reach with no slide and a fresh stall count, whatever
        // the old one had learned.
        if (direction != intent)
        {
            // A new direction is a new walk.
            intent = direction;
            stalledTicks = 0;
            reachLimit = reachSetting();
            slide = 0;
        }

        // At most one walk packet per tick.
        if (everSent && (nowMs - lastTickAt) < tick())
        {
            lastNote = PadDirection.name(direction) + " (waiting for the tick)";
            return false;
        }
        // Stamped before recover and aimFor, so a blocked or unchanged result still uses up this
        // tick.
        lastTickAt = nowMs;

        // Runs once per sent tick, before the heading is built, because it can change reachLimit
        // and slide for this packet.
        recover(world);

        // How far ahead to send the destination: scaled by the tilt, capped by the setting and by the
        // limit that shrinks while walks stall.
        final int reach = (int) Math.ceil(reachSetting() * magnitude);
        final int ahead = Math.max(1, Math.min(Math.min(reach, reachSetting()), reachLimit));

        // The & 7 wraps the eight directions, so direction 7 with a slide of 1 becomes heading 0
        // and with a slide of -1 from 0 becomes 7.
        final int heading = (slide + direction) & 7;
        final int turned = deflect(world, heading, pad);
        final int dx = PadDirection.dx(turned);
        final int dz = PadDirection.dz(turned);

        final int distance = aimFor(world, dx, dz, ahead);
        // Zero means not even the first tile toward the turned heading is clear, so nothing is
        // sent and the tick is spent.
        if (distance <= 0)
        {
            lastNote = PadDirection.name(turned) + " blocked";
            return false;
        }

        // Measured from the player's own tile, although send may start the packet from the next
        // tile on the route.
        final int destX = world.playerX() + dx * distance;
        final int destZ = world.playerZ() + dz * distance;

        lastNote = PadDirection.name(turned) + " reach " + distance
            + (distance < ahead ? " (clamped from " + ahead + ")" : "")
            + (slide != 0 ? " (sliding)" : "");
        // Not immediate, so a destination equal to the last one is skipped rather than sent again
        // each tick.
        return send(world, destX, destZ, nowMs, false);
    }

    /**
     * How far to aim: the full {@code ahead} when the straight run is clear or a path there is not much
     * longer, otherwise as far as the straight run is clear.
     */
    private int aimFor(final PadWorld world, final int travelDx, final int travelDz, final int ahead)
    {
        final int clear = world.clearRun(travelDx, travelDz, ahead);
        // A run clear all the way needs no path search.
        if (clear >= ahead)
            return ahead;

        final int route = world.pathTiles(world.playerX() + travelDx * ahead, world.playerZ() + travelDz * ahead);
        // With ahead 4 and only 2 tiles clear, a found path of 6 tiles (4 + DETOUR_TOLERANCE)
        // still aims 4 ahead, a path of 7 aims only 2, and a route of zero or less counts as no
        // path.
        if (route > 0 && route <= ahead + DETOUR_TOLERANCE)
            return ahead;

        return clear;
    }

    /**
     * A diagonal that the next step refuses becomes the straight step that is open. With both straight
     * steps open, the one nearer the stick wins.
     */
    private int deflect(final PadWorld world, final int heading, final PadState pad)
    {
        final int dx = PadDirection.dx(heading);
        final int dz = PadDirection.dz(heading);
        // Straight headings, and diagonals whose first step is open, are kept as they are.
        if (dx == 0 || dz == 0 || world.canStep(dx, dz))
            return heading;

        final boolean alongX = world.canStep(dx, 0);
        final boolean alongZ = world.canStep(0, dz);
        // With both straight steps shut the diagonal is kept, and aimFor then finds it blocked.
        if (!alongX && !alongZ)
            return heading;

        if (alongX && alongZ)
        {
            // The stick's screen angle plus the camera reference gives a world angle, masked with
            // 0xff to stay within the range the angles use, and closer picks whichever straight
            // direction lies nearer to it.
            final int stickAngle = (PadDirection.screenAngle(pad.leftX, pad.leftY) + cameraRef) & 0xff;
            return PadDirection.closer(stickAngle, PadDirection.of(dx, 0), PadDirection.of(0, dz));
        }
        return alongX ? PadDirection.of(dx, 0) : PadDirection.of(0, dz);
    }

    /** The time between walk packets, from the bindings or {@link #TICK_MS}. */
    static long tick()
    {
        // Read on every call, so changed bindings take effect on the next tick.
        final PadBindings bindings = Pad.bindings();
        return bindings == null ? TICK_MS : bindings.tickMs();
    }

    /** Ticks without moving as asked, before shrinking the reach or sliding to the side (see {@link #recover}). */
    private static final int STALL_TICKS = 2;

    /**
     * Let go of the stick.
     *
     * If a walk is under way, a stop is sent at the tile the walk is about to reach, so the player halts
     * where the server already has them.
     */
    private boolean releaseStick(final PadWorld world, final long nowMs)
    {
        // The stick state is cleared even when no walk was under way, so the next push fixes
        // forward from the camera again.
        intent = -1;
        cameraRef = -1;
        slide = 0;
        reachLimit = reachSetting();
        stalledTicks = 0;
        if (!walking)
        {
            lastNote = "idle";
            return false;
        }

        walking = false;
        // While the route is fresh this is the next tile on it, so the stop lands where the server
        // is already moving the player instead of pulling them back a tile.
        final int[] at = origin(world, nowMs);
        final int x = at[0];
        final int z = at[1];
        lastNote = x == world.playerX() && z == world.playerZ() ? "stopped"
            : "stopped one step on, where the server has you";
        lastDestX = x;
        lastDestZ = z;
        // Stamping the tick here makes the next walk packet wait a full tick after the stop.
        lastTickAt = nowMs;
        everSent = true;
        routeTiles = null;
        routeAhead = null;

        lastFromX = x;
        lastFromZ = z;
        // Start and destination are the same tile, which asks the server to stand there.
        world.walkFrom(x, z, x, z);
        return true;
    }

    /**
     * Where the next walk packet should start: the tile after the player's on the route just sent, while
     * that route is fresh, otherwise the player's own tile.
     */
    int[] origin(final PadWorld world, final long nowMs)
    {
        final int x = world.playerX();
        final int z = world.playerZ();
        // The route counts as fresh while the last tile change or the last send is within 1.5
        // ticks; with a 640 ms tick that is 960 ms.
        final long live = Math.max(seenAt, routeSentAt);
        // Never during combat, so a retreat always starts from the player's own tile.
        if (routeTiles != null && !world.inCombat() && nowMs - live <= tick() * 3L / 2L)
        {
            int[] next = after(routeTiles, x, z);
            if (next == null)
                next = after(routeAhead, x, z);
            return next != null ? next : new int[] {x, z};
        }
        return new int[] {x, z};
    }

    /** The tile after {@code (x, z)} on a route of x,z pairs, or null. */
    private static int[] after(final int[] route, final int x, final int z)
    {
        if (route == null)
            return null;
        // Stops one pair short of the end, so the last tile has no successor: on {5,5, 6,5, 7,5}
        // the tile (6,5) gives (7,5), while (7,5) and any tile off the route give null.
        for (int i = 0; i + 3 < route.length; i += 2)
        {
            if (route[i] == x && route[i + 1] == z)
                return new int[] {route[i + 2], route[i + 3]};
        }
        return null;
    }

    /** Remember the player's tile and when it changed. */
    private void noteTile(final PadWorld world, final long nowMs)
    {
        final int x = world.playerX();
        final int z = world.playerZ();
        // seenAt changes only when the tile does, so it marks when the player arrived and not when
        // they were last seen.
        if (x != seenX || z != seenZ)
        {
            seenX = x;
            seenZ = z;
            seenAt = nowMs;
        }
    }

    /**
     * Expand a route's corners into every tile along it, as x,z pairs starting at the start tile. The
     * result is capped in length.
     */
    static int[] expand(final int startX, final int startZ, int[] corners, final int destX, final int destZ)
    {
        // With no usable corners the route is a straight line to the destination.
        if (corners == null || corners.length < 2)
            corners = new int[] {destX, destZ};

        int span = Math.abs(startX - destX) + Math.abs(startZ - destZ);
        for (int i = 0; i + 1 < corners.length; i += 2)
            span += Math.abs(corners[i]) + Math.abs(corners[i + 1]);

        // The buffer has room for at most min(span, 200) + 2 tiles, and the loop below stops when
        // it is full.
        final int[] out = new int[(Math.min(span, 200) + 2) * 2];
        int n = 0;
        int x = startX;
        int z = startZ;
        out[n++] = x;
        out[n++] = z;
        for (int i = 0; i + 1 < corners.length; i += 2)
        {
            final int cx = corners[i];
            final int cz = corners[i + 1];
            while ((x != cx || z != cz) && n + 2 <= out.length)
            {
                // Both axes step together until one lines up, so from (10,10) to the corner
                // (12,11) the tiles are (11,11) then (12,11): diagonal first, straight after.
                x += Integer.signum(cx - x);
                z += Integer.signum(cz - z);
                out[n++] = x;
                out[n++] = z;
            }
        }

        // Cut down to the pairs actually written, so callers can scan the whole array.
        final int[] exact = new int[n];
        System.arraycopy(out, 0, exact, 0, n);
        return exact;
    }

    /**
     * The stick while in combat.
     *
     * The stick itself is ignored; a fresh press of the retreat button walks away, toward the stick if it
     * is pushed, otherwise straight back from the camera, turning aside if that way is blocked.
     */
    private boolean combat(final PadWorld world, final PadState pad, final PadEdges edges, final long nowMs,
                           final boolean pushing, final boolean retreatFree)
    {
        // Cleared on every combat frame, so letting go after a fight sends no stop.
        walking = false;

        final int button = retreatButton();
        // Only the frame the button goes down counts, so holding it retreats once.
        if (edges != null && edges.pressed(button))
        {
            // Only when the press really meant a retreat to the caller.
            if (!retreatFree)
            {
                lastNote = "in combat - that press was a back, not a retreat";
                return false;
            }

            // The stick if it is pointing anywhere, straight back if it is not.
            int heading = -1;
            if (pushing)
                heading = PadDirection.direction(pad.leftX, pad.leftY, world.cameraRotation());
            if (heading < 0)
                heading = PadDirection.direction(0f, -1f, world.cameraRotation());

            final int[] aim = retreatAim(world, heading);
            if (aim == null)
            {
                lastNote = "retreat: nowhere to step to";
                return false;
            }

            lastNote = "retreat requested " + PadDirection.name(aim[0]) + " " + aim[1]
                + (aim[0] != heading ? " (turned from " + PadDirection.name(heading) + ")" : "");
            // A diagnostic line printed only when the pad.calibrate system property is "1".
            if ("1".equals(System.getProperty("pad.calibrate")))
                System.out.println("[pad] retreat requested while in combat - " + lastNote);

            // Sent as immediate, so pressing retreat again toward the same tile still sends a
            // packet.
            return send(world, world.playerX() + PadDirection.dx(aim[0]) * aim[1],
                world.playerZ() + PadDirection.dz(aim[0]) * aim[1], nowMs, true);
        }

        lastNote = edges != null && edges.heldFrames(button) > 0 ? "retreat already asked for"
            : pushing ? "in combat - stick ignored, press B to retreat" : "in combat";
        return false;
    }

    /**
     * Where a retreat takes you from here: the first direction, nearest the preferred one first, with a
     * full reach clear, else the direction with the longest clear run. {@code [0]} is the direction and
     * {@code [1]} the distance; null when every direction is blocked.
     */
    private int[] retreatAim(final PadWorld world, final int heading)
    {
        final int reach = reachSetting();

        int best = -1;
        int bestRun = 0;
        for (int i = 0; i < 8; i++)
        {
            // The preferred direction, then alternating further out to either side.
            final int offset = ((i + 1) / 2) * ((i & 1) == 1 ? 1 : -1);
            final int dir = (heading + offset) & 7;
            final int run = world.clearRun(PadDirection.dx(dir), PadDirection.dz(dir), reach);
            if (run >= reach)
                return new int[] {dir, reach};
            // Strictly greater, so when two runs tie the one nearer the heading is kept.
            if (run > bestRun)
            {
                bestRun = run;
                best = dir;
            }
        }

        // best stays -1 only when every run was zero.
        return best < 0 ? null : new int[] {best, bestRun};
    }

    private static int retreatButton()
    {
        final PadBindings bindings = Pad.bindings();
        // A missing binding falls back to the default button mask.
        return bindings == null ? RETREAT_BUTTON : bindings.retreat();
    }

    private int reachSetting()
    {
        final PadBindings bindings = Pad.bindings();
        final int configured = bindings == null ? 0 : bindings.reach();
        // Zero or a negative value from the bindings means the default reach.
        return configured > 0 ? configured : MAX_REACH;
    }

    /**
     * Judge the last walk packet by where the player is now. Moving as asked grows the reach back; a
     * stall of {@link #STALL_TICKS} shrinks it, and at a reach of one slides the aim to one side, then the
     * other, then gives up and starts over.
     */
    private void recover(final PadWorld world)
    {
        final int x = world.playerX();
        final int z = world.playerZ();
        // The first judgement only records a baseline, because there is no packet to judge yet.
        if (!everSent)
        {
            lastSeenX = x;
            lastSeenZ = z;
            return;
        }

        // Progress clears the stall count and the slide and grows the limit back by one, capped at
        // the setting.
        if (movedAsAsked(x, z))
        {
            stalledTicks = 0;
            if (reachLimit < reachSetting())
                reachLimit++;
            slide = 0;
            lastSeenX = x;
            lastSeenZ = z;
            return;
        }

        lastSeenX = x;
        lastSeenZ = z;
        // With a reach of 5 it takes two stalled ticks for each shrink, so eight stalled ticks
        // bring it down to 1 before any slide starts.
        if (++stalledTicks < STALL_TICKS)
            return;

        stalledTicks = 0;
        if (reachLimit > 1)
        {
            reachLimit--;
            return;
        }

        // The slide goes one eighth to one side, then to the other, and then the whole cycle
        // starts again from the full reach.
        if (slide == 0)
        {
            slide = 1;
        }
        else if (slide == 1)
        {
            slide = -1;
        }
        else
        {
            slide = 0;
            reachLimit = reachSetting();
            lastNote = "blocked";
        }
    }

    /** Whether the player has moved since the last check, and with some part of it along the heading. */
    private boolean movedAsAsked(final int x, final int z)
    {
        // The step is measured against the tile recorded at the last judgement or send, not
        // against the start of the walk.
        final int movedX = x - lastSeenX;
        final int movedZ = z - lastSeenZ;
        if (movedX == 0 && movedZ == 0)
            return false;
        if (intent < 0)
            return true;

        // Moving counts as asked when the step has a positive dot product with the heading:
        // heading east (1,0) with a step of (1,-1) gives 1 and counts, while a step of (0,1) gives
        // 0 and does not.
        final int heading = (intent + slide) & 7;
        return PadDirection.dx(heading) * movedX + PadDirection.dz(heading) * movedZ > 0;
    }

    /**
     * Walk to a given tile, at most once per tick and never in combat. Leaves {@link #walking()} as it
     * was, so a chase does not count as a stick walk.
     */
    public boolean chaseTo(final PadWorld world, final int destX, final int destZ,
                           final boolean force, final long nowMs)
    {
        // Recorded even when the chase is refused, so origin keeps a current timestamp.
        noteTile(world, nowMs);
        if (!world.inGame() || world.inCombat())
        {
            lastNote = "chase: refused, in combat";
            return false;
        }
        if (everSent && (nowMs - lastTickAt) < tick())
        {
            lastNote = "chase: waiting for the tick";
            return false;
        }
        lastTickAt = nowMs;
        lastNote = "chase to " + destX + "," + destZ + (force ? " (forced)" : "");

        // send always sets walking, so the old value is put back after it.
        final boolean was = walking;
        final boolean ok = send(world, destX, destZ, nowMs, force);
        walking = was;
        return ok;
    }

    private boolean send(final PadWorld world, final int destX, final int destZ, final long nowMs, final boolean immediate)
    {
        // An immediate send skips the duplicate check; any other send of the same tile leaves the
        // tick already spent by the caller.
        if (!immediate && destX == lastDestX && destZ == lastDestZ)
        {
            // The same destination again is not worth a packet.
            lastNote += " (unchanged)";
            return false;
        }
        lastDestX = destX;
        lastDestZ = destZ;
        lastTickAt = nowMs;
        // The baseline that recover judges the next tick's movement against.
        lastSeenX = world.playerX();
        lastSeenZ = world.playerZ();

        everSent = true;
        walking = true;

        // Start from where the current walk is about to be, and remember the route's tiles for the next one.
        final int[] from = origin(world, nowMs);
        int[] corners = world.routeCornersFrom(from[0], from[1], destX, destZ);
        if (corners == null)
            corners = new int[] {destX, destZ};

        final int px = world.playerX();
        final int pz = world.playerZ();
        // Replaced only after origin has read the previous route above; setting it first would
        // make the packet start from its own new route.
        routeTiles = expand(px, pz, corners, destX, destZ);
        routeSentAt = nowMs;
        // Kept only when the packet starts ahead of the player, for origin's fallback lookup.
        routeAhead = from[0] == px && from[1] == pz ? null : expand(from[0], from[1], corners, destX, destZ);

        lastFromX = from[0];
        lastFromZ = from[1];
        world.walkFrom(from[0], from[1], destX, destZ);
        return true;
    }

    private void reset(final String note)
    {
        // Leaves everSent, lastTickAt and the tile records untouched.
        walking = false;
        routeTiles = null;
        routeAhead = null;
        lastDestX = Integer.MIN_VALUE;
        lastDestZ = Integer.MIN_VALUE;
        intent = -1;
        cameraRef = -1;
        slide = 0;
        stalledTicks = 0;
        reachLimit = reachSetting();
        lastNote = note;
    }

    /** Whether the stick has a walk under way. */
    public boolean walking()
    {
        return walking;
    }

    /** What the last frame did, for the heartbeat. */
    public String note()
    {
        return lastNote;
    }

    /** Which way «forward» points while the stick is held, or -1 while it is not. */
    public int cameraReference()
    {
        return cameraRef;
    }

    /** The direction the stick is asking for, or -1. */
    public int intent()
    {
        return intent;
    }

    /** The direction being walked, including any slide to the side, or -1 at rest. */
    public int heading()
    {
        // The same wrapped sum that update and movedAsAsked walk and judge by.
        return intent < 0 ? -1 : (intent + slide) & 7;
    }

    /** Where the last walk packet was sent from. */
    public int lastFromX()
    {
        return lastFromX;
    }

    public int lastFromZ()
    {
        return lastFromZ;
    }

    /** Where the last walk packet asked to go. */
    public int lastDestX()
    {
        return lastDestX;
    }

    public int lastDestZ()
    {
        return lastDestZ;
    }
}
