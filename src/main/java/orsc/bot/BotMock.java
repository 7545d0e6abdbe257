/*
 * Drives the bot screens through fixed test scenes when the JVM's bot.mock property is "1". Each
 * call to frame compares the volatile scene with the last one applied. On a change it closes the
 * window, clears the pick list, and feeds canned status, job and pick lines through
 * BotClient.intercept, then may open the window on a chosen job. feed sets the feeding flag around
 * each line, so swallow() is false only while one of the mock's own lines is being handled. All
 * state is static, so a JVM has a single mock.
 */
package orsc.bot;

import orsc.mudclient;

/**
 * Inert unless the JVM was started with -Dbot.mock=1. Each scene puts the tab, a target picker,
 * or the window into a known state without touching the server.
 */
public final class BotMock {

    /**
     * Starts at 0, the same as scene, so nothing is applied until scene first changes; setting
     * scene back to 0 later runs the default case.
     */
    private static int applied;

    private static boolean feeding;

    /** The scene to show; applied on the next frame after it changes. */
    public static volatile int scene;

    /**
     * Read once when the class loads, so setting the property afterwards has no effect.
     */
    private static final boolean ON = "1".equals(System.getProperty("bot.mock"));

    private BotMock() {
    }

    public static boolean on() {
        return ON;
    }

    /** True while the mock is on, except for a line the mock feeds in itself. */
    static boolean swallow() {
        return ON && !feeding;
    }

    private static void feed(String line) {
        feeding = true;
        // The finally clears the flag even if intercept throws; without it feeding would stay set
        // and swallow() would stay false.
        try {
            BotClient.intercept(line);
        } finally {
            feeding = false;
        }
    }

    private static String status(
            boolean on, String job, int leftMs, String element, String chest, String pocket, int off, String label, String note, long runMs, String result) {
        // Builds a "~~BOT~~" line whose fields are joined by "|" in parameter order, with on
        // written as 1 or 0 and a fixed value placed between pocket and off.
        return new StringBuilder()
                .append("~~BOT~~")
                .append(on ? "1" : "0")
                .append("|")
                .append(job)
                .append("|")
                .append(leftMs)
                .append("|")
                .append(element)
                .append("|")
                .append(chest)
                .append("|")
                .append(pocket)
                .append("|19200000|")
                .append(off)
                .append("|")
                .append(label)
                .append("|")
                .append(note)
                .append("|")
                .append(runMs)
                .append("|")
                .append(result)
                .toString();
    }

    /**
     * Applies the scene once, on the first frame after it is set. Every line goes through the same
     * BotClient.intercept a real push does.
     */
    static void frame(mudclient client) {
        if (!ON || scene == applied) {
            return;
        }
        // Recorded before the switch, so a scene is applied once per change and not again on later
        // frames.
        applied = scene;
        // The window and pick list are reset first so each scene starts from the same state
        // instead of adding to the previous one.
        BotWindow.close();
        BotClient.clearPick();

        switch (applied) {
            case 1:
                feed(status(false, "", 2472000, "steel", "none", "none", 0, "", "", 0, ""));
                open(client, 0);
                feed("~~BOTJOB~~guildminer|Mining 30#1|A pickaxe you can use#1|Be in the Mining Guild#1");
                return;
            case 2:
                // Same as scene 1 except the last requirement ends in #0 instead of #1.
                feed(status(false, "", 2472000, "steel", "none", "none", 0, "", "", 0, ""));
                open(client, 0);
                feed("~~BOTJOB~~guildminer|Mining 30#1|A pickaxe you can use#1|Be in the Mining Guild#0");
                return;
            case 3:
                feed(status(false, "", 2472000, "steel", "none", "none", 0, "", "", 0, ""));
                open(client, 2);
                feed("~~BOTJOB~~faladorsmelter|Smithing 30#1|Iron ore and coal in the bank#1|Be in west Falador#1");
                return;
            case 4:
                feed(status(false, "", 2472000, "steel", "none", "none", 0, "", "", 0, ""));
                open(client, 3);
                feed("~~BOTJOB~~chestthief|A chest chosen#0");
                return;
            case 5:
                // Scene 4 plus a pick line with two chest entries, so the pick list is not empty.
                feed(status(false, "", 2472000, "steel", "none", "none", 0, "", "", 0, ""));
                open(client, 3);
                feed("~~BOTJOB~~chestthief|A chest chosen#0");
                feed("~~BOTPICK~~chest|613 568#Nature rune chest - Thieving 28|614 568#50 coin chest - Thieving 43");
                return;
            case 6:
                feed(status(
                        true, "guildminer", 2472000, "steel", "none", "none", 1, "Guild Miner", "mining coal", 1128000, "116 coal banked#5,800 Mining xp"));
                open(client, 0);
                return;
            case 7:
                // Scenes 7, 8 and 13 feed a status line only and open no window.
                feed(status(
                        true, "guildminer", 2472000, "steel", "none", "none", 1, "Guild Miner", "mining coal", 1128000, "116 coal banked#5,800 Mining xp"));
                return;
            case 8:
                feed(status(true, "guildminer", 2472000, "steel", "none", "none", 2, "Guild Miner", "no pickaxe", 1128000, "116 coal banked#5,800 Mining xp"));
                return;
            case 9:
                // Differs from scene 6 by a smaller leftMs, an off value of 2 and a longer runMs.
                feed(status(
                        true, "guildminer", 245000, "steel", "none", "none", 2, "Guild Miner", "no pickaxe", 3300000, "812 coal banked#40,600 Mining xp"));
                open(client, 0);
                return;
            case 10:
                feed(status(false, "", 2472000, "steel", "none", "none", 0, "", "", 0, ""));
                open(client, 2);
                feed("~~BOTJOB~~faladorsmelter|Smithing 30#1|Iron ore and coal in the bank#1|Be in west Falador#1");
                // Same as scene 3, followed by padDrove once the job line is in.
                BotWindow.padDrove();
                return;
            case 11:
                // leftMs of 0 shows the window with no time left.
                feed(status(false, "", 0, "steel", "none", "none", 0, "", "", 0, ""));
                open(client, 1);
                feed("~~BOTJOB~~karamjalobsters|Fishing 40#1|A lobster pot#1|Be at Musa Point#1");
                return;
            case 12:
                // The pocket field carries "Guard" instead of "none".
                feed(status(
                                false, "", 2472000, "steel", "none", "Guard", 0, "", "", 0, ""));
                open(client, 4);
                feed("~~BOTJOB~~pocketthief|Somebody chosen#1|Thieving 40#1");
                return;
            case 13:
                feed(status(true, "karamjalobsters", 55000, "steel", "none", "none", 1, "Karamja Lobsters", "caging lobsters", 3540000, "470 lobsters banked#42,300 Fishing xp"));
                return;
            default:
                feed(status(false, "", 2472000, "steel", "none", "none", 0, "", "", 0, ""));
                return;
        }
    }

    private static void open(mudclient client, int job) {
        // The window is opened before show picks the job to display.
        BotWindow.open(client);
        BotWindow.show(job);
    }
}
