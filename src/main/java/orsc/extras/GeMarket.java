/*
 * Keeps a client-side copy of market state built from single-character text records passed to
 * accept, and supplies static helpers for order fills, text labels and item lists. A begin record
 * empties a staging container. Lowercase records then append rows to it. An end record publishes
 * the staged container by swapping the reference into a volatile public field, setting the
 * matching known flag and bumping serial. accept, reset and askBank share the class lock, so
 * staging changes one body at a time, while readers only see whole published values.
 */
package orsc.extras;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Client-side mirror of the Grand Exchange state, fed one body at a time through
 * {@link #accept(String)}, plus pure helpers for fill walks, labels and item lists.
 */
public final class GeMarket {

    /**
     * All members are static, so the class is never instantiated.
     */
    private GeMarket() {}

    /**
     * One item page, committed from the staged header and ladders. The page keeps unmodifiable
     * views of its ask and bid lists.
     */
    public static final class Page {
        public final int id;
        public final long last, shop, inBank, carried, waiting;
        public final List<Level> asks, bids;

        Page(int id, long last, long shop, long inBank, long carried, long waiting,
             List<Level> asks, List<Level> bids) {
            this.id = id;
            this.last = last;
            this.shop = shop;
            this.inBank = inBank;
            this.carried = carried;
            this.waiting = waiting;
            // The views share storage with the lists the 'J' commit passes in. 'I' installs new
            // staging lists before the next page is built.
            this.asks = Collections.unmodifiableList(asks);
            this.bids = Collections.unmodifiableList(bids);
        }
    }

    /** Category names in menu order. */
    public static final String[] CATEGORIES =
            {"All", "Weapons", "Armour", "Runes", "Food", "Herblaw", "Ores & Bars", "Gems", "Skilling", "Rares", "Misc"};

    /** Live mirror, swapped as whole values when a batch completes and cleared on reset. */
    public static volatile Map<Integer, Integer> categories = new HashMap<>();
    /**
     * Summaries keyed by item id, replaced as a whole on each 'E' record.
     */
    public static volatile Map<Integer, Summary> market = new HashMap<>();
    /**
     * Null until the first 'J' commit with a full header, and again after reset.
     */
    public static volatile Page page = null;
    /** Own offers. Valid only once {@code offersKnown} is set. */
    public static volatile List<Offer> offers = new ArrayList<>();
    public static volatile boolean offersKnown = false;
    /** Own recent trades. Valid only once {@code historyKnown} is set. */
    public static volatile List<Trade> history = new ArrayList<>();
    public static volatile boolean historyKnown = false;
    /** Bank rows. Valid only once {@code bankKnown} is set. */
    public static volatile List<long[]> bank = new ArrayList<>();
    public static volatile boolean bankKnown = false;
    /** Set when an open request arrives; cleared by {@link #reset()}. */
    public static volatile boolean openRequested = false;
    /** Set when the hello acknowledgement arrives. */
    public static volatile boolean helloAcked;
    /** Bumped on every mirrored change, so pollers redraw only on real updates. */
    public static volatile int serial = 0;
    /** Carried coins, free slots, post allowance, slot mode, owed items and owed-kinds count. */
    public static volatile long coins = 0, freeSlots = 0;
    public static volatile boolean mayPost = false;
    public static volatile int slotMode = 0;
    public static volatile int owedKinds = 0;
    /**
     * Item id to owed amount, rebuilt from every 'S' record.
     */
    public static volatile Map<Integer, Long> owed = new HashMap<>();
    /** Last note received, and when. */
    public static volatile String note = null;
    /**
     * Wall-clock milliseconds taken when the 'R' record was applied.
     */
    public static volatile long noteAt = 0;

    /**
     * bankAsked counts askBank calls and bankAnswered comes from 'P'. 'Q' publishes rows only when
     * the two match, so a reply to an earlier request never replaces the bank.
     */
    private static int bankAsked = 0, bankAnswered = 0;
    /** Set when a close request arrives; cleared by {@link #reset()}. */
    public static volatile boolean closeRequested = false;
    /** Staged page header fields, committed on 'J'. */
    private static String[] inPage = null;
    /**
     * Category staging persists across 'K' records, so each batch adds to the earlier ones. Only
     * reset empties it.
     */
    private static Map<Integer, Integer> inCategories = new HashMap<>();
    private static Map<Integer, Summary> inMarket = new HashMap<>();
    private static List<Level> inAsks = new ArrayList<>(), inBids = new ArrayList<>();
    private static List<Offer> inOffers = new ArrayList<>();
    private static List<Trade> inHistory = new ArrayList<>();
    private static List<long[]> inBank = new ArrayList<>();

    /** Drops every mirrored fact, the category batch and the open/close requests. */
    public static synchronized void reset() {
        // Fresh containers are assigned instead of clearing the old ones, so a reader still
        // holding an earlier list or map keeps a consistent snapshot.
        categories = new HashMap<>();
        market = new HashMap<>();
        page = null;
        offers = new ArrayList<>();
        offersKnown = false;
        history = new ArrayList<>();
        historyKnown = false;
        bank = new ArrayList<>();
        bankKnown = false;
        coins = 0;
        freeSlots = 0;
        mayPost = false;
        slotMode = 0;
        owed = new HashMap<>();
        owedKinds = 0;
        bankAsked = 0;
        bankAnswered = 0;
        note = null;
        inCategories = new HashMap<>();
        openRequested = false;
        closeRequested = false;
        serial++;
    }

    /** Numbers a new bank request and returns its request line; the bank reads unknown until answered. */
    public static synchronized String askBank() {
        // Pre-increment makes the first request "bank 1". bankKnown stays false until the 'Q' that
        // answers this number.
        bankAsked++;
        bankKnown = false;
        return "bank " + bankAsked;
    }

    /** Lenient long parse; malformed input gives 0. */
    static long num(String s) {
        try {
            // Any RuntimeException counts as malformed, including number format errors and a null
            // argument. For example, " 42 " gives 42, while "4x" and a value beyond the long range
            // give 0.
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Applies one body: the first character selects the record, the rest is its payload. */
    public static synchronized void accept(String body) {
        // Empty or null bodies are ignored. Any unknown opcode falls through the switch without
        // effect.
        if (body == null || body.isEmpty()) return;
        char op = body.charAt(0);
        String rest = body.substring(1);
        switch (op) {
            case 'E':
                // Market batch done: swap in the staged summaries.
                market = inMarket;
                inMarket = new HashMap<>();
                serial++;
                break;
            case 'T':
                // Begins a history batch. 't' rows append to it and 'U' publishes it.
                inHistory = new ArrayList<>();
                break;
            case 'f':
                // The -1 limit keeps trailing empty fields, so field positions stay fixed. Rows
                // with fewer than ten fields are dropped. Side is buy only for exactly "b", and
                // fresh only for exactly "1".
                String[] f = rest.split("\\|", -1);
                if (f.length >= 10) {
                    // id|side|item|price|qty|filled|state|fresh|age|coins -> Offer
                    inOffers.add(new Offer(num(f[0]), "b".equals(f[1]), (int) num(f[2]), num(f[3]),
                            num(f[4]), num(f[5]), (int) num(f[6]), "1".equals(f[7]),
                            num(f[8]), num(f[9])));
                }
                break;
            case 'R':
                // The note text is stored verbatim.
                note = rest;
                noteAt = java.lang.System.currentTimeMillis();
                serial++;
                break;
            case 'P':
                // Bank rows follow on p records; stale-burst drops happen at the Q latch.
                inBank = new ArrayList<>();
                // An empty payload answers the newest request. Otherwise it is the request number:
                // after two askBank calls, "P1" sets bankAnswered to 1, and the following 'Q'
                // discards the rows.
                bankAnswered = rest.isEmpty() ? bankAsked : (int) num(rest);
                break;
            case 'Q':
                // Blob done: stale bursts keep the previous consistent list.
                if (bankAnswered != bankAsked) {
                    inBank = new ArrayList<>();
                    break;
                }
                bank = inBank;
                bankKnown = true;
                inBank = new ArrayList<>();
                serial++;
                break;
            case 'F':
                // Begins an offer batch. 'f' rows append to it and 'G' publishes it.
                inOffers = new ArrayList<>();
                break;
            case 'G':
                // Offer batch done: swap in the staged offers.
                offers = inOffers;
                offersKnown = true;
                inOffers = new ArrayList<>();
                serial++;
                break;
            case 'H':
                // Hello acknowledgement: no payload.
                helloAcked = true;
                break;
            case 'O':
                openRequested = true;
                break;
            case 'X':
                closeRequested = true;
                break;
            case 'M':
                // Begins a market batch. 'm' entries fill it and 'E' publishes it.
                inMarket = new HashMap<>();
                break;
            case 'm': {
                // id:ask:askQty:bid:bidQty entries separated by ';'.
                for (String s : rest.split(";")) {
                    String[] parts = s.split(":");
                    if (parts.length == 5) {
                        int id = (int) num(parts[0]);
                        inMarket.put(id, new Summary(id, num(parts[1]), num(parts[2]), num(parts[3]), num(parts[4])));
                    }
                }
                break;
            }
            case 'I':
                // Page header fields; ask/bid ladders still follow on a/b and commit at J.
                inPage = rest.split("\\|", -1);
                inAsks = new ArrayList<>();
                inBids = new ArrayList<>();
                break;
            case 'S':
                // Clerk state: coins/free slots/may post/slot mode/owed. Whole values swap at once.
                String[] clerkFields = rest.split("\\|", -1);
                coins = num(clerkFields[0]);
                freeSlots = num(clerkFields[1]);
                mayPost = "1".equals(clerkFields[2]);
                slotMode = (int) num(clerkFields[3]);
                Map<Integer, Long> o = new LinkedHashMap<>();
                if (clerkFields.length > 4) {
                    // Owed entries are comma-separated "item:amount" pairs. An entry with no
                    // colon, or a colon in first position, is skipped. For example, "995:20,33:5"
                    // gives {995=20, 33=5}.
                    for (String c : clerkFields[4].split(",")) {
                        int colon = c.indexOf(':');
                        if (colon > 0) o.put((int) num(c.substring(0, colon)), num(c.substring(colon + 1)));
                    }
                }
                owed = o;
                // With no sixth field, the count of parsed owed entries is used. Two entries give
                // 2.
                owedKinds = clerkFields.length > 5 ? (int) num(clerkFields[5]) : o.size();
                serial++;
                break;
            case 'a':
            case 'b':
                // Each entry is "price:qty:own". Entries are appended in arrival order, which is
                // the order fills walks them.
                for (String s : rest.split(",")) {
                    String[] parts = s.split(":");
                    if (parts.length != 3) continue;
                    (op == 'a' ? inAsks : inBids).add(new Level(num(parts[0]), num(parts[1]), num(parts[2])));
                }
                break;
            case 'U':
                // History is published the same way as offers: the staged list becomes live and a
                // new one is started.
                history = inHistory;
                historyKnown = true;
                inHistory = new ArrayList<>();
                serial++;
                break;
            case 'p':
                // Bank rows are stored as three longs each, in arrival order.
                for (String s : rest.split(",")) {
                    String[] parts = s.split(":");
                    // Three-field rows; malformed rows drop.
                    if (parts.length == 3)
                        inBank.add(new long[]{num(parts[0]), num(parts[1]), num(parts[2])});
                }
                break;
            case 't':
                // The -1 split keeps empty fields in place. Rows with fewer than five fields are
                // dropped.
                String[] tradeFields = rest.split("\\|", -1);
                if (tradeFields.length >= 5) {
                    // item|side|qty|each|age -> Trade
                    inHistory.add(new Trade((int) num(tradeFields[0]), "b".equals(tradeFields[1]), num(tradeFields[2]), num(tradeFields[3]), num(tradeFields[4])));
                }
                break;
            case 'J':
                // Page commit: builds the page from the staged header and ladders.
                if (inPage != null && inPage.length >= 6) {
                    page = new Page((int) num(inPage[0]), num(inPage[1]), num(inPage[2]), num(inPage[3]),
                            num(inPage[4]), num(inPage[5]), inAsks, inBids);
                    serial++;
                }
                inPage = null;
                break;
            case 'K':
                // Category batch: category|id,id,...
                int bar = rest.indexOf('|');
                int cat = (int) num(rest.substring(0, bar));
                for (String id : rest.substring(bar + 1).split(","))
                    if (!id.isEmpty()) inCategories.put((int) num(id), cat);
                // A copy is published because inCategories keeps growing with later 'K' records.
                categories = new HashMap<>(inCategories);
                serial++;
                break;
        }
    }

    /**
     * Levels to hit for a fill: walk the side in order taking min(left, tradeable) until filled
     * or the side runs dry. Returns {take, price} pairs in walk order. Own volume is excluded
     * per level so a market order never trades against the player themselves.
     */
    public static List<long[]> fills(List<Level> side, long qty) {
        // The walk follows the list order exactly as received. For example, with levels (price 10,
        // qty 5, own 2) and (12, 4, 0) and qty 6, it takes 3 at 10, then 3 at 12, giving
        // [[3,10],[3,12]]. A qty of zero or less gives an empty list, and levels with nothing
        // tradeable add no pair.
        List<long[]> out = new ArrayList<>();
        long left = qty;
        for (Level l : side) {
            if (left <= 0) break;
            long take = Math.min(left, l.tradeable());
            if (take > 0) {
                out.add(new long[]{take, l.price});
                left -= take;
            }
        }
        return out;
    }

    /** Tradeable size of a side -- what {@link #fills} could take at most. */
    public static long depth(List<Level> side) {
        // Sums tradeable over every level. The example side above gives 3 + 4 = 7.
        long n = 0;
        for (Level l : side) n += l.tradeable();
        return n;
    }

    /**
     * Sum of take times price. The example walk gives 3×10 + 3×12 = 66.
     */
    public static long total(List<long[]> fills) {
        long t = 0;
        for (long[] f : fills) t += f[0] * f[1];
        return t;
    }

    /**
     * Sum of takes. The example walk gives 6.
     */
    public static long count(List<long[]> fills) {
        long n = 0;
        for (long[] f : fills) n += f[0];
        return n;
    }

    /** Price of the last level of a {@link #fills} walk, or 0 for an empty walk. */
    public static long worst(List<long[]> fills) {
        return fills.isEmpty() ? 0 : fills.get(fills.size() - 1)[1];
    }

    /** The walk's quantity times its worst price. */
    public static long escrow(List<long[]> fills) {
        // The example walk gives 6×12 = 72. This covers the whole walk at its last price, so it is
        // at least total whenever later prices are no lower.
        return count(fills) * worst(fills);
    }

    /** Price text: first and worst walk prices plus the rounded average. */
    public static String priceText(List<long[]> fills) {
        if (fills.isEmpty()) return "-";
        if (fills.size() == 1) return gp(fills.get(0)[1]) + " gp each";
        // A walk from fills has only positive takes, so count is nonzero here. The example gives
        // round(66/6) = 11, producing "10-12 gp, avg 11".
        long avg = Math.round((double) total(fills) / count(fills));
        return gp(fills.get(0)[1]) + "-" + gp(worst(fills)) + " gp, avg " + gp(avg);
    }

    /** Breakdown text: up to two walk levels, then a tail. */
    public static String breakdown(List<long[]> fills) {
        StringBuilder b = new StringBuilder();
        // The example walk gives "3 at 10, 3 at 12". A third pair or more adds ", ..." instead of
        // being listed.
        for (int i = 0; i < fills.size() && i < 2; i++)
            b.append(i > 0 ? ", " : "").append(gp(fills.get(i)[0])).append(" at ").append(gp(fills.get(i)[1]));
        if (fills.size() > 2) b.append(", ...");
        return b.toString();
    }

    /**
     * One 5% step off a price (at least 1), clamped to 1..Integer.MAX_VALUE.
     * {@code buy} walks the price up, otherwise down.
     */
    public static long nudge(long price, boolean buy) {
        // For price 100 the step is 5, giving 105 up or 95 down. For price 10, round(0.5) is 1.
        // For price 1 going down, 0 is clamped back to 1.
        long step = Math.max(1, Math.round(price * 0.05));
        return Math.max(1L, Math.min(2147483647L, buy ? price + step : price - step));
    }

    /**
     * Amount maximum per mode: ask depth (0), bid depth capped by banked stock (1), the most the
     * price allows within the int range (2), otherwise banked stock. 0 without a page.
     */
    public static long cap(int mode, Page p, long price) {
        // Mode 2 uses integer division: price 1000 gives 2,147,483. A price of zero or less gives
        // the full int range.
        if (p == null) return 0;
        switch (mode) {
            case 0:
                return depth(p.asks);
            case 1:
                return Math.min(p.inBank, depth(p.bids));
            case 2:
                return price > 0 ? 2147483647L / price : 2147483647L;
            default:
                return p.inBank;
        }
    }

    /** Plural word endings and their singular forms. */
    static final String[][] PLURALS = {
            {"logs", "log"}, {"bones", "bone"}, {"arrows", "arrow"}, {"bolts", "bolt"},
            {"nails", "nail"}, {"heads", "head"}, {"coins", "coin"}};

    /** Singular form of a name whose last word is in the table above; other names unchanged. */
    public static String singular(String s) {
        // The plural must be the whole name or its whole last word, so "oak logs" becomes "oak
        // log" but "mylogs" is unchanged. Matching is case-sensitive, which is why waitLine
        // lowercases first.
        for (String[] w : PLURALS)
            if (s.equals(w[0]) || s.endsWith(" " + w[0]))
                return s.substring(0, s.length() - w[0].length()) + w[1];
        return s;
    }

    /** Bank-space wait line: amount and name, optional remainder, verb agreeing with the amount. */
    public static String waitLine(long n, String itemName, int more) {
        // A null name becomes empty. The UK locale keeps lowercasing independent of the device
        // locale.
        String nm = itemName == null ? "" : itemName.toLowerCase(Locale.UK);
        // n = 1 with "Oak logs" gives "1 oak log waits for bank space.", and 2500 gives "2,500 oak
        // logs wait for bank space.". When more is positive, the verb is always "wait".
        String what = gp(n) + " " + (n == 1 ? singular(nm) : nm);
        if (more > 0) return what + " and " + more + " more wait for bank space.";
        return what + (n == 1 ? " waits" : " wait") + " for bank space.";
    }

    public static String gp(long n) {
        // UK grouping: 1234567 formats as "1,234,567". A new formatter is created on every call.
        return NumberFormat.getIntegerInstance(Locale.UK).format(n);
    }

    /** Short amounts: full digits to 99,999, then K, then M. */
    public static String shortNum(long n) {
        // Values are truncated, not rounded. 99,999 stays "99,999", 100,000 gives "100K",
        // 9,999,999 gives "9999K" without grouping, and 10,000,000 gives "10M".
        if (n >= 10_000_000) return (n / 1_000_000) + "M";
        if (n >= 100_000) return (n / 1_000) + "K";
        return gp(n);
    }

    /** Age text from seconds: min/hr/day buckets. */
    public static String age(long s) {
        // Anything under two minutes shows "1 min". 3599 gives "59 min", 3600 gives "1 hr", 7200
        // gives "2 hrs", and 86400 gives "1 day".
        if (s < 3600) return Math.max(1, s / 60) + " min";
        if (s < 86400) return (s / 3600) + (s / 3600 == 1 ? " hr" : " hrs");
        return (s / 86400) + (s / 86400 == 1 ? " day" : " days");
    }

    /** Posted-ago text from an age in seconds. */
    public static String posted(long s) {
        // Each bucket starts at two of its unit, so no singular is needed. 119 is "just now", 120
        // is "2 minutes", 7199 is "119 minutes", 7200 is "2 hours", and 172800 is "2 days".
        if (s < 120) return "Posted just now.";
        if (s < 7200) return "Posted " + (s / 60) + " minutes ago.";
        if (s < 172800) return "Posted " + (s / 3600) + " hours ago.";
        return "Posted " + (s / 86400) + " days ago.";
    }

    /** Name lookup used by the list sort and search. */
    public interface Names { String name(int id); }

    /**
     * Item list for a category (0 lists all) or, with a non-empty search, every item whose name
     * contains it case-insensitively. Traded items come first; each group is sorted by name,
     * then by id.
     */
    public static List<Integer> list(Map<Integer, Integer> cats, Map<Integer, Summary> sums,
                                     int category, String search, Names names) {
        // Same as the full form with listedOnly false.
        return list(cats, sums, category, search, names, false);
    }

    /** As above; {@code listedOnly} keeps only items with a market summary. */
    public static List<Integer> list(Map<Integer, Integer> cats, Map<Integer, Summary> sums,
                                     int category, String search, Names names,
                                     boolean listedOnly) {
        // A null search counts as empty. A non-empty search ignores the category completely.
        String q = search == null ? "" : search.trim().toLowerCase(Locale.UK);
        List<Integer> traded = new ArrayList<>(), rest = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        // Only ids in the category map are considered, so an item with a summary but no category
        // never appears.
        for (Map.Entry<Integer, Integer> e : cats.entrySet()) {
            int id = e.getKey();
            if (listedOnly && !sums.containsKey(id)) continue;
            boolean show = !q.isEmpty()
                    ? names.name(id).toLowerCase(Locale.UK).contains(q)
                    : category == 0 || e.getValue() == category;
            // An item counts as traded when the summary map holds its id.
            if (show && seen.add(id)) (sums.containsKey(id) ? traded : rest).add(id);
        }
        // Ties on case-insensitive name fall back to id, so the order is fully determined.
        Comparator<Integer> byName = (a, b) -> {
            int c = names.name(a).compareToIgnoreCase(names.name(b));
            return c != 0 ? c : Integer.compare(a, b);
        };
        traded.sort(byName);
        rest.sort(byName);
        // The traded list is returned with the untraded ids appended after it.
        traded.addAll(rest);
        return traded;
    }

    /** Name lookup from a snapshot of the given map. Unknown ids show as #id. */
    public static Names names(final Map<Integer, String> m) {
        // The LinkedHashMap copy means later changes to m do not affect lookups. An unknown id 42
        // shows as "#42".
        final Map<Integer, String> copy = new LinkedHashMap<>(m);
        return id -> copy.containsKey(id) ? copy.get(id) : "#" + id;
    }

    /** Price level with the player's own volume at it. Immutable. */
    public static final class Level {
        public final long price, qty, own;

        public Level(long price, long qty, long own) {
            this.price = price;
            this.qty = qty;
            this.own = own;
        }

        public long tradeable() {
            // Own volume above qty gives 0, not a negative size. qty 5 with own 2 gives 3, and qty
            // 2 with own 5 gives 0.
            return Math.max(0, qty - own);
        }
    }

    /**
     * Best ask and bid for one item, with their quantities, in the field order of an 'm' entry.
     */
    public static final class Summary {
        public final int id;
        public final long ask, askQty, bid, bidQty;

        Summary(int id, long ask, long askQty, long bid, long bidQty) {
            this.id = id;
            this.ask = ask;
            this.askQty = askQty;
            this.bid = bid;
            this.bidQty = bidQty;
        }
    }

    /** Own offer from an 'f' record. */
    public static final class Offer {
        public final long id, price, qty, filled, age, coins;
        public final boolean buy;
        public final int item, state;
        /**
         * The only field that is not final, so it can be changed after the record is parsed.
         */
        public boolean fresh;

        /**
         * Arguments follow the field order of the 'f' record.
         */
        Offer(long id, boolean buy, int item, long price, long qty, long filled,
              int state, boolean fresh, long age, long coins) {
            this.id = id;
            this.buy = buy;
            this.item = item;
            this.price = price;
            this.qty = qty;
            this.filled = filled;
            this.state = state;
            this.fresh = fresh;
            this.age = age;
            this.coins = coins;
        }
    }

    /** Own trade from a 't' record. */
    public static final class Trade {
        public final boolean buy;
        public final int item;
        public final long qty, each, age;

        /**
         * The item comes before the side, as in the 't' record.
         */
        Trade(int item, boolean buy, long qty, long each, long age) {
            this.item = item;
            this.buy = buy;
            this.qty = qty;
            this.each = each;
            this.age = age;
        }
    }

}
