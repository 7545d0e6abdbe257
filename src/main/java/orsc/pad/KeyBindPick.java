/*
 * Runs a two-level hotkey binding menu as a state machine held in static fields. request marks a
 * key as awaiting a binding, openPending draws either the category menu or one page of choices
 * through Rows, and chose takes the player's pick. A pick that needs another menu (a category or
 * the next page) sets pending again, so the next openPending redraws. A final pick, clear or
 * cancel saves through KeyBinds where needed and then calls forget; a Throwable in any step also
 * ends in forget.
 */
package orsc.pad;

import java.util.Locale;

import orsc.mudclient;

/**
 * The menu behind each hotkey.
 *
 * <p>Two levels: the first menu asks what kind of thing goes on the key, the second
 * lists the things of that kind, sixteen to a page. The game paints the rows through
 * the {@link Rows} interface.</p>
 */
public final class KeyBindPick {

    private KeyBindPick() {
    }

    static final int ASK = 0;
    static final int CHOOSE = 1;
    static final int SPELL = 0;
    static final int PRAYER = 1;
    static final int FOOD = 2;
    static final int WEAPON = 3;
    /**
     * The sentinels are negative, so they never collide with row indices. Those are category
     * numbers on the first level and positions in values on the second.
     */
    static final int CANCEL = -1;
    static final int CLEAR = -2;
    static final int MORE = -3;
    static final int PAGE = 16;

    /**
     * pending and slot are volatile, so their writes are visible across threads. level, category,
     * page, values and labels are plain fields.
     */
    private static volatile boolean pending = false;
    private static volatile int slot = -1;
    private static int level = ASK;
    private static int category = -1;
    private static int page = 0;
    /**
     * values and labels are parallel arrays from the last openChoose. bind reads values by the
     * picked index, so the arrays must hold the list that was drawn.
     */
    private static String[] values = new String[0];
    private static String[] labels = new String[0];

    static void request(int keySlot) {
        slot = keySlot;
        level = ASK;
        category = -1;
        page = 0;
        pending = true;
    }

    static boolean requested() {
        return pending;
    }

    static int slot() {
        return slot;
    }

    /**
     * Everything is reset, cached choices included, so a late index cannot bind anything.
     */
    static void forget() {
        pending = false;
        slot = -1;
        level = ASK;
        category = -1;
        page = 0;
        values = new String[0];
        labels = new String[0];
    }

    /**
     * Open whatever this key is awaiting.
     */
    public static void openPending(mudclient client) {
        if (!pending) {
            return;
        }
        // pending is cleared before any other check, so a request turned away here is not retried
        // by the next call.
        pending = false;
        if (client == null) {
            return;
        }
        try {
            // No menu opens while Pad.enabled() reports true or when no key is waiting.
            if (Pad.enabled() || slot < 0) { return;
}
            PadWorld w = KeyBinds.worldFor(client);
            if (!KeyBinds.live(w)) {
                return;
            }
            open(new ClientRows(client), w);
        } catch (Throwable ignored) {
            forget();
        }
    }

    /** The first level asks for a category, the second lists its choices. */
    static void open(Rows rows, PadWorld w) {
        if (level == ASK) {
            openAsk(rows, w);
        } else {
            openChoose(rows, w);
        }
    }

    private static void openAsk(Rows rows, PadWorld w) {
        rows.begin();
        rows.row(SPELL, "Bind a spell to", key());
        rows.row(PRAYER, "Bind a prayer to", key());
        rows.row(FOOD, "Bind food to", key());
        rows.row(WEAPON, "Bind a weapon to", key());
        // The clear row is offered only when the key already holds something, and it names that
        // binding.
        String held = KeyBinds.bound(slot);
        if (held.length() > 0) {
            rows.row(CLEAR, "Clear " + keyName() + ", currently", "@lre@" + KeyBinds.nameOf(held));
        }
        rows.row(CANCEL, "Cancel", "");
        rows.show();
    }

    private static void openChoose(Rows rows, PadWorld w) {
        // The list is rebuilt on every draw, so a page reflects what is held now, and values is
        // replaced so later picks index this list.
        String[][] list = choicesFor(w, category);
        values = list[0];
        labels = list[1];
        if (values.length == 0) {
            rows.say(nothingThere());
            forget();
            return;
        }
        // Paging wraps. With 20 choices, page 0 shows 0 to 15 and page 1 shows 16 to 19. One more
        // "More choices" makes page 2; 32 is not below 20, so page 0 is shown again.
        if (page * PAGE >= values.length) {
            page = 0;
        }
        rows.begin();
        int from = page * PAGE;
        int to = Math.min(values.length, from + PAGE);
        for (int i = from; i < to; i++) {
            rows.row(i, "Bind", labels[i]);
        }
        // The more row appears only when one page is not enough. For 20 choices it reads "(1 of
        // 2)", then "(2 of 2)".
        if (values.length > PAGE) {
            rows.row(MORE, "More choices", "@whi@(" + (page + 1) + " of " + pageCount(values.length) + ")");
        }
        rows.row(CANCEL, "Cancel", "");
        rows.show();
    }

    static int pageCount(int count) {
        // The count rounds up: 16 gives 1 page, 17 gives 2 and 0 gives 0.
        return (count + PAGE - 1) / PAGE;
    }

    private static String nothingThere() {
        if (category == FOOD) {
            return "You have nothing to eat and nothing to name.";
        }
        if (category == WEAPON) {
            return "You have no weapon to bind.";
        }
        if (category == PRAYER) {
            return "Your prayer level is not high enough for any prayer yet.";
        }
        return "Your magic level is not high enough for any spell yet.";
    }

    /** Take a pick made in the game's menu. */
    public static void chose(mudclient client, int index) {
        if (client == null) {
            return;
        }
        try {
            chose(new ClientRows(client), index);
        } catch (Throwable ignored) {
            forget();
        }
    }

    /**
     * Take one pick. Cancel forgets the request, and nothing happens without a key
     * awaiting a binding.
     */
    static void chose(Rows rows, int index) {
        try {
        // Picks that arrive after forget, or before any request, are ignored because slot is -1.
        if (slot < 0) {
            return;
        }
        if (index == CANCEL) {
            forget();
            return;
        }
        // Clear is handled before the level test, so it works whichever menu sent it.
        if (index == CLEAR) {
            clear(rows);
            return;
        }
        if (index == MORE) {
            page++;
            pending = true;
            return;
        }
        // On the first level the index is a category constant, and its choice list is drawn on the
        // next openPending.
        if (level == ASK) {
            category = index;
            level = CHOOSE;
            page = 0;
            pending = true;
            return;
        }
        bind(rows, index);
        } catch (Throwable ignored) {
            forget();
        }
    }

    private static void clear(Rows rows) {
        // The old binding is read before it is overwritten so the message can name it.
        String held = KeyBinds.bound(slot);
        String failed = KeyBinds.bind(slot, "");
        rows.confirm(failed != null ? "Could not save that: " + failed
                : keyName() + " is no longer " + KeyBinds.nameOf(held) + ".");
        forget();
    }

    private static void bind(Rows rows, int index) {
        // An index outside the cached list ends the menu without saving anything.
        if (index < 0 || index >= values.length) {
            forget();
            return;
        }
        String value = values[index];
        String failed = KeyBinds.bind(slot, value);
        rows.confirm(failed != null ? "Could not save that: " + failed
                : keyName() + " is now " + KeyBinds.nameOf(value) + ".");
        forget();
    }

    private static String key() {
        return "@whi@" + keyName();
    }

    private static String keyName() {
        return PadBindings.keyName(slot).toUpperCase(Locale.ENGLISH);
    }

    /** @return {values, labels} for a category, empty arrays when there is nothing to offer. */
    static String[][] choicesFor(PadWorld w, int which) {
        if (which == SPELL) {
            return spells(w);
        }
        if (which == PRAYER) {
            return prayers(w);
        }
        if (which == FOOD) {
            return KeyBindLists.food(w);
        }
        if (which == WEAPON) {
            return KeyBindLists.weapons(w);
        }
        return new String[][] {{}, {}};
    }

    private static String[][] spells(PadWorld w) {
        int count = w.spellCount();
        String[] v = new String[count];
        String[] l = new String[count];
        int n = 0;
        // Walks from the last spell to the first, so higher-indexed spells come first in the menu.
        // Spells that are not ready or have no name are skipped.
        for (int i = count - 1; i >= 0; i--) {
            if (!w.spellReady(i)) {
                continue;
            }
            String shown = w.spellName(i);
            if (shown == null || shown.length() == 0) {
                continue;
            }
            // The value holds the bare name, the form BindNames.spellIndex compares against, while
            // the label keeps the full name the game shows.
            v[n] = "cast:" + BindNames.bare(shown);
            l[n] = "@whi@" + shown;
            n++;
        }
        return trim(v, l, n);
    }

    private static String[][] prayers(PadWorld w) {
        int count = w.prayerCount();
        String[] v = new String[count];
        String[] l = new String[count];
        int n = 0;
        for (int i = count - 1; i >= 0; i--) {
            if (!w.prayerLevelOk(i)) {
                continue;
            }
            String shown = w.prayerName(i);
            if (shown == null || shown.length() == 0) {
                continue;
            }
            v[n] = "prayer:" + BindNames.bare(shown);
            l[n] = "@whi@" + shown;
            n++;
        }
        return trim(v, l, n);
    }

    static String[][] trim(String[] v, String[] l, int n) {
        // Copies the first n entries of each array, dropping the unused tail of arrays sized for
        // the worst case.
        String[] tv = new String[n];
        String[] tl = new String[n];
        System.arraycopy(v, 0, tv, 0, n);
        System.arraycopy(l, 0, tl, 0, n);
        return new String[][] {tv, tl};
    }

    /** What drawing and confirming do. */
    interface Rows {
        /**
         * open calls begin, then row once per line, then show. say and confirm deliver a message
         * without a menu.
         */
        void begin();

        void row(int index, String label, String actor);

        void show();

        void say(String message);

        void confirm(String message);
    }

    /** The real surface, backed by the game client. */
    private static final class ClientRows implements Rows {
        /**
         * Each Rows call is passed to the matching mudclient method: confirm goes to padQuest and
         * say goes to padSay.
         */
        private final mudclient client;

        ClientRows(mudclient client) {
            this.client = client;
        }

        @Override
        public void begin() {
            client.padBindMenuBegin();
        }

        @Override
        public void row(int index, String label, String actor) {
            client.padBindMenuRow(index, label, actor);
        }

        @Override
        public void show() {
            client.padBindMenuShow();
        }

        @Override
        public void say(String message) {
            client.padSay(message);
        }

        @Override
        public void confirm(String message) {
            client.padQuest(message);
        }
    }

}
