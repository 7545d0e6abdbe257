/* Stand-in for the host client: EntityHandler is the client's own class, not part of this layer. */
package com.openrsc.client.entityhandling;

import com.openrsc.client.entityhandling.defs.DoorDef;
import com.openrsc.client.entityhandling.defs.GameObjectDef;
import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.entityhandling.defs.NPCDef;
import com.openrsc.client.entityhandling.defs.PrayerDef;
import com.openrsc.client.entityhandling.defs.SpellDef;
import com.openrsc.client.entityhandling.defs.extras.AnimationDef;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * The client's definition lists, loaded once from the data file named by the system property
 * host.defs, else stubs/entities.txt (its header gives the format). Each entry sits at the list
 * index equal to its id; gaps and "pad" lines fill with unnamed entries. Animations past the padded
 * stock list wait for {@link #appendAnimations}, after the layer has appended its own.
 */
public class EntityHandler {
	private static final ArrayList<ItemDef> items = new ArrayList<>();
	private static final ArrayList<NPCDef> npcs = new ArrayList<>();
	private static final ArrayList<GameObjectDef> objects = new ArrayList<>();
	private static final ArrayList<DoorDef> doors = new ArrayList<>();
	private static final ArrayList<SpellDef> spells = new ArrayList<>();
	private static final ArrayList<PrayerDef> prayers = new ArrayList<>();
	private static final ArrayList<AnimationDef> animations = new ArrayList<>();
	public static ItemDef noteDef;
	public static ItemDef certificateDef;
	private static boolean loaded;
	/** Animation entries by id, until load puts the stock ones on; then those past the stock list. */
	private static final TreeMap<Integer, AnimationDef> laterAnimations = new TreeMap<>();

	static {
		load();
	}

	public static ArrayList<ItemDef> items() { return items; }

	public static ArrayList<GameObjectDef> objects() { return objects; }

	public static ArrayList<DoorDef> doors() { return doors; }

	public static ArrayList<AnimationDef> animations() { return animations; }

	public static ArrayList<SpellDef> spells() { return spells; }

	public static ItemDef getItemDef(int id) { return at(items, id); }

	public static NPCDef getNpcDef(int id) { return at(npcs, id); }

	public static GameObjectDef getObjectDef(int id) { return at(objects, id); }

	public static DoorDef getDoorDef(int id) { return at(doors, id); }

	public static SpellDef getSpellDef(int id) { return at(spells, id); }

	public static PrayerDef getPrayerDef(int id) { return at(prayers, id); }

	public static AnimationDef getAnimationDef(int id) { return at(animations, id); }

	public static int npcCount() { return npcs.size(); }

	public static int spellCount() { return spells.size(); }

	public static int prayerCount() { return prayers.size(); }

	public static int animationCount() { return animations.size(); }

	private static <T> T at(List<T> list, int id) {
		return id >= 0 && id < list.size() ? list.get(id) : null;
	}

	/** Reads the data file; only the first call does anything. */
	public static synchronized void load() {
		if (loaded) return;
		loaded = true;
		// Definitions come from this text file, whereas the client's own EntityHandler builds its
		// lists in its own code. If the file is missing or unreadable, a line is printed and every
		// list stays empty, so every getter then gives null.
		String path = System.getProperty("host.defs", "stubs/entities.txt");
		List<String[]> pads = new ArrayList<>();
		try (BufferedReader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			String line;
			int n = 0;
			while ((line = in.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\\|", -1);
				for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
				try {
					if (f[0].equals("pad")) pads.add(f);
					else entry(f);
				} catch (RuntimeException e) {
					// A bad line is reported with its file line number and skipped, so the lines
					// after it still load.
					System.out.println("[defs] " + path + ":" + n + ": " + e);
				}
			}
		} catch (IOException e) {
			System.out.println("[defs] cannot read " + path + ": " + e);
		}
		for (String[] f : pads) {
			if (f[1].equals("anims")) {
				// Example: for "pad|anims|100", anim entries below id 100 go on now at their own
				// ids. Later ones stay in laterAnimations until appendAnimations.
				SortedMap<Integer, AnimationDef> stock = laterAnimations.headMap(Integer.parseInt(f[2]));
				stock.forEach((id, def) -> put(animations, id, def, EntityHandler::blankAnim));
				stock.clear();
			}
			int size = Integer.parseInt(f[2]);
			// A size n makes indexes 0 to n-1 exist, so "pad|items|50" makes items() at least 50
			// long, with blanks where no item line set one.
			if (size > 0) padder(f[1]).accept(size - 1);
		}
	}

	/** Puts on the animations past the stock list at their ids, once the layer's appended ones are in. */
	public static void appendAnimations() {
		laterAnimations.forEach((id, def) -> put(animations, id, def, EntityHandler::blankAnim));
	}

	private static void entry(String[] f) {
		int id = Integer.parseInt(f[1]);
		switch (f[0]) {
			case "item":
				put(items, id, new ItemDef(f[2], words(f[3]), f[4].contains("stack"), f[4].contains("wield"),
					f.length > 5 && !f[5].isEmpty() ? Integer.parseInt(f[5], 16) : 0, 0, id), EntityHandler::blankItem);
				break;
			case "npc":
				put(npcs, id, new NPCDef(f[2], f[3], f[4], f[5].equals("yes"), Integer.parseInt(f[6]), ints(f[7])),
					EntityHandler::blankNpc);
				break;
			case "object": {
				GameObjectDef def = new GameObjectDef(f[2], "", f[3], f[4], 0, 1, 1, 0, "", id);
				if (f.length > 5 && !f[5].isEmpty()) def.colour = Integer.parseInt(f[5], 16);
				put(objects, id, def, EntityHandler::blankObject);
				break;
			}
			case "door":
				put(doors, id, new DoorDef(f[2], "", f[3], f[4], 1, 0, 0, 0, 0, id), EntityHandler::blankDoor);
				break;
			case "spell":
				LinkedHashMap<Integer, Integer> runes = new LinkedHashMap<>();
				for (String r : words(f[5])) {
					String[] p = r.split(":");
					runes.put(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
				}
				put(spells, id, new SpellDef(f[2], "", Integer.parseInt(f[3]), Integer.parseInt(f[4]),
					runes.size(), runes), EntityHandler::blankSpell);
				break;
			case "prayer":
				put(prayers, id, new PrayerDef(f[2], Integer.parseInt(f[3])), EntityHandler::blankPrayer);
				break;
			case "anim":
				laterAnimations.put(id, new AnimationDef(f[2], "", 0, f[3].isEmpty() ? 0 : Integer.parseInt(f[3], 16),
					0, false, false, 0));
				break;
			case "notes":
				// This looks up items already read, so a notes line placed before its item lines
				// sets null.
				noteDef = getItemDef(id);
				certificateDef = getItemDef(Integer.parseInt(f[2]));
				break;
			default:
				throw new IllegalArgumentException("unknown kind " + f[0]);
		}
	}

	/** Fills the named list with unnamed entries up to and including an index. */
	private static IntConsumer padder(String name) {
		switch (name) {
			case "items": return last -> put(items, last, null, EntityHandler::blankItem);
			case "npcs": return last -> put(npcs, last, null, EntityHandler::blankNpc);
			case "objects": return last -> put(objects, last, null, EntityHandler::blankObject);
			case "doors": return last -> put(doors, last, null, EntityHandler::blankDoor);
			case "spells": return last -> put(spells, last, null, EntityHandler::blankSpell);
			case "prayers": return last -> put(prayers, last, null, EntityHandler::blankPrayer);
			case "anims": return last -> put(animations, last, null, EntityHandler::blankAnim);
			default: throw new IllegalArgumentException("unknown list " + name);
		}
	}

	/** Grows the list with blanks so index id exists, then sets it unless def is null. */
	private static <T> void put(List<T> list, int id, T def, IntFunction<T> blank) {
		while (list.size() <= id) list.add(blank.apply(list.size()));
		if (def != null) list.set(id, def);
	}

	private static String[] words(String s) {
		if (s.isEmpty()) return new String[0];
		String[] w = s.split(",");
		for (int i = 0; i < w.length; i++) w[i] = w[i].trim();
		return w;
	}

	private static int[] ints(String s) {
		String[] w = words(s);
		int[] out = new int[w.length];
		for (int i = 0; i < w.length; i++) out[i] = Integer.parseInt(w[i]);
		return out;
	}

	private static ItemDef blankItem(int id) { return new ItemDef("", new String[0], false, false, 0, 0, id); }

	private static NPCDef blankNpc(int id) { return new NPCDef("", "", "", false, 0, new int[0]); }

	private static GameObjectDef blankObject(int id) { return new GameObjectDef("", "", "", "", 0, 1, 1, 0, "", id); }

	private static DoorDef blankDoor(int id) { return new DoorDef("", "", "", "", 0, 0, 0, 0, 0, id); }

	private static SpellDef blankSpell(int id) { return new SpellDef("", "", 0, 0, 0, new LinkedHashMap<>()); }

	private static PrayerDef blankPrayer(int id) { return new PrayerDef("", 0); }

	private static AnimationDef blankAnim(int id) { return new AnimationDef("", "", 0, 0, 0, false, false, 0); }
}
