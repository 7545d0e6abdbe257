/*
 * Keeps the latest fixed price list sent by the server and applies it to shop display. intercept
 * recognises and parses the price message and replaces the stored map in one assignment; buy and
 * sellLabel consult it only for shops whose two modifiers are zero.
 */
package orsc.extras;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed-price shopping.
 *
 * <p>The server sends a shop's fixed prices as a message starting with
 * {@link #PREFIX}, followed by comma-separated {@code id:price} pairs. For a
 * shop whose modifiers are both zero, the buy price comes from those prices and
 * the sell label says the shopkeeper will not buy.
 */
public final class FixedShop {

    public static final String PREFIX = "~~FIXEDSHOP~~";

    /** item id to price. Replaced whole on every price message. */
    private static volatile Map<Integer, Integer> prices = new HashMap<Integer, Integer>();

    private FixedShop() {}

    /**
     * Reads the prices off a message that carries them, and swallows the
     * message.
     *
     * @return True when the message was the price message.
     */
    public static boolean intercept(final String s) {
        if (s == null || !s.startsWith(PREFIX)) {
            return false;
        }
        try {
            final Map<Integer, Integer> next = new HashMap<Integer, Integer>();
            // For "~~FIXEDSHOP~~ 10:5, 20:7" this yields 10 to 5 and 20 to 7; pieces without a
            // colon, or with nothing before it, are skipped, so an empty list clears all prices.
            for (final String pair : s.substring(PREFIX.length()).trim().split(",")) {
                final int colon = pair.indexOf(':');
                if (colon > 0) {
                    // A non-numeric id or price throws, abandoning the whole message, not just
                    // that pair.
                    next.put(Integer.valueOf(pair.substring(0, colon).trim()),
                             Integer.valueOf(pair.substring(colon + 1).trim()));
                }
            }
            // Published in one volatile write, so readers see the old map or the new one, never a
            // partial one.
            prices = next;
        } catch (final Throwable ignored) {
            // a malformed message leaves the previous prices in place
        }
        // Returns true even when parsing failed, so a bad price message is still swallowed.
        return true;
    }

    /** A shop with both modifiers zero is a fixed-price shop. */
    static boolean fixed(final int itemModifier, final int invModifier) {
        return itemModifier == 0 && invModifier == 0;
    }

    /**
     * The buy price to show: the fixed price for a fixed-price shop when one
     * was received for this item, otherwise the client's own cost.
     */
    public static int buy(final int itemId, final int resourceStock,
                          final int itemModifier, final int invModifier) {
        if (!fixed(itemModifier, invModifier)) {
            return resourceStock;
        }
        final Integer seen = prices.get(itemId);
        // With prices {10: 5}, item 10 in a fixed shop shows 5 and item 30 falls back to
        // resourceStock.
        return seen == null ? resourceStock : seen;
    }

    /** The sell label; a fixed-price shop does not buy. */
    public static String sellLabel(final String what, final int sellCost,
                                   final int itemModifier, final int invModifier) {
        return fixed(itemModifier, invModifier) ? (what + ": he will not buy")
                                                : (what + ": sell for " + sellCost + "gp each");
    }
}
