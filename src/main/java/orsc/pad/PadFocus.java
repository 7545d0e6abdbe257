/*
 * Keeps one focused target and an optional lock from frame to frame. frame() must run every frame.
 * It rebuilds the sorted candidate list all[] and its auto-targetable subset valid[], sets or
 * drops the combat lock from the current opponent, lets settleLock release stale locks, and then
 * either holds the focus on the lock key or retargets. The input methods (toggleLock, toggleChase,
 * cycleAll, nearest, focusOn, lockForInteraction) run between frames and work on the lists the
 * last frame() call left behind. The caller reports chasing through noteChasing. Focus and locks
 * are stored as PadTargets keys, so a target is matched by key across frames rather than by list
 * index.
 */
package orsc.pad;

/** Which entity the pad is focused on - the one Talk and Attack act on.
 *
 * Every frame the targetable entities are listed nearest first. While nothing is locked,
 * the focus stays on its entity while it still qualifies and otherwise moves to the nearest
 * auto-targetable one. LB/RB step through the list; a lock holds the focus on one entity.
 */
public final class PadFocus {
	/** Most targets tracked per frame. */
	private static final int MAX = 128;

	/** No target. */
	public static final long NONE = Long.MIN_VALUE;

	/** How many tiles a focused entity may be from you before the focus moves off it. */
	public static final int FOLLOW_TILES = 10;

	/** Frames a lock keeps the focus on its target while the target is missing from the list. */
	public static final int FOCUS_GRACE = 12;
	/** Bumper state. */
	static final int BUMPER_NONE = 0, BUMPER_LB = 1, BUMPER_RB = 2;

	/** Frames a lock survives its target missing from the list before it is released. */
	public static final int LOCK_GRACE = 60;

	/** Why the selection is held against the stick. */
	public static final int LOCK_NONE = 0;

	public static final int LOCK_MANUAL = 1;
	public static final int LOCK_INTERACTION = 2;
	/** Held on the current opponent while fighting. */
	public static final int LOCK_COMBAT = 3;

	/** Frames an interaction has to start before it is treated as never coming. */
	public static final int INTERACT_ARM_FRAMES = 600;

	/** Whether auto-target is on. */
	private boolean auto = true;
	/**
	 * lockKind, lockKey and the counters below describe the lock, and release() resets them
	 * together; lockMissing counts consecutive frames in which the lock key was absent from all[].
	 */
	private int lockKind = LOCK_NONE;
	private long lockKey = NONE;
	private int lockMissing = 0;
	private int interactFrames = 0;
	private boolean interactEngaged = false;
	/** Key of the current opponent, or NONE. */
	private long fighting = NONE;
	/**
	 * chaseWanted is the player's catch request, while chasing is reported from outside through
	 * noteChasing and only spares a manual lock from the distance release.
	 */
	private boolean chaseWanted = false;
	private boolean chasing = false;
	/**
	 * lockDeclined holds an opponent whose combat lock the player released, so frame() does not
	 * lock it again; it is cleared once no opponent is reported.
	 */
	private long lockDeclined = NONE;

	/**
	 * focusKey can outlive its entry in all[] only while a lock holds it, and focusBlind counts
	 * how many frames that has lasted.
	 */
	private long focusKey = NONE;
	private int focusIndex = -1;
	private int focusBlind = 0;
	/** Every targetable entity index this frame, nearest first. */
	private final int[] all = new int[MAX];
	/** Cached tile per all[] slot for the current frame (updated during sort). */
	private final int[] allX = new int[MAX];
	private final int[] allZ = new int[MAX];
	private int allCount = 0;
	/** The auto-targetable subset of all[], in the same order. */
	private final int[] valid = new int[MAX];
	private int validCount = 0;
	/**
	 * stepRank is the position in valid[] reached by repeated RB presses, lastBumper tells
	 * nearest() and cycleAll() whether the previous press was theirs, and playerChose makes
	 * retarget() check only distance.
	 */
	private int stepRank = 0;
	private int lastBumper = BUMPER_NONE;
	private boolean playerChose = false;
	private String reason = "";
	/**
	 * tick advances once per frame() and reasonTick records the tick at which a reason was
	 * written, so a reason stays fresh only until the next frame().
	 */
	private long tick = 0;
	private long reasonTick = -1;

	public boolean auto() { return auto; }
	public boolean toggleAuto() { auto = !auto; return auto; }

	public boolean locked() { return lockKind != LOCK_NONE; }
	public int lockKind() { return lockKind; }

	/** Why the selection last moved, in words. Valid only while {@link #reasonFresh()}. */
	public String reason() { return reason; }
	public boolean reasonFresh() { return reasonTick == tick; }

	/** Lock the focused entity manually, or release whatever lock is held.
	 *
	 * Returns whether anything became locked. Toggling off always returns false; toggling on
	 * with nothing focused does nothing. */
	public boolean toggleLock() {
		if (lockKind != LOCK_NONE) {
			// Releasing a lock on the current opponent declines the combat lock for this fight.
			if (fighting != NONE && lockKey == fighting) lockDeclined = fighting;
			release("unlocked");
			return false;
		}
		if (focusKey == NONE) return false;
		// Chase is not part of the lock: that is chaseWanted, off until asked for.
		lockKind = LOCK_MANUAL;
		lockKey = focusKey;
		lockMissing = 0;
		lastBumper = BUMPER_NONE;
		lockDeclined = NONE;
		return true;
	}

	/** The catch toggle. Only means anything while something is locked. Returns whether chase
	 * is now on. */
	public boolean toggleChase() {
		if (lockKind == LOCK_NONE) {
			chaseWanted = false;
			return false;
		}
		if (chaseWanted) {
			chaseWanted = false;
			return false;
		}
		chaseWanted = true;
		// A combat or interaction lock becomes a manual one.
		if (lockKind != LOCK_MANUAL) {
			lockKind = LOCK_MANUAL;
			lockMissing = 0;
			lastBumper = BUMPER_NONE;
			lockDeclined = NONE;
		}
		return true;
	}

	public boolean chaseWanted() { return chaseWanted; }

	/** Lock the entity an interaction was just started on, watching for it to start. */
	public void lockForInteraction(long key) {
		if (key == NONE) return;
		// A manual lock is never replaced by an interaction lock.
		if (lockKind == LOCK_MANUAL) return;
		// Any other lock kind, combat included, is replaced here, but frame() turns it back into a
		// combat lock on the next frame while an opponent is reported.
		lockKind = LOCK_INTERACTION;
		lockKey = key;
		lockMissing = 0;
		interactFrames = 0;
		interactEngaged = false;
	}

	/**
	 * Resets every lock field together and stamps the reason with the current tick, so
	 * reasonFresh() is true for it.
	 */
	private void release(String why) {
		lockKind = LOCK_NONE;
		lockKey = NONE;
		lastBumper = BUMPER_NONE;
		chaseWanted = false;
		lockMissing = 0;
		interactFrames = 0;
		interactEngaged = false;
		reason = why;
		reasonTick = tick;
	}

	/** Recompute the focus. playerIndex is skipped so you never target yourself. No opponent. */
	public void frame(PadWorld world, int playerIndex) {
		frame(world, playerIndex, -1, -1);
	}

	/**
	 * Recompute the focus. playerIndex is skipped so you never target yourself.
	 *
	 * <p>An opponent takes a combat lock unless a manual lock is held or the lock was declined
	 * for this fight. A held lock keeps the focus on its target; otherwise the focus is
	 * retargeted.
	 */
	public void frame(PadWorld world, int playerIndex, int opponentNpcIndex, int opponentPlayerIndex) {
		// Advancing the tick first makes any reason written by release() or pickNearest() during
		// this call fresh.
		tick++;
		boolean opponent = (opponentNpcIndex >= 0 || opponentPlayerIndex >= 0);
		// An NPC opponent takes precedence when both indexes are given.
		long opp = opponentNpcIndex >= 0 ? PadTargets.keyOfEntity(PadTargets.KIND_NPC, opponentNpcIndex)
			: (opponentPlayerIndex >= 0 ? PadTargets.keyOfEntity(PadTargets.KIND_PLAYER, opponentPlayerIndex) : NONE);
		// fighting is set before build() because the sort moves the opponent to the front.
		fighting = opp;
		// The target list first.
		build(world, playerIndex);

		if (lockKind == LOCK_MANUAL) {
			// A manual lock is left alone.
		} else if (opp != NONE && opp == lockDeclined) {
			if (lockKind == LOCK_COMBAT) release("the lock was declined for this fight");
		} else if (opp != NONE) {
			// A different opponent, or any lock that is not manual, is replaced by a combat lock
			// on this opponent.
			if (lockKind != LOCK_COMBAT || lockKey != opp) {
				lockKind = LOCK_COMBAT;
				lockKey = opp;
				lockMissing = 0;
			}
		} else if (lockKind == LOCK_COMBAT && !opponent) {
			release("the fight ended");
		}
		// A declined lock lasts only for the current fight.
		if (!opponent) lockDeclined = NONE;

		// settleLock runs before the focus step, so a lock released here lets the focus retarget
		// on the same frame.
		settleLock(world);

		boolean locked = lockKind != LOCK_NONE;
		boolean holdingLock = false;

		if (locked) {
			// A lock keeps the focus on its target, even through a few frames it is missing
			// from the list; after FOCUS_GRACE such frames the focus is retargeted.
			if (positionOf(lockKey) >= 0) {
				focusBlind = 0;
				focusKey = lockKey;
				holdingLock = true;
			} else if (++focusBlind <= FOCUS_GRACE) {
				focusKey = lockKey;
				holdingLock = true;
			} else {
				retarget(world);
			}
		} else {
			focusBlind = 0;
			retarget(world);
		}

		// Resolve the committed entity against this frame's list.
		focusIndex = indexOfKey(focusKey);
		// Only a held lock keeps a key whose entity is not in the list.
		if (focusIndex < 0 && !holdingLock) focusKey = NONE;
	}

	/** Release the lock when its target has been missing too long, a manual lock's target went
	 * too far, or an interaction finished or never started. */
	private void settleLock(PadWorld world) {
		if (lockKind == LOCK_NONE) return;
		int at = positionOf(lockKey);

		boolean busy;
		if (at < 0) {
			// The release happens on the 61st consecutive missing frame, and one frame in which
			// the target is found resets the count.
			if (++lockMissing > LOCK_GRACE) {
				release("the target is gone");
			}
			return;
		}
		lockMissing = 0;

		// A manual lock ends when its target is out of FOLLOW_TILES, unless chasing it.
		if (lockKind == LOCK_MANUAL && !chasing && tooFar(world, allX[at], allZ[at])) {
			release("the target went more than " + FOLLOW_TILES + " tiles away");
			return;
		}

		// The interaction lock ends once combat or dialogue has started and then finished.
		if (lockKind == LOCK_INTERACTION) {
			// interactFrames counts only the frames before the interaction engages, so the lock
			// gives up after 600 frames with neither combat nor dialogue.
			busy = world.inCombat() || world.dialogueOpen();
			if (busy) interactEngaged = true;
			else if (interactEngaged) release("the interaction finished");
			else if (++interactFrames > INTERACT_ARM_FRAMES) release("the interaction never started");
		}
	}

	private void retarget(PadWorld world) {
		// A focus missing from the list is replaced even with auto-target off; with auto off, a
		// focus that is still listed is never moved.
		int at = positionOf(focusKey);
		if (at < 0) {
			pickNearest("nothing was focused");
			return;
		}
		if (!auto) return;
		// A target the player chose only has to stay within reach.
		if (playerChose) {
			if (tooFar(world, allX[at], allZ[at])) pickNearest("the target moved away");
			return;
		}
		// A focus that was picked automatically must still be auto-targetable and within
		// FOLLOW_TILES.
		if (!PadSkills.autoTargetable(world, all[at])) {
			pickNearest("the target stopped qualifying");
			return;
		}
		if (tooFar(world, allX[at], allZ[at])) pickNearest("the target moved away");
	}

	private void pickNearest(String why) {
		// Nearest first, list pre-sorted.
		stepRank = 0;
		lastBumper = BUMPER_NONE;
		playerChose = false;
		// valid[] keeps all[]'s order, so valid[0] is the best-ranked auto-targetable candidate;
		// when there is none, the focus clears and no reason is recorded.
		if (validCount > 0) { focusKey = PadTargets.keyOf(valid[0]); reason = why; reasonTick = tick; }
		else focusKey = NONE;
	}

	private boolean tooFar(PadWorld w, int x, int z) {
		// An unknown tile, marked by Integer.MIN_VALUE, never counts as too far.
		if (x == Integer.MIN_VALUE || z == Integer.MIN_VALUE) return false;
		long dx = x - w.playerX(), dz = z - w.playerZ();
		// This compares squared distance against 100: an offset of (6,8) gives 100 and stays,
		// while (8,7) gives 113 and is too far.
		return dx * dx + dz * dz > FOLLOW_TILES * FOLLOW_TILES;
	}

	/** Step through every visible target, including those auto-target would not pick.
	 *
	 * The first press focuses the nearest; further presses move step places through all[],
	 * wrapping around. Does nothing while locked. */
	public void cycleAll(int step) {
		if (allCount == 0 || lockKind != LOCK_NONE) return;
		int pos;
		// Only a press that follows another LB press steps through the list; after any other
		// selection the press starts again at the top.
		if (lastBumper != BUMPER_LB) {
			pos = 0;
		} else {
			int cur = positionOf(focusKey);
			// If the focus has left the list, a forward step lands on 0 and a backward step on the
			// last entry.
			if (cur < 0) cur = step > 0 ? -1 : 0;
			// With allCount 5, cur 4 and step 1 give 0, and cur 0 and step -1 give (-1 % 5 + 5) %
			// 5 = 4.
			pos = ((cur + step) % allCount + allCount) % allCount;
		}
		focusKey = PadTargets.keyOf(all[pos]);
		focusIndex = all[pos];
		playerChose = true;
		lastBumper = BUMPER_LB;
		// stepRank goes back to 0 so the next RB press starts again from the nearest candidate.
		stepRank = 0;
	}

	/** Focus the nearest auto-targetable candidate; repeated presses step outward through them.
	 * Does nothing while locked. */
	public void nearest() {
		if (validCount == 0 || lockKind != LOCK_NONE) return;
		int cur = rankOf(focusKey);
		// The sequence restarts when the last press was LB, when the focus is not in valid[], or
		// when the focus has moved off stepRank; otherwise it advances and wraps, giving 0, 1, 2,
		// 0 for three candidates.
		if (lastBumper == BUMPER_LB || cur < 0 || cur != stepRank) stepRank = 0;
		else stepRank = (stepRank + 1) % validCount;
		focusKey = PadTargets.keyOf(valid[stepRank]);
		focusIndex = valid[stepRank];
		playerChose = true;
		lastBumper = BUMPER_RB;
	}

	/** Focus the target whose stable identity is {@code key}, unless a lock is held. */
	public void focusOn(long key) {
		if (lockKind != LOCK_NONE) return;
		// The index comes from PadTargets rather than this frame's list, so a target outside all[]
		// can still be focused; the next frame() replaces it with the nearest candidate unless it
		// is in the list.
		int index = PadTargets.indexOfKey(key);
		if (index < 0) return;
		focusKey = key;
		focusIndex = index;
		playerChose = true;
		lastBumper = BUMPER_NONE;
		// Starting stepRank at the chosen target means the next RB press steps outward from it.
		stepRank = rankOf(key);
		if (stepRank < 0) stepRank = 0;
	}

	/** Rebuild all[] and valid[] from a fresh target scan, at most MAX entries. */
	private void build(PadWorld w, int playerIndex) {
		allCount = 0;
		int targets = PadTargets.count();
		// The MAX cap applies in scan order before sorting, so when more than 128 targets qualify,
		// the ones left out are not necessarily the farthest.
		for (int i = 0; i < targets && allCount < MAX; i++) {
			// Never target your own character.
			if (PadTargets.kindOf(i) == PadTargets.KIND_PLAYER && PadTargets.idOf(i) == playerIndex) continue;
			if (PadSkills.everTargetable(w, i)) all[allCount++] = i;
		}
		sort(w);
		// Collapsing after sorting keeps the nearest copy of each item id.
		collapseItems();
		// valid keeps that order: nearest first among the auto-targetable subset.
		validCount = 0;
		for (int i = 0; i < allCount; i++) if (PadSkills.autoTargetable(w, all[i])) valid[validCount++] = all[i];
		// stepRank is clamped because valid[] may have shrunk since the last press.
		if (stepRank >= validCount) stepRank = 0;
	}

	/** Drop items with the same id as an earlier item, preserving nearest-first order. */
	private void collapseItems() {
		int write = 0;
		for (int i = 0; i < allCount; i++) {
			boolean dup = false;
			// Only kind 2 entries are collapsed; an item is a duplicate when its idOf matches one
			// of the entries already kept.
			if (PadTargets.kindOf(all[i]) == PadTargets.KIND_ITEM) {
				for (int j = 0; j < write; j++)
					if (PadTargets.kindOf(all[j]) == PadTargets.KIND_ITEM
						&& PadTargets.idOf(all[j]) == PadTargets.idOf(all[i])) {
						dup = true;
						break;
					}
			}
			if (dup) continue;
			// allX and allZ move with all[] so the three arrays stay parallel for tooFar and the
			// focus checks.
			all[write] = all[i];
			allX[write] = allX[i];
			allZ[write] = allZ[i];
			write++;
		}
		allCount = write;
	}

	/** Order all[] by worse(), caching each target's tile first. */
	private void sort(PadWorld w) {
		// Cache tiles once so the comparisons do not read them again.
		for (int i = 0; i < allCount; i++) {
			int def = all[i];
			allX[i] = w.targetX(def);
			allZ[i] = w.targetZ(def);
		}
		int pX = w.playerX(), pZ = w.playerZ();
		// Insertion sort: allCount is small.
		for (int i = 1; i < allCount; i++) {
			int cd = all[i];
			int cx = allX[i], cz = allZ[i];
			int j = i - 1;
			// worse() is strict, so equal entries keep their scan order and the sort is stable.
			while (j >= 0 && worse(w, all[j], allX[j], allZ[j], cd, cx, cz, pX, pZ)) {
				all[j + 1] = all[j];
				allX[j + 1] = allX[j];
				allZ[j + 1] = allZ[j];
				j--;
			}
			all[j + 1] = cd;
			allX[j + 1] = cx;
			allZ[j + 1] = cz;
		}
	}

	/** Does a sort after b? Targets with an unknown tile go last; then the opponent, nearby
	 * enemies, items underfoot and nearby webs come first, signs last, then nearer, then by
	 * class, then by tile and key. */
	private boolean worse(
		PadWorld w, int a, int ax, int az, int b, int bx, int bz, int px, int pz) {
		boolean fa = ax == Integer.MIN_VALUE || az == Integer.MIN_VALUE;
		boolean fb = bx == Integer.MIN_VALUE || bz == Integer.MIN_VALUE;
		// Unknown tiles sort last; when both tiles are unknown neither is worse, so the pair keeps
		// its order.
		if (fa || fb) return fa && !fb;

		if (fighting != NONE) {
			boolean ca = PadTargets.keyOf(a) == fighting, cb = PadTargets.keyOf(b) == fighting;
			if (ca != cb) return !ca;
		}
		boolean ea = PadPvp.nearEnemy(w, a, ax, az, px, pz), eb = PadPvp.nearEnemy(w, b, bx, bz, px, pz);
		if (ea != eb) return !ea;
		boolean ua = underfoot(a, ax, az, px, pz), ub = underfoot(b, bx, bz, px, pz);
		if (ua != ub) return !ua;

		boolean wa = nearWeb(w, a, ax, az, px, pz), wb = nearWeb(w, b, bx, bz, px, pz);
		if (wa != wb) return !wa;

		boolean sa = PadSkills.isSign(w, a), sb = PadSkills.isSign(w, b);
		if (sa != sb) return sa;

		long da = dist2(ax, az, px, pz), db = dist2(bx, bz, px, pz);
		// For example, a at offset (3,0) has 9 and b at (2,2) has 8, so b sorts first.
		if (da != db) return da > db;

		int ca = rank(w, a), cb = rank(w, b);
		if (ca != cb) return ca > cb;

		// The final tie-breaks put the smaller z first, then the larger x, then the smaller key.
		if (az != bz) return az > bz;
		if (ax != bx) return ax < bx;
		return PadTargets.keyOf(a) > PadTargets.keyOf(b);
	}

	/** An item on your own tile. */
	private static boolean underfoot(int def, int x, int z, int px, int pz) {
		return PadTargets.kindOf(def) == PadTargets.KIND_ITEM && x == px && z == pz;
	}

	/** An auto-targetable web within two tiles. */
	private static boolean nearWeb(PadWorld w, int def, int x, int z, int px, int pz) {
		// Reach is the larger of the two axis offsets, so (2,2) is within two tiles but (3,0) is
		// not.
		int reach = Math.max(Math.abs(x - px), Math.abs(z - pz));
		if (reach > PadSkills.WEB_PRIORITY_TILES) return false;
		return PadSkills.isWeb(w, def) && PadSkills.autoTargetable(w, def);
	}

	/** Lower sorts earlier. */
	private static int rank(PadWorld w, int def) {
		int c = PadSkills.classOf(w, def);
		// Class 1 sorts first, class 0 second and every other class last.
		if (c == 1) return 0;
		return c != 0 ? 2 : 1;
	}

	private static long dist2(int x, int z, int px, int pz) {
		long dx = x - px, dz = z - pz;
		return dx * dx + dz * dz;
	}

	/** Position of a key in all[], or -1. */
	private int positionOf(long key) {
		if (key == NONE) return -1;
		for (int i = 0; i < allCount; i++) if (PadTargets.keyOf(all[i]) == key) return i;
		return -1;
	}

	/** Position of a key in valid[], or -1. */
	private int rankOf(long key) {
		if (key == NONE) return -1;
		for (int i = 0; i < validCount; i++) if (PadTargets.keyOf(valid[i]) == key) return i;
		return -1;
	}

	/** Entity-list index for a key, or -1 if it is not in all[]. */
	private int indexOfKey(long key) {
		int pos = positionOf(key);
		return pos < 0 ? -1 : all[pos];
	}

	/** Entity-list index of the current focus, or -1 when nothing is focused. */
	public int index() { return focusIndex; }

	/** Stable identity of the current focus, or NONE. May be held while {@code index()} is -1,
	 * when a lock's target is briefly missing from the list. */
	public long key() { return focusKey; }

	/** The committed lock key, NONE if unlocked. */
	long lockKey() { return lockKey; }

	/** Number of listed targets - the LB/RB range, capped at MAX. */
	public int available() { return allCount; }

	/** Number of auto-targetable candidates. */
	public int validCount() { return validCount; }

	/** Focus position (1-based in all[]), or 0 when nothing is in focus. */
	public int position() { int p = positionOf(focusKey); return p < 0 ? 0 : p + 1; }

	/** Class of the currently-focused entity, or 2 when nothing is focused. */
	public int focusClass(PadWorld w) { return focusIndex < 0 ? 2 : PadSkills.classOf(w, focusIndex); }

	/** The bumper state of the last selection step. */
	int lastBumper() { return lastBumper; }

	/** Key of the current opponent, or NONE. */
	public long fighting() { return fighting; }

	/** Whether the lock's target is being chased; a chased manual lock is not released for distance. */
	void noteChasing(boolean chasing) { this.chasing = chasing; }

	/** The lock legend verb for the next press. */
	public String lockVerb() { return lockKind == LOCK_NONE ? "Lock" : "Unlock"; }

	/** The catch legend verb for the next press while locked, or null when nothing is locked. */
	public String chaseVerb() { return lockKind == LOCK_NONE ? null : (chaseWanted ? "No catch" : "Catch"); }

	/** A state suffix for the focus line, empty when nothing is locked. */
	public String lockState() {
		if (lockKind == LOCK_NONE) return "";
		return chaseWanted ? " [locked - catch]" : " [locked]";
	}

	/** The short tag the reticle shows, empty when unlocked with auto-target on. */
	public String reticleTag() {
		if (lockKind != LOCK_NONE) return chaseWanted ? "[catch]" : "[locked]";
		return auto ? "" : "[auto off]";
	}

	/** Clears the focus and all cached state. */
	public void clear() {
		focusKey = NONE; focusIndex = -1; allCount = 0; validCount = 0; stepRank = 0; lastBumper = BUMPER_NONE;
		playerChose = false; lockKind = LOCK_NONE; lockKey = NONE; lockMissing = 0; interactFrames = 0;
		interactEngaged = false;
		// Resetting tick to 0 and reasonTick to -1 keeps reasonFresh() false until a new reason is
		// written.
		fighting = NONE; lockDeclined = NONE; chasing = false; chaseWanted = false; reason = ""; tick = 0; reasonTick = -1;
		focusBlind = 0;
	}
}
