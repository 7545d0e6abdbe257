/*
 * Draws and drives the Grand Exchange window from static state, once per frame. frame() tracks
 * entering and leaving the game, repeats the hello command until the server answers, and acts on
 * open and close requests that GeMarket raises. render() paints the header, then one page (market
 * list, item page, offer slots, offer detail, sell picker or history), then any modal box. Widgets
 * are drawn and hit-tested in the same pass: take() records each rectangle in a registry for the
 * gamepad and reports a mouse click or a pending pad press on it, so actions run while painting.
 * settleFocus() then pins the pad cursor to a registered rectangle, and the pad* methods act on
 * that registry between frames.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.ItemDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import orsc.graphics.two.GraphicsController;
import orsc.mudclient;

/**
 * The Grand Exchange window: its layout, its tabs, and the input that
 * drives them. The server keeps the books; this class draws what the
 * server said and sends what the player asked.
 */
public final class GeWindow {
  /**
   * Window size in pixels. originX centres W across the game width, the header takes the top 13
   * rows, and footer() draws its strip 13 pixels above the bottom of H.
   */
  public static final int W = 408, H = 250;
  static final int EDGE = 0x0F0F0F;
  static final int SLACK = 2;
  static final int BAND = 8;

  /**
   * Colours are 24-bit RGB values passed straight to the graphics calls; the BAR_ values pair fill
   * and track colours for the offer progress bars.
   */
  static final int RED = 0xFF4040;
  static final int GRN = 0x00FF00;
  static final int YEL = 0xFFFF00;
  static final int CYA = 0x00FFFF;
  static final int ORA = 0xFF8A1E;
  static final int HEAD = 0x6B8E23;
  static final int WHI = 0xFFFFFF;
  static final int DIM = 0xAFAFAF;
  static final int GREY = 0x989898;
  static final int SLAB = 0x1E1E1E;
  static final int TAB_OFF = 0xA0A0A0;
  static final int BAR_ABORT = 0x8F0000;
  static final int BAR_DONE = 0x009600;
  static final int BAR_PART = 0xD88020;
  static final int BAR_TRACK = 0x383127;

  /**
   * A market or history row is 33 pixels tall plus a one-pixel gap. ROWS of them fit the market
   * list, and one fewer fit when the new-buy banner takes the top row.
   */
  static final int ROW_H = 34;
  static final int ROWS = 5;
  /**
   * NPC ids for which isBanker answers true, and so the only NPCs that can show the exchange
   * option.
   */
  static final int[] BANKERS = {95, 224, 268, 540, 617};
  /**
   * Item id that slotsFooter and detail treat as coins when reading the owed map.
   */
  static final int COINS_ID = 10;
  /**
   * Font sizes passed to drawString; base() gives FL a 13-pixel baseline, size 0 a 10-pixel one,
   * and every other size 11.
   */
  static final int F = 1;
  static final int FL = 4;
  /**
   * Tag at the start of server messages; intercept() strips it and hands the rest to GeMarket.
   */
  public static final String PREFIX = "~~GE~~";
  public static final int PROTOCOL = 1;
  /**
   * Which scrollable list a registered widget belongs to, stored in reg[i][4]. padMove scrolls
   * that list when the focus reaches its edge; LIST_NONE marks widgets outside any list.
   */
  static final int LIST_NONE = -1, LIST_MARKET = 0, LIST_HISTORY = 1, LIST_PICK = 2;
  /**
   * Tab indices match the order of the header labels, and padTab cycles through them modulo 3.
   */
  public static final int TAB_MARKET = 0, TAB_OFFERS = 1, TAB_HISTORY = 2;
  /**
   * The first four modes double as indices into the item page's four mode tabs, so locked(i, p)
   * and the tab loop depend on this order.
   */
  public static final int MODE_NONE = -1, MODE_BUY = 0, MODE_SELL = 1, MODE_POST_BUY = 2, MODE_POST_SELL = 3;
  /**
   * Passed as the list argument to keep a widget out of the pad registry; register() returns early
   * for it, which is how the scrollbar arrows and track stay mouse-only.
   */
  static final int NO_FOCUS = -2;
  /**
   * Registry capacity. Widgets past it still draw and take mouse clicks, but the pad cannot reach
   * them.
   */
  static final int REG_MAX = 128;
  /**
   * Turns on the [ge-pad] console lines only when the JVM is started with the ge.log property set
   * to "1".
   */
  static final boolean LOG = "1".equals(System.getProperty("ge.log"));
  /**
   * Lets GeMarket.list and slotsFooter turn item ids into names through name(), which falls back
   * to "#" plus the id.
   */
  static final GeMarket.Names NAMES = GeWindow::name;

  /**
   * Set by frame() on an open request. Cleared by close(), by a close request, and on leaving the
   * game.
   */
  private static volatile boolean visible;
  /**
   * chatting is set by ':' when the search is empty and cleared by Enter or Escape; while it is
   * set, keys pass through to chat. padDriving is set by every pad call and cleared by any key or
   * mouse click; the yellow focus frame is drawn only while it is set.
   */
  static boolean chatting, padDriving;
  /**
   * The mouse click sampled at the start of paint. The first take() whose rectangle holds the
   * mouse consumes it, so one click fires at most one widget.
   */
  private static boolean clicked;
  /**
   * The y just below the header. Focus code treats widgets at or above it as header widgets.
   */
  static int contentTop;
  /**
   * itemId -1 shows the market list instead of an item page; mode -1 means no trade side is
   * chosen; lastModal is the modal value settleFocus last saw, and a change to it resets the box's
   * focus.
   */
  static int tab = 0, category, itemId = -1, mode = -1, lastModal;
  /** 0 = none, 1 = the amount box, 2 = the confirm box. */
  static int modal;
  /**
   * search holds at most 20 characters and amountText at most 10 digits; keyDown and amountType
   * enforce both limits.
   */
  static String search = "", amountText = "";
  /**
   * price and qty describe the trade being set up on the item page. detailId -1 means no offer
   * detail is open.
   */
  static long price, qty = 1L, detailId = -1L;
  /**
   * newBuy makes the market list a chooser for a new buy offer; picking shows the sell picker;
   * amountForPrice makes the amount box edit the price rather than the quantity; priceSet stops
   * itemPage from overwriting a price the player chose with defaultPrice.
   */
  static boolean newBuy, picking, amountForPrice, pressPending, priceSet;
  /**
   * Rectangle of the focused widget when padPress ran. take() fires only for a widget drawn with
   * exactly these four values.
   */
  static int pressX, pressY, pressW, pressH;
  /**
   * Each *Top is the index of the first visible row or level. The *MaxTop values are recomputed on
   * every paint so the pad's scrollList and padPage know the limits.
   */
  static int listTop, historyTop, pickTop, listMaxTop, historyMaxTop, pickMaxTop, askTop, bidTop;
  /**
   * Text and time of the last quantity-cap warning. trade() keeps showing it for 4 seconds.
   */
  static String capNoteText;
  static long capNoteAt;
  /**
   * Local footer message; note() shows it for 4 seconds, and only while no server note is newer
   * than 6 seconds.
   */
  static String localNote;
  static long localNoteAt;
  /**
   * Lines of the confirm box. A line starting with "!" is drawn in orange without the mark.
   * confirmCommand is sent when Yes is pressed.
   */
  static String[] confirmLines = new String[0];
  static String confirmCommand;

  /**
   * Counts rebuilds of the market list so tests can check the cache.
   */
  static int listBuilds;
  /**
   * The cached market list and the inputs it was built from. currentList compares these against
   * the current inputs.
   */
  static List<Integer> listCache;
  static Map<Integer, Integer> listCats;
  static Map<Integer, GeMarket.Summary> listMarket;
  static int listCategory = -1;
  static String listSearch;
  static boolean listNewBuy;

  /**
   * Whether the registry filled this frame belongs to a modal box. settleFocus compares it with
   * modal before touching focus.
   */
  static boolean regBox;
  /**
   * One row per registered widget: x, y, width, height, list id.
   */
  static final int[][] reg = new int[REG_MAX][5];
  static final String[] regLabel = new String[REG_MAX];
  /**
   * Copied from preferring when a widget registers. Pages set preferring around a single take or
   * button call to mark where a fresh pad focus should land.
   */
  static final boolean[] regPrefer = new boolean[REG_MAX];
  /**
   * Number of widgets registered this frame; paint resets it to zero before drawing.
   */
  static int regCount;
  static boolean preferring;
  /** Slot 0 is the page's focus, slot 1 the modal box's. */
  static final int[][] focus = new int[2][4];
  /**
   * Per slot: whether the focus is usable, the words the pad reads for it, and the list its widget
   * belongs to.
   */
  static final boolean[] focusValid = new boolean[2];
  static final String[] focusWords = new String[2];
  static final int[] focusList = {-1, -1};
  /** True while the focus was placed by the page rather than moved by the pad. */
  static final boolean[] focusAuto = new boolean[2];
  /** What the remembered focus was looking at; a different tab is a different place. */
  static String screen = "";

  private GeWindow() {}

  public static boolean isVisible() {return visible;}

  /**
   * Returns the window to a closed, market-tab state and clears GeMarket, so the next test starts
   * with no focus, cache or pending press.
   */
  public static void forgetForTest() {
    visible = false; tab = 0; category = 0; search = ""; itemId = -1; mode = -1; modal = 0;
    picking = false; detailId = -1; newBuy = false; chatting = false; listCache = null; regCount = 0;
    focusValid[0] = false; focusValid[1] = false;
    screen = ""; lastModal = 0; pressPending = false; padDriving = false; listTop = 0; listMaxTop = 0;
    GeMarket.reset();
  }

  /** Server messages tagged PREFIX belong to the window and never reach the chat. */
  public static boolean intercept(String msg) {
    // Messages without the tag are left for the chat.
    if (msg == null || !msg.startsWith(PREFIX)) return false;
    // Any Throwable from GeMarket.accept is swallowed, and the message still counts as handled, so
    // a malformed tagged line never reaches the chat.
    try {GeMarket.accept(msg.substring(PREFIX.length()));}
    catch (Throwable ignored) {}
    return true;
  }

  public static final String BANKER_OPTION = "@or1@Grand Exchange";
  public static final String COMMAND = "gex";

  /** The exchange option shows on bankers once the server has answered the hello. */
  public static boolean bankerOption(int npcId) {
    // Shown only after the server has acknowledged a hello in this session; frame() clears the
    // flag again on each login.
    return GeMarket.helloAcked && isBanker(npcId);
  }

  public static boolean isBanker(int npcId) {
    for (int banker : BANKERS) if (banker == npcId) return true;
    return false;
  }

  /**
   * Renames the two bank options with colour tags and leaves every other menu command unchanged.
   */
  public static String bankLabel(String command) {
    if ("Bank".equals(command)) return "@gre@My Bank";
    if ("Clan bank".equals(command)) return "@cya@Clan Bank";
    return command;
  }

  /**
   * Frames since entering the game, the frame of the last hello, and how many hellos have gone
   * out; frame() resets all three on each login.
   */
  private static int sinceLogin;
  private static int lastHi;
  private static int hiTries;
  private static boolean wasInGame;
  /** Frames between repeated hellos. */
  public static final int HI_EVERY = 40;
  /**
   * The earliest frame for the first hello, and the cap on the number of hellos per login.
   */
  public static final int HI_FRAMES = 1;
  public static final int HI_TRIES = 15;
  public static String helloCommand() {return COMMAND + " hi 1";}
  /** A hello is owed: not yet answered, tries left, and a full interval since the last one. */
  public static boolean hiDue(int frame, int last, boolean acked, int tries) {
    // While tries is 0 the interval check is skipped. Trace: the first hello goes out at frame 1,
    // the next at frame 41 (41 - 1 = 40), then 81, and so on, stopping after the fifteenth or once
    // acked turns true.
    return !acked && tries < HI_TRIES && frame >= HI_FRAMES && (tries == 0 || frame - last >= HI_EVERY);
  }

  /**
   * Runs every frame. The in and wasInGame pair detects the frames where the player enters or
   * leaves the game.
   */
  public static void frame(mudclient mc) {
    try {
      boolean in = mc != null && mc.padInGame();
      if (in && !wasInGame) {
        // A new session must ask again. hiTries is 0 here, so hiDue ignores lastHi for the first
        // hello.
        sinceLogin = 0; lastHi = -1073741824; hiTries = 0;
        GeMarket.helloAcked = false;
      }
      // Leaving the game hides the window and clears the market data it showed.
      if (!in && wasInGame) {
        visible = false; GeMarket.reset();
      }
      wasInGame = in;
      // sinceLogin is incremented before the check, so the first in-game frame counts as 1 and
      // meets HI_FRAMES.
      if (in && hiDue(++sinceLogin, lastHi, GeMarket.helloAcked, hiTries)) {
        lastHi = sinceLogin; hiTries++;
        mc.sendCommandString(helloCommand());
      }
      // GeMarket raises these flags; clearing them here makes each request act once.
      if (GeMarket.closeRequested) {
        GeMarket.closeRequested = false;
        visible = false;
      }
      if (GeMarket.openRequested) {
        GeMarket.openRequested = false;
        // Opening a hidden window starts on the market list. A request while the window is already
        // open keeps the current page.
        if (!visible) {
          tab = TAB_MARKET; itemId = -1; newBuy = false; picking = false;
          detailId = -1; modal = 0; listTop = 0; chatting = false; screen = "";
        }
        visible = true;
      }
    } catch (Throwable ignored) {}
  }

  public static void fromBanker(mudclient mc, int serverIndex) {
    // Sends "gex banker" followed by the server index of the banker.
    send(mc, "banker " + serverIndex);
  }

  static void send(mudclient mc, String command) {
    // Every command the window sends starts with COMMAND and a space; nothing is sent without a
    // client.
    if (mc != null) mc.sendCommandString(COMMAND + " " + command);
  }

  public static void close(mudclient mc) {
    // Closing also drops any open box and the chat mode, then tells the server.
    visible = false; modal = 0; chatting = false;
    if (mc != null) send(mc, "close");
  }

  /** Returns true when the key was eaten by the window. */
  public static boolean keyDown(mudclient mc, int key) {
    boolean stockBox = false;
    // A failure while asking about the stock box counts as the box being closed.
    try {stockBox = mc != null && mc.geStockBoxOpen();} catch (Throwable ignored) {}
    return keyDown(mc, key, stockBox);
  }

  /** Keys go to the window unless the stock box is open or the player is typing in chat. */
  public static boolean keyDown(mudclient mc, int key, boolean stockBox) {
    // Returning false lets the client handle the key. The key codes used below are 8 backspace, 10
    // and 13 enter, 27 escape, and 58 ':'.
    if (!visible || stockBox) return false;
    // Any key means the keyboard is driving, so the pad cursor frame is hidden.
    padDriving = false;
    if (chatting) {
      // the chat box handles the key itself; the window only notes when chatting stops
      if (key == 10 || key == 13 || key == 27) chatting = false;
      return false;
    }
    // The amount box accepts only digits and keeps every key from the page, whatever it is.
    if (modal == 1) {
      if (key == 27) {modal = 0;}
      else if (key == 8) {amountText = amountText.isEmpty() ? "" : amountText.substring(0, amountText.length() - 1);}
      else if (key == 10 || key == 13) {amountOk();}
      else if (key >= '0' && key <= '9' && amountText.length() < 10) amountText += (char) key;
      return true;
    }
    // The confirm box keeps every key from the page. Escape dismisses it; only its Yes button
    // sends the command.
    if (modal == 2) {
      if (key == 27) modal = 0;
      return true;
    }
    // Escape clears a non-empty search first, and closes the window only when the search is
    // already empty.
    if (key == 27) {
      if (!search.isEmpty()) {search = ""; listTop = 0;} else close(mc);
      return true;
    }
    // ':' with an empty search starts chat and lets the key through; with text in the search it is
    // swallowed.
    if (key == 58 && search.isEmpty()) {chatting = true; return false;}
    if (key == 58) return true;
    // On the market tab printable keys go to the search, even from an item page, because
    // searchType then returns to the list. Other tabs swallow every key.
    if (tab == TAB_MARKET) {
      if (key == 8) {searchDelete(); return true;}
      if (key >= 32 && key < 127) searchType(mc, (char) key);
      return true;
    }
    return true;
  }

  public static void searchType(mudclient mc, char c) {
    // ':' never enters a search because it starts chat. Typing resets the category to 0 and
    // scrolls the list back to the top.
    if (search.length() < 20 && c != ':') {search += c; category = 0; listTop = 0;
      // typing a search leaves the item page for the market list
      if (itemId >= 0) {itemId = -1; send(mc, "market");}
    }
  }

  public static void searchDelete() {
    // Shortening the search also scrolls the list to its top, since the matching rows change.
    if (!search.isEmpty()) {search = search.substring(0, search.length() - 1); listTop = 0;}
  }

  public static String searchText() {return search;}

  public static void scroll(int dir) {
    if (!visible || modal != 0) return;
    // On an item page both books move together; book() clamps each to its own range when it draws.
    // On the offers tab the wheel moves only the sell picker.
    if (tab == TAB_MARKET && itemId < 0) listTop = Math.max(0, listTop + dir);
    else if (tab == TAB_MARKET) {askTop = Math.max(0, askTop + dir); bidTop = Math.max(0, bidTop + dir);}
    else if (tab == TAB_HISTORY) historyTop = Math.max(0, historyTop + dir);
    else if (picking) pickTop = Math.max(0, pickTop + dir);
  }

  /** Baseline offset of each font from the top of its line. */
  static int base(int size) {return size == FL ? 13 : size == 0 ? 10 : 11;}

  static void text(GraphicsController g, String s, int x, int yTop, int col, int size) {
    // Callers pass the top of the line; base() converts it to the baseline drawString expects.
    g.drawString(s, x, yTop + base(size), col, size);
  }

  static void ctext(GraphicsController g, String s, int cx, int yTop, int col, int size) {
    // Centres on cx using the measured width in the same font.
    text(g, s, cx - g.stringWidth(size, s) / 2, yTop, col, size);
  }

  static void rtext(GraphicsController g, String s, int right, int yTop, int col, int size) {
    // Right-aligns so the text ends at the given x.
    text(g, s, right - g.stringWidth(size, s), yTop, col, size);
  }

  /** Translucent box behind text. */
  static void slab(GraphicsController g, int x, int y, int w, int h, int col, int alpha) {
    // over() counts both edges, so a rectangle of width w covers w + 1 pixels; the box and the
    // borders are drawn one pixel larger to match.
    g.drawBoxAlpha(x, y, w + 1, h + 1, col, alpha);
  }

  static boolean over(mudclient mc, int x, int y, int w, int h) {
    int mx = mc.getMouseX(), my = mc.getMouseY();
    // The test includes both edges. For example, x 10 and w 48 match mouse x from 10 through 58.
    return mx >= x && mx <= x + w && my >= y && my <= y + h;
  }

  static boolean take(mudclient mc, int x, int y, int w, int h) {
    return take(mc, x, y, w, h, null, LIST_NONE);
  }

  /** Registers the widget for the pad, then reports a pad press or a mouse click on it. */
  static boolean take(mudclient mc, int x, int y, int w, int h, String padLabel, int list) {
    // Registration comes first, so the pad can reach the widget whether or not it fires this
    // frame.
    register(x, y, w, h, padLabel, list);
    // A pad press is matched by identical geometry, not by label, and the first widget that
    // matches consumes it.
    if (pressPending && pressX == x && pressY == y && pressW == w && pressH == h) {
      pressPending = false;
      if (LOG) System.out.println("[ge-pad] t=" + System.currentTimeMillis() + " clicked "
        + (padLabel == null ? "?" : padLabel) + " at " + x + "," + y);
      return true;
    }
    // A mouse hit consumes both the local flag and the client's click, so no later widget and no
    // game action sees it.
    if (clicked && over(mc, x, y, w, h)) {
      clicked = false;
      mc.setMouseClick(0);
      return true;
    }
    return false;
  }

  /** `padLabel` is the name the pad reads out for the button. */
  static boolean button(mudclient mc, GraphicsController g, int x, int y, int w, int h,
                        String label, String kind, int textCol, String padLabel) {
    // The kind picks fill and alpha. "locked" draws grey text and never fires.
    int fill, border = EDGE, alpha;
    switch (kind) {
      case "go":   fill = 0x145F14; alpha = 235; break;
      case "red":  fill = 0x781414; alpha = 230; break;
      case "locked": fill = 0x2D2D2D; alpha = 140; break;
      default:     fill = 0x333333; alpha = 210; break;
    }
    // The hover highlight is off while any box is open, so the page under a box never looks
    // clickable.
    boolean lit = !"locked".equals(kind) && modal == 0 && over(mc, x, y, w, h);
    slab(g, x, y, w, h, lit ? 0x4A4A4A : fill, alpha);
    g.drawBoxBorder(x, w + 1, y, h + 1, border);
    ctext(g, label, x + w / 2, y + (h - 12) / 2, "locked".equals(kind) ? 0x787878 : textCol, F);
    // The widget registers only when it is not locked and no box is open, because take() is never
    // reached otherwise.
    return !"locked".equals(kind) && modal == 0 && take(mc, x, y, w, h, padLabel, LIST_NONE);
  }

  static boolean button(mudclient mc, GraphicsController g, int x, int y, int w, int h,
                        String label, String kind, int textCol) {
    return button(mc, g, x, y, w, h, label, kind, textCol, label);
  }

  static boolean tabButton(mudclient mc, GraphicsController g, int x, int y, int w, String label,
                           boolean on, boolean locked, boolean premium) {
    // Unlike button(), a tab still fires when locked; the item page decides what a locked press
    // does.
    slab(g, x, y, w, 15, on ? 0x191919 : 0x373737, on ? 230 : 200);
    g.drawBoxBorder(x, w + 1, y, 16, EDGE);
    // Colour order: the active tab is yellow, then a locked tab is grey, then a posting tab is
    // orange when posting is allowed.
    int col = on ? YEL : locked ? 0x787878 : premium ? ORA : 0xD2D2D2;
    ctext(g, on ? "[" + label + "]" : label, x + w / 2, y + 1, col, F);
    return modal == 0 && take(mc, x, y, w, 15, label, LIST_NONE);
  }

  static ItemDef def(int id) {
    // Any failure to find the definition becomes null; callers then draw no sprite or use the
    // fallback name.
    try {return EntityHandler.getItemDef(id);} catch (Throwable t) {return null;}
  }

  static String name(int id) {
    ItemDef d = def(id);
    // Unknown or unnamed items show as "#" plus the id.
    return d == null || d.getName() == null ? "#" + id : d.getName();
  }

  static String title(int id) {
    String n = name(id);
    // Capitalises only the first character; an empty name stays empty.
    return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
  }

  /** One item cell: patch, sprite, count. */
  static void cell(GraphicsController g, int x, int y, int id, String count, boolean hover, boolean oos) {
    // A hovered cell is tinted red and more opaque.
    slab(g, x, y, 48, 33, hover ? 0xFF0000 : 0xD0D0D0, hover ? 160 : 120);
    g.drawBoxBorder(x, 49, y, 34, 0);
    ItemDef d = def(id);
    if (d != null) try {
      g.drawSpriteClipping(g.spriteSelect(d), x + 1, y + 1, 48, 32,
        d.getPictureMask(), 0, d.getBlueMask(), false, 0, 1);
    } catch (Throwable ignored) {}
    // Items that cannot be chosen get a dark veil and a dimmer count.
    if (oos) slab(g, x + 1, y + 1, 46, 31, 0x303030, 170);
    if (count != null) text(g, count, x + 2, y + 1, oos ? 0x5A8C5A : GRN, 1);
  }

  /** The client's own scrollbar look: arrows at both ends and a thumb sized to what is shown. */
  static void scrollbar(GraphicsController g, int x, int y, int h, int top, int rows, int total) {
    // Arrow boxes of 13 pixels sit at both ends, and the track fills the h - 27 pixels between
    // them.
    g.drawBoxBorder(x, 12, y, h, 0);
    g.drawVerticalGradient(x + 1, y + 14, 11, h - 27, 0x0E0E3E, 0x7272B0);
    g.drawLineHoriz(x, y + 13, 12, 0);
    g.drawLineHoriz(x, y + h - 13, 12, 0);
    g.drawBox(x + 1, y + 1, 11, 12, 0x6081B8);
    g.drawBox(x + 1, y + h - 12, 11, 12, 0x6081B8);
    for (int i = 0; i < 4; i++) {
      g.drawLineHoriz(x + 6 - i, y + 4 + i, i * 2 + 1, WHI);
      g.drawLineHoriz(x + 6 - i, y + h - 5 - i, i * 2 + 1, WHI);
    }
    int track = h - 27;
    // The thumb fills the track when everything fits, and is otherwise proportional with a 6-pixel
    // minimum. Trace: h 186 gives a track of 159; with 5 rows of 20 the thumb is 159 * 5 / 20 =
    // 39.
    int size = total <= rows ? track : Math.max(6, track * rows / Math.max(1, total));
    // top is capped at total - rows before scaling. Trace: with 20 rows, 5 shown and top 15, pos =
    // (159 - 39) * 15 / 15 = 120, the bottom of the track.
    int pos = total <= rows ? 0 : (track - size) * Math.min(top, total - rows) / Math.max(1, total - rows);
    g.drawBox(x + 3, y + 14 + pos, 7, size, 0x6081B8);
    g.drawLineVert(x + 2, y + 14 + pos, 0xC8D0E8, size);
    g.drawLineVert(x + 10, y + 14 + pos, 0x355F73, size);
  }

  /** -1 or 1 for the arrows, -5 or 5 for a click on the track, 0 for none. */
  static int scrollClick(mudclient mc, int x, int y, int h) {
    // Arrows step one row and are kept out of the pad registry through NO_FOCUS.
    if (take(mc, x, y, 12, 13, null, NO_FOCUS)) return -1;
    if (take(mc, x, y + h - 13, 12, 13, null, NO_FOCUS)) return 1;
    // A track click pages by 5 toward the side of the middle the mouse is on.
    if (over(mc, x, y + 14, 12, h - 28) && clicked) {
      boolean up = mc.getMouseY() < y + h / 2;
      // Called only to consume the click so no other widget also reacts to it.
      take(mc, x, y + 14, 12, h - 28, null, NO_FOCUS);
      return up ? -5 : 5;
    }
    return 0;
  }

  /** Progress bar; frac is 0..1. */
  static void bar(GraphicsController g, int x, int y, int w, double frac, int col, int track) {
    // A 7-pixel frame with a 5-pixel track inside. The fill is clamped to the inner width and is
    // at least 1 pixel once frac is above zero; for example, frac 0.5 over w 90 fills 44 pixels.
    g.drawBox(x, y, w + 1, 7, 0);
    g.drawBox(x + 1, y + 1, w - 1, 5, track);
    if (frac > 0) g.drawBox(x + 1, y + 1, Math.max(1, (int) ((w - 2) * Math.min(1.0, frac))), 5, col);
  }

  /** A recent server note, else a recent local one. */
  static String note() {
    // A server note shown within the last 6 seconds takes priority over a local note shown within
    // the last 4.
    String n = GeMarket.note;
    if (n != null && System.currentTimeMillis() - GeMarket.noteAt < 6000) return n;
    if (localNote != null && System.currentTimeMillis() - localNoteAt < 4000) return localNote;
    return null;
  }

  static void footer(GraphicsController g, int x0, int y0, String fallback, int col) {
    // y0 is the window origin; pages pass their body top minus 13 to supply it. A current note
    // replaces the fallback and turns it red.
    int y = y0 + H - 13;
    slab(g, x0 + 1, y, 406, 12, 0x141414, 235);
    String n = note();
    text(g, n != null ? n : fallback, x0 + 6, y - 1, n != null ? RED : col, F);
  }

  /**
   * Centres the window horizontally.
   */
  static int originX(mudclient mc) {return (mc.getGameWidth() - W) / 2;}

  static int originY(mudclient mc) {
    // A quarter of the spare height, held between 0 and 22. For example, a game height of 346
    // gives (346 - 250) / 4 = 24, which becomes 22.
    return Math.max(0, Math.min(22, (mc.getGameHeight() - H) / 4));
  }

  public static void render(mudclient mc) {
    try {paint(mc);}
    catch (Throwable ignored) {}
  }

  private static void paint(mudclient mc) {
    // Each paint runs header, page, box, focus, then click cleanup; render() swallows any failure
    // so the game frame still completes.
    GraphicsController g = mc.getSurface();
    int x0 = originX(mc), y0 = originY(mc);
    // Only a mouse click value of 1 counts as a press here.
    clicked = mc.getMouseClick() == 1;
    if (clicked) padDriving = false;
    // The registry is rebuilt from scratch each frame from the widgets actually drawn.
    regCount = 0; regBox = false;
    contentTop = y0 + 13;
    // Sampled before drawing, because the page may change modal while it draws.
    boolean insideWindow = over(mc, x0, y0, W, H);
    // while a box is open the page under it must not take the click
    boolean covered = clicked && modal != 0;
    // Kept so the box drawn after the page still receives the click that was withheld from the
    // page.
    boolean clickedForReal = clicked;
    if (covered) clicked = false;
    header(mc, g, x0, y0);
    int bodyTop = y0 + 13;
    if (tab == TAB_MARKET && itemId < 0) market(mc, g, x0, bodyTop);
    else if (tab == TAB_MARKET) itemPage(mc, g, x0, bodyTop);
    else if (tab == TAB_OFFERS && picking) picker(mc, g, x0, bodyTop);
    else if (tab == TAB_OFFERS && detailId >= 0) detail(mc, g, x0, bodyTop);
    else if (tab == TAB_OFFERS) slots(mc, g, x0, bodyTop);
    else history(mc, g, x0, bodyTop);
    // Restores the click for the box's own buttons.
    if (covered) clicked = clickedForReal;
    // With a box open the page's registrations are thrown away, so the pad moves only among the
    // box's widgets.
    if (modal != 0) {regCount = 0; regBox = true;}
    if (modal == 1) amountBox(mc, g);
    else if (modal == 2) confirmBox(mc, g);
    // Runs after all widgets are registered, so focus is checked against this frame's layout.
    settleFocus();
    // A press whose widget was not drawn this frame is dropped rather than kept for later.
    pressPending = false;
    // the pad's cursor: a yellow frame around the focused widget
    if (padDriving && focusValid[slot()] && modal != 1) {
      int[] r = focus[slot()];
      g.drawBoxBorder(r[0] - 1, r[2] + 3, r[1] - 1, r[3] + 3, YEL);
      g.drawBoxBorder(r[0] - 2, r[2] + 5, r[1] - 2, r[3] + 5, 0);
    }
    // a click on the window must not also walk the player
    if ((insideWindow || modal != 0) && mc.getMouseClick() != 0) mc.setMouseClick(0);
    // Any click not consumed this frame is cleared so it cannot fire in the next paint.
    clicked = false;
  }

  static void header(mudclient mc, GraphicsController g, int x, int y) {
    // Header layout: tab labels follow the title, each as wide as its text, with 10 pixels between
    // them.
    g.drawBox(x, y, W + 1, 13, 0);
    text(g, "Grand Exchange", x + 4, y, WHI, F);
    int cx = x + 4 + g.stringWidth(F, "Grand Exchange") + 14;
    String[] names = {"Market", "My offers", "History"};
    for (int i = 0; i < names.length; i++) {
      String label = tab == i ? "[" + names[i] + "]" : names[i];
      int w = g.stringWidth(F, label);
      boolean lit = modal == 0 && over(mc, cx, y, w, 12);
      text(g, label, cx, y, tab == i ? YEL : lit ? WHI : TAB_OFF, F);
      // A tab pressed while already on it runs openTab again, which repeats that tab's server
      // request.
      if (modal == 0 && take(mc, cx, y, w, 12, names[i], LIST_NONE)) openTab(mc, i);
      cx += w + 10;
    }
    int clw = g.stringWidth(F, "Close window");
    text(g, "Close window", x + W - clw - 4, y,
      modal == 0 && over(mc, x + W - clw - 4, y, clw, 12) ? RED : WHI, F);
    if (modal == 0 && take(mc, x + W - clw - 4, y, clw, 12, "Close", LIST_NONE)) close(mc);
    // Translucent body behind every page.
    slab(g, x, y + 13, W, H - 13, GREY, 160);
  }

  public static int listBuildsForTest() {return listBuilds;}

  public static List<Integer> currentListForTest() {return currentList();}

  static void openTab(mudclient mc, int wanted) {
    // Switching tabs always leaves the sell picker and the offer detail.
    tab = wanted; picking = false; detailId = -1;
    // The offers and history tabs ask the server for fresh data each time; history also scrolls
    // back to the top.
    if (wanted == TAB_MARKET) newBuy = false;
    else if (wanted == TAB_OFFERS) send(mc, "offers");
    else {historyTop = 0; send(mc, "history");}
  }

  /** The market list, rebuilt only when its inputs change. */
  static List<Integer> currentList() {
    Map<Integer, Integer> cats = GeMarket.categories;
    Map<Integer, GeMarket.Summary> market = GeMarket.market;
    // The maps are compared by reference, so a rebuild follows only when GeMarket swaps in a new
    // map object, not when an existing one changes in place. The category, the search text and
    // newBuy are compared by value.
    if (listCache == null || cats != listCats || market != listMarket || category != listCategory
        || !search.equals(listSearch) || newBuy != listNewBuy) {
      listCache = GeMarket.list(cats, market, category, search, NAMES, !newBuy);
      listCats = cats;
      listMarket = market;
      listCategory = category;
      listSearch = search;
      listNewBuy = newBuy;
      // The inputs are stored so the next call can compare against them.
      listBuilds++;
    }
    return listCache;
  }

  // -- market -----------------------------------------------------------------

  static void market(mudclient mc, GraphicsController g, int x, int y) {
    // The list, the category column, the scrollbar and the footer all read the same currentList()
    // result this frame.
    text(g, "Search:", x + 6, y + 4, WHI, F);
    slab(g, x + 60, y + 3, 170, 14, 0x181818, 255);
    text(g, search + "*", x + 64, y + 4, WHI, F);
    text(g, "Coins in bank: ", x + 246, y + 4, WHI, F);
    text(g, GeMarket.gp(GeMarket.coins), x + 246 + g.stringWidth(F, "Coins in bank: "), y + 4, GRN, F);
    for (int k = 0; k < GeMarket.CATEGORIES.length; k++) {
      // While a search is typed, category 0 is highlighted, because searchType has reset the
      // category to 0.
      boolean on = search.isEmpty() ? k == category : k == 0;
      int ry = y + 22 + k * 17;
      boolean lit = modal == 0 && over(mc, x + 4, ry, 72, 15);
      slab(g, x + 4, ry, 72, 15, on ? 0x191919 : lit ? 0x4A4A4A : 0x373737, on ? 235 : 200);
      g.drawBoxBorder(x + 4, 73, ry, 16, EDGE);
      String label = on ? "[" + GeMarket.CATEGORIES[k] + "]" : GeMarket.CATEGORIES[k];
      // Category labels wider than 68 pixels drop to font 0 and move down one pixel.
      int size = g.stringWidth(F, label) > 68 ? 0 : F;
      text(g, label, x + 7, ry + 1 + (size == 0 ? 1 : 0), on ? YEL : 0xD7D7D7, size);
      // Choosing a category clears the search and scrolls to the top.
      if (take(mc, x + 4, ry, 72, 15, GeMarket.CATEGORIES[k], LIST_NONE)) {category = k; search = ""; listTop = 0;}
    }
    int lx = x + 80;
    slab(g, lx, y + 22, 312, 13, HEAD, 235);
    text(g, "Item", lx + 4, y + 22, WHI, F);
    text(g, "Lowest ask", lx + 150, y + 22, WHI, F);
    text(g, "Highest bid", lx + 234, y + 22, WHI, F);
    List<Integer> ids = currentList();
    int ry = y + 38, rows = ROWS;
    // The new-buy banner takes the first row slot, leaving 4 rows.
    if (newBuy) {
      slab(g, lx, ry, 312, 14, 0x3C1E00, 235);
      text(g, "Choose an item to buy.", lx + 4, ry, ORA, F);
      ry += 16; rows = 4;
    }
    // Clamps the scroll to the list. For example, 12 items with 5 rows allow tops 0 through 7, and
    // an empty list forces 0.
    listTop = Math.max(0, Math.min(listTop, Math.max(0, ids.size() - rows)));
    Map<Integer, GeMarket.Summary> sums = GeMarket.market;
    for (int k = 0; k < rows && listTop + k < ids.size(); k++) {
      int id = ids.get(listTop + k);
      boolean lit = modal == 0 && over(mc, lx, ry, 312, 33);
      slab(g, lx, ry, 312, 33, lit ? 0x980000 : 0x282828, lit ? 210 : 150);
      cell(g, lx + 1, ry, id, null, false, false);
      text(g, fit(g, title(id), 96), lx + 52, ry + 10, WHI, F);
      GeMarket.Summary s = sums.get(id);
      if (s != null && s.ask > 0) {
        text(g, GeMarket.gp(s.ask) + " gp", lx + 150, ry + 3, WHI, F);
        text(g, GeMarket.gp(s.askQty) + " for sale", lx + 150, ry + 17, GRN, F);
      } else text(g, "-", lx + 150, ry + 10, DIM, F);
      if (s != null && s.bid > 0) {
        text(g, GeMarket.gp(s.bid) + " gp", lx + 234, ry + 3, WHI, F);
        text(g, GeMarket.gp(s.bidQty) + " in bids", lx + 234, ry + 17, CYA, F);
      } else text(g, "-", lx + 234, ry + 10, DIM, F);
      // The pad's fresh focus lands on the first visible row.
      preferring = k == 0;
      boolean row = take(mc, lx, ry, 312, 33, newBuy ? "Choose" : "Open", LIST_MARKET);
      preferring = false;
      // In new-buy mode a row opens the item already set to post a buy offer; otherwise the item
      // page picks its own mode.
      if (row) openItem(mc, id, newBuy ? MODE_POST_BUY : MODE_NONE);
      ry += ROW_H;
    }
    // The scrollbar sits to the right of the rows; its height, 186, spans the header row and five
    // rows.
    scrollbar(g, x + 394, y + 22, 186, listTop, rows, ids.size());
    // Stored for scrollList and padPage, which run between frames.
    listMaxTop = Math.max(0, ids.size() - rows);
    // Arrow and track clicks move the scroll, clamped at 0 here and at the maximum on the next
    // paint.
    listTop = Math.max(0, listTop + scrollClick(mc, x + 394, y + 22, 186));
    String foot;
    if (newBuy) foot = "New buy offer.";
    else if (!search.isEmpty()) {
      if (ids.isEmpty()) foot = "Nothing listed matches \"" + search + "\".";
      else if (ids.size() == 1) foot = "1 item matches \"" + search + "\".";
      else foot = ids.size() + " items match \"" + search + "\".";
    } else if (ids.isEmpty()) foot = "Nothing listed yet.";
    else foot = ids.size() + (ids.size() == 1 ? " item listed." : " items listed.");
    // Pages receive y as the body top, so y - 13 hands footer() the window origin.
    footer(g, x, y - 13, foot, WHI);
  }

  static void openItem(mudclient mc, int id, int mode) {
    // Opening an item always switches to the market tab.
    tab = TAB_MARKET; itemId = id; GeWindow.mode = mode;
    // Each item starts at quantity 1 with its default price and the top of both books; the server
    // is asked for the page.
    qty = 1; priceSet = false; askTop = 0; bidTop = 0;
    send(mc, "item " + id);
  }

  /** The page the server sent, if it is for this item. */
  static GeMarket.Page pageFor(int id) {
    GeMarket.Page p = GeMarket.page;
    return p != null && p.id == id ? p : null;
  }

  /** The side with prices, else none. */
  static int defaultMode(GeMarket.Page p) {
    // Buy now wins when there are asks; Sell now is used only when there are bids and no asks.
    if (GeMarket.depth(p.asks) > 0) return MODE_BUY;
    if (GeMarket.depth(p.bids) > 0) return MODE_SELL;
    return MODE_NONE;
  }

  /** Trading needs the other side's book; posting needs a subscription. */
  static boolean locked(int mode, GeMarket.Page p) {
    switch (mode) {
      // Buy now needs asks to take and Sell now needs bids; both posting modes depend only on
      // mayPost.
      case MODE_BUY: return GeMarket.depth(p.asks) == 0;
      case MODE_SELL: return GeMarket.depth(p.bids) == 0;
      default: return !GeMarket.mayPost;
    }
  }

  /** Last trade price, else the shop value, at least 1. */
  static long defaultPrice(GeMarket.Page p) {
    // For example, last 0 and shop 0 give 1, and last 250 gives 250 whatever the shop value is.
    return Math.max(1, p.last > 0 ? p.last : p.shop);
  }

  /** The page for one item: the books, the numbers, the mode buttons. */
  static void itemPage(mudclient mc, GraphicsController g, int x, int y) {
    boolean back = modal == 0 && over(mc, x + 4, y + 1, 64, 13);
    text(g, "< Market", x + 6, y + 2, back ? YEL : WHI, F);
    // Going back returns at once, so nothing else of this page is drawn or clicked this frame.
    if (take(mc, x + 4, y + 1, 64, 13, "Back", LIST_NONE)) {itemId = -1; send(mc, "market"); return;}
    GeMarket.Page p = pageFor(itemId);
    cell(g, x + 6, y + 17, itemId, null,
      false, false);
    text(g, title(itemId), x + 60, y + 15, YEL, FL);
    // Until the server's page arrives, only the item's picture and name are shown.
    if (p == null) {footer(g, x, y - 13, "Asking the Grand Exchange...", WHI); return;}
    // A mode is chosen once per page when none is set; a new buy keeps its posting mode.
    if (mode == MODE_NONE && !newBuy) {
      mode = defaultMode(p);
      // The sell quantity starts at the larger of banked and carried, limited by the cap and at
      // least 1. For example, 50 banked, 10 carried and a cap of 30 give 30.
      if (mode == MODE_SELL) qty = Math.max(1, Math.min(Math.max(p.inBank, p.carried), Math.max(1, GeMarket.cap(MODE_SELL, p, 0))));
    }
    // a trade side whose book emptied falls back to the default; posting modes stay
    if (mode >= 0 && locked(mode, p) && mode < MODE_POST_BUY) mode = defaultMode(p);
    // Re-derived every frame until the player sets a price, so a newer last-trade value shows
    // through.
    if (!priceSet) price = defaultPrice(p);

    String fact;
    // The fact line prefers the last trade price and otherwise shows the shop value.
    if (p.last > 0) fact = "Last traded at " + GeMarket.gp(p.last) + " coins each. In your bank: " + GeMarket.gp(p.inBank);
    else fact = "Never traded. Shop value " + GeMarket.gp(p.shop) + " coins. In your bank: " + GeMarket.gp(p.inBank);
    if (p.carried > 0) {
      fact += " (" + GeMarket.gp(p.carried) + " carried)";
      // Shown only when the player carries some of the item; the pad hears the full count and the
      // button shows the short form.
      if (button(mc, g, x + 330, y + 15, 72, 16, "Deposit " + GeMarket.shortNum(p.carried), "normal", WHI,
                 "Deposit " + GeMarket.gp(p.carried))) send(mc, "deposit " + itemId);
    }
    text(g, fact, x + 60, y + 34, WHI, F);

    // The asks draw on the left and the bids on the right; each keeps its own scroll.
    book(mc, g, x + 4, y, "Sellers ask (lowest first)", GRN, p.asks, "Nobody is selling.", true);
    book(mc, g, x + 206, y, "Buyers bid (highest first)", CYA, p.bids, "Nobody is buying.", false);

    String[] tabs = {"Buy now", "Sell now", "Post buy offer", "Post sell offer"};
    int[] tw = {88, 88, 108, 108};
    int ty = y + 128, x2 = x + 4;
    // Tab index i is the mode it selects.
    for (int i = 0; i < tabs.length; i++) {
      // Locked state is computed per tab from the page, so tabs unlock as soon as the books
      // change.
      boolean lock = locked(i, p);
      // the pad starts on the current mode; without one, on Buy now
      preferring = GeWindow.mode == i || GeWindow.mode == MODE_NONE && i == 0;
      boolean pressed = tabButton(mc, g, x2, ty, tw[i], tabs[i], GeWindow.mode == i, lock, i >= 2 && GeMarket.mayPost);
      preferring = false;
      // A locked trade tab does nothing; a locked posting tab shows the subscriber note for 4
      // seconds.
      if (pressed) {
        if (!lock) {
          GeWindow.mode = i;
          // Sell modes start at the banked amount held to the cap, buy modes at 1. With a cap of 0
          // the result is 0, which the next line raises back to 1.
          qty = i == MODE_SELL || i == MODE_POST_SELL ? Math.max(1, Math.min(p.inBank, GeMarket.cap(i, p, price))) : 1;
          if (qty < 1) qty = 1;
        } else if (i >= MODE_POST_BUY) {
          localNote = "Only subscribers can post offers.";
          localNoteAt = System.currentTimeMillis();
        }
      }
      x2 += tw[i] + 2;
    }
    if (!GeMarket.mayPost) rtext(g, "Only subscribers can post offers.", x + W - 4, y + 145, ORA, F);

    // With no side chosen, no quantity or price controls are drawn.
    if (mode == MODE_NONE) {footer(g, x, y - 13, "Choose Buy now or Sell now.", WHI); return;}
    trade(mc, g, x, y, p);
  }

  /** One market side: heading, three price levels, and a link to page through the rest. */
  static void book(mudclient mc, GraphicsController g, int bx, int by, String head, int col,
                   List<GeMarket.Level> rows, String empty, boolean sells) {
    // The box shows three price levels, each 13 pixels down from the last.
    slab(g, bx, by + 52, 198, 72, SLAB, 205);
    text(g, head, bx + 5, by + 53, col, F);
    if (rows.isEmpty()) {
      text(g, empty, bx + 5, by + 72, DIM, F);
      return;
    }
    // Negative when there are fewer than three levels; the next line treats that as 0.
    int maxTop = rows.size() - 3;
    // Clamps the stored scroll and writes it back, so the wheel and padPage can overshoot without
    // harm.
    int at = Math.max(0, Math.min(sells ? askTop : bidTop, Math.max(0, maxTop)));
    if (sells) askTop = at; else bidTop = at;
    for (int k = 0; k < 3 && at + k < rows.size(); k++) {
      GeMarket.Level l = rows.get(at + k);
      text(g, GeMarket.gp(l.qty) + " at " + GeMarket.gp(l.price) + " gp"
        + (l.own > 0 ? " (yours " + GeMarket.gp(l.own) + ")" : ""), bx + 5, by + 68 + k * 13, l.own >= l.qty ? DIM : WHI, F);
    }
    // Trace: 7 levels with at 2 show levels 2 to 4, and below is 7 - 2 - 3 = 2, so the link reads
    // "+2 more prices".
    int below = rows.size() - at - 3;
    if (below > 0) {
      String more = "+" + below + " more " + (below == 1 ? "price" : "prices");
      boolean lit = modal == 0 && over(mc, bx + 3, by + 106, 120, 13);
      text(g, more, bx + 5, by + 107, lit ? WHI : DIM, F);
      if (take(mc, bx + 3, by + 106, 120, 13, "More prices", LIST_NONE)) {
        if (sells) askTop++; else bidTop++;
      }
    } else if (at > 0 && take(mc, bx, by + 52, 198, 72, "First prices", LIST_NONE)) {
      if (sells) askTop = 0; else bidTop = 0;
    }
  }

  /** Quantity and price steppers, the totals, and the action button. */
  static void trade(mudclient mc, GraphicsController g, int x, int y, GeMarket.Page p) {
    // The cap depends on mode and price, so it is recomputed each frame.
    long cap = GeMarket.cap(mode, p, price);
    String info = null;
    // Buy and sell quantities follow a shrinking cap down, possibly to 0; a post-sell quantity is
    // cut only by a positive cap, and a post-buy quantity is not cut here.
    if ((mode == MODE_BUY || mode == MODE_SELL) && qty > cap) qty = Math.max(cap, 0);
    if (mode == MODE_POST_SELL && qty > cap && cap > 0) qty = cap;

    text(g, "Quantity:", x + 8, y + 162, WHI, F);
    slab(g, x + 72, y + 161, 60, 14, 0x181818, 255);
    text(g, GeMarket.gp(qty), x + 76, y + 162, WHI, F);
    boolean sell = mode == MODE_SELL || mode == MODE_POST_SELL;
    // In the sell modes the fourth button becomes "All", which jumps straight to the cap.
    String[] qb = {"+1", "+10", "+100", sell ? "All" : "+1K", "X"};
    int cx = x + 140;
    for (int i = 0; i < qb.length; i++) {
      // The pad reads "Add 1" and similar, built from the label without its "+".
      if (button(mc, g, cx, y + 161, 32, 14, qb[i], "normal", WHI,
                 i == 4 ? "Amount" : i == 3 && sell ? "All" : "Add " + qb[i].substring(1))) {
        if (i == 4) openAmount(false);
        else if (i == 3 && sell) qty = Math.max(0, cap);
        else {
          // A step past the cap clamps to the cap and shows a note instead. For example, qty 95
          // with +10 and a cap of 100 gives 100.
          long add = i == 0 ? 1 : i == 1 ? 10 : i == 2 ? 100 : 1000;
          long want = qty + add;
          if (want > cap) {
            qty = Math.max(0, cap);
            info = capNote(p);
            localNote = null;
            capNoteAt = System.currentTimeMillis();
            capNoteText = info;
          } else qty = want;
        }
      }
      cx += 35;
    }
    // Keeps the cap note visible for 4 seconds after the frame that set it.
    if (capNoteText != null && System.currentTimeMillis() - capNoteAt < 4000) info = capNoteText;

    text(g, "Price:", x + 8, y + 180, WHI, F);
    // A quantity below 1 locks the action button.
    boolean lockAct = qty < 1;
    String line = "Trades from your bank. No fee.";
    int lineCol = WHI;
    long total;
    List<long[]> plan = null;
    String act;

    if (mode == MODE_BUY || mode == MODE_SELL) {
      // Trading fills against the other side's book, and the plan's sum becomes the total.
      plan = GeMarket.fills(mode == MODE_BUY ? p.asks : p.bids, qty);
      total = GeMarket.total(plan);
      text(g, GeMarket.priceText(plan), x + 72, y + 180, WHI, F);
      if (plan.size() > 1) rtext(g, GeMarket.breakdown(plan), x + W - 4, y + 181, DIM, F);
      act = (mode == MODE_BUY ? "Buy " : "Sell ") + GeMarket.gp(qty) + " for " + GeMarket.gp(total);
    } else {
      // Posting lets the player set the price; "-5%" and "+5%" call GeMarket.nudge, and "X" opens
      // the amount box for a typed price.
      slab(g, x + 72, y + 179, 70, 14, 0x181818, 255);
      text(g, GeMarket.gp(price) + " gp", x + 76, y + 180, WHI, F);
      String[] pb = {"-5%", p.last > 0 ? "Last" : "Shop", "+5%", "X"};
      cx = x + 150;
      for (int i = 0; i < pb.length; i++) {
        if (button(mc, g, cx, y + 179, 38, 14, pb[i], "normal", WHI,
                   i == 3 ? "Price" : i == 1 ? pb[i] + " price" : pb[i])) {
          priceSet = true;
          if (i == 0) price = GeMarket.nudge(price, false);
          else if (i == 1) price = defaultPrice(p);
          else if (i == 2) price = GeMarket.nudge(price, true);
          else openAmount(true);
        }
        cx += 41;
      }
      // qty and price are longs, so the product can go past the int range; the check below locks
      // that case.
      total = qty * price;
      act = "Post " + GeMarket.gp(qty) + " at " + GeMarket.gp(price) + " each";
    }
    boolean buying = mode == MODE_BUY || mode == MODE_POST_BUY;
    // A market buy needs its escrow, which can exceed the total; posting or selling needs the
    // total itself.
    long needs = mode == MODE_BUY ? GeMarket.escrow(plan) : total;
    boolean shortCoins = buying && needs > GeMarket.coins;
    // Selling with none in the bank locks the action.
    boolean nothing = sell && p.inBank == 0;
    // A posted sale cannot offer more than is banked.
    if (mode == MODE_POST_SELL && qty > p.inBank) lockAct = true;
    // Totals above the largest int are refused with a red footer.
    if (total > 2147483647L) {
      lockAct = true;
      line = "That is worth more than " + GeMarket.gp(2147483647L) + " coins. Choose fewer.";
      lineCol = RED;
    }
    text(g, "Total:", x + 8, y + 199, WHI, F);
    text(g, GeMarket.gp(total) + " gp", x + 8 + g.stringWidth(F, "Total: "), y + 199, shortCoins ? RED : YEL, F);
    text(g, "Coins in bank: ", x + 120, y + 200, WHI, F);
    text(g, GeMarket.gp(GeMarket.coins), x + 120 + g.stringWidth(F, "Coins in bank: "), y + 200, GRN, F);

    // Any of the three blocks locks the button, and a locked button never opens the confirm box.
    if (button(mc, g, x + 268, y + 196, 134, 18, act, lockAct || shortCoins || nothing ? "locked" : "go", WHI)) {
      confirmTrade(p, plan, total);
    }
    if (info != null) text(g, info, x + 8, y + 145, ORA, F);

    // Footer precedence: items waiting for the player, then short coins, then nothing to sell,
    // then the default or over-limit line.
    if (p.waiting > 0) {line = GeMarket.waitLine(p.waiting, name(itemId), 0); lineCol = ORA;}
    else if (shortCoins) {
      // When the total fits but the escrow does not, the footer names the escrow and says the rest
      // comes back.
      line = mode == MODE_BUY && total <= GeMarket.coins
        ? "You need " + GeMarket.gp(needs) + " coins in your bank for this. The rest comes back."
        : "Not enough coins in your bank.";
      lineCol = RED;
    } else if (nothing) {line = "You have no " + name(itemId).toLowerCase() + " in your bank."; lineCol = ORA;}
    footer(g, x, y - 13, line, lineCol);
  }

  static String capNote(GeMarket.Page p) {
    // The cap note names what limits the quantity in each mode.
    if (mode == MODE_BUY) return "Only " + GeMarket.gp(GeMarket.depth(p.asks)) + " for sale.";
    if (mode == MODE_SELL) {
      return p.inBank < GeMarket.depth(p.bids)
        ? "You have " + GeMarket.gp(p.inBank) + " in your bank."
        : "Buyers want only " + GeMarket.gp(GeMarket.depth(p.bids)) + ".";
    }
    if (mode == MODE_POST_SELL) return "You have " + GeMarket.gp(p.inBank) + " in your bank.";
    return "That is the most you can post.";
  }

  static void confirmTrade(GeMarket.Page p, List<long[]> plan, long total) {
    // Builds the two confirm lines and the command. Trades send the expected total, posts send the
    // price each; the command is sent only if the player presses Yes.
    String item = name(itemId).toLowerCase();
    boolean bankFull = p.inBank == 0 && GeMarket.freeSlots < 1; // a new kind of item and no bank space for it
    if (mode == MODE_BUY) {
      confirmLines = new String[] {
        "Buy " + GeMarket.gp(qty) + " " + item + " for " + GeMarket.gp(total) + " coins?",
        bankFull ? "!Your bank is full. They wait for a space."
             : (plan.size() > 1 ? GeMarket.breakdown(plan) + ". " : "") + "They go to your bank."
      };
      // Sent as "buy", then item id, quantity and expected total.
      confirmCommand = "buy " + itemId + " " + qty + " " + total;
    } else if (mode == MODE_SELL) {
      confirmLines = new String[] {
        "Sell " + GeMarket.gp(qty) + " " + item + " for " + GeMarket.gp(total) + " coins?",
        (plan.size() > 1 ? GeMarket.breakdown(plan) + ". " : "") + "The coins go to your bank."
      };
      confirmCommand = "sell " + itemId + " " + qty + " " + total;
    } else if (mode == MODE_POST_BUY) {
      confirmLines = new String[] {
        "Post an offer to buy " + GeMarket.gp(qty) + " " + item + " at " + GeMarket.gp(price) + " coins each?",
        "The " + GeMarket.gp(total) + " coins wait in the offer."
      };
      confirmCommand = "post b " + itemId + " " + qty + " " + price;
    } else {
      confirmLines = new String[] {
        "Post an offer to sell " + GeMarket.gp(qty) + " " + item + " at " + GeMarket.gp(price) + " coins each?",
        "The " + GeMarket.gp(qty) + " " + item + " wait in the offer."
      };
      confirmCommand = "post s " + itemId + " " + qty + " " + price;
    }
    // Opens the confirm box; the page's widgets stop firing from the next paint.
    modal = 2;
  }

  static void openAmount(boolean price) {
    // Each opening starts with an empty entry, so nothing typed earlier carries over.
    amountForPrice = price; amountText = ""; modal = 1;
  }

  static void amountOk() {
    // The box closes first, so OK with no digits only dismisses it.
    modal = 0;
    if (amountText.isEmpty()) return;
    long v;
    // The value is held between 1 and the largest int, so 0 becomes 1.
    try {v = Math.max(1, Math.min(2147483647L, Long.parseLong(amountText)));}
    catch (NumberFormatException e) {return;}
    // A typed price marks priceSet so the default no longer overwrites it.
    if (amountForPrice) {price = v; priceSet = true;}
    else {
      GeMarket.Page p = pageFor(itemId);
      long cap = GeMarket.cap(mode, p, price);
      // Quantities above the cap are cut to it with a note, except in post-buy, where the typed
      // value stands.
      if (mode == MODE_BUY || mode == MODE_SELL || mode == MODE_POST_SELL) {
        if (v > cap) {qty = Math.max(cap, 0); capNoteText = capNote(p); capNoteAt = System.currentTimeMillis();}
        else qty = v;
      } else qty = v;
    }
  }

  static void amountBox(mudclient mc, GraphicsController g) {
    String item = name(itemId).toLowerCase();
    String q;
    if (amountForPrice) q = "What price for each " + item + "?";
    else if (mode == MODE_BUY || mode == MODE_POST_BUY) q = "How many " + item + " do you want to buy?";
    else q = "How many " + item + " do you want to sell?";
    int bw = 300, bh = 46;
    // Centred across the game and placed 88 pixels below the window origin; amountBoxBottom
    // repeats this geometry.
    int boxX = (mc.getGameWidth() - bw) / 2, boxY = originY(mc) + 88;
    g.drawBox(boxX, boxY, bw + 1, bh + 1, 0);
    g.drawBoxBorder(boxX, bw + 1, boxY, bh + 1, WHI);
    ctext(g, q, boxX + bw / 2, boxY + 5, YEL, F);
    ctext(g, amountText + "*", boxX + bw / 2, boxY + 21, WHI, FL);
    boolean oklit = over(mc, boxX + bw - 76, boxY + bh - 15, 20, 13);
    text(g, "OK", boxX + bw - 74, boxY + bh - 15, oklit ? YEL : WHI, F);
    boolean xlit = over(mc, boxX + bw - 50, boxY + bh - 15, 46, 13);
    text(g, "Cancel", boxX + bw - 48, boxY + bh - 15, xlit ? YEL : WHI, F);
    // OK and Cancel are checked first; any other click outside the box cancels it and is consumed.
    if (take(mc, boxX + bw - 76, boxY + bh - 15, 20, 13, "OK", LIST_NONE)) amountOk();
    else if (take(mc, boxX + bw - 50, boxY + bh - 15, 46, 13, "Cancel", LIST_NONE)) modal = 0;
    else if (clicked && !over(mc, boxX, boxY, bw, bh)) {modal = 0; clicked = false;}
  }

  static void confirmBox(mudclient mc, GraphicsController g) {
    // Height grows by 14 pixels for each line.
    int bw = 330, bh = 36 + confirmLines.length * 14;
    int boxX = (mc.getGameWidth() - bw) / 2, boxY = originY(mc) + 78;
    g.drawBox(boxX, boxY, bw + 1, bh + 1, 0);
    g.drawBoxBorder(boxX, bw + 1, boxY, bh + 1, WHI);
    for (int i = 0; i < confirmLines.length; i++) {
      String msg = confirmLines[i];
      int col = i == 0 ? YEL : msg.startsWith("!") ? ORA : WHI;
      ctext(g, msg.startsWith("!") ? msg.substring(1) : msg, boxX + bw / 2, boxY + 6 + i * 14, col, F);
    }
    // Saves the real modal value, which the following two lines restore after the buttons run.
    int was = modal;
    modal = 0; // the box's own buttons only work while no modal is set
    // The pad's fresh focus lands on Yes.
    preferring = true;
    boolean yes = button(mc, g, boxX + 50, boxY + bh - 22, 90, 16, "Yes", "go", WHI);
    preferring = false;
    boolean no = button(mc, g, boxX + bw - 140, boxY + bh - 22, 90, 16, "No", "normal", WHI);
    modal = was;
    // Yes closes the box before sending; No only closes it.
    if (yes) {
      modal = 0;
      if (confirmCommand != null) send(mc, confirmCommand);
    }
    else if (no) modal = 0;
  }

  // -- slots ----------------------------------------------------------------

  /** The largest font that fits the line whole; -1 means split it. */
  public static int slotFont(int fitsFull, int fitsSmall, int width) {
    return fitsFull <= width ? F : fitsSmall <= width ? 0 : -1;
  }

  static boolean anyOpen(List<GeMarket.Offer> offers) {
    // State 0 is open, 1 done and 2 cancelled, as the slot cards colour them.
    for (GeMarket.Offer o : offers) if (o.state == 0) return true;
    return false;
  }

  static void slots(mudclient mc, GraphicsController g, int x, int y) {
    List<GeMarket.Offer> offers = GeMarket.offers;
    // No slot access and no offers: every card shows the subscriber note instead.
    boolean sellOnly = GeMarket.slotMode == 0 && offers.isEmpty();
    // Existing offers still show when posting has lapsed, but the empty cards' buttons are locked.
    boolean lapsed = !sellOnly && !GeMarket.mayPost;
    for (int i = 0; i < 8; i++) {
      // Eight cards in a 4 by 2 grid, 100 pixels apart across and 111 down.
      int cx = x + 5 + (i % 4) * 100, cy = y + 5 + (i / 4) * 111;
      slab(g, cx, cy, 98, 108, 0x28241E, 205);
      if (sellOnly) {
        ctext(g, "Subscribers", cx + 49, cy + 36, ORA, F);
        ctext(g, "only", cx + 49, cy + 50, ORA, F);
        continue;
      }
      if (i >= offers.size()) {
        ctext(g, "Empty", cx + 49, cy + 4, DIM, F);
        String kind = lapsed ? "locked" : "normal";
        // The pad's fresh focus lands on Buy in the first empty card.
        preferring = i == offers.size();
        boolean buyNew = button(mc, g, cx + 8, cy + 36, 38, 28, "Buy", kind, WHI, "New buy offer");
        preferring = false;
        if (buyNew) {
          // A new buy goes to the market list in chooser mode with no search and category 0.
          tab = TAB_MARKET; itemId = -1; newBuy = true; search = ""; category = 0; listTop = 0;
        }
        if (button(mc, g, cx + 52, cy + 36, 38, 28, "Sell", kind, WHI, "New sell offer")) {
          // The picker waits for the bank contents that this request asks for.
          picking = true; pickTop = 0; send(mc, GeMarket.askBank());
        }
        continue;
      }
      GeMarket.Offer o = offers.get(i);
      String side = o.buy ? "Buy" : "Sell";
      text(g, side, cx + 4, cy + 2, o.buy ? CYA : GRN, F);
      // "New" shifts left to make room for Clear on finished offers.
      if (o.fresh) rtext(g, "New", cx + 98 - (o.state != 0 ? 44 : 4), cy + 2, YEL, F);
      cell(g, cx + 4, cy + 16, o.item, GeMarket.shortNum(o.qty),
        false, false);
      text(g, GeMarket.shortNum(o.price), cx + 56, cy + 18, YEL, F);
      text(g, "gp each", cx + 56, cy + 31, DIM, F);
      text(g, fit(g, title(o.item), 90), cx + 4, cy + 51, WHI, F);

      // An offer for zero items shows an empty bar instead of dividing by zero.
      double frac = o.qty == 0 ? 0 : (double) o.filled / o.qty;
      if (o.state == 2)
        bar(g, cx + 4, cy + 66, 90, frac, 0x787878, BAR_ABORT);
      else
        bar(g, cx + 4, cy + 66, 90, frac,
          o.state == 1 ? BAR_DONE : BAR_PART, BAR_TRACK);
      String amount = GeMarket.shortNum(o.filled) + "/" + GeMarket.shortNum(o.qty);
      String stateText = o.state == 0 ? "Open"
        : o.state == 1 ? "Done" : "Cancelled";
      int stateCol = o.state == 0 ? ORA
        : o.state == 1 ? GRN : RED;
      // The amount and state share one line when they fit in 92 pixels, otherwise they split onto
      // two.
      int sz = slotFont(g.stringWidth(F, amount + " " + stateText),
                        g.stringWidth(0, amount + " " + stateText), 92);
      if (sz >= 0) text(g, amount + " " + stateText, cx + 4, cy + 76 + (sz == 0 ? 1 : 0), stateCol, sz);
      else {text(g, amount, cx + 4, cy + 76, stateCol, F); text(g, stateText, cx + 4, cy + 89, stateCol, F);}
      // Clear is registered before the card, so a click on it reaches it first; continue keeps the
      // card from also opening in the same frame.
      if (o.state != 0) {
        if (button(mc, g, cx + 98 - 40, cy + 2, 36, 13, "Clear", "normal", WHI)) {
          send(mc, "clear " + o.id);
          continue;
        }
      }
      // The pad's fresh focus lands on the first card.
      preferring = i == 0;
      boolean card = take(mc, cx, cy, 98, 108, "Details", LIST_NONE);
      preferring = false;
      if (card) openDetail(mc, o);
    }
    String foot = slotsFooter(GeMarket.slotMode, GeMarket.mayPost,
      offers, GeMarket.owed, GeMarket.owedKinds, GeMarket.offersKnown, NAMES);
    // Neutral lines are white and warnings orange, chosen by the footer's opening words.
    footer(g, x, y - 13, foot,
      foot.startsWith("Anyone") || foot.startsWith("Up to") || foot.startsWith("Asking") ? WHI : ORA);
  }

  public static String slotsFooter(int slotMode, boolean mayPost,
      List<GeMarket.Offer> offers, Map<Integer, Long> owed, int owedKinds,
      boolean offersKnown, GeMarket.Names names) {
    // Owed items outrank every other footer. The map's first entry is reported, and the count of
    // other kinds is the larger of owedKinds and the map size, minus one.
    if (!owed.isEmpty()) {
      Map.Entry<Integer, Long> oldest = owed.entrySet().iterator().next();
      int more = Math.max(owedKinds, owed.size()) - 1;
      return GeMarket.waitLine(oldest.getValue(),
        oldest.getKey() == COINS_ID ? "coins" : names.name(oldest.getKey()), more);
    }
    // The same subscriber rule as the cards: slot mode 0 and no offers.
    boolean sellOnly = slotMode == 0 && offers.isEmpty();
    // With posting lapsed in slot mode 2, open offers still trade, and the footer says so.
    if (!sellOnly && !mayPost && slotMode == 2 && anyOpen(offers))
      return "Subscription ended. Your open offers still trade.";
    // Until the server has sent the offers, a subscriber sees a waiting line.
    if (!sellOnly && mayPost)
      return offersKnown ? "Up to 8 offers. Click one for details." : "Asking the Grand Exchange...";
    return "Anyone can Buy now or Sell now. Only subscribers can post offers.";
  }

  static String fit(GraphicsController g, String s, int w) {
    // Text that fits is returned untouched.
    if (g.stringWidth(F, s) <= w) return s;
    // Removes characters until the text plus ".." fits, keeping at least one character.
    String t = s;
    while (t.length() > 1 && g.stringWidth(F, t + "..") > w) t = t.substring(0, t.length() - 1);
    return t + "..";
  }

  static void openDetail(mudclient mc, GeMarket.Offer o) {
    // Opening a fresh offer clears its New mark locally and tells the server it was seen.
    detailId = o.id;
    if (o.fresh) {
      o.fresh = false;
      send(mc, "seen " + o.id);
    }
  }

  static GeMarket.Offer offer(long id) {
    // Linear search by offer id; null when the offer is no longer listed.
    for (GeMarket.Offer o : GeMarket.offers) if (o.id == id) return o;
    return null;
  }

  // -- my offers: detail page -------------------------------------------------

  static void detail(mudclient mc, GraphicsController g, int x, int y) {
    // The detail page is drawn only while detailId names an offer in GeMarket.offers.
    boolean back = modal == 0 && over(mc, x + 4, y + 1, 84, 13);
    text(g, "< My offers", x + 6, y + 2, back ? YEL : WHI, F);
    // Back returns to the slot cards without contacting the server.
    if (take(mc, x + 4, y + 1, 84, 13, "Back", LIST_NONE)) {detailId = -1; return;}
    GeMarket.Offer o = offer(detailId);
    // If the offer has gone, the page falls back to the slot cards.
    if (o == null) {detailId = -1; return;}
    String item = title(o.item);
    cell(g, x + 6, y + 17, o.item, GeMarket.shortNum(o.qty), false, false);
    text(g, (o.buy ? "Buy" : "Sell") + " offer: " + item, x + 60, y + 15, YEL, FL);
    // GeMarket.posted turns the offer's age into text.
    text(g, GeMarket.gp(o.qty) + " at " + GeMarket.gp(o.price) + " gp each. " + GeMarket.posted(o.age),
      x + 60, y + 34, WHI, F);

    double frac = o.qty == 0 ? 0 : (double) o.filled / o.qty;
    if (o.state == 2) bar(g, x + 6, y + 60, 396, frac, 0x787878, BAR_ABORT);
    else bar(g, x + 6, y + 60, 396, frac, o.state == 1 ? BAR_DONE : BAR_PART, BAR_TRACK);
    text(g, (o.buy ? "Bought " : "Sold ") + GeMarket.gp(o.filled) + " of " + GeMarket.gp(o.qty) + ".",
      x + 6, y + 72, WHI, F);
    text(g, (o.buy ? "Spent so far: " : "Earned so far: ") + GeMarket.gp(o.coins) + " coins.",
      x + 6, y + 88, GRN, F);
    // For a buy, the rest is counted in coins at the offer price. For example, 40 left at 25 each
    // is 1,000 coins; for a sell it is the unsold item count, singular when 1.
    long left = o.qty - o.filled;
    // a buyer gets coins back, a seller the item
    String meaning = o.buy ? GeMarket.gp(o.price * left) + " coins"
      : GeMarket.gp(left) + " " + (left == 1 ? GeMarket.singular(item.toLowerCase()) : item.toLowerCase());
    if (o.state == 2) {
      // The owed map is checked for coins on a buy and for the item on a sell, to tell whether the
      // rest is still waiting for bank space.
      boolean inVault = GeMarket.owed.containsKey(o.buy ? COINS_ID : o.item);
      text(g, "Cancelled. " + meaning + (inVault ? (left == 1 && !o.buy ? " waits" : " wait")
                                                  + " for bank space." : " went back to your bank."),
        x + 6, y + 108, RED, F);
    } else if (o.state == 1) text(g, "Done.", x + 6, y + 108, GRN, F);

    // Clear and Cancel share one spot and only one is drawn, so preferring marks whichever it is.
    preferring = true;
    boolean clear = o.state != 0 && button(mc, g, x + 6, y + 196, 120, 18, "Clear", "normal", WHI);
    boolean cancel = o.state == 0 && button(mc, g, x + 6, y + 196, 120, 18, "Cancel offer", "red", WHI);
    preferring = false;
    // Clear leaves the detail at once; Cancel goes through the confirm box first.
    if (o.state != 0) {
      if (clear) {send(mc, "clear " + o.id); detailId = -1;}
    } else if (cancel) {
      confirmLines = new String[] {
        "Cancel your " + item.toLowerCase() + " offer?",
        "The " + (o.buy ? meaning + " left" : GeMarket.gp(left) + " unsold") + " go back to your bank."
      };
      // Sent only if Yes is pressed in the confirm box.
      confirmCommand = "cancel " + o.id;
      modal = 2;
    }
    footer(g, x, y - 13, detailFooter(o.state), WHI);
  }

  public static String detailFooter(int state) {
    // Open offers get the cancellation hint; done or cancelled ones get the Clear hint.
    return state == 0 ? "Offers never expire. Cancel to get the rest back." : "Clear empties its slot.";
  }

  // -- create offer: bank grid ------------------------------------------------

  /** The sell picker: the bank in cells; only the ones marked sellable can be chosen. */
  static void picker(mudclient mc, GraphicsController g, int x, int y) {
    // The picker shows the bank eight cells to a row and five rows at a time.
    boolean back = modal == 0 && over(mc, x + 4, y + 1, 84, 13);
    text(g, "< My offers", x + 6, y + 2, back ? YEL : WHI, F);
    if (take(mc, x + 4, y + 1, 84, 13, "Back", LIST_NONE)) {picking = false; return;}
    text(g, "Choose an item from your bank to sell", x + 90, y + 2, YEL, F);
    // Until the bank is known the grid is empty and the footer says it is opening.
    List<long[]> bank = GeMarket.bankKnown ? GeMarket.bank : Collections.emptyList();
    // Rows of 8 with 5 visible. For example, 45 entries make 6 rows, so maxTop is 1.
    int maxTop = Math.max(0, (bank.size() + 8 - 1) / 8 - 5);
    pickTop = Math.max(0, Math.min(pickTop, maxTop));
    pickMaxTop = maxTop;
    // the pad starts on the first sellable cell
    boolean unclaimed = true;
    // Forty cells fill the five visible rows, starting from row pickTop.
    for (int i = 0; i < 40; i++) {
      int at = pickTop * 8 + i;
      if (at >= bank.size()) break;
      long[] b = bank.get(at);
      int cx = x + 6 + (i % 8) * 50, cy = y + 18 + (i / 8) * 35;
      // Each entry holds the item id, the count, and 1 when it can be sold.
      boolean ok = b[2] == 1;
      boolean lit = ok && modal == 0 && over(mc, cx, cy, 48, 33);
      cell(g, cx, cy, (int) b[0], GeMarket.shortNum(b[1]), lit, !ok);
      // Only the first sellable cell drawn is preferred; unclaimed is cleared by it.
      preferring = ok && unclaimed;
      boolean pickedIt = ok && take(mc, cx, cy, 48, 33, "Sell " + name((int) b[0]).toLowerCase(), LIST_PICK);
      preferring = false;
      if (ok) unclaimed = false;
      if (pickedIt) {
        // The quantity is set after openItem, which resets it to 1, so the post starts at the
        // whole banked count.
        picking = false; openItem(mc, (int) b[0], MODE_POST_SELL); qty = b[1];
      }
    }
    footer(g, x, y - 13, !GeMarket.bankKnown ? "Opening your bank..." : "Greyed-out items can't be sold here.", WHI);
  }

  // -- history ------------------------------------------------------------------

  static void history(mudclient mc, GraphicsController g, int x, int y) {
    // History shows five rows of 34 pixels, newest first as GeMarket supplies them.
    slab(g, x + 4, y + 4, 386, 13, HEAD, 235);
    text(g, "Item", x + 10, y + 4, WHI, F);
    text(g, "Trade", x + 180, y + 4, WHI, F);
    text(g, "Price each", x + 274, y + 4, WHI, F);
    text(g, "When", x + 344, y + 4, WHI, F);
    List<GeMarket.Trade> trades = GeMarket.history;
    // Clamps the scroll; for example, 40 trades allow tops 0 through 35.
    historyTop = Math.max(0, Math.min(historyTop, Math.max(0, trades.size() - 5)));
    for (int i = 0; i < 5 && historyTop + i < trades.size(); i++) {
      GeMarket.Trade t = trades.get(historyTop + i);
      int ty = y + 20 + i * ROW_H;
      boolean lit = modal == 0 && over(mc, x + 4, ty, 386, 33);
      slab(g, x + 4, ty, 386, 33, lit ? 0x980000 : 0x282828, lit ? 210 : 150);
      cell(g, x + 5, ty, t.item, null,
        false, false);
      text(g, fit(g, title(t.item), 116), x + 58, ty + 10, WHI, F);
      text(g, (t.buy ? "Bought " : "Sold ") + GeMarket.gp(t.qty), x + 180, ty + 10, t.buy ? CYA : GRN, F);
      text(g, GeMarket.gp(t.each) + " gp", x + 274, ty + 10, YEL, F);
      text(g, GeMarket.age(t.age), x + 344, ty + 10, WHI, F);
      preferring = i == 0;
      boolean row = take(mc, x + 4, ty, 386, 33, "See item", LIST_HISTORY);
      preferring = false;
      // Opening a traded item leaves history for the market tab with no mode chosen.
      if (row) openItem(mc, t.item, MODE_NONE);
    }
    // Drawn at the window's right edge, with the limit stored for the pad.
    scrollbar(g, x + W - 14, y + 4, 204, historyTop, 5, trades.size());
    historyMaxTop = Math.max(0, trades.size() - 5);
    historyTop = Math.max(0, historyTop + scrollClick(mc, x + W - 14, y + 4, 204));
    footer(g, x, y - 13, !GeMarket.historyKnown ? "Asking the Grand Exchange..."
      : trades.isEmpty() ? "No trades yet."
      : "Your last 40 trades. Click one to see that item.", WHI);
  }

  // -- pad focus ----------------------------------------------------------------

  /** Records a widget drawn this frame so the pad can move to it. */
  static void register(int x, int y, int w, int h, String words, int list) {
    // Widgets past REG_MAX are dropped from the registry but still draw and click.
    if (list == NO_FOCUS || regCount >= REG_MAX) return;
    int[] r = reg[regCount];
    r[0] = x; r[1] = y; r[2] = w; r[3] = h; r[4] = list;
    regLabel[regCount] = words;
    regPrefer[regCount++] = preferring;
  }

  /**
   * Slot 1 is used whenever any box is open, so the page focus survives the box.
   */
  static int slot() {return modal != 0 ? 1 : 0;}

  static String screenKey() {
    // Any change in tab, item, picker, detail or new-buy counts as a new place and resets the page
    // focus.
    return tab + "/" + itemId + "/" + picking + "/" + detailId + "/" + newBuy;
  }

  static int find(int[] f) {
    // Matched by exact geometry, so a widget that moved even one pixel is treated as gone.
    for (int i = 0; i < regCount; i++) {
      int[] r = reg[i];
      if (r[0] == f[0] && r[1] == f[1] && r[2] == f[2] && r[3] == f[3]) return i;
    }
    return -1;
  }

  static void setFocus(int s, int i, boolean auto) {
    // Copies the rectangle rather than keeping the index, because indices change every frame.
    int[] r = reg[i];
    int[] f = focus[s];
    f[0] = r[0]; f[1] = r[1]; f[2] = r[2]; f[3] = r[3];
    focusValid[s] = true;
    focusWords[s] = regLabel[i];
    focusList[s] = r[4];
    focusAuto[s] = auto;
  }

  /** Where a fresh focus lands: the widget the page prefers, else the first below the header. */
  static int defaultPlace() {
    // A preferred widget wins first; otherwise the first one below the header; otherwise the first
    // one at all.
    for (int i = 0; i < regCount; i++) if (regPrefer[i]) return i;
    for (int i = 0; i < regCount; i++) if (reg[i][1] > contentTop) return i;
    return regCount > 0 ? 0 : -1;
  }

  static void settleFocus() {
    if ((modal != 0) != regBox) return; // the registry belongs to another frame's modal state
    String key = screenKey();
    // A new screen drops the page focus so it lands fresh.
    if (!key.equals(screen)) {screen = key; focusValid[0] = false;}
    // Opening, closing or switching boxes drops the box focus.
    if (modal != lastModal) {lastModal = modal; focusValid[1] = false;}
    int s = slot();
    // A focus that is still on screen just refreshes its spoken words.
    if (focusValid[s]) {
      int at = find(focus[s]);
      if (at >= 0) {
        // a focus the page placed follows the page's preference
        if (focusAuto[s] && !regPrefer[at]) {
          for (int i = 0; i < regCount; i++) if (regPrefer[i]) {setFocus(s, i, true); return;}
        }
        focusWords[s] = regLabel[at];
        return;
      }
      // the focused widget is gone: move to the nearest one
      int px = focus[s][0] + focus[s][2] / 2, py = focus[s][1] + focus[s][3] / 2;
      // The nearest centre by squared distance wins. The 2^40 added for header widgets keeps them
      // behind any body widget on the screen.
      int best = -1;
      long bestScore = Long.MAX_VALUE;
      for (int i = 0; i < regCount; i++) {
        int dx = reg[i][0] + reg[i][2] / 2 - px, dy = reg[i][1] + reg[i][3] / 2 - py;
        long d = (long) dx * dx + (long) dy * dy;
        if (reg[i][1] < contentTop) d += 1L << 40; // the header only as a last resort
        if (d < bestScore) {bestScore = d; best = i;}
      }
      // Keeps the auto flag, so a page-placed focus still follows the page's preference.
      if (best >= 0) {setFocus(s, best, focusAuto[s]); return;}
    }
    // With nothing remembered, or nothing left to move to, the focus lands fresh or becomes
    // invalid.
    int start = defaultPlace();
    if (start >= 0) setFocus(s, start, true);
    else focusValid[s] = false;
  }

  /**
   * Inclusive on both ends, so ranges that only touch count as overlapping.
   */
  static boolean overlaps(int a0, int a1, int b0, int b1) {return a0 <= b1 && b0 <= a1;}

  /**
   * The next widget in direction (dx, dy) from `from`. Widgets in line with
   * it win, nearest first; otherwise distance along plus twice the distance
   * across decides. onlyList limits the search to one list, -1 to none.
   */
  public static int nearest(int[][] rects, int n, int from, int dx, int dy, int onlyList) {
    // Centres are compared using integer halves of width and height.
    int[] f = rects[from];
    int fx = f[0] + f[2] / 2, fy = f[1] + f[3] / 2;
    // The first pass finds the distance to the nearest widget ahead that is in line.
    int minLine = Integer.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      if (!candidate(rects, i, from, onlyList)) continue;
      int along = along(rects[i], fx, fy, dx, dy);
      // A widget must lie at least 3 pixels ahead in the direction of travel.
      if (along > 2 && inLine(rects[i], f, dx) && along < minLine) minLine = along;
    }
    int best = -1;
    long bestScore = Long.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      if (!candidate(rects, i, from, onlyList)) continue;
      int[] r = rects[i];
      int along = along(r, fx, fy, dx, dy);
      if (along <= 2) continue;
      // across is the distance on the other axis: vertical for left and right moves, horizontal
      // for up and down.
      int across = dx != 0 ? Math.abs(r[1] + r[3] / 2 - fy) : Math.abs(r[0] + r[2] / 2 - fx);
      long score;
      // With something in line, only in-line widgets within 8 pixels of the nearest are scored,
      // with across weighted by 4096 so it dominates. Otherwise along plus twice across is used;
      // for example, along 30 and across 10 scores 50 and beats along 10 and across 25, which
      // scores 60.
      if (minLine != Integer.MAX_VALUE) {
        if (!inLine(r, f, dx)) continue;
        if (along > minLine + 8) continue;
        score = across * 4096L + along;
      } else score = along + across * 2L;
      if (score < bestScore) {bestScore = score; best = i;}
    }
    return best;
  }

  private static boolean candidate(int[][] rects, int i, int from, int onlyList) {
    // onlyList -1 accepts every widget; any other value keeps only widgets in that list.
    return i != from && (onlyList == -1 || rects[i][4] == onlyList);
  }

  private static int along(int[] r, int fx, int fy, int dx, int dy) {
    // Positive means ahead in the direction of travel: dx or dy of -1 flips the sign.
    return dx != 0 ? (r[0] + r[2] / 2 - fx) * dx : (r[1] + r[3] / 2 - fy) * dy;
  }

  private static boolean inLine(int[] r, int[] f, int dx) {
    // Horizontal moves need overlapping rows and vertical moves overlapping columns, with 2 pixels
    // of slack on the candidate.
    return dx != 0 ? overlaps(r[1] - 2, r[1] + r[3] + 2, f[1], f[1] + f[3])
      : overlaps(r[0] - 2, r[0] + r[2] + 2, f[0], f[0] + f[2]);
  }

  /** Scrolls a list one row if it can go that way. */
  static boolean scrollList(int list, int dy) {
    // Moves one row and reports success; false at the list's ends or for unknown lists lets the
    // focus move instead.
    switch (list) {
      case LIST_MARKET:
        // Limited to the max top stored by the last paint.
        if (dy > 0 ? listTop < listMaxTop : listTop > 0) {listTop += dy; return true;}
        return false;
      case LIST_HISTORY:
        if (dy > 0 ? historyTop < historyMaxTop : historyTop > 0) {historyTop += dy; return true;}
        return false;
      case LIST_PICK:
        if (dy > 0 ? pickTop < pickMaxTop : pickTop > 0) {pickTop += dy; return true;}
        return false;
      default:
        return false;
    }
  }

  static void padLog(String what) {
    // Writes the window's full state, so a pad action can be traced frame by frame.
    if (LOG) System.out.println("[ge-pad] t=" + System.currentTimeMillis() + " " + what
      + " | tab " + tab + " item " + itemId + " mode " + mode + " qty " + qty
      + " price " + price + " modal " + modal + " picking " + picking
      + " detail " + detailId + " newBuy " + newBuy + " search '" + search + "'"
      + " focus " + (focusValid[slot()] ? focusWords[slot()] : "none"));
  }

  /**
   * Marks the pad as active without moving anything, so the focus frame shows.
   */
  public static void padDrove() {padDriving = true;}

  public static boolean padDriving() {return padDriving;}

  public static void padMove(int dx, int dy) {
    // Every pad call turns the cursor frame on, even when the move itself fails.
    padDriving = true;
    int s = slot();
    // With no valid focus, or one not drawn last frame, the move does nothing.
    if (!focusValid[s]) return;
    int at = find(focus[s]);
    if (at < 0) return;
    // The focused widget's list decides whether an edge move scrolls.
    int list = reg[at][4];
    // at a list's edge the list scrolls instead of the focus leaving it
    if (dy != 0 && list >= 0 && nearest(reg, regCount, at, dx, dy, list) < 0 && scrollList(list, dy)) {
      padLog("scroll " + dy);
      return;
    }
    // Moves to the nearest widget in any list; if none lies that way, the focus stays put.
    int next = nearest(reg, regCount, at, dx, dy, -1);
    if (next >= 0) setFocus(s, next, false);
    padLog("move " + dx + "," + dy);
  }

  /** Presses the focused widget on the next frame it is drawn. */
  public static void padPress() {
    padDriving = true;
    int s = slot();
    if (!focusValid[s]) return;
    int[] f = focus[s];
    // The press waits for the next paint, where take() matches this rectangle.
    pressX = f[0]; pressY = f[1]; pressW = f[2]; pressH = f[3];
    pressPending = true;
    padLog("press " + focusWords[s]);
  }

  /** What the back button does here, in words. */
  public static String backWords() {
    // Gives the words for what padBack would do, checked in the same order.
    if (modal == 1) return "Cancel";
    if (modal == 2) return "No";
    // At the top level, Back means clearing the search or closing the window.
    if (!picking && detailId < 0 && (tab != TAB_MARKET || itemId < 0 && !newBuy)) {
      return tab == TAB_MARKET && !search.isEmpty() ? "Clear search" : "Close";
    }
    return "Back";
  }

  /** Closes the innermost thing: the box, then the sub-page, then the search, then the window. */
  public static void padBack(mudclient mc) {
    // Each call closes one layer and leaves the rest for later presses.
    padDriving = true;
    padLog("back (" + backWords() + ")");
    // The first case that applies wins: box, picker, offer detail, item page, new-buy list,
    // search, then the window itself.
    if (modal != 0) modal = 0;
    else if (picking) picking = false;
    else if (detailId >= 0) detailId = -1;
    else if (tab == TAB_MARKET && itemId >= 0) {itemId = -1; send(mc, "market");}
    else if (tab == TAB_MARKET && newBuy) {newBuy = false; openTab(mc, TAB_OFFERS);}
    else if (tab == TAB_MARKET && !search.isEmpty()) {search = ""; listTop = 0;}
    else close(mc);
  }

  public static void padTab(mudclient mc, int delta) {
    // Tabs are not switched while a box is open.
    padDriving = true;
    if (modal != 0) return;
    // The double modulo keeps negative steps in range. For example, tab 0 with delta -1 gives ((-1
    // % 3) + 3) % 3 = 2.
    openTab(mc, ((tab + delta) % 3 + 3) % 3);
    padLog("tab " + delta);
  }

  public static boolean pageable() {
    // Reports whether padPage would move anything on this page.
    if (!visible || modal != 0) return false;
    // The market list pages when it is longer than its visible rows.
    if (tab == TAB_MARKET && itemId < 0) return listMaxTop > 0;
    if (tab == TAB_MARKET) {
      GeMarket.Page p = pageFor(itemId);
      // An item page pages when either book has more than three levels.
      return p != null && (p.asks.size() > 3 || p.bids.size() > 3);
    }
    if (tab == TAB_HISTORY) return historyMaxTop > 0;
    // Otherwise only the sell picker can page.
    return picking && pickMaxTop > 0;
  }

  public static void padPage(int delta) {
    // Lists page by 5 rows, held between 0 and their stored limits; the books step one level and
    // are clamped when book() draws them.
    padDriving = true;
    if (modal != 0) return;
    if (tab == TAB_MARKET && itemId < 0) listTop = Math.max(0, Math.min(listMaxTop, listTop + delta * 5));
    else if (tab == TAB_MARKET) {askTop = Math.max(0, askTop + delta); bidTop = Math.max(0, bidTop + delta);}
    else if (tab == TAB_HISTORY) historyTop = Math.max(0, Math.min(historyMaxTop, historyTop + delta * 5));
    else if (picking) pickTop = Math.max(0, Math.min(pickMaxTop, pickTop + delta * 5));
    padLog("page " + delta);
  }

  public static boolean searchable() {
    // Search typing is offered only on the market list with no box open.
    return visible && modal == 0 && tab == TAB_MARKET && itemId < 0;
  }

  public static String focusWords() {
    // Null when the current slot has no focus.
    int s = slot();
    return focusValid[s] ? focusWords[s] : null;
  }

  public static boolean confirmOpen() {return visible && modal == 2;}

  public static boolean amountOpen() {return visible && modal == 1;}

  public static boolean amountForPrice() {return amountForPrice;}

  public static String amountTyped() {return amountText;}

  public static void amountType(char d) {
    // Applies the same digit and length rules as keyDown, and does nothing unless the amount box
    // is open.
    if (modal == 1 && d >= '0' && d <= '9' && amountText.length() < 10) {
      amountText += d;
      padLog("amount " + amountText);
    }
  }

  public static void amountDelete() {
    // Does nothing unless the amount box is open and holds text.
    if (modal == 1 && !amountText.isEmpty()) amountText = amountText.substring(0, amountText.length() - 1);
  }

  public static void amountEnter() {
    // Does nothing unless the amount box is open, where it runs the same path as Enter.
    if (modal == 1) {
      padLog("amount OK " + amountText);
      amountOk();
    }
  }

  /**
   * The bottom edge of the amount box, from the same 88 and 46 that amountBox uses.
   */
  public static int amountBoxBottom(mudclient mc) {return originY(mc) + 88 + 46;}

  /**
   * The window's bottom edge in screen coordinates.
   */
  public static int bottom(mudclient mc) {return originY(mc) + H;}

  // -- test seams -----------------------------------------------------------

  public static int placesForTest() {return regCount;}

  public static void placesForTest(int[][] rects, String[] labels, int preferred) {
    // Fills the registry as a frame would, so settleFocus can be run without painting.
    regCount = 0;
    // Matches regBox to the current modal so settleFocus accepts the registry.
    regBox = modal != 0;
    for (int i = 0; i < rects.length; i++) {
      preferring = i == preferred;
      // Only the widget at index preferred is marked as preferred.
      register(rects[i][0], rects[i][1], rects[i][2], rects[i][3], labels[i], rects[i][4]);
    }
    preferring = false;
    settleFocus();
  }

  public static boolean pressedForTest(int x, int y, int w, int h) {
    // Reports and consumes a pending press, as take() would.
    boolean hit = pressPending && pressX == x && pressY == y && pressW == w && pressH == h;
    pressPending = false;
    return hit;
  }

  public static void stateForTest(int t, int item, boolean pick, long detail, boolean buyList, String s, int m) {
    // Sets page state directly and shows the window without contacting the server.
    visible = true;
    tab = t; itemId = item; picking = pick; detailId = detail; newBuy = buyList; search = s; modal = m;
  }

  public static void amountForTest(boolean forPrice) {openAmount(forPrice);}

  public static long priceForTest() {return price;}

  public static int tabForTest() {return tab;}

  public static int listTopForTest() {return listTop;}

  public static void listForTest(int top, int maxTop) {
    listTop = top;
    listMaxTop = maxTop;
  }

  public static List<String> commandsForTest() {
    // Lists the commands the window sends unprompted: only the hello.
    List<String> out = new ArrayList<>();
    out.add(helloCommand());
    return out;
  }
}
