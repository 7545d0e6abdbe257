/*
 * Renders a quest-guide overlay from marker-prefixed chat lines: intercept parses each line into
 * staged step data, commits a finished Panel, and stores the waypoint and tracked quest in static
 * volatile fields. Each frame, frame runs loginEdge and then paint, which word-wraps and fits the
 * panel rows below the built-in HUD. The minimap and scene hooks read the same waypoint fields to
 * draw a star, an edge triangle or an in-world sprite, and drawEntity paints that sprite. Journal
 * methods keep the viewed and tracked quest ids and send track and untrack commands back to the
 * server.
 */
package orsc.extras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import orsc.Config;
import orsc.ORSCharacter;
import orsc.graphics.three.Scene;
import orsc.graphics.three.World;
import orsc.graphics.two.GraphicsController;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;
import orsc.pad.PadBindings;

/**
 * Quest-guide overlay: a small translucent panel drawn over the top-left of the game view
 * showing the current step (title, details, tick/cross sub-list), plus a minimap marker
 * and an in-world marker at the destination.
 *
 * <p>Driven entirely by marker-prefixed chat lines sent by the server ({@link #PREFIX});
 * this class only renders. None of its hooks throw.
 */
public final class QuestGuideHud {

    public static final int ID_SETTING = 805;

    /** Persisted setting key and its default value. */
    public static final String KEY = "show.questguide";
    static final String DEFAULT = "on";

    private QuestGuideHud() {
    }

    /** Marker prefix of quest-guide chat lines; such lines are hidden from chat. */
    public static final String PREFIX = "~~QGUIDE~~";

    /** Sprite id of the in-world waypoint marker; drawn by {@link #drawEntity}. */
    public static final int SPRITE_ID = 59000;
    /** Colour of dialogue options the current step asks for. */
    public static final int GREEN = 0x00FF00;
    /** Alpha of the in-world marker fill. */
    static final int ARROW_ALPHA = 128;
    static final int PICK_TAG = 400000;

    /**
     * Swapped whole by intercept on an 'E' line; readers copy it into a local first, so one frame
     * or call always works on a single panel.
     */
    private static volatile Panel panel;          // null = nothing to show
    /**
     * Absolute tile coordinates of the destination; wpX below zero disables the distance text, the
     * arrow, the minimap marker and the scene marker.
     */
    private static volatile int wpX = -1, wpY = -1, wpRef = -1; // -1 = no waypoint to mark
    /**
     * 'N' makes scene follow the NPC at index wpRef; any other kind marks the tile itself.
     */
    private static volatile char wpKind = 'T';
    private static volatile int tracked = -1;     // server-tracked quest id (-1 = none); the journal view's button reflects this

    /**
     * Quest the journal is currently viewing. If this equals {@link #tracked} the button
     * offers "Untrack"; any other viewed quest offers "Track".
     */
    private static volatile int viewing = -1;

    /**
     * Staging area for the step being received: 'B' resets it, 'L' and 'O' fill it, and 'E'
     * publishes it as the panel.
     */
    private static int pendingQuest = -1;
    private static String pendingTitle = "";
    private static java.util.List<String> pendingLines = new java.util.ArrayList<String>();
    private static java.util.List<String> pendingOptions = new java.util.ArrayList<String>();

    /**
     * Handle an incoming chat line. Returns true if it was a quest-guide marker line and
     * must be swallowed (never displayed). Never throws.
     */
    public static boolean intercept(String chat) {
        try {
            // Non-marker lines go back to normal chat; every marker line, even a malformed one,
            // ends by returning true.
            if (chat == null || !chat.startsWith(PREFIX)) return false;
            String body = chat.substring(PREFIX.length());
            // Bare prefix: hidden from chat, no state change.
            if (body.isEmpty()) return true;
            char c = body.charAt(0);
            String val = body.substring(1);
            switch (c) {
                case 'B': {
                    int bar = val.indexOf('|');
                    // Body is "id|title", e.g. "12|Cook's Assistant" gives quest 12 and that
                    // title; with no bar the whole value is the id and the title is empty.
                    pendingQuest = Integer.parseInt(bar < 0 ? val.trim() : val.substring(0, bar).trim());
                    pendingTitle = bar < 0 ? "" : val.substring(bar + 1);
                    // Fresh lists so lines and options from the previous step never carry into
                    // this one.
                    pendingLines = new java.util.ArrayList<String>();
                    pendingOptions = new java.util.ArrayList<String>();
                    break;
                }
                case 'E':
                    // Published only on 'E', so the HUD never shows a step that is only partly
                    // received.
                    panel = new Panel(pendingQuest, pendingTitle, pendingLines, pendingOptions);
                    break;
                case 'L':
                    if (!val.isEmpty()) pendingLines.add(val);
                    break;
                case 'O': {
                    pendingOptions = new java.util.ArrayList<String>();
                    // Options arrive as one bar-separated list that replaces any earlier 'O' list;
                    // blank entries are dropped and the rest are trimmed.
                    for (String option : val.split("\\|")) if (!option.trim().isEmpty()) pendingOptions.add(option.trim());
                    break;
                }
                case 'T':
                    tracked = Integer.parseInt(val.trim());
                    break;
                case 'W': {
                    // A blank 'W' removes the marker; otherwise the value is "x|y[|kind[|ref]]",
                    // e.g. "120|650|N|7" marks tile 120,650 and follows NPC slot 7.
                    if (val.trim().isEmpty()) { wpX = -1; wpY = -1; }
                    else {
                        String[] p = val.split("\\|");
                        wpKind = p.length > 2 && !p[2].isEmpty() ? p[2].charAt(0) : 'T';      // default kind: tile
                        wpRef = p.length > 3 ? Integer.parseInt(p[3].trim()) : -1;
                        wpY = Integer.parseInt(p[1].trim());
                        wpX = Integer.parseInt(p[0].trim());
                    }
                    break;
                }
                case 'C':
                    panel = null; wpX = -1; wpY = -1; // clear both the panel and the marker
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
            // Swallow - but still filtered (the prefixed message must never reach chat).
        }
        return true;
    }

    /**
     * Resets everything the server sent (panel, marker, tracked quest), but not the cached enabled
     * flag or the journal's viewed quest.
     */
    public static void clear() {
        panel = null;
        wpX = -1;
        wpY = -1;
        tracked = -1;
    }

    /**
     * True if QuestGuide is enabled. Defaults ON; respects a persisted
     * {@code show.questguide=off}. Cached; the toggle updates it in place.
     */
    private static Boolean enabled;

    public static boolean enabled() {
        // Read once and cached; any stored value except "off" (in any case) counts as enabled.
        if (enabled == null) enabled = !"off".equalsIgnoreCase(PadBindings.readSetting("show.questguide", "on"));
        return enabled;
    }

    /** Flip the setting, persist it and tell the server. */
    public static void toggle(mudclient game) {
        boolean next = !enabled();
        enabled = next; // update the cache in place (no reload)
        // A failed save is only logged; the in-memory flag and the server command still change.
        String saveError = PadBindings.saveSetting("show.questguide", next ? "on" : "off");
        if (saveError != null) {
            System.out.println("[questguide] could not save show.questguide: " + saveError);
        }
        send(game, next ? "qg on" : "qg off");
    }

    /** Test-only helper: reset the cached setting so the next call re-reads the persisted value. */
    public static void forgetForTest() {
        enabled = null;
    }

    /** Send a quest-guide command to the server, ignoring any failure. */
    static void send(mudclient game, String cmd) {
        // The null check sits outside the try, so a null game just does nothing.
        if (game != null) try {
            game.sendCommandString(cmd);
        } catch (Throwable ignored) {
        }
    }

    /** Settings-window checkbox label for the QuestGuide row. */
    public static String settingLabel() {
        return enabled() ? "@whi@Quest guide - @gre@on" : "@whi@Quest guide - @red@off";
    }

    // --- Journal view/track interaction ---

    /** Record which quest the journal is currently viewing. */
    public static void viewing(int quest) {
        viewing = quest;
    }

    public static int viewingQuest() {
        return viewing;
    }

    public static int trackedQuest() {
        return tracked;
    }

    /** Label of the journal's track button for the viewed quest. */
    public static String trackLabel() {
        // The viewing >= 0 test stops "Untrack" appearing when both ids are -1.
        return viewing >= 0 && viewing == tracked ? "Untrack" : "Track";
    }

    /**
     * Toggle the tracked quest from the journal: track the viewed quest if it is not tracked
     * (sending {@code qg track <id>} + updating the cache), else untrack.
     */
    public static void toggleTrack(mudclient game) {
        // Nothing is viewed, so there is no quest to track or untrack.
        if (viewing < 0) return;
        if (viewing == tracked) {
            send(game, "qg untrack");
            // The local cache changes at once, so trackLabel flips before the server replies with
            // its own 'T' line.
            tracked = -1;
        } else {
            send(game, "qg track " + viewing);
            tracked = viewing;
        }
    }

    /** Plain-text step lines for the journal body, if the panel belongs to this quest. */
    public static String[] journal(int quest) {
        Panel p = panel;
        // A missing panel and one for another quest both give the same single hint line.
        if (p == null || p.quest != quest) return new String[]{"Track this quest to be shown the next step."};
        String[] out = new String[p.lines.size()];
        for (int i = 0; i < out.length; i++) out[i] = plain(p.lines.get(i));
        return out;
    }

    /** Turn a state-prefixed step line into plain text. */
    static String plain(String line) {
        // The first character is a state marker, not text: '!' warning, '+' done, '-' to do, '>'
        // next hop; an unknown marker is dropped and only the rest of the line is kept.
        if (line.isEmpty()) return line;
        char kind = line.charAt(0);
        String text = line.substring(1);
        switch (kind) {
            case '!': return "! " + text;
            case '+': return "[x] " + text;
            case '-': return "[ ] " + text;
            case '>': return "> " + text;
            default: return text;
        }
    }

    /**
     * Colours are 0xRRGGBB; PANEL_W is the panel width in pixels and also sets the wrap width.
     */
    static final int TEXT = 0xFFFFFF, STAR = 0xFFD700, TITLE = 0xFFE119, WARN = 0xFF5050, BG = 0x0A0A14, EDGE = 0x3A3A4A, PANEL_W = 220, TODO = 0xE6194B, DONE = 0x7CDB5A, HOP = 0x5FD7FF;

    /**
     * Snapshot of one guide step: quest id, title, the state-prefixed step lines, and the dialogue
     * options the step wants.
     */
    static final class Panel {
        final int quest;
        final String title;
        final List<String> lines, options;

        Panel(int quest, String title, List<String> lines, List<String> options) {
            this.quest = quest;
            this.title = title;
            // Read-only copies of the lists passed in, so neither the hooks nor later staging can
            // change a published panel through these fields.
            this.lines = Collections.unmodifiableList(new ArrayList<String>(lines));
            this.options = Collections.unmodifiableList(new ArrayList<String>(options));
        }
    }

    /** Green if the option matches one the current step asks for, else {@code normal}. */
    public static int optionColour(String text, int normal) {
        if (text == null || !enabled()) return normal;
        Panel p = panel;
        if (p == null) return normal;
        String shown = clean(text);
        for (String option : p.options) {
            String label = clean(option);
            if (!label.isEmpty() && (shown.equalsIgnoreCase(label) || shown.toLowerCase().contains(label.toLowerCase()))) return GREEN;
        }
        return normal;
    }

    static String clean(String text) { return text.replaceAll("@...@", "").replace('|', '/').trim(); }

    /** One frame: login-edge bookkeeping plus panel drawing. */
    public static void frame(mudclient game) {
        // One catch covers both steps, so a failure in loginEdge also skips that frame's paint.
        try {
            loginEdge(game);
            paint(game);
        } catch (Throwable ignored) {
            // Presentation must never crash the client.
        }
    }

    /**
     * Frame-to-frame login state used by loginEdge to spot transitions into and out of the game.
     */
    private static boolean wasInGame;
    private static int sinceLogin;
    private static boolean sentState;

    private static void loginEdge(mudclient game) {
        boolean inGame = game != null && game.padInGame();
        // Rising edge (just logged in): restart the frame count and allow one state report again.
        if (inGame && !wasInGame) {
            sinceLogin = 0;
            sentState = false;
        }
        // Falling edge (just logged out): drop the server-sent guide state so the next session
        // starts empty.
        if (!inGame && wasInGame) clear();
        wasInGame = inGame;
        if (inGame && !sentState) {
            // Once, 60 frames after login: tell the server only if the guide is turned off.
            if (++sinceLogin > 60) {
                sentState = true;
                if (!enabled()) send(game, "qg off");
            }
        }
    }

    /** Y of the panel top: just below the built-in overlay HUD stack. */
    static int top(mudclient game) {
        // Starts at 130, adds 28 when the side-menu overlay is shown plus 14 per optional overlay
        // line, then returns 8 less; e.g. with all four extras on, 130 + 28 + 56 - 8 = 206.
        int topY = 130;
        try {
            if (Config.S_SIDE_MENU_TOGGLE && Config.C_SIDE_MENU_OVERLAY) {
                topY += 28;
                if (game.getLocalPlayer() != null && game.getLocalPlayer().isDev()) topY += 14;
                if (Config.C_TOTAL_NPC_KC) topY += 14;
                if (Config.C_RECENT_NPC_KC) topY += 14;
                if (Config.S_WANT_FATIGUE) topY += 14;
            }
        } catch (Throwable ignored) {
        }
        return topY - 8;
    }

    /** Pure drawing (state is maintained by {@link #loginEdge}). */
    private static void paint(mudclient game) {
        // Each of these early returns hides the HUD for the frame without touching any state.
        if (game == null || !game.padInGame() || !enabled()) return;
        if (game.padQuestGuideOpen()) return; // journal replaces the HUD while open
        if (GeWindow.isVisible()) return;
        Panel p = panel;
        if (p == null) return;
        MudClientGraphics g = game.getSurface();
        if (g == null) return;
        java.util.List<String[]> rows = new java.util.ArrayList<String[]>();
        for (String raw : p.lines) {
            // Splits each raw line into its state character and text; a one-character line gives
            // empty text.
            char kind = raw.isEmpty() ? ' ' : raw.charAt(0);
            String text = raw.length() > 1 ? raw.substring(1) : "";
            // Only the next-hop line gets the live tile distance, e.g. "Talk to the cook (7)".
            if (kind == '>') text += distanceText(game);
            // Tick and cross rows are indented further to leave room for their 7px box.
            int indent = kind == '+' || kind == '-' ? 22 : 12;
            List<String> wrapped = wrap(g, text, PANEL_W - indent);
            for (int wi = 0; wi < wrapped.size(); wi++) {
                // Wrapped continuation rows become 'p' (done) or 'q' (to do), so they keep the
                // colour and indent but draw no second box, and fit can tell items from their
                // extra rows.
                char k = wi > 0 && kind == '+' ? 'p' : wi > 0 && kind == '-' ? 'q' : kind;
                rows.add(new String[]{String.valueOf(k), wrapped.get(wi)});
            }
        }
        final int left = 4, y0 = top(game);
        // Row budget is the height left between the panel top and the bottom of the game view,
        // less fixed margins, divided by the 13px row height.
        fit(rows, (game.getGameHeight() - 34 - y0 - 22) / 13);
        // Height is 13px per row plus room for the title and padding, e.g. 5 rows give 65 + 22 =
        // 87px.
        int y1 = y0 + rows.size() * 13 + 18 + 4;
        g.drawBoxAlpha(left, y0, PANEL_W, y1 - y0, BG, 150);
        g.drawBoxBorder(left, PANEL_W, y0, y1 - y0, EDGE);
        g.drawString(p.title, left + 6, y0 + 14, TITLE, 1);
        // The first row's baseline sits 28px below the panel top, under the title.
        int y = y0 + 28;
        for (String[] row : rows) {
            char kind = row[0].charAt(0);
            int x = left + 6, color = TEXT;
            switch (kind) {
                case '+': g.drawBox(x, y - 8, 7, 7, DONE); color = DONE; x += 12; break;
                case 'p': color = DONE; x += 12; break;
                case '-': g.drawBoxBorder(x, 7, y - 8, 7, TODO); x += 12; break;
                case 'q': x += 12; break;
                // The arrow is drawn at the panel's right edge, level with the text row.
                case '>': color = HOP; arrow(game, g, left + PANEL_W - 10, y - 4); break;
                case '!': color = WARN; break;
                default: break;
            }
            g.drawString(row[1], x, y, color, 1);
            y += 13;
        }
    }

    /** Compact an over-budget panel: collapse done rows into a count, then trim to-do rows. */
    public static void fit(List<String[]> rows, int budget) {
        // Nothing to do with no room at all or when the rows already fit.
        if (budget <= 0 || rows.size() <= budget) return;
        int done = 0, pos = -1;
        // Walks from the end so removals don't shift indexes not yet visited; pos ends at the
        // smallest removed index, and done counts items ('+'), not wrapped rows ('p').
        for (int i = rows.size() - 1; i >= 0; i--) {
            char k = rows.get(i)[0].charAt(0);
            if (k == '+' || k == 'p') {
                if (k == '+') done++;
                pos = i;
                rows.remove(i);
            }
        }
        // One summary row takes the place of the first done item, e.g. rows ! + + - - - - with
        // budget 5 become ! "2 done" - - - -, six rows.
        if (done > 0) rows.add(Math.max(0, Math.min(pos, rows.size())), new String[]{"+", done + " done"});
        if (rows.size() <= budget) return;
        int shown = 0, more = 0, totalTodo = 0;
        for (String[] r : rows) {
            char k = r[0].charAt(0);
            if (k == '-' || k == 'q') totalTodo++;
        }
        // Keeps enough to-do rows to fit once a "+n more" row is added, at least one; for the six
        // rows above, 4 - (6 - 5 + 1) = 2 rows stay.
        int allowed = Math.max(1, totalTodo - (rows.size() - budget + 1));
        for (int i = 0; i < rows.size(); i++) {
            char k = rows.get(i)[0].charAt(0);
            if (k != '-' && k != 'q') continue;
            // The first allowed to-do rows are kept; later ones are removed, and i-- rechecks the
            // index that now holds the next row.
            if (shown++ < allowed) continue;
            // Only '-' rows count toward "more", so wrapped continuation rows don't inflate the
            // hidden-item count.
            if (k == '-') more++;
            rows.remove(i--);
        }
        if (more > 0) {
            int insert = 0;
            // Puts the "+n more" row after the last to-do or done-summary row, e.g. giving ! "2
            // done" - - "+2 more", exactly five rows.
            for (int i = 0; i < rows.size(); i++) {
                char k = rows.get(i)[0].charAt(0);
                if (k == '-' || k == 'q' || k == '+') insert = i + 1;
            }
            rows.add(insert, new String[]{" ", "+" + more + " more"});
        }
    }

    /** Greedy word-wrap to {@code maxWidth} pixels at font 1. */
    static List<String> wrap(GraphicsController g, String text, int maxWidth) {
        List<String> out = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        // Words are never split, so a single word wider than maxWidth still gets its own line;
        // empty text gives no lines.
        for (String word : text.split(" ")) {
            String trial = line.length() == 0 ? word : line + " " + word;
            // The width check is skipped for the first word of a line, so every line holds at
            // least one word.
            if (line.length() > 0 && g.stringWidth(1, trial) > maxWidth) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(trial);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /** Tile distance to the waypoint on the same plane, as " (n)", or empty. */
    static String distanceText(mudclient game) {
        if (wpX < 0) return "";
        // The player's absolute tile is the local position plus the loaded region's base.
        int px = game.getLocalPlayerX() + game.getMidRegionBaseX();
        int pz = game.getLocalPlayerZ() + game.getMidRegionBaseZ();
        // Dividing both z values by 944 must give the same result, e.g. 1000 and 1900 give 1 and
        // 2, so no distance is shown.
        if (pz / 944 != wpY / 944) return ""; // different plane
        // Chebyshev distance, counting a diagonal step as one tile; e.g. player 100,200 and
        // waypoint 103,195 give max(3, 5) = 5.
        int dist = Math.max(Math.abs(px - wpX), Math.abs(pz - wpY));
        // At 0 or 1 tiles no number is shown.
        return dist > 1 ? " (" + dist + ")" : "";
    }

    /** Small arrow centred at (x,y) pointing toward the waypoint on screen. */
    private static void arrow(mudclient game, GraphicsController g, int x, int y) {
        // A 6-unit vector from the centre, so the shaft runs 12px end to end.
        int[] d = screenVector(game, 6);
        if (d == null) return;
        line(g, x - d[0], y - d[1], x + d[0], y + d[1], HOP);
        // Angle of the shaft; the two head strokes go 4px back from the tip at ±0.6 radians around
        // it.
        double a = Math.atan2(d[1], d[0]);
        int ex = x + d[0], ey = y + d[1];
        int ax1 = ex - (int) Math.round(Math.cos(a - 0.6) * 4), ay1 = ey - (int) Math.round(Math.sin(a - 0.6) * 4);
        int ax2 = ex - (int) Math.round(Math.cos(a + 0.6) * 4), ay2 = ey - (int) Math.round(Math.sin(a + 0.6) * 4);
        line(g, ex, ey, ax1, ay1, HOP);
        line(g, ex, ey, ax2, ay2, HOP);
    }

    /** Vector of length {@code len} toward the waypoint, rotated by the camera. Null if no waypoint or no local player. */
    static int[] screenVector(mudclient game, int len) {
        if (wpX < 0) return null;
        ORSCharacter me = game.getLocalPlayer();
        if (me == null) return null;
        // Converts tiles to scene units of 128 per tile, with +64 aiming at the tile centre.
        int worldX = (wpX - game.getMidRegionBaseX()) * 128 + 64;
        int worldZ = (wpY - game.getMidRegionBaseZ()) * 128 + 64;
        double px = worldX - me.currentX, pz = worldZ - me.currentZ;
        // cameraRotation is 0..255 for a full turn.
        double rot = (game.cameraRotation & 0xFF) * Math.PI * 2.0 / 256.0;
        // Rotates the player-to-target offset into screen axes; the final y is negated because
        // screen y grows downward.
        double sin = -Math.sin(rot), cos = Math.cos(rot);
        double sx = px * cos + pz * sin;
        double sy = -(pz * cos - px * sin);
        double m = Math.sqrt(sx * sx + sy * sy);
        // Below one unit of length the direction is undefined, so no arrow is drawn.
        if (m < 1) return null; // target is essentially under the player
        // Normalises to length len, e.g. sx 300, sy -400 and len 6 give 3.6 and -4.8, rounded to 4
        // and -5.
        return new int[]{(int) Math.round(sx / m * len), (int) Math.round(sy / m * len)};
    }

    /** Bresenham line. */
    static void line(GraphicsController g, int x, int y, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x), sx = x < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y), sy = y < y1 ? 1 : -1;
        int err = dx + dy;
        // Stops after 400 pixels even if the end point is never reached.
        for (int guard = 0; guard < 400; guard++) {
            g.setPixel(x, y, color);
            // Both end points are plotted, because setPixel runs before the end test.
            if (x == x1 && y == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * Minimap waypoint marker: draws a star where the waypoint falls inside the minimap,
     * otherwise a triangle at the minimap edge pointing toward it. Only for waypoints on
     * the player's plane.
     */
    public static void minimap(mudclient game, int mapLeft, int mapTop, int mapW, int mapH, int zoom, int sin, int cos) {
        try {
            // Drawn only while a panel is shown, so a waypoint left over without a step shows
            // nothing.
            if (game == null || !enabled() || wpX < 0 || panel == null) return;
            ORSCharacter me = game.getLocalPlayer();
            if (me == null) return;
            int pvz = game.getLocalPlayerZ() + game.getMidRegionBaseZ();
            if (pvz / 944 != wpY / 944) return;
            int dwx = (wpX - game.getMidRegionBaseX()) * 128 + 64;
            int dwz = (wpY - game.getMidRegionBaseZ()) * 128 + 64;
            // Scales the scene-unit offset by zoom in a long so the product cannot overflow int;
            // the sin and cos rotation below is shifted right by 18 to get pixels.
            long dwx3 = (long) zoom * (dwx - me.currentX) * 3 / 2048;
            long dwz3 = (long) zoom * (dwz - me.currentZ) * 3 / 2048;
            int mdx = (int) ((cos * dwx3 + sin * dwz3) >> 18);
            int mdz = (int) ((cos * dwz3 - sin * dwx3) >> 18);
            int px = mapLeft + mapW / 2 + mdx;
            // Minimap z grows upward, so it is subtracted from the canvas y.
            int py = mapTop + mapH / 2 - mdz;
            MudClientGraphics g = game.getSurface();
            final int clip = 5, arrow = 6; // content inset; triangle length
            // Inside the map less a 5px inset: draw the star at the exact spot.
            if (px >= mapLeft + clip && px < mapLeft + mapW - clip && py >= mapTop + clip && py < mapTop + mapH - clip) {
                star(g, px, py);
                return;
            }
            // Off the visible map: pin a triangle at the edge. ux/uy: direction to the destination (canvas y flipped).
            double len = Math.sqrt((double) mdx * mdx + (double) mdz * mdz);
            if (len < 1) return;
            double ux = mdx / len, uy = -mdz / len;
            // Distance along the direction to the inset border on each axis; the nearer one wins,
            // so the tip stays inside, e.g. a 150px-wide map pointing straight right gives 75 - 5
            // - 2 = 68px from the centre.
            double tx = ux == 0 ? Double.MAX_VALUE : ((double) mapW / 2 - clip - 2) / Math.abs(ux);
            double ty = uy == 0 ? Double.MAX_VALUE : ((double) mapH / 2 - clip - 2) / Math.abs(uy);
            double t = Math.min(tx, ty);
            triangle(g, mapLeft + mapW / 2 + (int) Math.round(ux * t), mapTop + mapH / 2 + (int) Math.round(uy * t), ux, uy, arrow, STAR);
        } catch (Throwable ignored) {
        }
    }

    /** A small diamond star with a cross centred at (cx,cy). */
    static void star(GraphicsController g, int cx, int cy) {
        for (int r = 0; r <= 3; r++) {
            // Two stacked diamond halves, 7px wide at the middle rows and narrowing by 2px per row
            // to 1px.
            g.drawLineHoriz(cx - 3 + r, cy - r + 1, 7 - 2 * r, STAR);
            g.drawLineHoriz(cx - 3 + r, cy + r - 1, 7 - 2 * r, STAR);
        }
        // An 11px vertical and horizontal cross through the centre, reaching past the diamond.
        g.drawLineVert(cx, cy - 5, STAR, 11);
        g.drawLineHoriz(cx - 5, cy, 11, STAR);
        g.setPixel(cx, cy, 0x000000);            // centre dot
    }

    /** Filled triangle with its tip at (x,y), pointing along (ux,uy). */
    static void triangle(GraphicsController g, int x, int y, double ux, double uy, int len, int color) {
        // The base centre sits len back from the tip along the direction; (px, py) is the
        // perpendicular used to spread the base corners 0.6 × len to each side.
        double bx = x - len * ux, by = y - len * uy;
        double px = -uy, py = ux;
        int ax = (int) Math.round(len * px * 0.6 + bx), ay = (int) Math.round(len * py * 0.6 + by);
        int bx2 = (int) Math.round(bx - len * px * 0.6), by2 = (int) Math.round(by - len * py * 0.6);
        // Fills the triangle with 13 lines from the tip to evenly spaced points along the base.
        for (int s = 0; s <= 12; s++) {
            int fx = ax + (bx2 - ax) * s / 12, fy = ay + (by2 - ay) * s / 12;
            line(g, x, y, fx, fy, color);
        }
        line(g, ax, ay, bx2, by2, 0x000000);     // dark base line
    }

    /**
     * In-world waypoint marker: places a bobbing {@link #SPRITE_ID} sprite above the
     * waypoint tile, or above the tracked NPC when it is near the waypoint. Skips waypoints
     * on another plane or outside the loaded region. Returns 1 if a sprite was placed.
     * Never throws.
     */
    public static int scene(mudclient game, Scene scene, World world, int regionX, int regionY, ORSCharacter[] npcs) {
        try {
            if (game == null || scene == null || world == null) return 0;
            if (!enabled() || wpX < 0 || panel == null) return 0;
            int pz = game.getLocalPlayerZ() + regionY;
            if (pz / 944 != wpY / 944) return 0;
            // Tile to scene units relative to the region passed in, aiming at the tile centre.
            int wx = (wpX - regionX) * 128 + 64;
            int wz = (wpY - regionY) * 128 + 64;
            int lift = 160;
            // Follow the live NPC while it stays near the waypoint.
            if (wpKind == 'N' && npcs != null && wpRef >= 0 && wpRef < npcs.length && npcs[wpRef] != null) {
                ORSCharacter npc = npcs[wpRef];
                int mx = npc.currentX / 128 + regionX, mz = npc.currentZ / 128 + regionY;
                // The NPC is followed only while it stays within 16 tiles of the waypoint on both
                // axes; farther away the marker stays on the tile.
                if (Math.abs(mx - wpX) <= 16 && Math.abs(mz - wpY) <= 16) {
                    wx = npc.currentX;
                    wz = npc.currentZ;
                    // Raised higher above an NPC than above a bare tile (300 against 160), so it
                    // clears the model.
                    lift = 300;
                }
            }
            // Positions outside the 0 to 12287 scene-unit range are skipped.
            if (wx < 0 || wz < 0 || wx >= 12288 || wz >= 12288) return 0;
            // A ±14 unit bob along a sine of wall-clock time, one cycle about every 1.4 seconds.
            int bob = (int) (Math.sin(System.currentTimeMillis() / 220.0) * 14);
            // The ground height is negated and the lift and bob are subtracted on top, placing the
            // sprite above the terrain in the same sign convention.
            int elev = -world.getElevation(wx, wz) - lift - bob;
            scene.drawSprite(SPRITE_ID, wz, PICK_TAG, wx, elev, 96, 128, (byte) 109);
            return 1;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Draws the in-world marker sprite as a translucent gold downward triangle in the lower
     * half of its box. Returns true if {@code entityId} is the marker sprite.
     */
    public static boolean drawEntity(GraphicsController g, int entityId, int x, int y, int w, int h) {
        if (entityId != SPRITE_ID) return false;
        // Claims the id even when the box is too small to draw, so no other renderer handles the
        // marker.
        if (w < 3 || h < 3) return true;
        try {
            // The triangle fills the lower half of the box: it starts at the vertical middle and
            // narrows from the full width as it goes down.
            int cx = x + w / 2, top = y + h / 2, half = w / 2;
            for (int yy = 0; yy < h - (top - y); yy++) {
                // Half-width shrinks linearly but never below 1px, e.g. w 20 and h 20 give 10
                // rows, and row 5 is 2 × 5 = 10px wide.
                int rowHalf = Math.max(1, half - yy * half / Math.max(1, h - (top - y)));
                // The first, widest row uses a darker edge colour; every row is blended at
                // ARROW_ALPHA.
                g.drawBoxAlpha(cx - rowHalf, top + yy, rowHalf * 2, 1, yy == 0 ? 0x806000 : 0xFFD700, ARROW_ALPHA);
            }
        } catch (Throwable ignored) {
            // Cosmetic only; never break the frame.
        }
        return true;
    }
}
