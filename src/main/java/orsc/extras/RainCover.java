/*
 * Builds a per-pixel cover mask for the enclosed region around the player. build locates the
 * player's tile, floods outward over 4-connected INDOOR-flagged tiles into the static tiles array,
 * and then, for each tile, projects an eight-corner raised box through the scene, takes its convex
 * hull and scanline-fills it into mask. The results any, lastTiles, lastPixels, maskW and maskH
 * describe the last build, and the flood, hull and projection scratch arrays are shared statics,
 * so calls must not overlap. selfTest replaces mask and leaves it empty, which discards any cover
 * built before it runs.
 */
package orsc.extras;

import java.util.Arrays;
import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.graphics.three.Scene;
import orsc.graphics.three.World;
import orsc.mudclient;

/** The rain-cover mask: the screen pixels covered by the enclosed region the
 *  player stands in. The region is flooded over the tiles whose collision
 *  flags carry INDOOR, starting at the player's tile; each tile's box, raised
 *  WALL_H above the ground, is projected and filled into the mask. */
final class RainCover {

	/** Height in world units of the box raised over each covered tile. */
	static final int WALL_H = 192;

	/** Collision flag bit of the tiles the region floods over. */
	static final int INDOOR = 0x80;

	/** Largest region one flood collects. */
	static final int MAX_TILES = 900;

	/**
	 * Whether the last build covered at least one pixel.
	 */
	static boolean any;
	static volatile int lastTiles;
	static volatile int lastPixels;

	/**
	 * One byte per screen pixel, row-major with stride maskW, where 1 means covered; it is grown
	 * on demand and never shrunk.
	 */
	static byte[] mask = new byte[0];

	/** The flooded region: tile indices z * 96 + x, count of them in use. */
	private static final int[] tiles = new int[MAX_TILES];
	private static int count;
	private static int lastTx = -1, lastTz = -1;
	// The pad->tile offset the cover was built under (see the build).
	private static int lastBaseX = Integer.MIN_VALUE, lastBaseZ = Integer.MIN_VALUE;
	private static long lastSay;

	/**
	 * Each tile enters the queue at most once because seen is set on enqueue, so 96 * 96 entries
	 * always suffice.
	 */
	private static final boolean[] seen = new boolean[96 * 96];
	private static final int[] queue = new int[96 * 96];
	private static final int[] proj = new int[3];
	private static final int[] hx = new int[8], hy = new int[8];
	/**
	 * A hull of eight points has at most eight vertices.
	 */
	private static final int[] cx = new int[9], cy = new int[9]; // hull +1 spare

	static boolean onIndoorFloor(mudclient client) {
		return Weather.underRoof(client);
	}

	/** Rebuilds the mask at gw x gh for the region around the player; returns
	 *  whether any pixel is covered. With indoor set, a region already held
	 *  is kept while the player is off a flagged tile. */
	static boolean build(mudclient client, int gw, int gh, boolean indoor) {
		any = false;
		lastTiles = 0;
		lastPixels = 0;
		try {
			World world = client.getWorld();
			Scene scene = client.getScene();
			ORSCharacter me = client.getLocalPlayer();
			if (world == null || scene == null || me == null || world.collisionFlags == null) {
				return false;
			}
			// A tile spans 128 world units, so for example currentX 1000 lies in tile 7.
			int tx = me.currentX / 128;
			int tz = me.currentZ / 128;
			// When the pad offset changes, the stored tile indices no longer
			// name the same tiles, so the region is dropped.
			int bx = client.padWorldX() - tx;
			int bz = client.padWorldZ() - tz;
			if (bx != lastBaseX || bz != lastBaseZ) {
				count = 0;
				lastTx = -1;
				lastBaseX = bx;
				lastBaseZ = bz;
			}
			// The bounds test runs before the array is read, because a player off the 96 x 96 grid
			// has no flags.
			if (tx >= 0 && tz >= 0 && tx < 96 && tz < 96 && (world.collisionFlags[tx][tz] & INDOOR) != 0) {
				// Flood only when the player's tile changed or no region is held.
				if (tx != lastTx || tz != lastTz || count == 0) {
					flood(world, tx, tz);
					lastTx = tx;
					lastTz = tz;
				}
			} else if (!indoor) {
				count = 0;
				lastTx = -1;
			}
			if (Atmosphere.LOG && System.currentTimeMillis() - lastSay > 5000L) {
				lastSay = System.currentTimeMillis();
				System.out.println("[atmosphere] rain cover: tile " + tx + "," + tz + " flags "
						+ Integer.toHexString(tx >= 0 && tz >= 0 && tx < 96 && tz < 96
								? world.collisionFlags[tx][tz] : -1)
						+ " region " + count + " keep " + indoor);
			}
			if (count == 0) {
				return false;
			}
			byte[] cover = mask;
			// The mask is reused when it is large enough and only its first gw * gh bytes are
			// cleared; for example 512 x 346 needs 177152 bytes.
			if (cover.length < gw * gh) {
				cover = new byte[gw * gh];
				mask = cover;
			} else {
				Arrays.fill(cover, 0, gw * gh, (byte) 0);
			}
			maskW = gw;
			maskH = gh;
			int pixels = 0;
			for (int i = 0; i < count; i++) {
				// A tile index is decoded as x = index % 96 and z = index / 96.
				pixels += box(scene, world, tiles[i] % 96, tiles[i] / 96, gw, gh);
			}
			lastTiles = count;
			lastPixels = pixels;
			// pixels counts only newly set pixels, so overlapping tile boxes are not counted
			// twice.
			any = pixels > 0;
			return any;
		} catch (Throwable t) {
			// Any failure leaves no cover and never breaks the frame.
			if (Atmosphere.LOG && !warned) {
				// warned is never cleared, so only the first failure is printed.
				warned = true;
				System.out.println("[atmosphere] rain cover failed: " + t);
				t.printStackTrace(System.out);
			}
			any = false;
			return false;
		}
	}

	private static boolean warned;

	static int maskW, maskH;

	/** Drop the cover and its region. */
	static void reset() {
		// The mask contents and the stored pad offset are left in place; the next build clears or
		// rebuilds them.
		count = 0;
		lastTx = -1;
		any = false;
	}

	/** Breadth-first flood from (sx, sz) over the 4-connected tiles flagged
	 *  INDOOR, collecting at most MAX_TILES tiles. */
	private static void flood(World world, int sx, int sz) {
		java.util.Arrays.fill(seen, false);
		int head = 0, tail = 0;
		count = 0;
		queue[tail++] = sz * 96 + sx;
		seen[sz * 96 + sx] = true;
		// Collection stops at MAX_TILES, so tiles still waiting in the queue are left out of the
		// region.
		while (head < tail && count < MAX_TILES) {
			int t = queue[head++];
			tiles[count++] = t;
			int x = t % 96;
			int z = t / 96;
			for (int d = 0; d < 4; d++) {
				int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (nx < 0 || nz < 0 || nx >= 96 || nz >= 96) {
					continue;
				}
				int n = nz * 96 + nx;
				// collisionFlags is indexed [x][z], while the packed index puts z first.
				if (seen[n] || (world.collisionFlags[nx][nz] & INDOOR) == 0) {
					continue;
				}
				seen[n] = true;
				queue[tail++] = n;
			}
		}
	}

	/** Projects the four ground corners of tile (tx,tz) and the same corners
	 *  raised WALL_H, and fills their hull; returns the pixels it filled, or
	 *  0 when a corner does not project. */
	private static int box(Scene scene, World world, int tx, int tz, int mw, int mh) {
		for (int k = 0; k < 4; k++) {
			// k runs through the footprint corners (tx,tz), (tx+1,tz), (tx+1,tz+1) and (tx,tz+1),
			// in world units.
			int x = (tx + (k == 1 || k == 2 ? 1 : 0)) * 128;
			int z = (tz + (k >= 2 ? 1 : 0)) * 128;
			int y = -world.getElevation(x, z); // scene heights are negated
			if (!scene.modProject(x, y, z, proj)) {
				// If any corner fails to project, the whole tile is skipped, not partly filled.
				return 0;
			}
			hx[k] = proj[0]; hy[k] = proj[1];
			// Because scene heights are negated, subtracting WALL_H raises the point.
			if (!scene.modProject(x, y - WALL_H, z, proj)) {
				return 0;
			}
			hx[k + 4] = proj[0]; hy[k + 4] = proj[1];
		}
		int n = hull(hx, hy, 8, cx, cy);
		return fill(cx, cy, n, mw, mh);
	}

	/** Andrew's monotone-chain convex hull; returns the vertex count. */
	static int hull(int[] x, int[] y, int n, int[] ox, int[] oy) {
		// insertion sort by x, y — n is small
		int[] idx = new int[n];
		for (int i = 0; i < n; i++) {
			idx[i] = i;
		}
		for (int i = 1; i < n; i++) {
			int v = idx[i];
			int j = i - 1;
			// Indices are ordered by x and then by y, so the chains below visit the points from
			// left to right.
			while (j >= 0 && (x[idx[j]] > x[v] || (x[idx[j]] == x[v] && y[idx[j]] > y[v]))) {
				idx[j + 1] = idx[j]; j--;
			}
			idx[j + 1] = v;
		}
		int[] hxx = new int[n * 2], hyy = new int[n * 2];
		int k = 0;
		for (int i = 0; i < n; i++) { // lower
			int p = idx[i];
			// A pop happens whenever cross is zero or negative, so collinear and duplicate points
			// are removed; in the self-test, nine points reduce to four corners.
			while (k >= 2 && cross(hxx[k - 2], hyy[k - 2], hxx[k - 1], hyy[k - 1], x[p], y[p]) <= 0) {
				k--;
			}
			hxx[k] = x[p]; hyy[k] = y[p]; k++;
		}
		// t stops the upper chain from popping back into the finished lower chain.
		int t = k + 1;
		for (int i = n - 2; i >= 0; i--) { // upper
			int p = idx[i];
			while (k >= t && cross(hxx[k - 2], hyy[k - 2], hxx[k - 1], hyy[k - 1], x[p], y[p]) <= 0) {
				k--;
			}
			hxx[k] = x[p]; hyy[k] = y[p]; k++;
		}
		// The closing point repeats the first one, so it is dropped from the count.
		int m = Math.max(0, k - 1);
		for (int i = 0; i < m; i++) {
			ox[i] = hxx[i]; oy[i] = hyy[i];
		}
		return m;
	}

	private static long cross(int ox, int oy, int ax, int ay, int bx, int by) {
		// The products are computed in long so that large screen coordinates cannot overflow int.
		return (long) (ax - ox) * (by - oy) - (long) (ay - oy) * (bx - ox);
	}

	/** Scanline fill of a convex polygon into mask, clipped to mw x mh;
	 *  returns the number of pixels newly set. */
	static int fill(int[] x, int[] y, int n, int mw, int mh) {
		if (n < 3) {
			return 0;
		}
		int y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			y0 = Math.min(y0, y[i]);
			y1 = Math.max(y1, y[i]);
		}
		y0 = Math.max(0, y0);
		// The row range is clamped to the mask, so a hull partly off screen fills only its visible
		// rows.
		y1 = Math.min(mh - 1, y1);
		int filled = 0;
		for (int py = y0; py <= y1; py++) {
			int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
			for (int e = 0; e < n; e++) {
				int ax = x[e], ay = y[e], bx = x[(e + 1) % n], by = y[(e + 1) % n];
				// An edge is skipped when both ends lie strictly on the same side of the row and
				// neither end sits on it.
				if ((py < ay) == (py < by) && py != ay && py != by) {
					continue;
				}
				// A horizontal edge on the row contributes both of its end x values.
				if (ay == by) {
					lo = Math.min(lo, Math.min(ax, bx));
					hi = Math.max(hi, Math.max(ax, bx));
				} else {
					// Integer division truncates toward zero; for example, an edge from (0,0) to
					// (10,4) crosses row 2 at x 5.
					int xx = ax + (py - ay) * (bx - ax) / (by - ay);
					lo = Math.min(lo, xx);
					hi = Math.max(hi, xx);
				}
			}
			lo = Math.max(0, lo);
			hi = Math.min(mw - 1, hi);
			// Because the polygon is convex, each row has a single span lo..hi; a row that no edge
			// reaches keeps lo above hi and is skipped.
			if (lo <= hi) {
				int row = py * mw;
				for (int px = lo; px <= hi; px++) {
					// Only pixels not already set are counted, so box can report new coverage
					// across tiles that overlap.
					if (mask[row + px] == 0) {
						mask[row + px] = 1;
						filled++;
					}
				}
			}
		}
		return filled;
	}

	/** Self-test of hull and fill on fixed point sets. */
	static void selfTest(BiConsumer<String, Boolean> check) {
		// A box's eight corners plus a point inside.
		int[] xs = new int[]{0, 10, 10, 0, 0, 10, 10, 0, 5};
		int[] ys = new int[]{0, 0, 10, 10, 0, 0, 10, 10, 5};
		int[] ox = new int[9], oy = new int[9];
		int n = hull(xs, ys, 9, ox, oy);
		check.accept("ATM-061 the hull of a box's eight corners (and a point inside) is its four corners", n == 4);
		mask = new byte[20 * 20];
		int filled = fill(ox, oy, n, 20, 20);
		// Corners 0..10 on both axes span 11 rows and 11 columns, giving 121 pixels, while (15,15)
		// lies outside.
		check.accept("ATM-061 filling that hull covers the 11 x 11 square, edges included (" + filled + ")",
				filled == 121 && mask[5 * 20 + 5] == 1 && mask[15 * 20 + 15] == 0);
		// A turned box: a diamond footprint and its raised top.
		int[] sx = new int[]{10, 20, 10, 0, 10, 20, 10, 0};
		int[] sy = new int[]{0, 10, 20, 10, -8, 2, 12, 2};
		int m = hull(sx, sy, 8, ox, oy);
		mask = new byte[40 * 40];
		int f2 = fill(ox, oy, m, 40, 40);
		check.accept("ATM-061 a turned box's hull is six-sided and fills its diamond and raised top (" + m + ", "
				+ f2 + " px)", m == 6 && f2 > 200 && mask[10 * 40 + 10] == 1);
		// An empty mask is left behind, so a later build has to allocate again.
		mask = new byte[0];
	}
}
