/*
 * Defines one inclusive tile rectangle and tests points against it, given either in region tiles
 * or in client world coordinates shifted by a fixed offset.
 */
package orsc.extras;

/**
 * The Cataclysm region as a rectangle of tiles, as a pure predicate so every
 * caller shares one definition.
 */
public final class CataclysmRegion {

    /** Region x range. */
    public static final int X0 = 336;
    public static final int X1 = 527;
    /** Region y range. */
    public static final int Y0 = 0;
    public static final int Y1 = 63;

    private CataclysmRegion() {}

    public static boolean contains(final int x, final int y) {
        return x >= X0 && x <= X1 && y >= Y0 && y <= Y1;
    }

    /**
     * The same test for client world coordinates, which are offset from the
     * region's grid by (2304, 1776).
     */
    public static boolean containsClient(final int worldX, final int worldZ) {
        // Example: client (2640, 1776) maps to (336, 0), the region's corner, which is inside.
        return contains(worldX - 2304, worldZ - 1776);
    }
}
