/* Stand-in for the host client: World is the client's own class, not part of this layer. */
package orsc.graphics.three;

/**
 * The loaded 96 by 96 tile region: collision flags [x][z], tile overlays, a flat ground and a
 * breadth-first path finder over the flags.
 */
public class World {
	/** Blocking bits per tile; the step masks are those of a step along x (0x72 / 0x78) or z (0x71 / 0x74). */
	public int[][] collisionFlags = new int[96][96];
	/** Stand-in: overlay code per tile (2 water, 7 swamp, 11/12/26 lava), set by the host loop. */
	public int[][] tileOverlay = new int[96][96];
	/** Stand-in: the landscape models; null for none. A new array means a new region. */
	public RSModel[] landscapeGrid;
	/** Tile of each landscape face, by pick index - 200000. */
	public int[] faceTileX = new int[96 * 96];
	public int[] faceTileZ = new int[96 * 96];

	/** Straight steps first, then diagonals. */
	private static final int[] DX = {0, 0, -1, 1, -1, 1, -1, 1};
	private static final int[] DZ = {-1, 1, 0, 0, -1, -1, 1, 1};

	/** Stand-in: the region's landscape is one flat model, a face per tile in the ground's colour, picked as 200000 + the face. */
	public World() {
		RSModel ground = new RSModel(97 * 97, 96 * 96);
		for (int x = 0; x <= 96; x++) {
			for (int z = 0; z <= 96; z++) ground.insertVertex2(false, z * 128, x * 128, 0);
		}
		for (int x = 0; x < 96; x++) {
			for (int z = 0; z < 96; z++) {
				int v = x * 97 + z;
				int f = ground.insertFace(4, new int[] {v, v + 1, v + 98, v + 97}, AuraGround.encode(0x3a5a2a), 0x00BC614E, false);
				ground.facePickIndex[f] = 200000 + f;
				faceTileX[f] = x;
				faceTileZ[f] = z;
			}
		}
		landscapeGrid = new RSModel[] {ground};
	}

	/** The ground is flat. */
	public int getElevation(int x, int z) {
		return 0;
	}

	public int modTileOverlay(int tx, int tz) {
		return tx >= 0 && tz >= 0 && tx < 96 && tz < 96 ? tileOverlay[tx][tz] : 0;
	}

	public RSModel[] modLandscapeGrid() {
		return landscapeGrid;
	}

	public boolean modIsLandscape(RSModel m) {
		if (m == null || landscapeGrid == null) return false;
		for (RSModel g : landscapeGrid) if (g == m) return true;
		return false;
	}

	/**
	 * Shortest walk from (sx, sz) to any tile of [xLo..xHi] x [zLo..zHi] (or, with border, one
	 * beside it). Writes the corners of the route into px/pz, destination first, start left out;
	 * returns their count, 0 when there is no route.
	 */
	public int findPath(int[] px, int[] pz, int sx, int sz, int xLo, int xHi, int zLo, int zHi, boolean border) {
		if (!inside(sx, sz)) return 0;
		int[][] via = new int[96][96];
		int[] queue = new int[96 * 96];
		int head = 0, tail = 0, found = -1;
		via[sx][sz] = -1;
		queue[tail++] = sx * 96 + sz;
		while (head < tail) {
			int t = queue[head++], x = t / 96, z = t % 96;
			if (reached(x, z, xLo, xHi, zLo, zHi, border)) {
				found = t;
				break;
			}
			for (int d = 0; d < 8; d++) {
				int nx = x + DX[d], nz = z + DZ[d];
				if (inside(nx, nz) && via[nx][nz] == 0 && step(x, z, DX[d], DZ[d])) {
					via[nx][nz] = d + 1;
					queue[tail++] = nx * 96 + nz;
				}
			}
		}
		if (found < 0) return 0;
		int x = found / 96, z = found % 96, n = 0;
		px[n] = x;
		pz[n++] = z;
		int last = via[x][z];
		while ((x != sx || z != sz) && n < px.length) {
			int d = via[x][z];
			if (d != last) {
				px[n] = x;
				pz[n++] = z;
				last = d;
			}
			x -= DX[d - 1];
			z -= DZ[d - 1];
		}
		return n;
	}

	private static boolean reached(int x, int z, int xLo, int xHi, int zLo, int zHi, boolean border) {
		if (x >= xLo && x <= xHi && z >= zLo && z <= zHi) return true;
		return border && ((x >= xLo - 1 && x <= xHi + 1 && z >= zLo && z <= zHi)
			|| (z >= zLo - 1 && z <= zHi + 1 && x >= xLo && x <= xHi));
	}

	private boolean step(int x, int z, int dx, int dz) {
		int xm = dx < 0 ? 0x78 : 0x72, zm = dz < 0 ? 0x74 : 0x71;
		if (dx == 0) return (collisionFlags[x][z + dz] & zm) == 0;
		if (dz == 0) return (collisionFlags[x + dx][z] & xm) == 0;
		return (collisionFlags[x][z + dz] & zm) == 0 && (collisionFlags[x + dx][z] & xm) == 0
			&& (collisionFlags[x + dx][z + dz] & (xm | zm)) == 0;
	}

	private static boolean inside(int x, int z) {
		return x >= 0 && z >= 0 && x < 96 && z < 96;
	}
}
