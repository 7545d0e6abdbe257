/*
 * Turns client events into sound keys and plays them. Chat lines are matched to world sounds, and
 * the cannon's line opens a short window; a menu click remembers a spell for six seconds, and
 * route rewrites generic keys from that state. frame must run every frame: it stores the client
 * that equipClick and combatSwing read, runs the pending equip check and the death tracker, and
 * drops all tracking while out of the game. Creature families come from a text file loaded by
 * loadFamilies, and without them no combat or death sound plays.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.entityhandling.defs.SpellDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;

import orsc.ORSCharacter;
import orsc.extras.sound.Voice;
import orsc.mudclient;

/**
 * Routes sound keys and plays world, equip, spell, combat and death sounds from what the client
 * already knows: chat messages, the selected spell, the equipped items and the visible NPCs.
 */
public final class Router {

  private Router() {
  }

  /** Route key in - the key itself if nothing matches. */
  static String route(final String key) {
    // Keys are matched lowercase, so "SHOOT" routes like "shoot", and every key returned is
    // lowercase.
    final String k = key.toLowerCase();
    if ("spellok".equals(k)) {
      // With a fire spell chosen within six seconds, "spellok" becomes "spellok.fire"; with no
      // recent spell or no known group it stays "spellok".
      final String group = spellGroupNow();
      return group == null ? k : "spellok." + group;
    }
    // A shot counts as the cannon's only when the cannon's chat line came at most CANNON_WINDOW_MS
    // earlier; otherwise the plain key is kept.
    if ("shoot".equals(k) && cannonNow(System.currentTimeMillis())) {
      return "shoot.cannon";
    }
    return k;
  }

  /** The cannon's chat line that marks it as firing. */
  static final String CANNON_LINE = "searching for targets";
  /**
   * How long after the cannon's chat line a shot still counts as the cannon's.
   */
  static final long CANNON_WINDOW_MS = 1000L;
  /** When the cannon's line was last seen. */
  private static volatile long cannonMs;

  /** Was the cannon's line seen within CANNON_WINDOW_MS before now? */
  static boolean cannonNow(final long now) {
    // Zero means the line was never seen, so the check fails at once. The window is inclusive: a
    // line seen at t counts up to t + 1000 and no longer at t + 1001.
    return cannonMs > 0 && now - cannonMs <= CANNON_WINDOW_MS;
  }

  /** When a spell was last selected, and which one. */
  private static volatile long lastSpellMs;
  /**
   * Stays -1 until a spell is selected; spellGroupNow treats any negative value as no spell.
   */
  private static volatile int lastSpell = -1;

  /** Records the selected spell; negative values are ignored. */
  public static void menuClicked(final int spell) {
    // A negative index leaves the previous selection and its time untouched.
    if (spell >= 0) {
      lastSpell = spell;
      lastSpellMs = System.currentTimeMillis();
    }
  }

  /** Group of the spell selected within the last 6 seconds, else null (original key). */
  private static String spellGroupNow() {
    // A selection older than 6000 ms no longer applies, so route leaves the key unchanged.
    if (lastSpell < 0 || System.currentTimeMillis() - lastSpellMs > 6000) {
      return null;
    }
    try {
      final SpellDef def = EntityHandler.getSpellDef(lastSpell);
      return def == null ? null : spellGroup(def.getName());
    } catch (final RuntimeException e) {
      // Any runtime failure in the lookup gives null, so route keeps the plain key.
      return null;
    }
  }

  /**
   * Spell name to sound group. Elements are systematic in the names so they generalise past every
   * spell in the book.
   */
  static String spellGroup(final String name) {
    if (name == null) {
      return null;
    }
    final String n = name.toLowerCase();
    // Checks run in order and the first match wins, so "Charge Water Orb" is "enchant" before the
    // "water" prefix is tried, and "Flames of Zamorak" is "zamorak".
    if (n.contains("charge") || n.startsWith("enchant")) {
      return "enchant";
    }
    if (n.contains("teleport")) {
      return "teleport";
    }
    if (n.contains("saradomin")) {
      return "saradomin";
    }
    if (n.contains("guthix")) {
      return "guthix";
    }
    if (n.contains("zamorak")) {
      return "zamorak";
    }
    if (n.contains("iban")) {
      return "iban";
    }
    if (n.contains("alchemy")) {
      return "alchemy";
    }
    if (n.contains("superheat")) {
      return "superheat";
    }
    if (n.contains("bones to")) {
      return "b2b";
    }
    // Curses are matched by name prefix; "Vulnerability" starts with "vulnerab" and lands here.
    if (n.startsWith("confuse") || n.startsWith("weaken") || n.startsWith("curse")
        || n.startsWith("vulnerab") || n.startsWith("enfeeble") || n.startsWith("stun")) {
      return "curse";
    }
    if (n.startsWith("wind")) {
      return "air";
    }
    if (n.startsWith("water")) {
      return "water";
    }
    if (n.startsWith("earth")) {
      return "earth";
    }
    if (n.startsWith("fire")) {
      return "fire";
    }
    // Names matching nothing, such as "Telekinetic grab", give null, which route turns back into
    // the plain key.
    return null;
  }

  /**
   * Worn item ids captured by equipClick; equipFrame reads them only while equipPendingMs is
   * nonzero, and equipClick sets both together.
   */
  private static Set<Integer> equipBefore;
  /** Nonzero while an equip click waits for the result to show. */
  private static long equipPendingMs;

  /**
   * Snapshots what is worn now; the difference is played a few frames later (see
   * {@link #equipFrame}).
   */
  static boolean equipClick() {
    // The volatile field is read once into a local, since frame replaces it every frame.
    final mudclient c = client;
    if (c == null || !c.padInGame()) {
      // False means no client has been seen yet or it is not in the game, and nothing was made
      // pending.
      return false;
    }
    // The snapshot must be taken before the click takes effect, because equipFrame plays the
    // difference between it and a later set.
    equipBefore = equipped(c);
    equipPendingMs = System.currentTimeMillis();
    return true;
  }

  /** Item ids currently equipped in the inventory plus those in the equipment items. */
  static Set<Integer> equipped(final mudclient c) {
    final Set<Integer> s = new HashSet<>();
    try {
      for (int i = 0; i < c.getInventoryItemCount(); i++) {
        // An equipped flag of 1 marks a worn inventory slot, and that slot's item id is added.
        if (c.getInventoryItemEquippedID(i) == 1) {
          s.add(c.getInventoryItemID(i));
        }
      }
      final Object[] eq = c.getEquipmentItems();
      // Only the first element of the equipment array is read, and only when it is an int array;
      // any other shape adds nothing.
      if (eq != null && eq.length > 0 && eq[0] instanceof int[]) {
        for (final int id : (int[]) eq[0]) {
          s.add(id);
        }
      }
    } catch (final RuntimeException ignored) {
      // return what was collected so far
    }
    // Being a set, an id found twice or in both sources counts once.
    return s;
  }

  /**
   * Per frame: once the equipped set changes (or 600 ms pass), plays the equip sound of the item
   * that changed, or a plain click.
   */
  private static void equipFrame(final mudclient c) {
    // Zero means no click is pending, so most frames return here without building a set.
    if (equipPendingMs == 0) {
      return;
    }
    final Set<Integer> now = equipped(c);
    int changed = -1;
    // If several ids changed, the last one found wins, and a removed id overrides an added one
    // because the second loop runs after the first.
    for (final int id : now) {
      if (!equipBefore.contains(id)) {
        changed = id; // newly worn/wielded
      }
    }
    for (final int id : equipBefore) {
      if (!now.contains(id)) {
        changed = id; // newly unworn/unwielded
      }
    }
    // After 600 ms with no change the click still gets its plain sound, so a click that changed
    // nothing does not stay pending.
    final boolean late = System.currentTimeMillis() - equipPendingMs > 600;
    if (changed < 0 && !late) {
      return; // nothing yet
    }
    // Cleared before playing so one click sounds only once.
    equipPendingMs = 0;
    String key = null;
    if (changed >= 0) {
      try {
        final ItemDef def = EntityHandler.getItemDef(changed);
        // For example, a changed "Large Rune Helmet" gives the key "equip.helmet".
        key = def == null ? null : "equip." + slotOf(def.getName());
      } catch (final RuntimeException ignored) {
        // click alone
      }
    }
    final Voice v = key != null ? EnhancedSound.playKey(key, 0, 1.0f, false, 0f) : null;
    // A missing item definition, a failed lookup or no sound for the key all fall back to the
    // plain click.
    if (v == null) {
      EnhancedSound.playKey("click", 0, 1.0f, false, 0f);
    }
    if (EnhancedSound.LOG) {
      System.out
          .println("[sound] click -> " + (v != null ? key + " " + v.file() : "click"));
    }
  }

  /** Slot for an item name - order matters. */
  static String slotOf(final String name) {
    // Both ends are padded with spaces so " ring" matches only at a word start: "Ring of wealth"
    // becomes " ring of wealth " and is a ring.
    final String n = " " + (name == null ? "" : name.toLowerCase()) + " ";
    if (has(n, "helm", "hat ", "hood", "coif", "mask", "tiara", "crown", "headband", "circlet")) {
      return "helmet";
    }
    if (has(n, " ring")) {
      return "ring";
    }
    if (has(n, "amulet", "necklace", "symbol", "pendant", "talisman")) {
      return "amulet";
    }
    // Legs are tested before armour, so "Rune Plate Mail Legs" is "legs" although it contains
    // "plate".
    if (has(n, "legs", "skirt", "tassets", "chaps", "trousers")) {
      return "legs";
    }
    if (has(n, "boots", "shoes")) {
      return "boots";
    }
    if (has(n, "arrow", "bolts", " dart", "knife", "knives", "throwing")) {
      return "ammo";
    }
    // Bows and staves come before armour and metal, so "Magic longbow" is "wood".
    if (has(n, "bow", "staff", "wand", "battlestaff")) {
      return "wood";
    }
    if (has(n, "body", "plate", "chain", "top", "robe", "shirt", "jacket", "apron", "shield", "armour")) {
      return "armour";
    }
    if (has(n, "sword", "scimitar", "dagger", "axe", "hatchet", "mace", "hammer", "spear", "halberd",
        "2-handed", "claw", "whip", "pickaxe")) {
      return "metal";
    }
    // Anything unmatched, such as "Cape" or a null name, is "default".
    return "default";
  }

  /**
   * True when any word occurs anywhere in n, including inside a longer word.
   */
  private static boolean has(final String n, final String... words) {
    for (final String w : words) {
      if (n.contains(w)) {
        return true;
      }
    }
    return false;
  }

  // --- npcs.txt: creature families ---

  private static final Map<Integer, String> family = new HashMap<>();

  /**
   * family = id, id2 ... for combat and death sounds. Without the file there is no family, no sound.
   */
  static void loadFamilies(final File f) {
    // A missing file only logs, leaving the families already loaded in place.
    if (f == null || !f.isFile()) {
      System.out.println("[sound] no " + f + " - creatures make no sound of their own");
      return;
    }
    // Lines are parsed into a separate map and swapped in afterwards under the lock, so familyOf
    // never sees a half-filled map; lines read before a read error are still installed.
    final Map<Integer, String> tmp = new HashMap<>();
    try (BufferedReader r = new BufferedReader(
        new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        parseFamily(line, tmp);
      }
    } catch (final Exception e) {
      System.out.println("[sound] cannot read " + f + ": " + e);
    }
    synchronized (family) {
      family.clear();
      family.putAll(tmp);
    }
  }

  static void parseFamily(final String raw, final Map<Integer, String> into) {
    final String line = raw.trim();
    final int eq = line.indexOf('=');
    // Blank lines, "#" comments, lines without '=' and lines starting with '=' (no family name)
    // are skipped.
    if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
      return;
    }
    final String fam = line.substring(0, eq).trim();
    // Ids are comma separated with spaces allowed: "dragon = 196, 201,202" maps 196, 201 and 202
    // to "dragon". A non-numeric id is dropped alone, and an id listed again later takes the later
    // family.
    for (final String id : line.substring(eq + 1).split(",")) {
      try {
        into.put(Integer.valueOf(id.trim()), fam);
      } catch (final NumberFormatException ignored) {
        // not a number, skipped
      }
    }
  }

  /**
   * Null for an id in no family, which every caller treats as silence.
   */
  static String familyOf(final int npcId) {
    synchronized (family) {
      return family.get(npcId);
    }
  }

  // --- combat: random swing while we are fighting ---

  private static final Random random = new Random();

  /** One swing sound of our opponent NPC's family, at a 40% chance per call. */
  static void combatSwing() {
    final mudclient c = client;
    // nextInt(100) gives 0 to 99 and only 0 to 39 go on, which makes the 40% chance.
    if (c == null || random.nextInt(100) >= 40) {
      return;
    }
    try {
      final int i = c.padOpponentNpc();
      // An out-of-range index or an empty slot plays nothing.
      if (i < 0 || i >= c.getNpcCount() || c.getNpc(i) == null) {
        return;
      }
      final String fam = familyOf(c.getNpc(i).npcId);
      if (fam == null) {
        return;
      }
      final Voice v = EnhancedSound.playKey("npc." + fam + ".attack", 3, 0.75f, false, 0f);
      if (EnhancedSound.LOG && v != null) {
        System.out.println("[sound] " + fam + " attack -> " + v.file());
      }
    } catch (final RuntimeException ignored) {
      // the swing goes unplayed
    }
  }

  // --- death ---

  /** server index -> { npcId, health, deadSinceMs, lastX, lastZ } while visible. */
  private static final Map<Integer, long[]> tracked = new HashMap<>();
  /**
   * Scratch set of the server indexes visible this frame, cleared at the start of each deaths
   * call.
   */
  private static final Set<Integer> seen = new HashSet<>();

  /** A death is an NPC seen at 0 health that is gone within 4 seconds. */
  private static void deaths(final mudclient c, final long now) {
    // Without the local player there is nothing to measure distance from, so the frame is skipped
    // and tracking stays as it was.
    final ORSCharacter me = c.getLocalPlayer();
    if (me == null) {
      return;
    }
    seen.clear();
    for (int i = 0; i < c.getNpcCount(); i++) {
      final ORSCharacter n = c.getNpc(i);
      // NPCs without a positive maximum health are never tracked.
      if (n == null || n.healthMax <= 0) {
        continue; // only creatures that can die
      }
      final Integer k = n.serverIndex;
      seen.add(k);
      long[] t = tracked.get(k);
      // A different NPC id at the same server index starts a new record, so an old 0-health time
      // is not carried over.
      if (t == null || t[0] != n.npcId) {
        t = new long[5]; // fresh, or a new kind at the same index
        tracked.put(k, t);
      }
      t[0] = n.npcId;
      t[1] = n.healthCurrent;
      // The time is refreshed on every frame the NPC shows 0 health, so the 4-second window counts
      // from the last such frame.
      if (n.healthCurrent <= 0) {
        t[2] = now; // seen at 0 health
      }
      t[3] = n.currentX;         // last known spot, for the panning
      t[4] = n.currentZ;
    }
    // gone this frame
    final Iterator<Map.Entry<Integer, long[]>> it = tracked.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<Integer, long[]> e = it.next();
      if (seen.contains(e.getKey())) {
        continue;
      }
      final long[] t = e.getValue();
      // Every vanished NPC is dropped, dead or not; only one seen at 0 health less than 4000 ms
      // ago goes on to make a sound.
      it.remove();
      if (t[2] <= 0 || now - t[2] >= 4000) {
        continue; // left without being seen dying recently
      }
      final double dx = t[3] - me.currentX, dz = t[4] - me.currentZ;
      // Positions divided by 128 give tiles: an NPC 384 units east of the player and level with it
      // is 3.0 tiles away.
      final double tiles = Math.hypot(dx / 128.0, dz / 128.0);
      final double vol = Ambience.byDistance(tiles, 14);
      final String fam = familyOf((int) t[0]);
      // NPCs of no family stay silent, as do those whose volume from byDistance(tiles, 14) is zero
      // or less.
      if (fam == null || vol <= 0) {
        continue;
      }
      final Voice v = EnhancedSound.playKey("npc." + fam + ".death", 3, (float) vol, false, 0f);
      if (v != null) {
        // The pan uses the last known spot in tiles, since the NPC is no longer in the list.
        v.pan(Ambience.panAt(c, t[3] / 128.0, t[4] / 128.0));
      }
      if (EnhancedSound.LOG) {
        System.out.println("[sound] death of npc " + t[0] + " (" + fam + ") at "
            + String.format("%.1f", tiles) + " tiles -> " + (v != null ? v.file() : "nothing"));
      }
    }
  }

  // --- chat messages ---

  static final String[][] MESSAGES = {
    {"you swing your", "world.chop"},
    {"you get some wood", "world.logs"},
    {"you carefully cut the wood", "world.fletch"},
    {"you attach", "world.fletch"},
    {"you add a string", "world.fletch"},
    {"the fire catches", "world.firelit"},
    {"you smelt", "world.smelt"},
    {"you place the", "world.smelt"},
    {"you place a lump of", "world.smelt"},
    {"you climb up the ladder", "world.ladder"},
    {"you climb down the ladder", "world.ladder"},
    {"you go up the stairs", "world.ladder"},
    {"you go down the stairs", "world.ladder"},
    {"you climb up the stairs", "world.ladder"},
    {"you climb down the steps", "world.ladder"},
    {"you drink", "drink"},
    {"you dig a hole in the ground", "world.bury"},
    {"you pull the lever", "world.lever"},
    {"you open the trapdoor", "world.trapdoor"},
    {"you open the chest", "world.chest"},
    {"you search the crate", "world.crate"},
    {"you search the barrel", "world.crate"}
  };

  /**
   * Matched message -> world-event key, or null. "chop" must be an axe or hatchet line and not a
   * pick line ("you swing your pick at the rock"), and "you place the" counts as smelting only
   * with a furnace.
   */
  static String messageKey(final String message) {
    if (message == null) {
      return null;
    }
    // Codes of three letters or digits between '@' signs are removed first: "@que@You climb up the
    // ladder" matches "you climb up the ladder".
    final String m = message.replaceAll("@[a-zA-Z0-9]{3}@", "").trim().toLowerCase();
    for (final String[] r : MESSAGES) {
      // Rows are tried in table order, and the first prefix match decides.
      if (m.startsWith(r[0])) {
        // a swing with a pick, or without an axe or hatchet, is not a chop
        if ("world.chop".equals(r[1]) && (m.contains(" pick") || !(m.contains("axe") || m.contains("hatchet")))) {
          // "You swing your pickaxe" contains " pick" and is rejected here although it contains
          // "axe".
          return null;
        }
        // "you place the" without a furnace is not smelting
        if ("world.smelt".equals(r[1]) && m.startsWith("you place the") && !m.contains("furnace")) {
          // Only the "you place the" prefix needs the furnace; "you place a lump of" counts as
          // smelting without it.
          return null;
        }
        return r[1];
      }
    }
    return null;
  }

  static void message(final String message) {
    // the cannon's line is tracked before the active check, so it counts even when sound is off
    if (message != null
        && message.replaceAll("@[a-zA-Z0-9]{3}@", "").trim().equalsIgnoreCase(CANNON_LINE)) {
      // Stored as wall-clock milliseconds for cannonNow; the cannon's line plays no sound itself.
      cannonMs = System.currentTimeMillis();
      return;
    }
    if (!EnhancedSound.active()) {
      return;
    }
    final String key = messageKey(message);
    if (key != null) {
      final Voice v = EnhancedSound.playKey(key, 0, 1.0f, false, 0f);
      if (EnhancedSound.LOG) {
        System.out.println("[sound] message '" + message + "' -> " + key + " "
            + (v != null ? v.file() : "nothing"));
      }
    }
  }

  // --- per-frame wiring ---

  static volatile mudclient client;

  /** Call once per frame. */
  static void frame(final mudclient c) {
    // Stored before the in-game check, so equipClick and combatSwing find a client even outside
    // the game.
    client = c;
    if (!c.padInGame()) {
      tracked.clear(); // indexes are reused - never keep them across logins
      return;
    }
    final long now = System.currentTimeMillis();
    equipFrame(c);
    deaths(c, now);
  }

  /** Checkable without a game. */
  static void selfTest(final BiConsumer<String, Boolean> check) {
    // route only lowercases these keys, so distinct combat keys stay distinct.
    check.accept("ATM-033 combat keys keep hit/miss and victim kind apart",
        !route("combat1a").equals(route("combat1b")) && !route("combat2b").equals(route("combat3b"))
            && !route("combat1b").equals(route("combat2b")));

    check.accept("ATM-046 spells by element",
        "air".equals(spellGroup("Wind strike")) && "water".equals(spellGroup("Water blast"))
            && "earth".equals(spellGroup("Earth wave")) && "fire".equals(spellGroup("Fire bolt"))
            && "enchant".equals(spellGroup("Charge Water Orb"))
            && "enchant".equals(spellGroup("Enchant lvl-1 amulet"))
            && "teleport".equals(spellGroup("Varrock teleport"))
            && "zamorak".equals(spellGroup("Flames of Zamorak"))
            && "curse".equals(spellGroup("Vulnerability"))
            && "alchemy".equals(spellGroup("High level alchemy"))
            && "b2b".equals(spellGroup("Bones to bananas"))
            && spellGroup("Telekinetic grab") == null);
    check.accept("ATM-046 equip by slot",
        "helmet".equals(slotOf("Large Rune Helmet")) && "legs".equals(slotOf("Rune Plate Mail Legs"))
            && "armour".equals(slotOf("Rune plate mail body")) && "ring".equals(slotOf("Ring of wealth"))
            && "amulet".equals(slotOf("Amulet of power")) && "boots".equals(slotOf("Boots"))
            && "wood".equals(slotOf("Magic longbow")) && "metal".equals(slotOf("Dragon 2-handed Sword"))
            && "ammo".equals(slotOf("Bronze Arrows")) && "armour".equals(slotOf("Anti dragon breath Shield"))
            && "default".equals(slotOf("Cape")) && !"ring".equals(slotOf("Wizards robe")));
    check.accept("ATM-045 messages: chop, logs, fletch, fire, smelt, ladder, drink, bury",
        "world.chop".equals(messageKey("You swing your bronze axe at the tree..."))
            && messageKey("You swing your pick at the rock...") == null
            && "world.logs".equals(messageKey("You get some wood"))
            && "world.fletch".equals(messageKey("You carefully cut the wood into a shortbow"))
            && "world.firelit".equals(messageKey("The fire catches and the logs begin to burn"))
            && "world.smelt".equals(messageKey("You smelt the copper and tin together in the furnace"))
            && "world.smelt".equals(messageKey("You place the iron and 2 heaps of coal into the furnace"))
            && "world.ladder".equals(messageKey("@que@You climb up the ladder"))
            && "drink".equals(messageKey("You drink some of your attack potion"))
            && "world.bury".equals(messageKey("you dig a hole in the ground"))
            && messageKey("Welcome to RuneScape!") == null);
    // cannon window: only the cannon's line opens it, and it lasts CANNON_WINDOW_MS
    final long was = cannonMs;
    // The live cannon time is saved and restored around the test so a real window is not
    // disturbed.
    cannonMs = 0;
    final boolean bow = "shoot".equals(route("shoot"));
    message("@whi@searching for targets");
    final boolean cannon = "shoot.cannon".equals(route("shoot"))
        && "shoot.cannon".equals(route("SHOOT"));
    final long at = cannonMs;
    // Checks both edges of the window: true at exactly at + 1000, false at at + 1001.
    final boolean stale = !cannonNow(at + CANNON_WINDOW_MS + 1)
        && cannonNow(at + CANNON_WINDOW_MS);
    message("there are no available creatures to target");
    // A different chat line must leave the cannon time unchanged.
    final boolean other = cannonMs == at;
    cannonMs = was;
    check.accept("ATM-074 a shoot is the bow's, unless the cannon's 'searching for targets' came just before",
        bow && cannon && stale && other && "combat1b".equals(route("combat1b")));
    // npcs.txt parsing: family = id list, "#" comments and bad ids skipped
    final Map<Integer, String> m = new HashMap<>();
    parseFamily("dragon = 196, 201,202", m);
    parseFamily("# a comment", m);
    parseFamily("undead = 40, x", m);
    // The size of 4 counts 196, 201, 202 and 40; "x" and the comment line add nothing.
    check.accept("ATM-044 npcs.txt parses families by id",
        "dragon".equals(m.get(201)) && "dragon".equals(m.get(202)) && "undead".equals(m.get(40))
            && m.size() == 4);

  }
}
