/*
 * Answers movement questions over a 96x96 collision-flag array indexed [x][z]. canStep tests a
 * single step, and clearRun repeats it along one direction. pathTiles and routeCorners wrap
 * World.findPath with bounds checks. A null world or null field lets every step pass, and any tile
 * outside 0..95 fails.
 */
package orsc.graphics.three;

/**
 * Collision queries against a 96x96 flag field: single-step checks, clear runs and path lengths.
 */
public final class PadCollision {

    private static final int SIZE = 96;

    private PadCollision() { }

    public static boolean canStep(final World world, final int x, final int z, final int dx, final int dz) {
        return canStep(world == null ? null : world.collisionFlags, x, z, dx, dz);
    }

    public static boolean canStep(final int[][] flags, final int x, final int z, final int dx, final int dz) {
        // With no field every step passes, so clearRun then always returns max.
        if (flags == null) {
            return true;
        }
        if (dx == 0 && dz == 0) {
            return true;
        }
        final int nx = x + dx;
        final int nz = z + dz;
        if (!inside(x, z) || !inside(nx, nz)) {
            return false;
        }
        // A straight step checks only the destination tile, using the mask for the direction of
        // travel.
        if (dx == 0) {                                  // along z
            return (flags[x][nz] & zMask(dz)) == 0;
        }
        if (dz == 0) {                                  // along x
            return (flags[nx][z] & xMask(dx)) == 0;
        }
        // diagonal: both legs and the destination must be clear
        return (flags[x][nz] & zMask(dz)) == 0 && (flags[nx][z] & xMask(dx)) == 0
                && (flags[nx][nz] & (xMask(dx) | zMask(dz))) == 0;
    }

    /**
     * Number of steps of {@code (dx, dz)} that can be taken from {@code (x, z)} before the first blocked
     * step, up to {@code max}.
     */
    public static int clearRun(final World world, final int x, final int z, final int dx, final int dz, final int max) {
        return clearRun(world == null ? null : world.collisionFlags, x, z, dx, dz, max);
    }

    public static int clearRun(final int[][] flags, final int x, final int z,
                               final int dx, final int dz, final int max) {
        // Example: with max 5 and the third step blocked, the result is 2. A max of 0 or less
        // returns 0, and a zero step always passes, so it returns max.
        int n = 0;
        int tx = x;
        int tz = z;
        while (n < max && canStep(flags, tx, tz, dx, dz)) {
            tx += dx;
            tz += dz;
            n++;
        }
        return n;
    }

    /**
     * Path length from start to destination in tiles, summing the Chebyshev lengths between the
     * corners returned by {@link World#findPath}. {@code -1} means out of bounds or unreachable.
     */
    public static int pathTiles(final World world, final int startX, final int startZ, final int destX,
                                final int destZ, final int[] scratchX, final int[] scratchZ) {
        if (world == null || !inside(startX, startZ) || !inside(destX, destZ)) {
            return -1;
        }
        // The scratch arrays receive the route's corners and must be large enough for them. A
        // count of zero or less is reported as -1.
        final int corners = world.findPath(scratchX, scratchZ, startX, startZ, destX, destX, destZ, destZ, false);
        if (corners <= 0) {
            return -1;
        }
        int len = 0;
        // Example: corners (5,5), (5,8), (2,8) add 3 + 3 = 6 before the closing leg to the start.
        for (int i = 0; i < corners - 1; i++) {
            len += chebyshev(scratchX[i], scratchZ[i], scratchX[i + 1], scratchZ[i + 1]);
        }
        // close the last corner back to the start
        len += chebyshev(scratchX[corners - 1], scratchZ[corners - 1], startX, startZ);
        return len;
    }

    public static int routeCorners(final World world, final int startX, final int startZ, final int destX,
                                   final int destZ, final int[] scratchX, final int[] scratchZ) {
        if (world == null || !inside(startX, startZ) || !inside(destX, destZ)) {
            return -1;
        }
        // Returns findPath's corner count as is, so a non-positive count from findPath passes
        // through unchanged.
        return world.findPath(scratchX, scratchZ, startX, startZ, destX, destX, destZ, destZ, false);
    }

    /**
     * Example: (0, 0) to (3, 5) gives max(3, 5) = 5, since a diagonal step covers one tile on each
     * axis.
     */
    public static int chebyshev(final int ax, final int az, final int bx, final int bz) {
        return Math.max(Math.abs(ax - bx), Math.abs(az - bz));
    }

    private static boolean inside(final int x, final int z) {
        return x >= 0 && z >= 0 && x < SIZE && z < SIZE;
    }

    /** Flags that block a step along x in direction {@code dx}. */
    private static int xMask(final int dx) {
        return dx < 0 ? 0x78 : 0x72;
    }

    /** Flags that block a step along z in direction {@code dz}. */
    private static int zMask(final int dz) {
        return dz < 0 ? 0x74 : 0x71;
    }
}
