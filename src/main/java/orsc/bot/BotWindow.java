/*
 * Draws a bot control panel over the game each frame, and turns mouse clicks, Enter, Escape and
 * queued arrow keys into text commands sent through BotClient. All state is static: the shown job,
 * whether the target list is open, the focused row, and a bar choice that is shown early until the
 * server's snapshot catches up. render is the per-frame entry point. paint drains the arrow queue,
 * asks BotClient to look at the shown job now and then, pumps replies, and then draws the header,
 * the job list, either the pane or the target list, the today strip and the footer. Widgets share
 * one click per frame through the clicked flag, and the first widget whose box holds the mouse
 * claims it.
 */
package orsc.bot;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.ItemDef;

import java.util.concurrent.ConcurrentLinkedQueue;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

// The bot window. The left is the list of jobs, the right describes and runs
// the chosen job, and a strip across the bottom shows the time left today.
// The arrow keys and the activate/back keys drive it as well as the mouse.
public final class BotWindow {

    /**
     * Window size in pixels; paint centres the window with it, and the footer, strip and button
     * positions are laid out against it.
     */
    public static final int W = 408;
    public static final int H = 250;

    /**
     * One hour in milliseconds, the full length of the today bar; more time left than this still
     * draws a full bar.
     */
    private static final int HOUR_MS = 60 * 60 * 1000;

    /**
     * Volatile, so a change made by one thread is seen by keyDown and arrowKey on another without
     * locking.
     */
    private static volatile boolean open;
    /**
     * True during paint only while this frame's left click is unclaimed; take clears it, so at
     * most one widget acts on a click.
     */
    private static boolean clicked;

    private static int job;             // the job the right pane describes
    private static boolean choosing;    // the right pane is choosing a target
    private static int pickFocus;       // which row of that list has the focus
    /**
     * Time of the last look request; setting it to 0 makes the next paint ask at once, because now
     * minus 0 is always past the 8000 ms gap.
     */
    private static long lastLookMs;
    /**
     * A bar sent by option is shown here until the server's smelt value moves away from
     * pendingBarFrom or 4 seconds pass; -1 means nothing is pending.
     */
    private static int pendingBar = -1;  // a bar sent but not yet in the snapshot
    private static long pendingBarMs;
    private static String pendingBarFrom = "";

    /**
     * Set by padDrove; any keyboard key or mouse click clears it, and while set the footer shows
     * pad hints instead of the rules line.
     */
    private static boolean padDriving;
    /**
     * Read once when the class loads, so the property must be set before the class is first used.
     */
    private static final boolean LOG = "1".equals(System.getProperty("bot.log"));

    // Trace of the window state, on with -Dbot.log=1.
    private static void log(String what) {
        if (LOG) System.out.println("[bot] " + what
            + " | open " + open
            + " job " + BotJobs.key(job)
            + " on " + BotClient.isOn()
            + " needs " + BotClient.needsJob() + "/" + BotClient.needCount()
            + " unmet " + BotClient.firstUnmet()
            + " choosing " + choosing);
    }

    private BotWindow() {}

    public static boolean isOpen() { return open; }

    // Open on the job that is running when that is the case.
    public static void open(mudclient mc) {
        // indexOf gives -1 when the running mode is not a listed job, and then the job shown last
        // time stays.
        int running = BotJobs.indexOf(BotClient.mode());
        if (BotClient.isOn() && running >= 0) job = running;

        choosing = false;
        padDriving = false;
        open = true;
        // Needs from an earlier look may belong to another job, so they are dropped, and
        // lastLookMs is reset so the first paint asks again.
        BotClient.clearNeeds();
        lastLookMs = 0;
        log("open");
    }

    public static void close() {
        log("close");
        open = false;
        choosing = false;
        // Dropping the pending bar and any queued arrows keeps old input from acting when the
        // window is next opened.
        pendingBar = -1;
        ARROWS.clear();
    }

    public static int job() { return job; }

    public static boolean choosing() { return choosing; }

    public static int pickFocus() { return pickFocus; }

    public static boolean padDriving() { return padDriving; }

    public static void show(int which) {
        // The index goes through BotJobs.step with no move, so the same range handling as moveJob
        // applies to it.
        job = BotJobs.step(which, 0);
        choosing = false;
    }

    public static void moveJob(int delta) {
        log("move " + delta);
        if (choosing) {
            int rows = BotClient.pickCount() + 1;  // + the Back row
            // Focus wraps over the picks plus the Back row, and the double modulo keeps it
            // non-negative: with 3 picks rows is 4, and -1 from row 0 gives ((0 - 1) % 4 + 4) % 4
            // = 3, the Back row.
            pickFocus = ((pickFocus + delta) % rows + rows) % rows;
            return;
        }
        job = BotJobs.step(job, delta);
        // The needs belong to the job left behind, so they are cleared and a fresh look is forced
        // for the new one.
        BotClient.clearNeeds();
        lastLookMs = 0;
    }

    // Left/right: a bar job steps its bar; a target job opens the target list.
    public static void option(mudclient mc, int delta) {
        // Left and right do nothing while the target list is open; the list is moved by up and
        // down only.
        if (choosing) return;
        int kind = BotJobs.option(job);
        if (kind == BotJobs.OPTION_BAR) {
            // The new bar shows at once: pendingBar holds it, and pendingBarFrom keeps the smelt
            // value from before the send so bar() can tell when the answer arrives. From bar 2
            // with delta -1, wrapBar(1) is sent and index 1 shows until smelt changes.
            int next = BotJobs.wrapBar(bar() + delta);
            pendingBar = next;
            pendingBarMs = System.currentTimeMillis();
            pendingBarFrom = BotClient.smelt();
            BotClient.send(mc, "smelt " + BotJobs.barKey(next));
            lastLookMs = 0;
        } else if (kind == BotJobs.OPTION_TARGET) {
            choose(mc);
        }
    }

    public static void activate(mudclient mc) {
        log("activate");
        // With the list open, activate picks the focused row; on the Back row pick sends nothing
        // and just leaves the list.
        if (choosing) { pick(mc, pickFocus); return; }
        // A running bot is stopped whatever job is shown.
        if (BotClient.isOn()) {
            BotClient.send(mc, "off");
            lastLookMs = 0;
            return;
        }
        // Once the server has reported the day's time and none is left, nothing is sent and no
        // look is forced.
        if (BotClient.isKnown() && BotClient.remainingMs() <= 0) return;
        // A target job with no saved target opens the list instead of starting.
        if (BotJobs.option(job) == BotJobs.OPTION_TARGET && BotClient.noTarget(target())) {
            choose(mc);
            return;
        }
        // lastLookMs is reset even when start is refused, so the needs are read again soon.
        if (canStart()) BotClient.send(mc, "mode " + BotJobs.key(job));
        lastLookMs = 0;
    }

    public static void back() {
        // The first back leaves the target list, and only a second one closes the window.
        if (choosing) { choosing = false; return; }
        close();
    }

    public static int bar() {
        if (pendingBar >= 0) {
            // The pending bar is dropped once the server's smelt value differs from the one kept
            // at send time, or after 4 seconds without a change; the snapshot's bar is then shown.
            if (System.currentTimeMillis() - pendingBarMs > 4000L
                    || !pendingBarFrom.equals(BotClient.smelt())) {
                pendingBar = -1;
            }
        }
        return pendingBar >= 0 ? pendingBar : BotJobs.barIndex(BotClient.smelt());
    }

    public static void padDrove() {
        padDriving = true;
    }

    public static void onPick() {
        // Only jobs with a target kind open the list, and this opens it without sending a request,
        // unlike choose.
        if (BotJobs.targetKind(job) != null) {
            choosing = true;
            pickFocus = 0;
        }
    }

    public static boolean canStart() {
        // Start is allowed only when the known needs are for the shown job and none is unmet, so
        // needs read for another job never count.
        return BotJobs.key(job).equals(BotClient.needsJob()) && BotClient.firstUnmet() == null;
    }

    private static void choose(mudclient mc) {
        String kind = BotJobs.targetKind(job);
        if (kind == null) return;
        // Old picks are cleared before the request, so the list shows empty until the new reply
        // comes in.
        BotClient.clearPick();
        choosing = true;
        pickFocus = 0;
        BotClient.send(mc, "targets " + kind);
    }

    // Send the chosen row as the target, then leave the list.
    private static void pick(mudclient mc, int row) {
        // A row equal to pickCount is the Back row, which falls outside this range and sends
        // nothing.
        if (row >= 0 && row < BotClient.pickCount()) {
            String arg = BotClient.pickArg(row);
            String kind = BotClient.pickKind();
            // The command is the pick kind, a space, then the argument; an empty argument or a
            // kind of none sends nothing.
            if (arg != null && !arg.isEmpty() && kind != null && !"none".equals(kind)) {
                BotClient.send(mc, kind + " " + arg);
            }
        }
        choosing = false;
        BotClient.clearPick();
        BotClient.clearNeeds();   // re-test after it gets a target
        lastLookMs = 0;           // look again soon
    }

    // The saved target for this job's kind of target.
    private static String target() {
        // Any target kind other than chest uses the pocket target.
        return "chest".equals(BotJobs.targetKind(job)) ? BotClient.chest() : BotClient.pocket();
    }

    private static boolean showingRunning() {
        // True only when the bot runs and the shown job is the running one; the pane then shows
        // the run tally instead of needs.
        return BotClient.isOn() && BotJobs.key(job).equals(BotClient.mode());
    }

    private static final int KEY_LEFT = 37, KEY_UP = 38, KEY_RIGHT = 39, KEY_DOWN = 40;

    /** Escape backs out, Enter activates; true if the window took the key. */
    public static boolean keyDown(mudclient mc, int key) {
        if (!open) return false;
        // Escape is key code 27; it also ends pad hints.
        if (key == 27) {
            padDriving = false;
            back();
            return true;
        }
        // Enter may arrive as 10 or 13, so both activate.
        if (key == 10 || key == 13) {
            padDriving = false;
            activate(mc);
            return true;
        }
        // Every other key, the arrows included, is left to the caller; arrows come in through
        // arrowKey.
        return false;
    }

    /**
     * Arrow keys wait here until paint drains them, so the job and target state change only during
     * paint.
     */
    private static final ConcurrentLinkedQueue<Integer> ARROWS = new ConcurrentLinkedQueue<>();

    /** Enqueue an arrow key; true if it was taken. */
    public static boolean arrowKey(int keyCode) {
        // Only the four arrow codes, 37 to 40, are taken, and only while the window is open.
        if (!open || keyCode < KEY_LEFT || keyCode > KEY_DOWN) return false;
        ARROWS.add(keyCode);
        return true;
    }

    /** Run queued arrow keys, each once. */
    public static void pumpKeys(mudclient mc) {
        Integer code;
        while ((code = ARROWS.poll()) != null) {
            // Keys queued before a close are still drained from the queue, but do nothing.
            if (!open) continue;
            padDriving = false;
            switch (code) {
                case KEY_UP:    moveJob(-1); break;
                case KEY_DOWN:  moveJob(1);  break;
                case KEY_LEFT:  option(mc, -1); break;
                // Only KEY_RIGHT reaches the default, since arrowKey lets in nothing but the four
                // arrows.
                default:        option(mc, 1); break;
            }
        }
    }

    /** Draw the window; anything thrown while drawing is swallowed. */
    public static void render(mudclient mc) {
        // Any Throwable from paint, errors included, stops at this catch and never reaches the
        // caller.
        try {
            BotWindow.paint(mc);
        } catch (Throwable t) {
        }
    }

    private static void paint(mudclient mc) {
        GraphicsController g = mc.getSurface();
        if (g == null) return;

        // BotMock.frame runs every frame, even while the window is shut.
        BotMock.frame(mc);
        if (!open) return;

        // Arrows are applied before drawing, so this frame already shows their effect.
        pumpKeys(mc);

        // Ask again for the chosen job's state now and then.
        long now = System.currentTimeMillis();
        // Every 8 seconds, or at once after lastLookMs is reset to 0, a look is asked for the
        // shown job.
        if (now - lastLookMs >= 8000L) {
            lastLookMs = now;
            BotClient.look(mc, BotJobs.key(job));
        }
        BotClient.pump(mc);

        // Centred across; down, it sits a quarter of the spare height, kept within 0 to 22, so a
        // game height of 346 gives (346 - 250) / 4 = 24, clamped to 22.
        int x0 = (mc.getGameWidth() - W) / 2;
        int y0 = Math.max(0, Math.min(22, (mc.getGameHeight() - H) / 4));

        // A left click this frame, for the widgets below.
        clicked = mc.getMouseClick() == 1;
        // A click means the mouse is in use, so pad hints stop.
        if (clicked) padDriving = false;
        // inside is worked out before the widgets run, because a claiming widget clears the game's
        // click.
        boolean inside = over(mc, x0, y0, W, H);

        // Order decides who gets the click: the close label first, then the job rows, then the
        // pane or list, then the bottom button.
        header(mc, g, x0, y0);
        list(mc, g, x0, y0);
        // Rule between the list and the pane.
        g.drawLineVert(x0 + PANE_X - 6, y0 + LIST_Y - 2, EDGE, FOOT_Y - 20);
        // Only one of the pane and the target list is drawn, so their widgets never compete for a
        // click.
        if (choosing) targets(mc, g, x0 + PANE_X, y0); else pane(mc, g, x0 + PANE_X, y0);
        g.drawBox(x0, y0 + FOOT_Y - 2, W + 1, 40, BAND);
        g.drawLineHoriz(x0, y0 + FOOT_Y - 2, W + 1, EDGE);
        today(mc, g, x0, y0);
        footer(g, x0, y0);

        // A click inside the window is not passed on to the game.
        if (inside && mc.getMouseClick() != 0) mc.setMouseClick(0);
        // A click no widget took is dropped here, so the next frame starts without it.
        clicked = false;
    }

    /**
     * Layout offsets inside the window; PANE_X comes to 172, 10 pixels past the list, and FOOT_Y
     * is where the bottom strip starts.
     */
    private static final int LIST_X = 6;
    private static final int LIST_Y = 19;
    private static final int LIST_W = 156;
    private static final int ROW_H = 35;
    private static final int PANE_X = LIST_X + LIST_W + 10;
    private static final int FOOT_Y = 199;

    private static void header(mudclient mc, GraphicsController g, int x, int y) {
        g.drawBox(x, y, W + 1, 13, 0x000000);
        text(g, "Bot", x + 4, y, WHI, 1);
        // The close label is right-aligned 4 pixels from the edge, turns red on hover and closes
        // the window when clicked.
        int cw = g.stringWidth(1, "Close window");
        boolean hover = over(mc, x + W - cw - 4, y, cw, 12);
        text(g, "Close window", x + W - cw - 4, y, hover ? RED : WHI, 1);
        if (take(mc, x + W - cw - 4, y, cw, 12)) close();
        // A translucent grey slab covers everything below the 13 pixel title bar, behind the rest
        // of the window.
        slab(g, x, y + 13, W, H - 13, GREY, 160);
    }

    private static void list(mudclient mc, GraphicsController g, int x0, int y0) {
        for (int i = 0; i < BotJobs.count(); i++) {
            int x = x0 + LIST_X;
            int y = y0 + LIST_Y + i * ROW_H;
            boolean chosen = i == job;
            boolean hover = over(mc, x, y, LIST_W, ROW_H - 2);
            // A row shows On, in green, in place of its skill when its key is the running mode.
            boolean running = BotClient.isOn() && BotJobs.key(i).equals(BotClient.mode());

            // A dark bar behind the chosen row's text.
            if (chosen) slab(g, x + 50, y, LIST_W - 50, ROW_H - 2, 0x000000, 70);

            // A bar row carries the picked bar, not a fixed icon.
            int icon = BotJobs.option(i) == BotJobs.OPTION_BAR ? BotJobs.barIcon(bar())
                : BotJobs.icon(i);
            // cell fills the slot red when the row is chosen.
            cell(g, x, y, icon, chosen);
            text(g, BotJobs.label(i), x + 50 + 4, y + 3,
                chosen ? YEL : hover ? WHI : DIM, 1);
            if (running) text(g, "On", x + 50 + 4, y + 17, GRN, 1);
            else text(g, BotJobs.skill(i), x + 50 + 4, y + 17,
                chosen ? WHI : DIM, 1);

            // Each row may claim the click, and once one does, later rows and widgets see none.
            if (!take(mc, x, y, LIST_W, ROW_H - 2)) continue;

            // Clicking a row shows that job, and leaves the target list.
            if (i != job || choosing) { job = i; choosing = false; BotClient.clearNeeds(); lastLookMs = 0; }
        }
    }

    // The job's name and words, then its needs or the tally of this run, then
    // its option row.
    private static void pane(mudclient mc, GraphicsController g, int x, int y0) {
        // Font 4 is the large heading; base gives it a 13 pixel offset from the top instead of 11.
        text(g, BotJobs.label(job), x, y0 + 17, YEL, 4);

        int y = y0 + 35;
        for (String line : BotJobs.words(job)) {
            text(g, line, x, y, WHI, 1);
            y += 13;
        }

        // The needs or tally block starts below room for three lines of words, whatever their
        // count: 35 + 39 + 4 = 78 pixels below the top.
        int by = y0 + 35 + 13 * 3 + 4;
        if (showingRunning()) running(g, x, by);
        else needs(g, x, by);

        optionRow(mc, g, x, y0 + FOOT_Y - 24);
    }

    private static void needs(GraphicsController g, int x, int yTop) {
        text(g, "Needs", x, yTop, YEL, 1);
        // The needs shown are only those known for this job.
        if (!BotJobs.key(job).equals(BotClient.needsJob())) {
            // Until the look for this job answers, only dots show.
            text(g, "...", x, yTop + 14, DIM, 1);
            return;
        }
        int y = yTop + 14;
        // At most five needs are listed, each with a tick or a cross.
        for (int i = 0; i < BotClient.needCount() && i < 5; i++) {
            boolean met = BotClient.needMet(i);
            mark(g, x + 1, y + 3, met, met ? GRN : RED);
            text(g, BotClient.needLabel(i), x + 13, y, met ? WHI : RED, 1);
            y += 13;
        }
    }

    private static void running(GraphicsController g, int x, int yTop) {
        text(g, "This run", x, yTop, YEL, 1);
        int y = yTop + 14;
        // State 2 is shown as waiting, in red; any other state is shown in green.
        boolean waiting = BotClient.state() == 2;
        String doing = BotClient.stateText();
        text(g, waiting ? "Waiting: " + doing : cap(doing.isEmpty() ? "working" : doing), x, y,
                waiting ? RED : GRN, 1);
        y += 13;
        // runMs is capped to the int range before describe.
        text(g, "Time: " + BotClient.describe((int) Math.min(Integer.MAX_VALUE, BotClient.runMs())),
                x, y, WHI, 1);
        y += 13;
        // At most three tally lines are shown.
        for (int i = 0; i < BotClient.tallyCount() && i < 3; i++) {
            text(g, BotClient.tally(i), x, y, WHI, 1);
            y += 13;
        }
    }

    private static void optionRow(mudclient mc, GraphicsController g, int x, int y) {
        int kind = BotJobs.option(job);
        if (kind == BotJobs.OPTION_BAR) {
            int at = bar();
            text(g, "Bar", x, y + 2, YEL, 1);
            int bx = x + 34;
            // The arrow buttons go through option, the same path as the left and right keys.
            if (button(mc, g, bx, y, 15, 15, "<", "plain", WHI)) option(mc, -1);
            slab(g, bx + 18, y, 90, 15, 0x1e1e1e, 200);
            g.drawBoxBorder(bx + 18, 91, y, 16, EDGE);
            ctext(g, BotJobs.barLabel(at), bx + 18 + 45, y + 2, WHI, 1);
            if (button(mc, g, bx + 18 + 90 + 3, y, 15, 15, ">", "plain", WHI)) option(mc, 1);
        } else if (kind == BotJobs.OPTION_TARGET) {
            String target = target();
            boolean none = BotClient.noTarget(target);
            text(g, "Target", x, y + 2, YEL, 1);
            int tx = x + 52;
            // The name is cut with .. to fit 112 pixels, the room from 52 to 164.
            String shown = none ? "none" : fit(g, target, 164 - (tx - x));
            text(g, shown, tx, y + 2, none ? RED : WHI, 1);
            if (button(mc, g, x + 172, y, 56, 15,
                    none ? "Choose" : "Change", "plain", WHI)) choose(mc);
        }
    }

    private static void targets(mudclient mc, GraphicsController g, int x, int y0) {
        String kind = BotJobs.targetKind(job);
        // Any kind but chest is titled as choosing a person.
        text(g, "chest".equals(kind) ? "Choose a chest" : "Choose who to rob", x, y0 + 17, YEL, 4);

        int y = y0 + 38;
        int n = BotClient.pickCount();
        if (n == 0) {
            text(g, "chest".equals(kind) ? "No chest beside you can be robbed."
                : "Nobody near you can be robbed.", x, y, WHI, 1);
            y += 15;
        }
        // Rows run over the picks plus a Back row at index n, but at most ten are drawn; with 12
        // picks only rows 0 to 9 show and Back is not drawn.
        for (int i = 0; i <= n && i < 10; i++) {
            boolean back = i == n;
            String label = back ? "Back" : fit(g, BotClient.pickLabel(i), 218);
            boolean hover = over(mc, x - 2, y, 230, 13);
            // The focused row is shaded darker than a hovered one.
            if (i == pickFocus || hover) slab(g, x - 2, y, 230, 13, 0x000000,
                i == pickFocus ? 90 : 50);
            text(g, label, x + 2, y + 1, i == pickFocus ? YEL : WHI, 1);
            // A click moves the focus there and acts at once; the return stops drawing, because
            // the list has closed.
            if (take(mc, x - 2, y, 230, 13)) {
                pickFocus = i;
                if (back) choosing = false; else pick(mc, i);
                return;
            }
            y += 14;
        }
    }

    private static final int BAND = 0x6F6F6F;  // the bottom strip
    private static final int EDGE = 0x0F0F0F;
    private static final int DIM = 0xD0D0D0;   // secondary text
    private static final int WHI = 0xFFFFFF;
    private static final int YEL = 0xFFFF00;
    private static final int ORA = 0xFF8A1E;
    private static final int GRN = 0x00FF00;
    private static final int RED = 0xFF4040;
    private static final int GREY = 0x989898;
    /**
     * Fill colours of the today bar for plenty, little and almost no time left.
     */
    private static final int BAR_OK = 0x009600;   // green
    private static final int BAR_LOW = 0xD88020;  // amber
    private static final int BAR_OUT = 0x8F0000;  // dark red

    private static void today(mudclient mc, GraphicsController g, int x0, int y0) {
        int y = y0 + FOOT_Y + 3;
        // Milliseconds left today, as BotClient reports them.
        int left = BotClient.remainingMs();
        boolean known = BotClient.isKnown();

        text(g, "Today", x0 + 8, y, WHI, 1);
        int barX = x0 + 48;
        // The bar turns amber under ten minutes and red under one.
        boolean urgent = left <= 60000;
        boolean warn = left <= 10 * 60000;
        int fill = urgent ? BAR_OUT : warn ? BAR_LOW : BAR_OK;
        g.drawBox(barX, y + 2, 151, 9, 0x000000);
        g.drawBox(barX + 1, y + 3, 149, 7, 0x383127);
        if (known && left > 0) {
            // The fill is the time left over one hour times 149 pixels, capped at full and never
            // under 1 pixel; 30 minutes gives 0.5 × 149, cut to 74.
            g.drawBox(barX + 1, y + 3,
                Math.max(1, (int) (Math.min(1.0, left / (double) HOUR_MS) * 149)), 7, fill);
        }
        // Until the day's time is known, the bar stays empty and only dots show.
        text(g, known ? (left > 0 ? BotClient.describe(left) + " left" : "None left") : "...",
            barX + 150 + 8, y,
            urgent ? RED : warn ? ORA : YEL, 1);

        // The second line: what the bot is doing, or when the hour comes back.
        int y2 = y + 16;
        // While running, the job and its state text are cut to 280 pixels; waiting, state 2, shows
        // in red.
        if (BotClient.isOn()) {
            boolean waiting = BotClient.state() == 2;
            String doing = BotClient.stateText();
            String line = BotClient.runLabel() + (doing.isEmpty() ? "" : ": " + doing);
            text(g, fit(g, line, 280), x0 + 8, y2, waiting ? RED : GRN, 1);
        } else {
            long reset = BotClient.resetMs();
            // A negative resetMs means no reset time is known, and midnight is shown instead.
            text(g, reset >= 0 ? "New hour in " + BotClient.describeLong(reset) : "New hour at midnight",
                x0 + 8, y2, DIM, 1);
        }

        // One button: stop, choose a target, start, or a locked start.
        int bx = x0 + W - 104;
        int by = y0 + FOOT_Y + 3;
        // The checks follow activate's order, so the label matches what a click does; a locked
        // button never calls activate.
        if (BotClient.isOn()) {
            if (button(mc, g, bx, by, 96, 28, "Stop", "red", WHI)) activate(mc);
        } else if (known && left <= 0) {
            button(mc, g, bx, by, 96, 28, "Start", "locked", WHI);
        } else if (BotJobs.option(job) == BotJobs.OPTION_TARGET && BotClient.noTarget(target())) {
            if (button(mc, g, bx, by, 96, 28, "Choose target", "plain", WHI)) activate(mc);
        } else if (canStart()) {
            if (button(mc, g, bx, by, 96, 28, "Start", "go", WHI)) activate(mc);
        } else {
            button(mc, g, bx, by, 96, 28, "Start", "locked", WHI);
        }
    }

    // The bottom line: why the job can't start, the pad keys, or the rules.
    private static void footer(GraphicsController g, int x0, int y0) {
        int y = y0 + H - 13;
        slab(g, x0 + 1, y, W - 2, 12, 0x141414, 235);

        // An unmet need is only used when the needs belong to the shown job.
        String unmet = BotJobs.key(job).equals(BotClient.needsJob()) ? BotClient.firstUnmet()
            : null;
        String line;
        int col = WHI;
        // Priority: no time left, then an unmet need outside the list, then pad hints, then the
        // rules line.
        if (!BotClient.isOn() && BotClient.isKnown() && BotClient.remainingMs() <= 0) {
            line = "No bot time left today."; col = RED;
        } else if (!BotClient.isOn() && !choosing && unmet != null) {
            line = "Needs: " + unmet; col = RED;
        } else if (padDriving) {
            boolean noTarget = BotJobs.option(job) == BotJobs.OPTION_TARGET
                && BotClient.noTarget(target());
            // onBackRow is true when the focus is at or past the last pick.
            line = padLine(choosing, pickFocus >= BotClient.pickCount(),
                BotJobs.option(job), BotClient.isOn(), noTarget);
        } else {
            line = "One job at a time. One hour a day.";
        }
        text(g, line, x0 + 6, y - 1, col, 1);

        // With the pad in use, a warning line is followed by the longest form
        // of the pad keys that still fits.
        if (padDriving && col == RED) {
            boolean noTarget = BotJobs.option(job) == BotJobs.OPTION_TARGET
                && BotClient.noTarget(target());
            int after = x0 + 6 + g.stringWidth(1, line);
            // Forms go from longest to shortest, and the first that ends by the inner right edge
            // is drawn; if none fits, nothing is added.
            String[] forms = {padKeys(BotJobs.option(job), noTarget),
                (noTarget ? "   (A) Choose target" : "") + "   (B) Close", "   (B) Close"};
            for (String hint : forms) {
                if (after + g.stringWidth(1, hint) <= x0 + W - 6) {
                    text(g, hint, after, y - 1, WHI, 1);
                    break;
                }
            }
        }
    }

    public static String padKeys(int option, boolean noTarget) {
        // padKeys(1, false) gives "   D-pad Job, Bar   (B) Close"; each part starts with three
        // spaces to follow text on the same line.
        return "   D-pad Job" + (option == BotJobs.OPTION_BAR ? ", Bar" : option == BotJobs.OPTION_TARGET ? ", Target" : "")
            + (noTarget ? "   (A) Choose target" : "") + "   (B) Close";
    }

    public static String padLine(boolean choosing, boolean onBackRow, int option,
                                 boolean on, boolean noTarget) {
        // In the list, (A) reads Back on the Back row and Pick elsewhere, while (B) always goes
        // back.
        if (choosing) return "D-pad Choose   (A) " + (onBackRow ? "Back" : "Pick")
            + "   (B) Back";
        String side = option == BotJobs.OPTION_BAR ? ", Bar" : option == BotJobs.OPTION_TARGET ? ", Target" : "";
        // padLine(2, false, true) gives "D-pad Job, Target   (A) Choose target   (B) Close".
        return "D-pad Job" + side + "   (A) " + (on ? "Stop" : noTarget ? "Choose target" : "Start")
            + "   (B) Close";
    }

    // Upper-case the first letter.
    private static String cap(String s) {
        return s == null || s.isEmpty()
            ? ""
            : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // drawString takes a baseline; this is its offset from the top of the text.
    private static int base(int font) { return font == 4 ? 13 : 11; }

    private static void text(GraphicsController g, String s, int x, int yTop, int col, int font) {
        // Callers give the top of the text; the baseline offset for the font is added here.
        g.drawString(s, x, yTop + base(font), col, font);
    }

    private static void ctext(GraphicsController g, String s, int cx, int yTop, int col, int font) {
        // Centres by subtracting half the string's width in this font from cx.
        text(g, s, cx - g.stringWidth(font, s) / 2, yTop, col, font);
    }

    // A translucent box, one pixel larger each way to match the borders.
    private static void slab(GraphicsController g, int x, int y, int w, int h, int col, int a) {
        g.drawBoxAlpha(x, y, w + 1, h + 1, col, a);
    }

    private static boolean over(mudclient mc, int x, int y, int w, int h) {
        int mx = mc.getMouseX(), my = mc.getMouseY();
        // Both edges count, so a box w wide covers w + 1 pixels, the same as slab and the borders.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    // Claims this frame's click when it lands in the box.
    private static boolean take(mudclient mc, int x, int y, int w, int h) {
        // Both this frame's flag and the game's click are cleared, so no later widget or the game
        // acts on the same click.
        if (clicked && over(mc, x, y, w, h)) {
            clicked = false;
            mc.setMouseClick(0);
            return true;
        }
        return false;
    }

    // kind: plain, red (stop), go (start), locked.
    // A locked button ignores clicks.
    private static boolean button(mudclient mc, GraphicsController g, int x, int y, int w, int h,
                                  String label, String kind, int face) {
        // A locked button draws grey, never hovers and never claims the click.
        boolean locked = "locked".equals(kind);
        int fill = locked ? 0x2D2D2D
            : "red".equals(kind) ? 0x781414 : "go".equals(kind) ? 0x145F14 : 0x333333;
        int a = locked ? 140 : 230;
        boolean hover = !locked && over(mc, x, y, w, h);
        int fillHover = "red".equals(kind) ? 0x9A2020 : "go".equals(kind) ? 0x1E7E1E : 0x4A4A4A;
        slab(g, x, y, w, h, hover ? fillHover : fill, a);
        g.drawBoxBorder(x, w + 1, y, h + 1, EDGE);
        // The label is centred down assuming 12 pixel text, so a 28 pixel button puts it 8 pixels
        // down.
        ctext(g, label, x + w / 2, y + (h - 12) / 2, locked ? 0x787878 : face, 1);
        return !locked && take(mc, x, y, w, h);
    }

    // An item slot with the item's sprite.
    private static void cell(GraphicsController g, int x, int y, int id, boolean sel) {
        // The slot is red and more opaque when selected.
        slab(g, x, y, 48, 33, sel ? 0xFF0000 : 0xD0D0D0, sel ? 160 : 120);
        g.drawBoxBorder(x, 49, y, 34, 0x000000);
        try {
            ItemDef d = EntityHandler.getItemDef(id);
            // With no definition, or if drawing throws, only the empty slot shows.
            if (d == null) return;
            g.drawSpriteClipping(g.spriteSelect(d), x + 1, y + 1, 48, 32,
                d.getPictureMask(), 0, d.getBlueMask(), false, 0, 1);
        } catch (Throwable t) {
            // no sprite to draw
        }
    }

    private static void mark(GraphicsController g, int x, int y, boolean tick, int col) {
        if (tick) {
            // The tick is plotted one pixel at a time from these offsets.
            int[][] pts = {
                {0,3},{1,4},{2,5},{3,4},{4,3},{5,2},{6,1},    // long stroke
                {1,3},{2,4},{3,3},{4,2},{5,1},{6,0}          // short stroke
            };
            for (int[] p : pts) g.drawBox(x + p[0], y + p[1], 1, 1, col);
        } else {
            // two diagonal strokes for a cross
            for (int i = 0; i < 7; i++) {
                // Each stroke is 2 pixels wide, one running down right, the other down left,
                // crossing in the middle.
                g.drawBox(x + i, y + i, 2, 1, col);
                g.drawBox(x + 6 - i, y + i, 2, 1, col);
            }
        }
    }

    private static String fit(GraphicsController g, String s, int width) {
        // Text that fits is returned as it is; otherwise characters are taken off until the text
        // plus .. fits, never going below one character.
        if (g.stringWidth(1, s) <= width) return s;
        int n = s.length();
        while (n > 1 && g.stringWidth(1, s.substring(0, n) + "..") > width) n--;
        return s.substring(0, n) + "..";
    }
}
