/*
 * Turns a packed sprite word into a player's title and name colour, and keeps the overhead-name
 * toggle. When the top bit is set, the word is a title record rather than an icon: bit 30 selects
 * orange and the low byte indexes TITLES. titleId, titleText and prefix decode the record, titled
 * puts the bracketed title before or after the name, and chatName and menuName add the colour
 * codes. The toggle is read through PadBindings on first use, cached, and written back on every
 * flip.
 */
package orsc.extras;

import orsc.pad.PadBindings;

public final class SubName {

    private SubName() {}

    /**
     * This is the sign bit of the int, so every marked word is negative.
     */
    public static final int MARK = 0x80000000;   // marker bit, top of the sprite word
    public static final int ORANGE = 0x40000000; // orange instead of the usual yellow
    public static final int TITLE_BITS = 0xFF;   // low byte = title id

    public static final String COLOUR = "@ora@";
    public static final String LINE = "@yel@";
    public static final String MENU = "@whi@";


    /**
     * The index is the title id. A leading '<' marks a title that goes before the name and is
     * stripped before display. Entry 0 is null and is never dereferenced, because titleId returns
     * 0 for unmarked or unknown ids and the callers stop there.
     */
    public static final String[] TITLES = {
            null,           // 0 no title
            "<Steadfast",   // 1  prefix titles
            "<Brave",       // 2
            "<Bold",        // 3
            "<Wise",        // 4
            "<Patient",     // 5
            "<Hardy",       // 6
            "<Tireless",    // 7
            "<Thrifty",     // 8
            "<Unbowed",     // 9
            "<Fair",        // 10
            "<Kind",        // 11
            "<Quiet",       // 12
            "<Lucky",       // 13
            "<Wandering",   // 14
            "of Lumbridge", // 15 suffix titles
            "of Varrock",   // 16
            "of Falador",   // 17
            "of Draynor",   // 18
            "of Al Kharid", // 19
            "of Edgeville", // 20
            "of Port Sarim",// 21
            "of Karamja",   // 22
            "of Entrana",   // 23
            "of Taverley",  // 24
            "of Catherby",  // 25
            "of Ardougne",  // 26
            "of Yanille",   // 27
            "of the Wilderness", // 28
    };

    public static boolean marked(int sprite) { return (sprite & MARK) != 0; }

    /** The sprite itself, or 0 when the word carries the marker bit. */
    public static int icon(int sprite) { return marked(sprite) ? 0 : sprite; }

    /**
     * The orange bit counts only on marked words, so 0x40000000 on its own reads as a plain icon.
     */
    public static boolean orange(int sprite) {
        return marked(sprite) && (sprite & ORANGE) != 0;
    }

    /** Title id from the low bits, or 0 if none / out of range / not marked. */
    public static int titleId(int sprite) {
        if (!marked(sprite)) return 0;
        int id = sprite & TITLE_BITS;
        // The low byte can reach 255 but only ids 0 to 28 exist, so 0x8000001D gives 29, which
        // becomes 0.
        return id < TITLES.length ? id : 0;
    }

    public static String titleText(int sprite) {
        int id = titleId(sprite);
        if (id == 0) return null;
        String t = TITLES[id];
        return t.charAt(0) == '<' ? t.substring(1) : t;
    }

    public static boolean prefix(int sprite) {
        int id = titleId(sprite);
        return id != 0 && TITLES[id].charAt(0) == '<';
    }

    /** "[Steadfast]"/"[of Varrock]" — the overhead half of the name. */
    public static String overheadTitle(int sprite) {
        String t = titleText(sprite);
        return t == null ? null : "[" + t + "]";
    }


    public static String titled(int sprite, String name) {
        String t = overheadTitle(sprite);
        if (t == null || name == null) return name;
        // For example, 0x80000002 with Bob gives "[Brave] Bob", and 0x80000010 gives "Bob [of
        // Varrock]".
        return prefix(sprite) ? t + " " + name : name + " " + t;
    }

    private static String coloured(int sprite, String name, String rest) {
        if (name == null || !marked(sprite)) return name;
        // An orange name gets COLOUR before it and the caller's rest string after it, so
        // 0xC0000002 in chat gives "@ora@[Brave] Bob@yel@".
        if (orange(sprite)) return COLOUR + titled(sprite, name) + rest;
        return titled(sprite, name);
    }

    public static int overheadColour(int sprite) {
        return orange(sprite) ? RGB : NAME_RGB;
    }

    public static String chatName(int sprite, String name) {
        return coloured(sprite, name, LINE);
    }

    public static String menuName(int sprite, String name) {
        return coloured(sprite, name, MENU);
    }

    public static String overheadName(int sprite, String name) {
        return titled(sprite, name);
    }


    /** Overhead-name toggle. Defaults on. */
    public static final int ID_SETTING = 819;
    public static final int RGB = 0xFF9040;      // orange
    public static final int NAME_RGB = 0xFFFF00; // yellow

    private static final String KEY = "names.overhead";
    private static final String DEFAULT = "on";

    // Read lazily and cached after the first read.
    private static Boolean namesShown;

    public static boolean namesShown() {
        if (namesShown == null) {
            // Only "off", in any case, hides names; any other stored text shows them.
            namesShown = !"off".equalsIgnoreCase(
                    PadBindings.readSetting(KEY, DEFAULT));
        }
        return namesShown;
    }

    public static void toggleNames() {
        boolean next = !namesShown();
        // The cached value changes even when the save fails, so the flip still holds until the
        // cache is cleared.
        namesShown = next;
        String problem = PadBindings.saveSetting(KEY, next ? "on" : "off");
        if (problem != null) {
            System.out.println("[extras] could not save " + KEY + ": " + problem);
        }
    }

    public static String settingLabel() {
        return namesShown()
                ? "@whi@Names above heads - @gre@shown"
                : "@whi@Names above heads - @red@hidden";
    }

    /** For tests: pretend nothing has been read yet. */
    public static void forgetForTest() {
        // The next namesShown() call reads the stored setting again.
        namesShown = null;
    }


    public static String examineCommand(String playerName) {
        // Spaces become underscores so the name stays one word, and null gives "title " with
        // nothing after it.
        return "title " + (playerName == null ? "" : playerName.replace(' ', '_'));
    }
}
