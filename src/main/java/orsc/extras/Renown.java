/*
 * Tracks a server-pushed renown value and shows it as a stats-tab line and a centred details pane.
 * Server chat messages starting with the prefix go through intercept into accept, which parses
 * them into volatile static state: the value, the draining flag and the gain entries. statsLine
 * and render read that state on each draw. frame runs every game tick: it counts frames since
 * login and sends the hello command until GeWindow.hiDue says otherwise, and in observer mode it
 * clicks through the UI by itself. loggedIn must run at each login so that the previous session's
 * value and handshake state are cleared.
 */
package orsc.extras;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * Renown line on the stats tab and its details pane. The server sends
 * {@code ~~REN~~} messages, and the client holds the last value.
 */
public final class Renown {

    public static final String PREFIX = "~~REN~~";
    public static final String COMMAND = "ren";
    public static final int PROTOCOL = 1;
    /**
     * Upper clamp for values accepted from the server, and the full-bar value used by fill.
     */
    public static final int MAX = 45;

    /** Set once the server acknowledges the hello. */
    private static volatile boolean acked;
    /** Frame of the last hello sent, and how many have been sent. */
    private static int lastHi;
    private static int hiTries;
    /** Frames since login. */
    private static int sinceLogin;
    /** Where the stats line was last drawn; the observer clicks it. */
    private static int lineX = -1;
    private static int lineY = -1;

    /** -1 until the first push this session. */
    private static volatile int days = -1;
    /** False when the server's running flag is 0. */
    private static volatile boolean draining = true;
    /** Gain entries in the order sent: "<date>:<days>". */
    private static volatile String[] gains = new String[0];
    /**
     * Set only by a click on the stats line. Cleared by close, the pane's buttons, a click outside
     * the pane, or a pushed value below zero.
     */
    private static volatile boolean visible;

    /**
     * What the pane's breakdown tells the player, one line per fact.
     */
    public static final String[] BREAKDOWN = {
        "Daily quest: +1 day",
        "Weekly quest: +3 days",
        "Loses 1 every day",
        "Most you can hold: " + MAX,
        "At 0, your plot is reclaimed",
        "Your house is always saved",
    };

    private Renown() {
    }

    /**
     * Returns true for every prefixed message, even one that fails to parse, so that protocol text
     * is marked as handled. Any exception from accept is swallowed here.
     */
    public static boolean intercept(String message) {
        if (message == null || !message.startsWith(PREFIX)) {
            return false;
        }
        try {
            accept(message.substring(PREFIX.length()));
        } catch (Throwable ignored) {
            // Swallow unconditionally: the message is consumed either way.
        }
        return true;
    }

    /** {@code H} (ack) or {@code S<days>|<running>|<gains>}. */
    static void accept(String body) {
        if ("H".equals(body)) {
            acked = true;
            return;
        }
        if (!body.startsWith("S")) {
            return;
        }
        // The limit of -1 keeps trailing empty fields. "S5||" gives ["5","",""]: the empty running
        // flag is not "0", so renown counts as draining, and the gains list is empty.
        String[] fields = body.substring(1).split("\\|", -1);
        // A non-numeric value throws here, before any field is assigned, so a bad message leaves
        // the previous state untouched.
        int p = Integer.parseInt(fields[0].trim());
        // A missing running flag defaults on, and a missing gains field
        // means none.
        boolean runs = fields.length < 2 || !"0".equals(fields[1].trim());
        String[] g = (fields.length < 3 || fields[2].isEmpty())
            ? new String[0]
            : fields[2].split(";");
        // Clamps to the range -1 to MAX: 60 becomes 45, and -5 becomes -1, which means no value.
        // Example: "S12|1|a:3;b:1" sets days to 12, draining to true and gains to two entries.
        int value = Math.max(-1, Math.min(MAX, p));
        days = value;
        draining = runs;
        gains = g;
        // Once no value is known, the pane is closed so it cannot reopen holding stale content.
        if (days < 0) {
            visible = false;
        }
    }

    public static void loggedIn() {
        days = -1;
        draining = true;
        gains = new String[0];
        acked = false;
        visible = false;
        sinceLogin = 0;
        // Uses half of the int minimum so that sinceLogin minus lastHi stays within int range,
        // where the full minimum would overflow.
        lastHi = Integer.MIN_VALUE / 2;
        hiTries = 0;
    }

    /** The capability handshake, driven from the game loop. */
    public static void frame(mudclient client) {
        try {
            ++sinceLogin;
            // The handshake decision is left to hiDue. Each hello sent records its frame and
            // raises the try count that hiDue is given.
            if (GeWindow.hiDue(sinceLogin, lastHi, acked, hiTries)) {
                lastHi = sinceLogin;
                ++hiTries;
                client.sendCommandString(helloCommand());
            }
            if (OBS) {
                obs(client);
            }
        } catch (Throwable ignored) {
            // A failure here must not break the frame.
        }
    }

    // --- observer mode -----------------------------------------------
    // With the `renown.obs` property set, the client drives the stats
    // line and the details pane by itself.
    private static final boolean OBS =
        System.getProperty("renown.obs") != null;
    private static long obsStart;
    private static int obsStep;

    /** Auto-drive: stats tab, renown line, then close the pane. */
    private static void obs(mudclient client) {
        // Zero marks that observing has not started, so the clock starts on the first observed
        // frame.
        if (obsStart == 0L) {
            obsStart = System.currentTimeMillis();
        }
        // Seconds since observing started.
        long t = (System.currentTimeMillis() - obsStart) / 1000L;
        // The timeline, in seconds: at 5 it clicks the tab area, at 12 it starts holding the stats
        // tab, at 30 it clicks the line to open the pane, at 70 it closes the pane, and at 92 it
        // clicks the line again.
        if (obsStep == 0 && t >= 5) {
            client.mouseX = 20;
            client.mouseY = 100;
            client.setMouseClick(1);
            obsStep = 1;
        } else if (obsStep == 1 && t >= 12) {
            obsStep = 2;
        }
        // Keep the stats tab selected, except while the pane is up.
        if (obsStep >= 2 && obsStep != 3) {
            client.padSetUiTab(3);
            client.padSetStatsSubTab(0);
        }
        // Once the line has been drawn, point at it and click it when due.
        if ((obsStep == 2 || obsStep == 5) && lineX >= 0) {
            // Aims inside the hover box that statsLine tests: 20 right of the line start and 4
            // above its baseline.
            client.mouseX = lineX + 20;
            client.mouseY = lineY - 4;
            if ((obsStep == 2 && t >= 30) || (obsStep == 5 && t >= 92)) {
                client.setMouseClick(1);
                obsStep++;
            }
            // Returning skips the parking and pane steps, so the pointer stays on the line until
            // the click is due.
            return;
        }
        if (obsStep == 2 || obsStep == 5) {
            // Not drawn yet: park the pointer.
            client.mouseX = client.getGameWidth() - 100;
            client.mouseY = 120;
        }
        // While the pane is open, the pointer is held near the screen centre, over the pane.
        if (obsStep == 3 || obsStep == 6) {
            client.mouseX = client.getGameWidth() / 2;
            client.mouseY = client.getGameHeight() / 2 - 40;
            if (obsStep == 3 && t >= 70) {
                visible = false;
                client.padSetUiTab(3);
                obsStep = 5;
            }
        }
    }

    public static String helloCommand() {
        return COMMAND + " hi " + PROTOCOL;
    }

    public static boolean shown() {
        return days >= 0;
    }

    /**
     * Whether the details pane is up; never while no value is known.
     */
    public static boolean isVisible() {
        return visible && days >= 0;
    }

    public static int days() {
        return days;
    }

    /** The stats-tab line, with the value in yellow. */
    public static String line(int days) {
        return "Renown:@yel@" + days;
    }

    /** Red to seven, amber to fifteen, green above. */
    public static int colour(int days) {
        // Worked bounds: 7 is red, 8 is amber, 15 is amber and 16 is green.
        if (days <= 7) return RED;
        if (days <= 15) return AMBER;
        return GREEN;
    }

    /** Bar fill for a pixel width, with a floor so a live value never
     *  draws a hollow bar. */
    public static int fill(int days, int inner) {
        // A zero or negative value gives an empty bar. Otherwise the width is proportional and
        // clamped from 1 to inner. With inner at 214, 45 gives 214, 1 gives round(4.76) = 5, and
        // 22 gives round(104.6) = 105.
        if (days <= 0) return 0;
        return Math.max(1, Math.min(inner, Math.round((float) inner * days / MAX)));
    }

    /** {@code <date>:3} renders as {@code <date>  Weekly quest +3}. */
    public static String gainLine(String entry) {
        // Splitting at the last colon lets the date part contain colons itself. An entry with no
        // colon, or with one only at the start, is returned as it stands.
        int colon = entry.lastIndexOf(':');
        if (colon <= 0) {
            return entry;
        }
        String date = entry.substring(0, colon).trim();
        String paid = entry.substring(colon + 1).trim();
        String what;
        if ("3".equals(paid)) {
            what = "Weekly quest";
        } else if ("1".equals(paid)) {
            what = "Daily quest";
        } else {
            // An amount other than 1 or 3 keeps its number: "x:2" renders as "x  Quest +2".
            what = "Quest";
        }
        return date + "  " + what + " +" + paid;
    }

    /** The gains as display lines, in reverse of the order sent. */
    public static String[] gainLines() {
        // Reads the volatile array once, so a push arriving mid-loop cannot mix two lists. The
        // output lists the most recently sent entry first.
        String[] in = gains;
        String[] out = new String[in.length];
        for (int k = 0; k < in.length; ++k) {
            out[k] = gainLine(in[in.length - 1 - k]);
        }
        return out;
    }

    /** Whether renown is currently draining. */
    public static boolean draining() {
        return draining;
    }

    /**
     * Draws the renown line on the stats tab at ({@code x}, {@code y});
     * a click on it opens the details pane and consumes the click.
     * Returns the height used; 0 when no value is known.
     */
    public static int statsLine(mudclient client, int x, int y, int width, int theme, int highlight) {
        // Takes a local snapshot so that the check and the drawn text use the same value even if a
        // push lands in between.
        int days = Renown.days;
        if (days < 0) {
            return 0;
        }
        GraphicsController surface = client.getSurface();
        int mx = client.getMouseX();
        int my = client.getMouseY();
        // Remembered for the observer, which clicks the line.
        lineX = x;
        lineY = y;
        // The hit box is the left half of the column, less 12 pixels, and spans the 13 pixels
        // ending one pixel below the baseline.
        boolean hover = mx >= x && mx <= x + (width / 2 - 12) && my > y - 12 && my <= y + 1;
        surface.drawString(line(days), x, y, hover ? highlight : theme, FONT);
        if (hover && client.getMouseClick() == 1) {
            visible = true;
            // Clearing the click stops the same click from also reaching other handlers in this
            // frame.
            client.setMouseClick(0);
            return 13;
        }
        return 13;
    }

    public static void close() {
        visible = false;
    }

    public static void render(mudclient client) {
        GraphicsController surface = client.getSurface();
        // Snapshots of the shared state are taken up front so the height calculation and the
        // drawing agree.
        int days = Renown.days;
        String[] gainLines = gainLines();
        boolean draining = Renown.draining;
        int gap = 8;
        // Title bar, bar with its spacing, breakdown, paused note,
        // gains heading and rows, and the close button.
        int height = HEADER + gap + 26 + BREAKDOWN.length * LINE + (draining ? 0 : LINE)
            + gap + (Math.max(1, gainLines.length) + 1) * LINE + gap + 22;
        int width = W;
        int x = (client.getGameWidth() - width) / 2;
        // The pane is centred and raised 10 pixels, but its top is never placed above 4.
        int y = Math.max(4, (client.getGameHeight() - height) / 2 - 10);
        int mouseX = client.getMouseX();
        int mouseY = client.getMouseY();
        boolean inside = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;

        surface.drawBox(x, y, width, HEADER, HEADER_COLOUR);
        surface.drawBoxAlpha(x, y + HEADER, width, height - HEADER, BOX, 220);
        surface.drawBoxBorder(x - 1, width + 2, y - 1, height + 2, BORDER);
        surface.drawColoredStringCentered(x + width / 2, "Renown", TITLE, 0, FONT, y + 12);
        if (button(client, surface, x + width - 16, y + 1, 14, 13, "X")) {
            Renown.visible = false;
        }

        int by = y + HEADER + 8;
        int barX = x + 10;
        int barW = 216;
        surface.drawBoxAlpha(barX, by, barW, 16, 0x000000, 160);
        // The fill is measured inside the one-pixel border, so inner is 214 here.
        surface.drawBox(barX + 1, by + 1, fill(days, barW - 2), 14, colour(days));
        surface.drawBoxBorder(barX, barW, by, 16, BORDER);
        // Singular only for exactly 1, giving "1 of 45 day"; every other value gives "days".
        String value = days + " of " + MAX + (days == 1 ? " day" : " days");
        surface.drawColoredStringCentered(x + width / 2, value, TEXT, 0, FONT, by + 12);

        int ty = by + 26;
        for (String part : BREAKDOWN) {
            // Each row first advances by LINE and then draws 2 pixels above the new position, the
            // same stepping that the height formula counts.
            ty += LINE;
            surface.drawString(part, x + 10, ty - 2, TEXT, FONT);
        }
        if (!draining) {
            ty += LINE;
            surface.drawString("Paused: your estate is closed", x + 10, ty - 2, AMBER, FONT);
        }
        ty += gap;
        ty += LINE;
        surface.drawString("Last gains", x + 10, ty - 2, HEADING, FONT);
        if (gainLines.length == 0) {
            ty += LINE;
            surface.drawString("None yet", x + 10, ty - 2, TEXT, FONT);
        }
        for (String gain : gainLines) {
            ty += LINE;
            surface.drawString(gain, x + 10, ty - 2, TEXT, FONT);
        }

        if (button(client, surface, x + width / 2 - 35, y + height - 26, 70, 18, "Close")) {
            Renown.visible = false;
        }

        // Both buttons run before this and clear their own clicks. Any click still pending closes
        // the pane only when it falls outside it, and it is always cleared so it does not pass
        // through to the game.
        if (client.getMouseClick() != 0) {
            if (!inside) {
                Renown.visible = false;
            }
            client.setMouseClick(0);
        }
    }

    private static boolean button(mudclient client, GraphicsController surface,
        int x, int y, int width, int height, String label) {
        // The bounds are inclusive on every side. The label is centred by its font-1 width, with
        // its baseline 5 pixels below the vertical middle.
        boolean hover = client.getMouseX() >= x && client.getMouseX() <= x + width
            && client.getMouseY() >= y && client.getMouseY() <= y + height;
        surface.drawBoxAlpha(x, y, width, height, hover ? 0x6580B7 : 0x333333, 192);
        surface.drawBoxBorder(x, width, y, height, 0x242424);
        surface.drawString(label, x + width / 2 - surface.stringWidth(FONT, label) / 2,
            y + height / 2 + 5, TEXT, FONT);
        // The click is consumed here, so the caller's later outside-click check never sees it.
        if (hover && client.getMouseClick() == 1) {
            client.setMouseClick(0);
            return true;
        }
        return false;
    }

    // Pane palette and layout.
    private static final int BOX = 0x1D1711;
    private static final int BORDER = 0x5F5147;
    private static final int HEADER_COLOUR = 0x957357;
    private static final int TITLE = 0xE5D8C0;
    private static final int TEXT = 0xFFFFFF;
    private static final int HEADING = 0xFFFF00;
    private static final int AMBER = 0xE0C040;
    private static final int RED = 0xE05050;
    private static final int GREEN = 0x40D040;
    private static final int HEADER = 15;
    private static final int LINE = 13;
    /**
     * Pane width. It leaves 10 pixels on each side of the 216-pixel bar.
     */
    private static final int W = 236;
    private static final int FONT = 1;

    // Shown in the pane while renown is not draining.
    public static final String PAUSED = "Paused: your estate is closed";

    /**
     * Performs the same reset as a fresh login.
     */
    public static void forgetForTest() {
        loggedIn();
    }

    public static boolean ackedForTest() {
        return acked;
    }

    public static String[] gainsForTest() {
        return gains;
    }
}
