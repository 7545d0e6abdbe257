/*
 * Turns a configured slot number from 1 to 4 into a zero-based index. It then claims that slot
 * across processes by holding an exclusive file lock on a per-slot file in the system temp
 * directory. The static files and held arrays share ownership of each open file and its lock. A
 * slot counts as held only while its entry in held is set. Callers claim, check with holds, and
 * release, or release all slots at once.
 */
package orsc.pad;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public final class PadSlots {

    public static final int SLOTS = 4;
    private static final String PREFIX = "orsc-pad-slot-";

    private static final RandomAccessFile[] files = new RandomAccessFile[SLOTS];
    private static final FileLock[] held = new FileLock[SLOTS];

    private PadSlots() {
    }

    /**
     * A usable property wins; otherwise fromConf is used. For example, "3" gives 2, "abc" with
     * fromConf 2 gives 1, and "7" gives -1 because 7 is not below 1, so fromConf is ignored.
     */
    public static int resolve(String property, int fromConf) {
        int chosen = -1;

        if (property != null && property.trim().length() > 0) {
            try {
                chosen = Integer.parseInt(property.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        if (chosen < 1 && fromConf >= 1) {
            chosen = fromConf;
        }
        return (chosen >= 1 && chosen <= SLOTS) ? (chosen - 1) : -1;
    }

    public static boolean claim(int slot) {
        if (slot < 0 || slot >= SLOTS) {
            return false;
        }
        // A slot already locked by this process is reported as claimed without locking again.
        if (held[slot] != null) {
            return true;
        }
        try {
            File f = new File(System.getProperty("java.io.tmpdir"), PREFIX + slot + ".lock");
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            // tryLock returns null when another process holds the lock, and the file is closed so
            // no handle leaks.
            FileLock lock = raf.getChannel().tryLock();
            if (lock == null) {
                raf.close();
                return false;
            }
            files[slot] = raf;
            held[slot] = lock;
            return true;
        } catch (OverlappingFileLockException e) {
            return (held[slot] != null);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Unlocking and closing are guarded separately, so the file is still closed if release throws.
     * Both entries are cleared either way.
     */
    public static void release(int slot) {
        if (slot < 0 || slot >= SLOTS) {
            return;
        }
        try {
            if (held[slot] != null) {
                held[slot].release();
            }
        } catch (Throwable t) {
        }
        try {
            if (files[slot] != null) {
                files[slot].close();
            }
        } catch (Throwable t) {
        }
        held[slot] = null;
        files[slot] = null;
    }

    public static boolean holds(int slot) {
        return (slot >= 0 && slot < SLOTS && held[slot] != null);
    }

    public static void releaseAll() {
        for (int i = 0; i < SLOTS; i++) {
            release(i);
        }
    }
}
