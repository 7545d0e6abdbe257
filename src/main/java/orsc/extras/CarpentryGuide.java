/*
 * A static table of Carpentry guide tabs and their rows; each row holds an item id, a level and a
 * label, all as strings. Only the Planks tab has rows.
 */
package orsc.extras;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Carpentry guide: its tabs and the rows of each tab.
 */
public final class CarpentryGuide {
    private CarpentryGuide() {}

    private static final String[] TABS = {"Planks", "Garden", "House", "Furniture"};

    // Each row: { item id, level, label }.
    private static final String[][][] ROWS = {
        // Planks
        {
            {"410",  "1",  "Plank (logs)"},
            {"1653", "15", "Oak plank"},
            {"1654", "30", "Willow plank"},
            {"1655", "45", "Maple plank"},
            {"1656", "60", "Yew plank"},
            {"1657", "75", "Magic plank"}
        },
        // Garden
        new String[0][],
        // House
        new String[0][],
        // Furniture
        new String[0][]
    };

    public static List<String> tabs() {
        // A fresh list on each call, so callers may change it without touching TABS.
        return new ArrayList<String>(Arrays.asList(TABS));
    }

    /** Rows for a tab: String[]{itemId, levelNeedText, displayName}; none for an unknown tab. */
    public static String[][] rows(final int tab) {
        if (tab < 0 || tab >= ROWS.length) return new String[0][];
        // Returns the table's own array, not a copy, so every caller shares it.
        return ROWS[tab];
    }
}
