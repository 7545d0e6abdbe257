/*
 * Builds account page addresses from a fixed site root, tries to open them through Host, and tells
 * the player in chat either that the page opened or where to go by hand. site() normalises the
 * root, open() and shown() both join a page onto it, and openInGame() picks its chat line from
 * what open() returns.
 */
package orsc.extras;

import orsc.android.Host;
import orsc.enumerations.MessageType;
import orsc.mudclient;

/**
 * Links to the player's account pages on the website.
 *
 * <p>Pure string logic apart from opening the browser and printing to chat.</p>
 */
public final class AccountLinks {

    /** The website the account pages live on. */
    public static final String DEFAULT = "https://www.account-site.example/";

    private AccountLinks() {}

    /** The site with exactly one trailing slash, so paths join cleanly either way. */
    public static String site() {
        String s = DEFAULT.trim();
        // Adds the slash only when it is missing, so a root that already ends in one is not
        // doubled.
        return s.endsWith("/") ? s : s + "/";
    }

    /**
     * Opens a page on the site in the browser; whether the browser opened.
     */
    public static boolean open(final String page) {
        return Host.browse(site() + page);
    }

    /**
     * Opens the browser and announces the result in chat. If the browser does
     * not open, the player can still read where to go.
     */
    public static void openInGame(final mudclient mc, final String page) {
        final String line = open(page)
                ? "My account is open in your browser."
                : "Change it on the website: " + shown(page);
        mc.showMessage(false, null, line, MessageType.GAME, 0, null);
    }

    /** The destination as it is printed in chat when the browser could not open. */
    public static String shown(final String page) {
        return (site() + page).replaceFirst("^https?://", "");
    }
}
