/*
 * Drives an automatic follow-and-attack on the locked target, once per frame. update runs its
 * checks in a fixed order: in game, combat, the quiet window, the stick, then the lock. It then
 * either walks toward the target through PadMovement.chaseTo or, within REACH, finds and clicks
 * the target's Attack row. track keeps the target's last tile and heading per lock key, so lead
 * can aim ahead of a moving person. After a catch, refused watches whether the player stalls, and
 * CATCH_GIVE_UP stalled catches switch it to following only. Callers call interactionDispatched
 * when anything else sends an action.
 */
package orsc.pad;

final class PadChase {

    /**
     * The most tiles ahead of a moving person that lead tries first; it then drops one tile at a
     * time down to 1.
     */
    static final int LEAD = 2;

    /**
     * A Chebyshev distance below this, so 0 or 1 tile, counts as in reach for a catch.
     */
    static final int REACH = 2;

    /**
     * Length in movement ticks of the window after an interaction or a catch during which update
     * never walks.
     */
    static final int QUIET_TICKS = 5;

    /**
     * Ticks after combat ends before tryCatch will attack again.
     */
    static final int CATCH_WAIT_TICKS = 5;

    static final int CATCH_GIVE_UP = 3;

    /**
     * Absolute end of the quiet window, where 0 means none; quietPending defers the start to the
     * next update.
     */
    private long quietUntil = 0L;
    private boolean quietPending = false;
    private long lastNow = 0L;
    private boolean wasInCombat = false;
    private long catchNotBefore = 0L;
    /**
     * True only while the quiet window comes from this class's own catch, which is what lets
     * refused cut it short.
     */
    private boolean catchAttempt = false;
    private long attemptAt = 0L;
    /**
     * Player tile and time of the last sample taken by refused, compared once per tick.
     */
    private int sampleX, sampleZ;
    private long sampleAt = 0L;
    private int refusals = 0;

    /**
     * Long.MIN_VALUE means no target is tracked, so the first key seen always resets the heading.
     */
    private long trackKey = Long.MIN_VALUE;
    private int lastTx, lastTz;
    private int headX, headZ;
    private long movedAt = Long.MIN_VALUE;

    private boolean ledPast = false;
    /**
     * Integer.MIN_VALUE makes lead's cache miss on its next call.
     */
    private int leadTx = Integer.MIN_VALUE;
    private int leadTz;
    private int leadPx, leadPz;
    private int leadDx, leadDz;
    private int[] leadAim;

    /**
     * Set after any interaction or catch and passed once to chaseTo as its resumed flag, then
     * cleared.
     */
    private boolean armed = false;
    private boolean chasing = false;
    private String note = "idle";

    /**
     * Every early exit goes through here so the chasing flag and the focus agree; it always
     * returns false, meaning nothing was issued.
     */
    private boolean stop(PadFocus focus, String why) {
        this.chasing = false;
        this.note = why;
        focus.noteChasing(false);
        return false;
    }

    boolean chasing() {
        return chasing;
    }

    String note() {
        return note;
    }

    /**
     * While pending, the window has not started, so the full QUIET_TICKS is reported. Otherwise
     * the time left after the last update is rounded up to whole ticks: 700 ms left with a 600 ms
     * tick gives 2.
     */
    int quietTicks() {
        if (quietPending) return QUIET_TICKS;
        final long left = quietUntil - lastNow;
        if (left <= 0L) return 0;
        final long tick = PadMovement.tick();
        return (int) ((left + tick - 1L) / tick);
    }

    int refusals() {
        return refusals;
    }

    void interactionDispatched() {
        quietPending = true;
        quietUntil = 0L;
        armed = true;
        chasing = false;
        catchAttempt = false;
        note = "quiet: an interaction was dispatched";
    }

    /**
     * lastTx and lastTz are kept, so targetX and targetZ still report the last tile after a clear.
     */
    void clear() {
        quietPending = false;
        quietUntil = 0L;
        armed = false;
        chasing = false;
        wasInCombat = false;
        catchNotBefore = 0L;
        catchAttempt = false;
        refusals = 0;
        trackKey = Long.MIN_VALUE;
        ledPast = false;
        leadTx = Integer.MIN_VALUE;
        note = "idle";
    }

    boolean update(PadWorld world, PadFocus focus, PadMovement movement,
                   boolean stickPushed, long nowMs) {
        return update(world, focus, movement, stickPushed, true, nowMs);
    }

    /**
     * Returns true only when tryCatch clicked an attack or chaseTo returned true.
     */
    boolean update(PadWorld world, PadFocus focus, PadMovement movement,
                   boolean stickPushed, boolean catchAllowed, long nowMs) {
        lastNow = nowMs;

        if (!world.inGame()) {
            clear();
            return stop(focus, "not in game");
        }

        final boolean fighting = world.inCombat();
        // Leaving combat starts a wait of CATCH_WAIT_TICKS before the next catch.
        if (wasInCombat && !fighting) {
            catchNotBefore = PadMovement.tick() * CATCH_WAIT_TICKS + nowMs;
        }
        wasInCombat = fighting;
        if (fighting) {
            catchAttempt = false;
            refusals = 0;
            return stop(focus, "in combat - the chase never walks in a fight");
        }

        // The quiet window is timed from the first update after the dispatch.
        if (quietPending) {
            quietPending = false;
            quietUntil = nowMs + PadMovement.tick() * QUIET_TICKS;
        }
        if (nowMs < quietUntil) {
            // A window from an outside interaction always holds. For our own catch, a refusal
            // drops the window, counts the refusal and lets the chase go on in this same frame.
            if (!catchAttempt || !refused(world, nowMs)) {
                return stop(focus, "quiet for " + quietTicks() + " more - the attack owns the path");
            }
            quietUntil = 0L;
            catchAttempt = false;
            refusals++;
        }

        if (stickPushed) return stop(focus, "the stick is being pushed");

        // Only a manual lock is chased; losing the lock or turning catch mode off resets the refusal
        // count.
        if (focus.lockKind() != PadFocus.LOCK_MANUAL) {
            refusals = 0;
            return stop(focus, "nothing locked");
        }
        if (!focus.chaseWanted()) {
            refusals = 0;
            return stop(focus, "locked, but catch mode is off");
        }

        final int at = focus.index();
        if (at < 0 || focus.key() != focus.lockKey()) {
            return stop(focus, "the pinned target is not being drawn");
        }
        // only players and npcs can move; anything else stays put
        final int kind = PadTargets.kindOf(at);
        if (kind != PadTargets.KIND_PLAYER && kind != PadTargets.KIND_NPC) {
            return stop(focus, "a pinned rock does not run away");
        }

        final int tx = world.targetServerX(at);
        final int tz = world.targetServerZ(at);
        if (tx == Integer.MIN_VALUE || tz == Integer.MIN_VALUE) {
            return stop(focus, "the pinned target has no position this frame");
        }

        final boolean person = kind == PadTargets.KIND_PLAYER;
        // Tracking runs for both kinds so the heading stays current when a person starts to move.
        final boolean moving = track(focus.lockKey(), tx, tz, nowMs);

        final int px = world.playerX();
        final int pz = world.playerZ();
        // Chebyshev distance: a target 3 tiles off on one axis and 1 on the other is 3 away.
        final int away = Math.max(Math.abs(tx - px), Math.abs(tz - pz));

        if (person) {
            return chasePerson(world, focus, movement, at, tx, tz, px, pz, away, moving,
                    catchAllowed, nowMs);
        }

        if (away < REACH) {
            chasing = true;
            note = "in reach, " + away + " tile" + (away == 1 ? "" : "s");
            focus.noteChasing(true);
            if (!catchAllowed) {
                note += " - a menu has the buttons, no catch";
                return false;
            }
            final String held = tryCatch(world, at, nowMs);
            if (held == null) return true;
            note += " - " + held;
            return false;
        }

        // Aims one tile short on each axis, toward the player. For example, target 10,5 and player
        // 7,5 give 9,5, so the walk ends next to the target.
        final int stepX = tx - signum(tx - px);
        final int stepZ = tz - signum(tz - pz);

        chasing = true;
        final boolean resumed = armed;
        note = "chasing " + away + " tiles, aiming " + stepX + "," + stepZ
                + (resumed ? " (resumed)" : "");
        armed = false;
        focus.noteChasing(true);
        return movement.chaseTo(world, stepX, stepZ, resumed, nowMs);
    }

    /**
     * Unlike the other kind, a moving person is still walked after in reach, aiming ahead with
     * lead so the player keeps pace. A standing person in reach is only caught.
     */
    private boolean chasePerson(PadWorld world, PadFocus focus, PadMovement movement,
                                int at, int tx, int tz, int px, int pz, int away,
                                boolean moving, boolean catchAllowed, long nowMs) {
        chasing = true;
        focus.noteChasing(true);

        String held = null;

        if (away < REACH) {
            note = "in reach, " + away + " tile" + (away == 1 ? "" : "s");
            if (!catchAllowed) held = "a menu has the buttons, no catch";
            else {
                held = tryCatch(world, at, nowMs);
                if (held == null) {
                    ledPast = false;
                    return true;
                }
            }
            // Stops here unless the person is moving or the last walk led past them.
            if (!moving && !ledPast) {
                note += " - " + held;
                return false;
            }
        }

        final int[] aim;
        if (!moving) {
            aim = new int[]{tx, tz, 0};
        } else {
            int dx = headX;
            int dz = headZ;
            // With no heading yet, the step leads along the player-to-target direction.
            if (dx == 0 && dz == 0) {
                dx = signum(tx - px);
                dz = signum(tz - pz);
            }
            aim = lead(world, tx, tz, px, pz, dx, dz, away);
        }

        final boolean resumed = armed;
        note = (away < REACH ? "keeping pace " : "chasing ") + away + " tiles, aiming "
                + aim[0] + "," + aim[1] + " (" + aim[2] + " past)"
                + (resumed ? " (resumed)" : "")
                + (held != null ? " - " + held : "");
        armed = false;
        // Remembers a lead past the target so the next in-reach frame still walks.
        ledPast = aim[2] > 0;
        return movement.chaseTo(world, aim[0], aim[1], resumed, nowMs);
    }

    /**
     * Tries the tile k steps along the heading, from LEAD down to 1. It takes the first tile whose
     * pathTiles length is non-negative and at most away+k+2 (away 4 with k 2 allows 8). Otherwise
     * it aims at the target with 0 past. The result is cached on all six inputs, so an unchanged
     * frame reuses the same array.
     */
    private int[] lead(PadWorld world, int tx, int tz, int px, int pz, int dx, int dz, int away) {
        if (tx == leadTx && tz == leadTz && px == leadPx && pz == leadPz
                && dx == leadDx && dz == leadDz) {
            return leadAim;
        }
        leadTx = tx;
        leadTz = tz;
        leadPx = px;
        leadPz = pz;
        leadDx = dx;
        leadDz = dz;
        for (int k = LEAD; k >= 1; k--) {
            final int ax = tx + dx * k;
            final int az = tz + dz * k;
            final int tiles = world.pathTiles(ax, az);
            if (tiles < 0 || tiles > away + k + 2) continue;
            return leadAim = new int[]{ax, az, k};
        }
        return leadAim = new int[]{tx, tz, 0};
    }

    /**
     * Reports moving when the target changed tile within the last 1.5 ticks. The heading is the
     * sign of the last change per axis, so a diagonal step gives 1,1. A new key resets the heading
     * to 0,0 and reports still.
     */
    private boolean track(long key, int tx, int tz, long nowMs) {
        if (key != trackKey) {
            trackKey = key;
            lastTx = tx;
            lastTz = tz;
            headX = 0;
            headZ = 0;
            movedAt = Long.MIN_VALUE;
            return false;
        }
        if (tx != lastTx || tz != lastTz) {
            headX = signum(tx - lastTx);
            headZ = signum(tz - lastTz);
            lastTx = tx;
            lastTz = tz;
            movedAt = nowMs;
        }
        return movedAt != Long.MIN_VALUE
                && nowMs - movedAt <= PadMovement.tick() * 3L / 2L;
    }

    /**
     * Returns null after issuing an attack, or else the reason it held back.
     */
    private String tryCatch(PadWorld world, int at, long nowMs) {
        if (refusals >= CATCH_GIVE_UP) {
            return "catch gave up after " + refusals + " refused attacks - following only";
        }
        if (nowMs < catchNotBefore) {
            return "waiting out the retreat immunity, " + (catchNotBefore - nowMs) + "ms";
        }
        final String who = world.targetLabel(PadTargets.kindOf(at), PadTargets.idOf(at));
        final int row = attackRow(world, who);
        if (row < 0) return "no Attack option on " + who;

        final String label = world.menuLabel(row);
        // For a person, when attackInPlace returns true, no menu click is made here.
        final boolean inPlace = PadTargets.kindOf(at) == PadTargets.KIND_PLAYER
                && world.attackInPlace(row);
        if (!inPlace) world.menuClick(row);

        // These values feed refused; the quiet window starts now rather than through quietPending.
        catchAttempt = true;
        attemptAt = nowMs;
        sampleX = world.playerX();
        sampleZ = world.playerZ();
        sampleAt = nowMs;
        quietPending = false;
        quietUntil = PadMovement.tick() * QUIET_TICKS + nowMs;
        armed = true;
        note = "CATCH: " + label;
        return null;
    }

    /**
     * Samples at most once per tick. It reports a refusal when the player stood still since the
     * previous sample and at least two ticks have passed since the attempt.
     */
    private boolean refused(PadWorld world, long nowMs) {
        final long tick = PadMovement.tick();
        if (nowMs - sampleAt < tick) return false;
        final int px = world.playerX();
        final int pz = world.playerZ();
        final boolean moved = px != sampleX || pz != sampleZ;
        sampleX = px;
        sampleZ = pz;
        sampleAt = nowMs;
        return !moved && nowMs - attemptAt >= 2L * tick;
    }

    /**
     * Drops everything from " (" onward, unless it is at index 0, and trims what is left. The name
     * "Goblin (lvl 5)" then matches a row "Attack Goblin" or one starting "Attack Goblin ", and
     * the first match wins.
     */
    static int attackRow(PadWorld world, String target) {
        if (target == null) return -1;
        final int cut = target.indexOf(" (");
        final String name = (cut > 0 ? target.substring(0, cut) : target).trim();
        if (name.length() == 0) return -1;
        final int count = world.menuCount();
        for (int i = 0; i < count; i++) {
            final String row = world.menuLabel(i);
            if (row == null || !row.startsWith("Attack ")) continue;
            final String rest = row.substring("Attack ".length());
            if (rest.equals(name) || rest.startsWith(name + " ")) return i;
        }
        return -1;
    }

    public int targetX() {
        return lastTx;
    }

    public int targetZ() {
        return lastTz;
    }

    private static int signum(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }
}
