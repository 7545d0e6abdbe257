/*
 * Maps the button names allowed in pad.conf to single-bit masks and back again. ALL and NAMES are
 * parallel arrays: byName finds a name's position and returns the mask at that position, and
 * describe walks ALL to list which bits of a mask are set. Keeping the two arrays in the same
 * order is what makes both directions agree, so a new button must be added to both at the same
 * index.
 */
package orsc.pad;

/**
 * The names a person is allowed to use for a button. A mask, not an
 * index, so that two can be pressed at once.
 */
public final class PadButton {

    public static final int DPAD_UP    = 1;
    public static final int DPAD_DOWN  = 1 << 1;
    public static final int DPAD_LEFT  = 1 << 2;
    public static final int DPAD_RIGHT = 1 << 3;

    public static final int START      = 1 << 4;
    public static final int BACK       = 1 << 5;
    public static final int LEFT_STICK  = 1 << 6;
    public static final int RIGHT_STICK = 1 << 7;
    public static final int LB         = 1 << 8;
    public static final int RB         = 1 << 9;
    /**
     * A starts at bit 12, so bits 10 and 11 carry no name here and describe never prints them.
     */
    public static final int A          = 1 << 12;
    public static final int B          = 1 << 13;
    public static final int X          = 1 << 14;
    public static final int Y          = 1 << 15;

    private static final int[] ALL = {
        DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT,
        START, BACK, LEFT_STICK, RIGHT_STICK, LB, RB,
        A, B, X, Y
    };

    private static final String[] NAMES = {
        "Up", "Down", "Left", "Right",
        "Start", "Back", "LS", "RS", "LB", "RB",
        "A", "B", "X", "Y"
    };

    private PadButton() {}

    /** The mask for a name from pad.conf, or 0 when no button has that
     *  name. */
    public static int byName(String name) {
        if (name == null) return 0;
        String want = name.trim();
        for (int i = 0; i < NAMES.length; i++) {
            // The match ignores case and the name is trimmed first, so 'lb', 'LB' and ' Lb ' all
            // give the LB mask.
            if (NAMES[i].equalsIgnoreCase(want)) {
                return ALL[i];
            }
        }
        return 0;
    }

    public static String names() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < NAMES.length; i++) {
            if (i > 0) out.append(' ');
            out.append(NAMES[i]);
        }
        return out.toString();
    }

    /** "A+X" for a chord, "-" for nothing, so a log line never prints an
     *  empty column. */
    public static String describe(int mask) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ALL.length; i++) {
            // Example: A|X gives 'A+X' in ALL's order; bits with no name are skipped, so a mask
            // holding only such bits gives '-'.
            if ((mask & ALL[i]) != 0) {
                if (out.length() > 0) out.append('+');
                out.append(NAMES[i]);
            }
        }
        return out.length() == 0 ? "-" : out.toString();
    }
}
