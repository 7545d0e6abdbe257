/*
 * Client side of the summoning tab: intercept swallows server messages that start with DEF_PREFIX
 * or STATE_PREFIX and parses them into summon definitions (Row) and the player's current summons
 * (Live). Definitions build up in incoming until an END message publishes them, while each state
 * message replaces the live list in one step. Both published lists are unmodifiable and held in
 * volatile fields, so readers take a snapshot without locking. The remaining methods turn those
 * snapshots into text commands, coloured labels, a flat selectable list and click boxes for the
 * panel.
 */
package orsc.extras;

public final class SummonTab {

    private SummonTab() {}

    public static final int TABS = 3;
    public static final int LIST = 2;
    /**
     * Used only as the denominator shown by activeHeader.
     */
    public static final int MAX_ACTIVE = 2;

    public static final String DEF_PREFIX = "~~SUMDEF~~";
    public static final String STATE_PREFIX = "~~SUMSTATE~~";

    /**
     * Returns true when this class consumed the message, and false for null or any other message.
     */
    public static boolean intercept(final String message) {
        if (message == null) return false;
        if (message.startsWith(DEF_PREFIX)) {
            acceptDef(message.substring(DEF_PREFIX.length()));
            return true;
        }
        if (message.startsWith(STATE_PREFIX)) {
            acceptState(message.substring(STATE_PREFIX.length()));
            return true;
        }
        return false;
    }


    /**
     * The batch being built between END markers, guarded by its own monitor so that adding and
     * committing cannot interleave.
     */
    private static final java.util.List<Row> incoming = new java.util.ArrayList<>();

    /** Published rows, swapped in on END. */
    private static volatile java.util.List<Row> rows =
            java.util.Collections.emptyList();

    static void acceptDef(final String body) {
        try {
            if (body.startsWith("END")) {
                // Commit the whole batch read so far.
                synchronized (incoming) {
                    // A copy is published, so clearing incoming afterwards cannot change what
                    // readers already hold.
                    rows = java.util.Collections.unmodifiableList(
                            new java.util.ArrayList<>(incoming));
                    incoming.clear();
                }
                return;
            }
            // Limit -1 keeps trailing empty fields, so an empty last field still counts toward the
            // ten. Field order is key, name, npc id, type, magic level, combat level, item, runes,
            // allowed flag and xp; any extra fields are ignored.
            String[] f = body.split("\\|", -1);
            if (f.length < 10) return;

            // Runes arrive as id:count pairs joined by commas, so "33:2,34:1" gives
            // {{33,2},{34,1}}, and an empty field means no runes.
            String[] runeParts = f[7].isEmpty() ? new String[0] : f[7].split(",");
            int[][] runes = new int[runeParts.length][2];
            for (int i = 0; i < runeParts.length; i++) {
                String[] pair = runeParts[i].split(":");
                runes[i][0] = Integer.parseInt(pair[0].trim());
                runes[i][1] = Integer.parseInt(pair[1].trim());
            }

            Row row = new Row(f[0], f[1], Integer.parseInt(f[2]),
                    f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]),
                    Integer.parseInt(f[6]), runes, "1".equals(f[8]),
                    Integer.parseInt(f[9]));

            synchronized (incoming) {
                // A repeated key replaces the earlier row and moves it to the end of the batch.
                incoming.removeIf(r -> r.key.equals(row.key));
                incoming.add(row);
            }
        } catch (final RuntimeException ignored) {
            // A malformed row must not lose the ones already read; the next
            // END still commits whatever arrived.
        }
    }

    // --- live summons (pushed) ------------------------------------------

    private static volatile java.util.List<Live> live =
            java.util.Collections.emptyList();

    static void acceptState(final String body) {
        final String b = body.trim();
        // A body of "-" or a blank body means the player has no summons.
        if (b.equals("-") || b.isEmpty()) {
            live = java.util.Collections.emptyList();
            return;
        }
        final java.util.List<Live> next = new java.util.ArrayList<>();
        try {
            // Entries are separated by ';' and each one is index,key,hp,max, for example
            // "5,imp,8,10".
            for (String s : b.split(";")) {
                String[] f = s.split(",");
                next.add(new Live(Integer.parseInt(f[0].trim()), f[1].trim(),
                        Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim())));
            }
        } catch (RuntimeException bad) {
            // One bad entry discards the whole update, and the previous list stays published.
            return;
        }
        live = java.util.Collections.unmodifiableList(next);
    }

    /** Forget everything: new character, new server. */
    public static void reset() {
        synchronized (incoming) {
            incoming.clear();
        }
        rows = java.util.Collections.emptyList();
        live = java.util.Collections.emptyList();
        // Clearing the flag lets syncCommand ask for definitions again.
        asked = false;
    }

    /** One summon: what casting it costs and yields. */
    public static final class Row {
        public final String key;
        public final String name;
        public final int npcId;
        public final String type;
        public final int magicLevel;
        public final int combatLevel;
        public final int item;       // the bow consumed on cast
        public final int[][] runes;  // {id, count}
        public final boolean allowed;
        public final int xp;

        Row(String key, String name, int npcId, String type,
            int magicLevel, int combatLevel, int item, int[][] runes,
            boolean allowed, int xp) {
            this.key = key;
            this.name = name;
            this.npcId = npcId;
            this.type = type;
            this.magicLevel = magicLevel;
            this.combatLevel = combatLevel;
            this.item = item;
            this.runes = runes;
            this.allowed = allowed;
            this.xp = xp;
        }
    }

    /** One of your summons, as the server last reported it. */
    public static final class Live {
        public final int serverIndex;
        public final String key;
        public final int hp;
        public final int max;

        Live(int serverIndex, String key, int hp, int max) {
            this.serverIndex = serverIndex;
            this.key = key;
            this.hp = hp;
            this.max = max;
        }
    }

    public static java.util.List<Row> rows() {
        return rows;
    }

    public static java.util.List<Live> live() {
        return live;
    }

    public static int rowCount() {
        return rows.size();
    }

    public static Row row(final int i) {
        // Reads the volatile field once so the bounds check and get use the same list; an
        // out-of-range index returns null.
        java.util.List<Row> r = rows;
        return i >= 0 && i < r.size() ? r.get(i) : null;
    }

    public static boolean hasSummons() {
        return !live.isEmpty();
    }

    /** True if any known summon uses this NPC type. */
    public static boolean isSummonType(final int npcTypeId) {
        for (Row r : rows) {
            if (r.npcId == npcTypeId) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOwn(final int npcServerIndex) {
        for (Live l : live) {
            if (l.serverIndex == npcServerIndex) {
                return true;
            }
        }
        return false;
    }

    // --- commands the tab sends ----------------------------------------

    /** Set once the definitions have been asked for; cleared by reset(). */
    private static volatile boolean asked;

    /** Asks for the definitions once, while none are known. */
    public static String syncCommand() {
        // Repeated calls send at most one request until reset(), even if no definitions ever
        // arrive.
        if (!rows.isEmpty() || asked) return null;
        asked = true;
        return "summons sync";
    }

    public static String castCommand(Row row) {
        return "summons cast " + row.key;
    }

    public static String dismissCommand(int npcServerIndex) {
        return "summons dismiss " + npcServerIndex;
    }

    /** Orders your summons to attack; the server decides what is allowed. */
    public static String commandNpc(int npcServerIndex) {
        return "summons attack npc " + npcServerIndex;
    }

    public static String commandPlayer(int playerServerIndex) {
        return "summons attack player " + playerServerIndex;
    }

    // --- row presentation -----------------------------------------------

    public static String colour(Row row, int magicLevel, java.util.function.IntUnaryOperator bagCount) {
        // Black means the level is too low or the row is not allowed, white means the bow or any
        // rune is short, and yellow means castable. For example, a rune that needs 2 with bagCount
        // returning 1 gives white.
        if (magicLevel < row.magicLevel || !row.allowed) return "@bla@";
        if (bagCount.applyAsInt(row.item) < 1) return "@whi@";
        for (int[] rune : row.runes) {
            if (bagCount.applyAsInt(rune[0]) < rune[1]) return "@whi@";
        }
        return "@yel@";
    }

    public static String rowText(Row row, int magicLevel, java.util.function.IntUnaryOperator bagCount) {
        return colour(row, magicLevel, bagCount)
                + "Level " + row.magicLevel + ": " + row.name;
    }

    public static String description(Row row) {
        String gate = row.allowed ? "" : "@red@Not for your god. @whi@";
        String kind = row.type.isEmpty() ? "" :
                row.type.charAt(0) + row.type.substring(1).toLowerCase();
        return gate + kind + ", level " + row.combatLevel + ". Uses up the bow.";
    }

    public static int[][] costs(Row row) {
        // Slot 0 is always the bow at count 1, followed by the runes in their received order.
        int[][] out = new int[row.runes.length + 1][2];
        out[0][0] = row.item;
        out[0][1] = 1;
        for (int i = 0; i < row.runes.length; i++) {
            out[i + 1][0] = row.runes[i][0];
            out[i + 1][1] = row.runes[i][1];
        }
        return out;
    }

    // --- active summons -------------------------------------------------

    public static String nameOf(final String key) {
        for (Row r : rows) if (r.key.equals(key)) return r.name;
        // An unknown key falls back to the key itself.
        return key;
    }

    public static String activeHeader() {
        return "Your summons " + live.size() + "/" + MAX_ACTIVE;
    }

    public static String activeLine(final Live l) {
        // Compares hp against thirds of max in whole numbers: with max 30, hp 10 is red, hp 20 is
        // @or1@ and hp 21 is green.
        final String colour = l.hp * 3 <= l.max ? "@red@"
                : l.hp * 3 <= l.max * 2 ? "@or1@" : "@gre@";
        String name = nameOf(l.key);
        // Drop the "Animated " prefix.
        if (name.startsWith("Animated ")) name = name.substring("Animated ".length());
        return "@whi@" + name + " " + colour + l.hp + "/" + l.max;
    }

    // --- the list, flattened for the selectable box ----------------------

    /** Live rows first, then the summons that can be cast. */
    public static int padCount() {
        return live.size() + rows.size();
    }

    public static String padLabel(final int i, final int magicLevel,
            final java.util.function.IntUnaryOperator bagCount) {
        java.util.List<Live> l = live;
        if (i >= 0 && i < l.size()) {
            // The regex removes every code made of '@', three characters and '@', leaving plain
            // text.
            return "Dismiss " + activeLine(l.get(i)).replaceAll("@...@", "");
        }
        // Indices past the live entries map onto rows, so with 2 live summons, i = 3 is row 1.
        Row row = row(i - l.size());
        if (row == null) return "";
        // A row that is not ready gets a leading "- " instead of a colour.
        boolean ready = "@yel@".equals(colour(row, magicLevel, bagCount));
        return (ready ? "" : "- ") + "Level " + row.magicLevel + ": " + row.name;
    }

    public static String padCommand(final int i) {
        java.util.List<Live> l = live;
        // Uses the same index split as padLabel and returns null past the end.
        if (i >= 0 && i < l.size()) return dismissCommand(l.get(i).serverIndex);
        Row row = row(i - l.size());
        return row == null ? null : castCommand(row);
    }

    // --- the panel's two live areas --------------------------------------

    public static final int DISMISS_W = 48;
    public static final int DISMISS_H = 13;
    public static final int ACTIVE_FIRST_Y = 140;
    public static final int ACTIVE_ROW_H = 16;

    public static int headerTab(int xInPanel, int panelWidth) {
        // For example, width 190 gives a third of 63, so x 0 to 62 is tab 0, 63 to 125 is tab 1,
        // and the rest is tab 2.
        final int third = panelWidth / 3;
        if (xInPanel < third) return 0;
        if (xInPanel < third * 2) return 1;
        return 2;
    }

    public static int[] dismissBox(int i, int panelWidth) {
        // Returns {x, y, w, h}, set 3 pixels in from the right edge and raised by DISMISS_H - 3
        // from the row's y. Width 190 with i = 1 gives {139, 146, 48, 13}.
        return new int[] {panelWidth - DISMISS_W - 3,
                ACTIVE_FIRST_Y + i * ACTIVE_ROW_H - DISMISS_H + 3,
                DISMISS_W, DISMISS_H};
    }

    public static int dismissAt(final int xInPanel, final int yInPanel, final int panelWidth) {
        final java.util.List<Live> l = live;
        for (int i = 0; i < l.size(); i++) {
            final int[] b = dismissBox(i, panelWidth);
            // The ranges are half-open, so a point on the right or bottom edge misses. The method
            // returns the first matching index, or -1 if none matches.
            if (xInPanel >= b[0] && xInPanel < b[0] + b[2]
                    && yInPanel >= b[1] && yInPanel < b[1] + b[3]) return i;
        }
        return -1;
    }
}
