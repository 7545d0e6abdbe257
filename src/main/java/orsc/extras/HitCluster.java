/*
 * Shows damage splats for NPCs and players. Hit lines arriving as prefixed chat messages pass
 * through intercept and record into a map of targets shared under a lock. Each draw call asks plan
 * for that target's live splats and paints them around the given centre. Melee hits take one big
 * centre slot. Other hits each take a small ring spot kept per attacker, and poison has a fixed
 * spot. Drawing only happens once the server has sent "on". session tracks unbroken runs of
 * drawing, clears all state after a gap, and asks the server once per run to enable the feature.
 */
package orsc.extras;

import com.openrsc.client.model.Sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

public final class HitCluster {
	/**
	 * Chat messages starting with this prefix are hit-feature messages rather than normal text;
	 * intercept claims every one of them.
	 */
	public static final String PREFIX = "~~HIT~~";

	/**
	 * Hit kinds, as sent in the second field of a hit line; values outside 0..OTHER are rejected
	 * by record.
	 */
	public static final int MELEE = 0;
	public static final int RANGED = 1;
	public static final int MAGIC = 2;
	public static final int POISON = 3;
	public static final int OTHER = 4;

	/**
	 * Sprite sizes in pixels and font indices for the centre melee splat and the smaller ring
	 * splats.
	 */
	static final int BIG = 24;
	static final int SMALL = 18;
	static final int BIG_FONT = 3;
	static final int SMALL_FONT = 1;

	/**
	 * How long one hit stays drawn after it is recorded.
	 */
	static final long LIFE_MS = 1000;

	/**
	 * A pause in draw calls longer than this ends the session and clears everything.
	 */
	static final long GAP_MS = 3000;

	/**
	 * How long drawing must run in one session before the server is asked to turn hits on.
	 */
	static final long ASK_AFTER_MS = 1000;

	/**
	 * An attacker keeps its ring spot for this long after its last hit; it also keeps the target
	 * alive for pruning.
	 */
	static final long SPOT_IDLE_MS = 5000;

	/**
	 * Caps the map; when it is full, a new target is only added if pruning frees room.
	 */
	static final int MAX_TARGETS = 512;

	static final int POISON_SPOT = 5;

	/**
	 * Indexed by kind: melee white, ranged light green, magic light cyan, poison yellow, other
	 * white.
	 */
	private static final int[] COLOUR = {0xFFFFFF, 0x66FF66, 0x66FFFF, 0xFFFF00, 0xFFFFFF};
	static final int WHITE = 0xFFFFFF;

	static int colour(int kind) {
		return (kind >= 0 && kind < COLOUR.length) ? COLOUR[kind] : WHITE;
	}

	// Spot 5 (the poison spot) is left out; poison always takes it.
	private static final int[] ORDER = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

	/**
	 * Eighteen x/y offsets indexed by ring spot; the index matches the Target arrays.
	 */
	static final int[][] SPOTS = spots();

	// Six spots on an inner ring, then twelve on an outer ring, as x/y offsets from the centre.
	private static int[][] spots() {
		int[][] out = new int[18][];
		int[] mid = {-60, -120, 0, 180, 60, 120};
		for (int i = 0; i < mid.length; i++) {
			out[i] = polar(mid[i], 21);
		}
		int[] outer = {-90, -60, -30, 0, 30, 60, 90, 120, 150, 180, -150, -120};
		for (int i = 0; i < outer.length; i++) {
			out[6 + i] = polar(outer[i], 40);
		}
		return out;
	}

	/**
	 * Rounds to whole pixels; for example polar(-60, 21) gives about (11, -18), which is spot 0.
	 */
	private static int[] polar(int degrees, int radius) {
		double r = Math.toRadians(degrees);
		return new int[] {(int) Math.round(radius * Math.cos(r)), (int) Math.round(radius * Math.sin(r))};
	}

	private HitCluster() {
	}

	/**
	 * Set only by the server's on/off messages and cleared by forget; volatile because intercept
	 * and draw may run on different threads.
	 */
	private static volatile boolean active;
	private static boolean asked;
	private static long firstDraw;

	public static boolean active() {
		return active;
	}

	/**
	 * Returns true for every prefixed message, even a malformed one, and false for null or any
	 * other text. Any parse failure is swallowed, so a bad line is just dropped.
	 */
	public static boolean intercept(String msg) {
		if (msg == null || !msg.startsWith(PREFIX)) {
			return false;
		}
		try {
			String body = msg.substring(PREFIX.length());
			if ("on".equals(body)) {
				active = true;
			} else if ("off".equals(body)) {
				active = false;
			} else {
				record(body, System.currentTimeMillis());
			}
		} catch (final Throwable t) {
		}
		return true;
	}

	// body is "target|kind|attacker|damage", with "-" for an unknown attacker.
	static boolean record(String body, long now) {
		// The -1 limit keeps trailing empty fields, so "N5|0|P1|" still has four fields and then
		// fails the number parse.
		String[] f = body.split("\\|", -1);
		if (f.length != 4 || !isKey(f[0]) || !(isAttacker(f[2]) || "-".equals(f[2]))) {
			return false;
		}
		int kind;
		int damage;
		try {
			kind = Integer.parseInt(f[1]);
			damage = Integer.parseInt(f[3]);
		} catch (NumberFormatException e) {
			return false;
		}
		// Negative damage and unknown kinds are rejected before any state changes, so a bad line
		// never creates a target.
		if (kind < 0 || kind > OTHER || damage < 0) {
			return false;
		}
		synchronized (TARGETS) {
			Target t = TARGETS.get(f[0]);
			if (t == null) {
				// A full map is pruned only when a new key arrives; if every target is still live,
				// the hit is dropped rather than growing past the cap.
				if (TARGETS.size() >= MAX_TARGETS) {
					prune(now);
					if (TARGETS.size() >= MAX_TARGETS) {
						return false;
					}
				}
				t = new Target();
				TARGETS.put(f[0], t);
			}
			Hit h = new Hit(damage, kind, now);
			// Melee has a single slot per target, so a newer melee hit simply overwrites the older
			// one.
			if (kind == MELEE) {
				t.melee = h;
			} else {
				// Unknown attackers share one owner per kind, for example "-1" for ranged, so they
				// still reuse a spot. A "P8+1" attacker is its own owner and gets a spot beside
				// "P8".
				String owner = "-".equals(f[2]) ? ("-" + kind) : f[2];
				int s = spotFor(t, kind, owner, now);
				t.hit[s] = h;
				t.owner[s] = owner;
				t.used[s] = now;
			}
		}
		return true;
	}

	private static boolean isAttacker(String key) {
		int p = key.indexOf('+');
		if (p < 0) {
			return isKey(key);
		}
		String n = key.substring(p + 1);
		if (n.isEmpty() || n.length() > 2) {
			return false;
		}
		for (int i = 0; i < n.length(); i++) {
			if (!Character.isDigit(n.charAt(i))) {
				return false;
			}
		}
		return isKey(key.substring(0, p));
	}

	private static boolean isKey(String key) {
		if (key.length() < 2 || (key.charAt(0) != 'N' && key.charAt(0) != 'P')) {
			return false;
		}
		for (int i = 1; i < key.length(); i++) {
			if (!Character.isDigit(key.charAt(i))) {
				return false;
			}
		}
		return key.length() <= 6;
	}

	// The owner's own live spot first, then a free or stale one, else the least recently used.
	private static int spotFor(Target t, int kind, String owner, long now) {
		// Poison skips the owner search entirely, so all poison hits on a target overwrite the
		// same spot.
		if (kind == POISON) {
			return POISON_SPOT;
		}
		for (int s : ORDER) {
			if (owner.equals(t.owner[s]) && now - t.used[s] < SPOT_IDLE_MS) {
				return s;
			}
		}
		// A stale spot is one whose owner has not hit for SPOT_IDLE_MS or more; its old hit is
		// overwritten when the new one is stored.
		for (int s : ORDER) {
			if (t.owner[s] == null || now - t.used[s] >= SPOT_IDLE_MS) {
				return s;
			}
		}
		// All seventeen spots are owned and recent, so the one with the oldest use time is taken.
		// With spots used at 5_000_000 through 5_000_116, spot 0 wins.
		int oldest = ORDER[0];
		for (int s : ORDER) {
			if (t.used[s] < t.used[oldest]) {
				oldest = s;
			}
		}
		return oldest;
	}

	/**
	 * Must run under the TARGETS lock; only record calls it, from inside its synchronized block.
	 */
	private static void prune(long now) {
		Iterator<Target> it = TARGETS.values().iterator();
		while (it.hasNext()) {
			if (idle(it.next(), now)) {
				it.remove();
			}
		}
	}

	/**
	 * A target counts as idle only when its melee hit has expired and no ring spot has been used
	 * within SPOT_IDLE_MS. This means spot ownership outlives the drawn hits.
	 */
	private static boolean idle(Target t, long now) {
		if (t.melee != null && now - t.melee.born < LIFE_MS) {
			return false;
		}
		for (int s = 0; s < t.used.length; s++) {
			if (t.owner[s] != null && now - t.used[s] < SPOT_IDLE_MS) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each entry is {dx, dy, size, font, damage, colour}. Ring splats come in spot order and the
	 * melee splat comes last, so it is painted on top.
	 */
	static List<int[]> plan(boolean npc, int serverIndex, long now) {
		List<int[]> out = new ArrayList<int[]>();
		synchronized (TARGETS) {
			// NPC and player keys differ by prefix, so N5 and P5 are separate targets.
			String key = (npc ? "N" : "P") + serverIndex;
			Target t = TARGETS.get(key);
			if (t == null) {
				return out;
			}
			for (int s = 0; s < t.hit.length; s++) {
				Hit h = t.hit[s];
				if (h != null && now - h.born < LIFE_MS) {
					int[] spot = SPOTS[s];
					out.add(new int[] {spot[0], spot[1], SMALL, SMALL_FONT, h.damage, colour(h.kind)});
				}
			}
			if (t.melee != null && now - t.melee.born < LIFE_MS) {
				out.add(new int[] {0, 0, BIG, BIG_FONT, t.melee.damage, colour(MELEE)});
			}
			// A target is only removed once it has nothing to draw and is also idle, which keeps
			// an attacker's spot reserved between hits.
			if (out.isEmpty() && idle(t, now)) {
				TARGETS.remove(key);
			}
		}
		return out;
	}

	/**
	 * Always runs the session bookkeeping first, even while inactive, so the server still gets
	 * asked. Any failure while drawing is swallowed.
	 */
	public static void draw(mudclient client, GraphicsController g, Sprite sprite, boolean npc, int serverIndex, int cx, int cy) {
		try {
			long now = System.currentTimeMillis();
			session(client, now);
			if (!active || g == null || sprite == null) {
				return;
			}
			for (int[] d : plan(npc, serverIndex, now)) {
				int x = cx + d[0];
				int y = cy + d[1];
				// The big splat is drawn at its natural size. The number is nudged one pixel left
				// and a few pixels down from the sprite centre.
				if (d[2] == BIG) {
					g.drawSprite(sprite, x - BIG / 2, y - BIG / 2);
					g.drawColoredStringCentered(x - 1, "" + d[4], d[5], 0, BIG_FONT, y + 5);
				} else {
					g.drawSprite(sprite, x - SMALL / 2, y - SMALL / 2, SMALL, SMALL, 5924);
					g.drawColoredStringCentered(x - 1, "" + d[4], d[5], 0, SMALL_FONT, y + 4);
				}
			}
		} catch (final Throwable t) {
		}
	}

	// A gap in drawing starts a new session; the server is asked to turn the feature on once per session.
	private static void session(mudclient client, long now) {
		// lastDraw starts at Long.MIN_VALUE / 2, so the first call always counts as a gap without
		// the subtraction overflowing.
		if (now - lastDraw > GAP_MS) {
			forget();
			firstDraw = now;
		}
		lastDraw = now;
		// With draws no more than three seconds apart, the command is sent once, at least a second
		// after the session began. A new session resets asked, so it is sent again.
		if (!asked && now - firstDraw >= ASK_AFTER_MS) {
			asked = true;
			if (client != null) {
				try {
					client.sendCommandString("hitfx on");
				} catch (final Throwable t) {
				}
			}
		}
	}

	private static long lastDraw = Long.MIN_VALUE / 2;

	/**
	 * Clearing active means a new session draws nothing until the server sends "on" again.
	 */
	static void forget() {
		synchronized (TARGETS) {
			TARGETS.clear();
		}
		active = false;
		asked = false;
	}

	static int targetCount() {
		synchronized (TARGETS) {
			return TARGETS.size();
		}
	}

	/**
	 * Runs the feature's checks against fixed timestamps near 5_000_000 and reports each one to ck
	 * as a label and a pass flag. It works on the shared map and flags, and clears them before and
	 * after.
	 */
	public static void selfTest(BiConsumer<String, Boolean> ck) {
		forget();
		ck.accept("HIT-013 not active until the server says so", !active());
		ck.accept("HIT-013 the server's on is taken and makes it active", intercept("~~HIT~~on") && active());
		ck.accept("HIT-013 and its off stands it down", intercept("~~HIT~~off") && !active());
		forget();

		record("N5|0|P1|7", 5_000_000);
		List<int[]> a = plan(true, 5, 5_000_010);
		ck.accept("HIT-009 melee draws at the centre at 24 px, font 3", a.size() == 1 && a.get(0)[0] == 0 && a.get(0)[1] == 0
			&& a.get(0)[2] == BIG && a.get(0)[3] == BIG_FONT && a.get(0)[4] == 7);
		ck.accept("HIT-009 an NPC and a player of one index are different targets", plan(false, 5, 5_000_010).isEmpty());

		// In order, ranged from P2 takes spot 0, magic from P3 takes spot 1, and poison takes spot
		// 5. The kind-4 hit added next takes spot 2.
		record("N5|1|P2|4", 5_000_020);
		record("N5|2|P3|9", 5_000_030);
		record("N5|3|-|2", 5_000_040);
		List<int[]> b = plan(true, 5, 5_000_050);
		ck.accept("HIT-010 the others draw at 18 px with font 1", b.size() == 4 && b.get(0)[2] == SMALL
			&& b.get(0)[3] == SMALL_FONT && b.get(1)[2] == SMALL && b.get(2)[2] == SMALL);
		ck.accept("HIT-009 and melee is drawn last, on top", b.get(b.size() - 1)[2] == BIG);
		ck.accept("HIT-011 the first shooter takes the upper right", b.get(0)[0] == SPOTS[0][0]
			&& b.get(0)[1] == SPOTS[0][1] && SPOTS[0][0] > 0 && SPOTS[0][1] < 0);
		ck.accept("HIT-011 poison takes the lower left, its own spot", hasAt(b, SPOTS[5], 2)
			&& SPOTS[5][0] < 0 && SPOTS[5][1] > 0);
		ck.accept("HIT-010 a small splat never covers the centre one", distance(SPOTS[0]) >= 20
			&& distance(SPOTS[6]) >= 38);

		record("N5|4|-|1", 5_000_060);
		b = plan(true, 5, 5_000_070);
		ck.accept("HIT-017 ranged is light green, magic light cyan, poison yellow", colourAt(b, SPOTS[0]) == 0x66FF66
			&& colourAt(b, SPOTS[1]) == 0x66FFFF && colourAt(b, SPOTS[5]) == 0xFFFF00);
		ck.accept("HIT-017 melee and other stay white", b.get(b.size() - 1)[5] == 0xFFFFFF
			&& colourAt(b, SPOTS[2]) == 0xFFFFFF);
		ck.accept("HIT-017 an unknown kind falls back to white", colour(-1) == 0xFFFFFF && colour(9) == 0xFFFFFF);

		record("N5|1|P2|6", 5_000_400);
		List<int[]> c = plan(true, 5, 5_000_410);
		ck.accept("HIT-012 a newer hit from one attacker replaces its own splat only", hasAt(c, SPOTS[0], 6)
			&& !hasAt(c, SPOTS[0], 4) && hasAt(c, SPOTS[1], 9));
		c = plan(true, 5, 5_001_035);
		// At 5_001_035 the melee hit (born 5_000_000) and the magic hit (born 5_000_030) are past
		// one second. The replacement ranged hit born at 5_000_400 is still drawn.
		ck.accept("HIT-012 a hit is gone after one second", !hasValue(c, 7) && !hasValue(c, 9) && hasValue(c, 6));

		record("N5|1|P2|3", 5_003_000);
		c = plan(true, 5, 5_003_010);
		ck.accept("HIT-011 an attacker back within five seconds has its spot still", hasAt(c, SPOTS[0], 3));

		forget();
		// Five shooters fill spots 0 to 4, and the sixth skips poison's spot 5 and lands on spot
		// 6.
		for (int k = 0; k < 6; k++) {
			record("P9|1|P" + (20 + k) + "|" + (1 + k), 5_000_000 + k);
		}
		c = plan(false, 9, 5_000_010);
		ck.accept("HIT-011 a sixth shooter spills to the outer ring", c.size() == 6 && hasAt(c, SPOTS[6], 6));
		for (int k = 6; k < 17; k++) {
			record("P9|1|P" + (20 + k) + "|1", 5_000_100 + k);
		}
		record("P9|1|P99|8", 5_000_200);
		c = plan(false, 9, 5_000_210);
		ck.accept("HIT-011 with all seventeen taken, the idlest is reused", hasAt(c, SPOTS[0], 8));

		forget();
		record("P4|1|P8|11", 5_000_000);
		record("P4|1|P8+1|7", 5_000_000);
		c = plan(false, 4, 5_000_010);
		ck.accept("RNG-011 a pair's second knife (+1) takes a spot of its own beside the first", c.size() == 2
			&& hasAt(c, SPOTS[0], 11) && hasAt(c, SPOTS[1], 7));
		record("P4|1|P8|5", 5_000_700);
		c = plan(false, 4, 5_000_710);
		ck.accept("RNG-011 the thrower's next first knife still lands in the thrower's own spot",
			hasAt(c, SPOTS[0], 5));

		forget();
		String[] junk = {"", "N5", "N5|0|P1", "X5|0|P1|3", "N5|9|P1|3", "N5|0|P1|-3", "N5|a|P1|3", "N5|0|Q1|3",
			"N|0|P1|3", "N5|0|P1|3|4", "N9999999|0|-|3", "N5|1|P1+|3", "N5|1|P1+x|3", "N5|1|P1+123|3",
			"N5|1|Q1+1|3"};
		boolean allTaken = true;
		for (String j : junk) {
			allTaken &= intercept("~~HIT~~" + j);
		}
		ck.accept("HIT-015 a malformed line never reaches the chat pane", allTaken && intercept("~~HIT~~N5|0|P1|3"));
		ck.accept("HIT-015 and records nothing", targetCount() == 1);
		ck.accept("HIT-015 a line for someone else is left alone",
			!intercept("~~HITX~~N5|0|-|1") && !intercept("hello") && !intercept(null));

		forget();
		// All 562 targets are stamped at one time, so pruning finds none idle and only the first
		// 512 keys get in.
		for (int k = 0; k < 562; k++) {
			record("N" + k + "|1|-|1", 5_000_000);
		}
		ck.accept("HIT-015 at most 512 targets are held while all are live", targetCount() == 512);
		// At 5_005_001 every held target is 5001 ms since use, so all are pruned, leaving only the
		// new one.
		record("N99999|1|-|1", 5_005_001);
		ck.accept("HIT-015 and idle targets make room for a new one", targetCount() == 1);
		plan(true, 99999, 5_010_010);
		ck.accept("HIT-015 a target with nothing left is dropped when drawn", targetCount() == 0);
		forget();
	}

	private static boolean hasAt(List<int[]> p, int[] spot, int damage) {
		for (int[] d : p) {
			if (d[0] == spot[0] && d[1] == spot[1] && d[4] == damage) {
				return true;
			}
		}
		return false;
	}

	private static int colourAt(List<int[]> p, int[] spot) {
		for (int[] d : p) {
			if (d[0] == spot[0] && d[1] == spot[1]) {
				return d[5];
			}
		}
		return -1;
	}

	private static boolean hasValue(List<int[]> p, int damage) {
		for (int[] d : p) {
			if (d[4] == damage) {
				return true;
			}
		}
		return false;
	}

	private static double distance(int[] spot) {
		return Math.sqrt(spot[0] * spot[0] + spot[1] * spot[1]);
	}

	private static final Map<String, Target> TARGETS = new HashMap<String, Target>();

	/**
	 * One recorded hit; born is its record time, which is used for the LIFE_MS expiry.
	 */
	private static final class Hit {
		final int damage;
		final int kind;
		final long born;

		Hit(int damage, int kind, long born) {
			this.damage = damage;
			this.kind = kind;
			this.born = born;
		}
	}

	/**
	 * Per-target state: the melee slot plus, for each ring spot, its latest hit, its owner key and
	 * its last-use time.
	 */
	private static final class Target {
		Hit melee;
		final Hit[] hit = new Hit[18];
		final String[] owner = new String[18];
		final long[] used = new long[18];
	}
}
