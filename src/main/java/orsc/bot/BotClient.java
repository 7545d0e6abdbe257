/*
 * Holds the bot state the server reports and sends the bot's commands. intercept takes the three
 * kinds of server line: "~~BOT~~" carries the status in 12 fields, "~~BOTJOB~~" the needs of one
 * job, and "~~BOTPICK~~" a list of targets, which it then shows in the window or the picker. A
 * line is parsed whole before anything is stored, so a malformed one is hidden and changes
 * nothing. While BotMock runs a scene, real lines are hidden without being applied. send puts
 * "bot " in front of every command. All state is static and volatile, since the lines may arrive
 * on another thread than the one that paints.
 */
package orsc.bot;

import orsc.mudclient;

/**
 * The bot's link to the server: the last status, needs and targets it sent, and the commands
 * that ask for them.
 *
 * Lines, fields split on "|":
 *
 *   ~~BOT~~on|job|leftMs|bar|chest|pocket|resetMs|state|label|note|runMs|tally#tally...
 *   ~~BOTJOB~~key|label#met|label#met|...
 *   ~~BOTPICK~~kind[#title]|arg#label|arg#label|...
 */
public final class BotClient {

    private static final String STATUS = "~~BOT~~";
    private static final String NEEDS = "~~BOTJOB~~";
    private static final String PICKS = "~~BOTPICK~~";

    private static final String[] NO_LINES = new String[0];
    private static final String[][] NO_ROWS = new String[0][];

    /** Set by the first status line and never cleared. */
    private static volatile boolean known;
    private static volatile boolean on;
    private static volatile String mode = "";
    private static volatile int remainingMs;
    private static volatile String smelt = "";
    private static volatile String chest = "none";
    private static volatile String pocket = "none";
    /** Below 0 until the server says when the hour comes back. */
    private static volatile long resetMs = -1;
    private static volatile int state;
    private static volatile String runLabel = "";
    private static volatile String stateText = "";
    private static volatile long runMs;
    private static volatile String[] tally = NO_LINES;

    /** The job the needs belong to; null when there are none. */
    private static volatile String needsJob;
    /** One {label, flag} pair per need, the array replaced whole on each line. */
    private static volatile String[][] needs = NO_ROWS;

    private static volatile String pickKind = "";
    private static volatile String pickTitle = "";
    /** One {arg, label} pair per target, the array replaced whole on each line. */
    private static volatile String[][] picks = NO_ROWS;

    private BotClient() {
    }

    /**
     * Whether the line is a bot line; if so it is applied and is not to be shown.
     */
    public static boolean intercept(String line) {
        if (line == null
                || !(line.startsWith(STATUS) || line.startsWith(NEEDS) || line.startsWith(PICKS))) {
            return false;
        }
        // A mock scene is on screen: real lines are hidden but must not disturb it.
        if (BotMock.swallow()) {
            return true;
        }
        try {
            if (line.startsWith(STATUS)) {
                status(line.substring(STATUS.length()));
            } else if (line.startsWith(NEEDS)) {
                needs(line.substring(NEEDS.length()));
            } else {
                picks(line.substring(PICKS.length()));
            }
        } catch (RuntimeException malformed) {
            // A bad number or a short line keeps the state as it was.
        }
        return true; // ours either way: never shown
    }

    private static void status(String body) {
        // The limit of -1 keeps empty trailing fields, so the "off" line, which ends in an empty
        // tally, still has 12 fields.
        String[] f = body.split("\\|", -1);
        if (f.length < 12) {
            return;
        }
        // Every number is read before anything is stored, so a bad one changes nothing.
        int left = Integer.parseInt(f[2].trim());
        long reset = Long.parseLong(f[6].trim());
        int st = Integer.parseInt(f[7].trim());
        long run = Long.parseLong(f[10].trim());
        // The tally lines may hold commas ("5,800 Mining xp"), so they are split on "#" only.
        String[] lines = f[11].isEmpty() ? NO_LINES : f[11].split("#");

        on = "1".equals(f[0]);
        mode = f[1];
        remainingMs = left;
        smelt = f[3];
        chest = f[4];
        pocket = f[5];
        resetMs = reset;
        state = st;
        runLabel = f[8];
        stateText = f[9];
        runMs = run;
        tally = lines;
        known = true;
    }

    private static void needs(String body) {
        String[] f = body.split("\\|");
        String[][] rows = new String[f.length - 1][];
        for (int i = 1; i < f.length; i++) {
            // Cut at the last "#", so a label may hold one; a need with no flag counts as unmet.
            int cut = f[i].lastIndexOf('#');
            rows[i - 1] = cut < 0
                    ? new String[] {f[i], "0"}
                    : new String[] {f[i].substring(0, cut), f[i].substring(cut + 1)};
        }
        needs = rows;
        needsJob = f[0];
    }

    private static void picks(String body) {
        String[] f = body.split("\\|");
        // The kind may carry a title after its first "#": "pocket#Pick a mark".
        int titleAt = f[0].indexOf('#');
        String kind = titleAt < 0 ? f[0] : f[0].substring(0, titleAt);
        String title = titleAt < 0 ? "" : f[0].substring(titleAt + 1);
        String[][] rows = new String[f.length - 1][];
        for (int i = 1; i < f.length; i++) {
            // Cut at the first "#", so a label may hold one; an entry with none is a row with no
            // arg, which only closes when pressed.
            int cut = f[i].indexOf('#');
            rows[i - 1] = cut < 0
                    ? new String[] {"", f[i]}
                    : new String[] {f[i].substring(0, cut), f[i].substring(cut + 1)};
        }
        pickKind = kind;
        pickTitle = title;
        picks = rows;

        // The list shows at once: in the window while it is open, else in the canvas picker.
        if (BotWindow.isOpen()) {
            BotWindow.onPick();
        } else {
            BotPicker.show();
        }
    }

    /** Sends "bot " + command to the server. */
    public static void send(mudclient mc, String command) {
        if (mc != null) {
            mc.sendCommandString("bot " + command);
        }
    }

    /** Asks for a status line. */
    public static void refresh(mudclient mc) {
        send(mc, "status");
    }

    /** Asks about one job; the answer is a status line and a needs line. */
    public static void look(mudclient mc, String jobKey) {
        send(mc, "look " + jobKey);
    }

    /** Nothing waits here: intercept applies each line as it arrives. */
    public static void pump(mudclient mc) {
    }

    public static boolean isOn() {
        return on;
    }

    /** Whether any status line has arrived yet. */
    public static boolean isKnown() {
        return known;
    }

    /** The running job's key, "" while off. */
    public static String mode() {
        return mode;
    }

    /** Bot time left today as last reported; it does not count down between lines. */
    public static int remainingMs() {
        return remainingMs;
    }

    /** The chosen bar's key, never null. */
    public static String smelt() {
        return smelt;
    }

    public static String chest() {
        return chest;
    }

    public static String pocket() {
        return pocket;
    }

    /** Whether a saved target is missing: null, empty or "none". */
    public static boolean noTarget(String t) {
        return t == null || t.isEmpty() || "none".equals(t);
    }

    public static long resetMs() {
        return resetMs;
    }

    /** 0 off, 1 working, 2 waiting. */
    public static int state() {
        return state;
    }

    public static String runLabel() {
        return runLabel;
    }

    /** What the bot is doing or waiting for, never null. */
    public static String stateText() {
        return stateText;
    }

    public static long runMs() {
        return runMs;
    }

    public static int tallyCount() {
        return tally.length;
    }

    public static String tally(int i) {
        return tally[i];
    }

    /** A short span: "1h 5m", "41m 12s" or "55s"; below 0 counts as 0. */
    public static String describe(int ms) {
        int s = Math.max(0, ms) / 1000;
        if (s >= 3600) {
            return s / 3600 + "h " + s % 3600 / 60 + "m";
        }
        if (s >= 60) {
            return s / 60 + "m " + s % 60 + "s";
        }
        return s + "s";
    }

    /** A longer span to the minute: "5h 20m" or "20m"; below 0 counts as 0. */
    public static String describeLong(long ms) {
        long m = Math.max(0L, ms) / 60000L;
        return m >= 60 ? m / 60 + "h " + m % 60 + "m" : m + "m";
    }

    /** The job the needs belong to, or null. */
    public static String needsJob() {
        return needsJob;
    }

    public static int needCount() {
        return needs.length;
    }

    public static boolean needMet(int i) {
        return "1".equals(needs[i][1]);
    }

    public static String needLabel(int i) {
        return needs[i][0];
    }

    /** The first need not met, or null when all are. */
    public static String firstUnmet() {
        for (String[] need : needs) {
            if (!"1".equals(need[1])) {
                return need[0];
            }
        }
        return null;
    }

    public static void clearNeeds() {
        needsJob = null;
        needs = NO_ROWS;
    }

    public static int pickCount() {
        return picks.length;
    }

    public static String pickArg(int i) {
        return picks[i][0];
    }

    /** The row text, never null. */
    public static String pickLabel(int i) {
        return picks[i][1];
    }

    /** "chest", "pocket", "none", or "" before any list. */
    public static String pickKind() {
        return pickKind;
    }

    /** The title the line gave, or "". */
    public static String pickTitle() {
        return pickTitle;
    }

    /** Clears the list only; whether the picker shows is left to BotPicker. */
    public static void clearPick() {
        pickKind = "";
        pickTitle = "";
        picks = NO_ROWS;
    }
}
