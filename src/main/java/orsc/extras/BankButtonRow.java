/*
 * Fixed panel-space geometry for the controls under the bank grid. It gives the mode dropdown's
 * width and offset, which are narrower and further right on the equipment tab, and the Sort
 * button's rectangle with its hit test.
 */
package orsc.extras;

/**
 * The boxes under the bank grid, in panel coordinates.
 */
public final class BankButtonRow {

    private BankButtonRow() {}

    /** Width of the mode dropdown box. */
    public static int modeWidth(final boolean equipmentTab) {
        return equipmentTab ? 50 : 70;
    }

    /** Offset of the mode dropdown box. */
    public static int modeOffset(final boolean equipmentTab) {
        return equipmentTab ? 196 : 128;
    }

    /** Left edge, width, top and height of the small Sort button. */
    public static final int SORT_X = 86;
    public static final int SORT_W = 40;
    public static final int SORT_Y = 205;
    public static final int SORT_H = 16;

    /** Whether a panel click lands on the Sort button (coordinates relative to
     *  the panel origin). */
    public static boolean onSort(final int relX, final int relY) {
        // Half-open bounds: x 86 to 125 and y 205 to 220 hit, while x 126 or y 221 miss.
        return relX >= SORT_X && relX < SORT_X + SORT_W
                && relY >= SORT_Y && relY < SORT_Y + SORT_H;
    }
}
