/*
 * Writes throttled text snapshots of the world's collision flags to a directory named by a system
 * property, skipping checks where neither the flags' hash nor the base changed. frame is the only
 * entry point, and all state is static: the hash and base of the last written snapshot, the
 * earliest next check time and a file counter.
 */
package orsc.graphics.three;

/**
 * Opt-in collision-field snapshots. Enabled with {@code -Dpad.collisiondump=<dir>}: whenever the
 * collision flags or the base change (checked at most every 500ms), one file {@code 0000.txt,
 * 0001.txt, ...} is written there. Line 1 is {@code # time <ms> base <baseX> <baseZ> player <x> <z>},
 * followed by one {@code <x> <z> <flags>} line per tile with nonzero flags, in base-offset coordinates.
 */
public final class CollisionDump {

    /**
     * Read once when the class loads, so the property has to be set before first use.
     */
    private static final String DIR = System.getProperty("pad.collisiondump");
    private static int lastHash;
    private static int lastBaseX = Integer.MIN_VALUE;
    private static int lastBaseZ = Integer.MIN_VALUE;
    private static long next;

    private CollisionDump() {}

    public static boolean on() {
        return DIR != null && !DIR.isEmpty();
    }

    public static void frame(final World world, final int baseX, final int baseZ,
                             final int px, final int pz) {
        if (!on() || world == null || world.collisionFlags == null) {
            return;
        }
        // only consider a snapshot every 500ms
        long now = System.currentTimeMillis();
        if (now < next) {
            return;
        }
        // The deadline moves forward on every check, even when nothing ends up being written.
        next = now + 500;
        // Folds each column's hash the way List.hashCode folds its elements, so a change in any
        // tile usually changes h.
        int h = 1;
        for (int[] column : world.collisionFlags) {
            h = 31 * h + java.util.Arrays.hashCode(column);
        }
        if (h == lastHash && baseX == lastBaseX && baseZ == lastBaseZ) {
            return;
        }
        lastHash = h;
        lastBaseX = baseX;
        lastBaseZ = baseZ;
        try {
            java.io.File directory = new java.io.File(DIR);
            directory.mkdirs();
            // The counter starts at zero in each run and increases only when a file is attempted.
            java.io.File out = new java.io.File(directory, String.format("%04d.txt", count++));
            try (java.io.PrintWriter w = new java.io.PrintWriter(new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(out), java.nio.charset.StandardCharsets.UTF_8))) {
                w.println("# time " + now + " base " + baseX + " " + baseZ + " player " + px + " " + pz);
                for (int x = 0; x < world.collisionFlags.length; x++) {
                    for (int z = 0; z < world.collisionFlags[x].length; z++) {
                        int f = world.collisionFlags[x][z];
                        if (f != 0) {
                            w.println((baseX + x) + " " + (baseZ + z) + " " + f);
                        }
                    }
                }
            }
            System.out.println("[pad] collision dump " + out.getPath() + " player " + px + "," + pz);
        } catch (Throwable e) {
            // a snapshot must never kill the game loop
            System.out.println("[pad] collision dump failed: " + e);
        }
    }

    private static int count;
}
