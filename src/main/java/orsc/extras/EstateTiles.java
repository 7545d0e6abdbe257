/*
 * Receives plot tile data carried in chat lines and paints it onto sectors as they load. intercept
 * collects the entries of a numbered set into PENDING from seq 1 on. At the last seq it moves the
 * whole set into PLOTS, records the plot corner and raises reload only if the tiles or the corner
 * changed; takeReload hands that flag out once. apply writes mud over garden rectangles on plane 0
 * and copies the nonzero fields of each registered tile. All three maps are guarded by the PLOTS
 * lock.
 */
package orsc.extras;

import com.openrsc.client.model.Sector;
import com.openrsc.client.model.Tile;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Client-side overlay that paints registered plot tiles over loaded
 * sectors. The plot tiles arrive as chat lines carrying a prefix.
 *
 * Line grammar: <code>~~ESTATE~~plot,ox,oy|seq/total|x.y.plane.rt.rd.h.v;...</code>
 * Seq counts from 1, so a set spans several lines; a newer set
 * for the same plot replaces the old one wholesale.
 *
 * Fields that are zero in a set are left alone on the tile.
 */
public final class EstateTiles {
	private EstateTiles() {}

	public static final String PREFIX = "~~ESTATE~~";

	/** Plot id to tiles: key "x,y,plane" to roof, ground overlay,
	 * vertical wall, horizontal wall. */
	private static final Map<Integer, Map<String, int[]>> PLOTS
		= new HashMap<Integer, Map<String, int[]>>();
	/** Sets still being received: plot id to tiles. */
	private static final Map<Integer, Map<String, int[]>> PENDING
		= new HashMap<Integer, Map<String, int[]>>();
	/** Plot id to current house corner [x, y]. */
	private static final Map<Integer, int[]> CORNERS
		= new HashMap<Integer, int[]>();

	private static int applied;
	/**
	 * Volatile because it is set under the PLOTS lock but read and cleared in takeReload without
	 * it.
	 */
	private static volatile boolean reload;

	/**
	 * Take estate data out of any chat line. Returns true when the
	 * message is an estate data line, so it is not shown.
	 */
	public static boolean intercept(final String message) {
		if (message == null || !message.startsWith(PREFIX)) return false;
		try {
			// For example, 7,100,200|1/1|1.2.0.5.0.0.3 registers plot 7 with corner (100, 200) and
			// stores tile 101,202,0 as {5, 0, 0, 3}.
			final String[] parts = message.substring(PREFIX.length()).split("\\|", -1);
			final String[] head = parts[0].split(",");
			final int plot = Integer.parseInt(head[0]);
			final int px = Integer.parseInt(head[1]);
			final int py = Integer.parseInt(head[2]);
			final String[] seq = parts[1].split("/");
			final int at = Integer.parseInt(seq[0]);
			final int count = Integer.parseInt(seq[1]);
			synchronized (PLOTS) {
				// Seq 1 always starts a fresh set, discarding any half-received one for this plot.
				if (at == 1) PENDING.put(plot, new HashMap<String, int[]>());
				final Map<String, int[]> pending = PENDING.get(plot);
				// A later line whose seq 1 never arrived is dropped, but it is still hidden from
				// chat.
				if (pending == null) return true;
				if (parts.length > 2 && parts[2].length() > 0) {
					for (final String entry : parts[2].split(";")) {
						if (entry.length() == 0) continue;
						final String[] f = entry.split("\\.");
						final int x = px + Integer.parseInt(f[0]);
						final int y = py + Integer.parseInt(f[1]);
						final int plane = Integer.parseInt(f[2]);
						pending.put(x + "," + y + "," + plane, new int[] {
							Integer.parseInt(f[3]), Integer.parseInt(f[4]),
							Integer.parseInt(f[5]), Integer.parseInt(f[6]) });
					}
				}
				if (at == count) {
					final Map<String, int[]> done = PENDING.remove(plot);
					// The new set replaces the old one entirely, so tiles absent from it are no
					// longer applied.
					final Map<String, int[]> old = PLOTS.put(plot, done);
					final int[] oldCorner = CORNERS.put(plot, new int[] { px, py });
					// only rebuild regions when something actually changed
					if (old == null || !same(old, done)
							|| oldCorner == null || oldCorner[0] != px || oldCorner[1] != py) reload = true;
				}
			}
		} catch (final RuntimeException bad) {
			// A bad number or a missing field ends up here. Entries parsed before the failure stay
			// pending, and the line is still hidden.
			System.out.println("[estates] bad line: " + message + " (" + bad + ")");
		}
		return true;
	}

	private static boolean same(final Map<String, int[]> a, final Map<String, int[]> b) {
		if (a.size() != b.size()) return false;
		for (final Map.Entry<String, int[]> e : a.entrySet()) {
			final int[] other = b.get(e.getKey());
			if (other == null || !Arrays.equals(other, e.getValue())) return false;
		}
		return true;
	}

	/** True once after the plot set changed, so loaded regions can
	 * be rebuilt. */
	public static boolean takeReload() {
		if (reload) {
			reload = false;
			return true;
		}
		return false;
	}

	// mud ground textures, and the garden rectangles as corner offsets
	// {x from, x to, y from, y to}
	static final int[] MUD = { 184, 187, 182, 189, 185 };
	static final int[][] GARDEN = {
		{ 10, 11, 9, 10 },
		{ 2, 3, 8, 9 }
	};

	/**
	 * Overlay registered tiles onto a freshly loaded sector of
	 * 48 by 48 tiles.
	 */
	public static void apply(final Sector sector, final int height, final int sectionX, final int sectionY) {
		if (sector == null) return;
		// Section (48, 37) is the world origin. For example, sectionX 50 gives sx 96, covering
		// world x 96 to 143.
		final int sx = (sectionX - 48) * 48;
		final int sy = (sectionY - 37) * 48;
		synchronized (PLOTS) {
			// Garden rectangles are inclusive offsets from each corner (for example, {10, 11, 9,
			// 10} covers four tiles) and are painted on plane 0 only.
			if (height == 0) for (final int[] c : CORNERS.values()) for (final int[] g : GARDEN) for (int x = c[0] + g[0]; x <= c[0] + g[1]; x++) for (int y = c[1] + g[2]; y <= c[1] + g[3]; y++) {
				if (x < sx || x >= sx + 48 || y < sy || y >= sy + 48) continue;
				sector.getTile(x - sx, y - sy).groundTexture = (byte) mud(x, y);
				applied++;
			}
			for (final Map<String, int[]> plot : PLOTS.values()) for (final Map.Entry<String, int[]> e : plot.entrySet()) {
				final String[] k = e.getKey().split(",");
				final int x = Integer.parseInt(k[0]);
				final int y = Integer.parseInt(k[1]);
				final int plane = Integer.parseInt(k[2]);
				if (plane != height || x < sx || x >= sx + 48 || y < sy || y >= sy + 48) continue;
				final Tile tile = sector.getTile(x - sx, y - sy);
				final int[] v = e.getValue();
				// Zero means leave the field as it is, so a set cannot clear a field. Values are
				// cast to byte.
				if (v[0] != 0) tile.roofTexture = (byte) v[0];
				if (v[1] != 0) tile.groundOverlay = (byte) v[1];
				if (v[2] != 0) tile.verticalWall = (byte) v[2];
				if (v[3] != 0) tile.horizontalWall = (byte) v[3];
				applied++;
			}
		}
	}

	/** Picks a mud texture from the tile coordinates, so every client
	 * computes the same pattern. */
	static int mud(final int x, final int y) {
		// floorMod keeps the index in 0 to 4 even for negative sums. For example, x 3 and y 4 give
		// 21 + 52 + 2 = 75, which is index 0, texture 184.
		return MUD[Math.floorMod(x * 7 + y * 13 + (x * y) % 5, MUD.length)];
	}

	/** Tiles painted so far. */
	public static int applied() {
		// Counts every tile write across all apply calls, mud included.
		return applied;
	}

	/** Registered tiles for one plot. */
	public static int tiles(final int plot) {
		synchronized (PLOTS) {
			final Map<String, int[]> m = PLOTS.get(plot);
			return m == null ? 0 : m.size();
		}
	}
}
