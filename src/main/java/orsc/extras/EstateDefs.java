/*
 * Supplies client definitions for estate content by appending door and scenery entries to the
 * client's definition lists and pointing twelve item definitions at new sprites. Each append
 * method runs only if its list already ends exactly where the estate ids begin, so every entry
 * lands at a list index equal to the id written into it: doors fill 216 to 218, and scenery fills
 * 1432 to 1504. The id constants mark sub-ranges of that scenery block, and serverExamine tests an
 * object id against them. icons pairs two parallel arrays by position and skips any id the item
 * list does not reach.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.defs.DoorDef;
import com.openrsc.client.entityhandling.defs.GameObjectDef;
import com.openrsc.client.entityhandling.defs.ItemDef;

import java.util.ArrayList;

/**
 * Player estates: client-side definitions for the estate doors,
 * scenery and item icons.
 */
public final class EstateDefs {
	/**
	 * All members are static, and the private constructor prevents instances.
	 */
	private EstateDefs() {}

	// ---- Game object ids we define, appended from here on ----

	public static final int FIRST = 1432;

	// Gardening set.
	public static final int GARDEN_FIRST = 1437;
	/**
	 * Inclusive end of the gardening range. 1437 through 1468 is 32 ids, running from the weedy
	 * plank bed through every herb stage and the dead plant to the four compost bins. MARKER takes
	 * the very next id, 1469.
	 */
	public static final int GARDEN_LAST = 1468;

	/**
	 * The graded beds start after the furniture block, which runs from 1470 to 1486.
	 */
	public static final int GRADED_FIRST = 1487;             // oak, willow, maple, yew, magic beds
	/**
	 * Inclusive end. 1487 to 1501 is 15 ids, three per wood in the order weedy, raked, broken. So
	 * wood k (oak 0 to magic 4) has its weedy bed at 1487 + 3k; for example, yew is at 1496.
	 */
	public static final int GRADED_LAST = 1501;

	// ---- Building marker ----
	public static final int MARKER = 1469;

	// ---- Door ids we define, appended from here on ----

	public static final int DOOR_FIRST = 216;

	// ---- Inventory icons: 12 unique filenames at 1652-1663. ----

	public static final int[] ICON_IDS = {
		1652, 1653, 1654, 1655, 1656, 1657, 1658, 1659, 1660, 1661, 1662, 1663,
	};

	/**
	 * Parallel to ICON_IDS, so both arrays must keep the same length and order. The name at index
	 * i becomes the sprite of item ICON_IDS[i]; for example, estatebrick goes to item 1658.
	 */
	public static final String[] ICON_NAMES = {
		"estatesaw",            // saw
		"estateoakplank",       // oak plank
		"estatewillowplank",    // willow plank
		"estatemapleplank",     // maple plank
		"estateyewplank",       // yew plank
		"estatemagicplank",     // magic plank
		"estatebrick",          // brick
		"estaterake",           // rake
		"estateweeds",          // weeds
		"estatespadeofcompost", // spade of compost
		"estategardeningbook",  // gardening book
		"estatehouseteleport",  // house teleport tablet
	};

	/** Paint the estate icons onto the item definitions that exist. */
	public static void icons(ArrayList<ItemDef> items) {
		// Both arrays are walked by the same index. Names beyond ICON_IDS.length are ignored, so
		// ICON_NAMES must never be shorter than ICON_IDS.
		for (int i = 0; i < ICON_IDS.length; i++) {
			// Ids past the end of the list are skipped instead of failing. With 1656 items loaded,
			// only 1652 to 1655 get their icon.
			if (ICON_IDS[i] < items.size()) {
				// The sprite reference is the name with an items: prefix; nothing else in the
				// definition changes.
				items.get(ICON_IDS[i]).spriteLocation = "items:" + ICON_NAMES[i];
			}
		}
	}

	/** True for the garden, graded bed and marker object ids. */
	public static boolean serverExamine(int id) {
		// All bounds are inclusive. The furniture ids between the two ranges (1470 to 1486) and
		// the ids after 1501 return false, while 1469 is matched only by the MARKER test.
		return (id >= GARDEN_FIRST && id <= GARDEN_LAST)
			|| (id >= GRADED_FIRST && id <= GRADED_LAST)
			|| id == MARKER;
	}

	/** Append the estate doors onto the client door list. */
	public static boolean doors(ArrayList<DoorDef> doors) {
		// The door list must hold exactly 216 entries so that the first wall below takes index
		// 216. A shorter or longer list would shift every estate door onto a different id.
		if (doors.size() != DOOR_FIRST) {
			System.out.println("[estates] door list has " + doors.size()
				+ " entries, expected " + DOOR_FIRST + " - estate walls NOT added");
			// Nothing has been appended at this point, so a refusal leaves the list as it was.
			return false;
		}
		// The final argument of each door repeats the index it lands at (216, 217, 218), so these
		// three calls must stay in this order.
		doors.add(new DoorDef("Wall", "A wall of the house", "WalkTo", "Examine", 1,
			0, 64 * 3, 12345678, 12345678, 216));
		doors.add(new DoorDef("Door", "The door of the house", "Open", "Examine", 1,
			1, 64 * 3, 0, 0, 217));
		doors.add(new DoorDef("Doorframe", "The door is open", "WalkTo", "Examine", 0,
			1, 64 * 3, 1 * 4, 1 * 4, 218));
		// Reached only after all three doors are in place.
		return true;
	}

	/** Append the estate scenery onto the client object list, in
	 * id order. Refuses unless the list ends exactly where the estate
	 * ids begin, so a misalignment can never paint the wrong names. */
	public static boolean objects(ArrayList<GameObjectDef> objects) {
		// Same guard as for doors. With 1432 entries, the first gate below becomes index 1432, and
		// each following call advances by one.
		if (objects.size() != FIRST) {
			System.out.println("[estates] object list has " + objects.size()
				+ " entries, expected " + FIRST + " - estate objects NOT added");
			// Returns before any add, so a misaligned list is left unchanged.
			return false;
		}
		// Every line below passes its own id as the last argument, and that id must equal the list
		// size at the moment of the add. Inserting, removing or reordering a line shifts all later
		// entries away from their ids and out of the ranges that serverExamine tests.
		objects.add(new GameObjectDef("Gate", "The gate to the plot", "Open", "Examine", 2, 1, 2, 0, "woodengateclosed", 1432));
		objects.add(new GameObjectDef("Gate", "The gate is open", "WalkTo", "Examine", 2, 1, 2, 0, "woodengateopen", 1433));
		objects.add(new GameObjectDef("Signpost", "It names the plot and who lives there", "Read", "Examine", 1, 1, 1, 0, "signpost", 1434));
		objects.add(new GameObjectDef("Carpentry table", "Planks are cut and plans drawn up here", "Build", "Examine", 1, 1, 1, 0, "estcarptable", 1435));
		objects.add(new GameObjectDef("Bank chest", "It opens onto your own bank", "Open", "Examine", 1, 1, 1, 0, "ChestClosed", 1436));
		// Start of the gardening range: the plank bed's weedy and raked states, followed by the
		// herb growth stages.
		objects.add(new GameObjectDef("Planter bed", "Weeds have taken over it", "Rake", "Examine", 1, 1, 1, 0, "estbedweedyplank", 1437));
		objects.add(new GameObjectDef("Planter bed", "Raked and ready for a herb", "Inspect", "Examine", 1, 1, 1, 0, "estbedrakedplank", 1438));
		objects.add(new GameObjectDef("Herb seedling", "A young herb plant", "Weed", "Examine", 1, 1, 1, 0, "estseedling", 1439));
		objects.add(new GameObjectDef("Herb plant", "A growing herb plant", "Weed", "Examine", 1, 1, 1, 0, "estgrowing", 1440));
		// Eleven flowering herbs occupy 1441 to 1451, and the same eleven herbs ready to harvest
		// occupy 1452 to 1462 in the same order. So a herb's harvest id is its flowering id plus
		// 11; for example, guam goes from 1441 to 1452.
		objects.add(new GameObjectDef("Guam plant", "A flowering guam plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbguam", 1441));
		objects.add(new GameObjectDef("Marrentill plant", "A flowering marrentill plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbmarrentill", 1442));
		objects.add(new GameObjectDef("Tarromin plant", "A flowering tarromin plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbtarromin", 1443));
		objects.add(new GameObjectDef("Harralander plant", "A flowering harralander plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbharralander", 1444));
		objects.add(new GameObjectDef("Ranarr plant", "A flowering ranarr plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbranarr", 1445));
		objects.add(new GameObjectDef("Irit plant", "A flowering irit plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbirit", 1446));
		objects.add(new GameObjectDef("Avantoe plant", "A flowering avantoe plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbavantoe", 1447));
		objects.add(new GameObjectDef("Kwuarm plant", "A flowering kwuarm plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbkwuarm", 1448));
		objects.add(new GameObjectDef("Cadantine plant", "A flowering cadantine plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbcadantine", 1449));
		objects.add(new GameObjectDef("Dwarf weed plant", "A flowering dwarf weed plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbdwarfweed", 1450));
		objects.add(new GameObjectDef("Torstol plant", "A flowering torstol plant", "Inspect", "Examine", 1, 1, 1, 0, "estherbtorstol", 1451));
		objects.add(new GameObjectDef("Guam plant", "A guam plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbguam", 1452));
		objects.add(new GameObjectDef("Marrentill plant", "A marrentill plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbmarrentill", 1453));
		objects.add(new GameObjectDef("Tarromin plant", "A tarromin plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbtarromin", 1454));
		objects.add(new GameObjectDef("Harralander plant", "A harralander plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbharralander", 1455));
		objects.add(new GameObjectDef("Ranarr plant", "A ranarr plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbranarr", 1456));
		objects.add(new GameObjectDef("Irit plant", "An irit plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbirit", 1457));
		objects.add(new GameObjectDef("Avantoe plant", "An avantoe plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbavantoe", 1458));
		objects.add(new GameObjectDef("Kwuarm plant", "A kwuarm plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbkwuarm", 1459));
		objects.add(new GameObjectDef("Cadantine plant", "A cadantine plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbcadantine", 1460));
		objects.add(new GameObjectDef("Dwarf weed plant", "A dwarf weed plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbdwarfweed", 1461));
		objects.add(new GameObjectDef("Torstol plant", "A torstol plant, ready to harvest", "Gather", "Examine", 1, 1, 1, 0, "estherbtorstol", 1462));
		objects.add(new GameObjectDef("Dead herb plant", "It did not survive", "Clear", "Examine", 1, 1, 1, 0, "estdeadplant", 1463));
		objects.add(new GameObjectDef("Broken planter bed", "It needs repairing with planks and nails", "Inspect", "Examine", 1, 1, 1, 0, "estbedbrokenplank", 1464));
		objects.add(new GameObjectDef("Compost bin", "A wooden compost bin", "Inspect", "Examine", 1, 1, 1, 0, "estbinplank", 1465));
		objects.add(new GameObjectDef("Compost bin", "An oak compost bin", "Inspect", "Examine", 1, 1, 1, 0, "estbinoak", 1466));
		objects.add(new GameObjectDef("Compost bin", "A maple compost bin", "Inspect", "Examine", 1, 1, 1, 0, "estbinmaple", 1467));
		objects.add(new GameObjectDef("Compost bin", "A magic compost bin", "Inspect", "Examine", 1, 1, 1, 0, "estbinmagic", 1468));
		// Uses the MARKER constant instead of a literal, so MARKER must stay 1469 to match the
		// index this line fills.
		objects.add(new GameObjectDef("Building marker", "A piece of the house goes here", "Build", "Examine", 0, 1, 1, 0, "estmarker", MARKER));
		// Ids 1470 to 1486 lie outside every range that serverExamine tests.
		objects.add(new GameObjectDef("Ladder", "It leads up to the second storey", "Climb-Up", "Examine", 1, 1, 1, 0, "ladder", 1470));
		objects.add(new GameObjectDef("Ladder", "It leads back down", "Climb-Down", "Examine", 1, 1, 1, 0, "ladderdown", 1471));
		// The three bed grades, and below them the three cooking ranges, each share one sprite and
		// differ only in name and description.
		objects.add(new GameObjectDef("Wooden bed", "A plain wooden bed", "Sleep in", "Examine", 1, 1, 2, 0, "poorbed", 1472));
		objects.add(new GameObjectDef("Oak bed", "A sturdy oak bed", "Sleep in", "Examine", 1, 1, 2, 0, "poorbed", 1473));
		objects.add(new GameObjectDef("Yew bed", "A fine yew bed", "Sleep in", "Examine", 1, 1, 2, 0, "poorbed", 1474));
		objects.add(new GameObjectDef("Iron range", "An iron range for cooking", "WalkTo", "Examine", 1, 1, 2, 0, "range", 1475));
		objects.add(new GameObjectDef("Steel range", "A steel range for cooking", "WalkTo", "Examine", 1, 1, 2, 0, "range", 1476));
		objects.add(new GameObjectDef("Stove", "A fine stove for cooking", "WalkTo", "Examine", 1, 1, 2, 0, "range", 1477));
		objects.add(new GameObjectDef("Altar", "A small altar to pray at", "Recharge at", "Examine", 1, 2, 1, 0, "altar", 1478));
		objects.add(new GameObjectDef("Lectern", "Teleport tablets are made here", "Study", "Examine", 1, 1, 2, 0, "estlectern", 1479));
		objects.add(new GameObjectDef("Rug", "A woollen rug", "WalkTo", "Examine", 0, 1, 1, 0, "estrug", 1480));
		objects.add(new GameObjectDef("Stool", "A wooden stool", "WalkTo", "Examine", 1, 1, 1, 0, "stool", 1481));
		objects.add(new GameObjectDef("Table", "An oak table", "WalkTo", "Examine", 1, 1, 1, 0, "table", 1482));
		objects.add(new GameObjectDef("Chair", "An oak chair", "WalkTo", "Examine", 1, 1, 1, 0, "chair", 1483));
		objects.add(new GameObjectDef("Wardrobe", "An oak wardrobe", "WalkTo", "Examine", 1, 1, 2, 0, "cupboard", 1484));
		objects.add(new GameObjectDef("Painting", "A painting of Varrock", "WalkTo", "Examine", 0, 1, 1, 0, "estpainting", 1485));
		objects.add(new GameObjectDef("Long table", "A long maple table", "WalkTo", "Examine", 1, 4, 1, 0, "longtable", 1486));
		// GRADED_FIRST starts here, and each wood repeats the weedy, raked, broken triple.
		objects.add(new GameObjectDef("Planter bed", "Weeds have taken over an oak bed", "Rake", "Examine", 1, 1, 1, 0, "estbedweedyoak", 1487));
		objects.add(new GameObjectDef("Planter bed", "A raked oak bed, ready for a herb", "Inspect", "Examine", 1, 1, 1, 0, "estbedrakedoak", 1488));
		objects.add(new GameObjectDef("Broken planter bed", "It needs repairing with planks and nails", "Inspect", "Examine", 1, 1, 1, 0, "estbedbrokenoak", 1489));
		objects.add(new GameObjectDef("Planter bed", "Weeds have taken over a willow bed", "Rake", "Examine", 1, 1, 1, 0, "estbedweedywillow", 1490));
		objects.add(new GameObjectDef("Planter bed", "A raked willow bed, ready for a herb", "Inspect", "Examine", 1, 1, 1, 0, "estbedrakedwillow", 1491));
		objects.add(new GameObjectDef("Broken planter bed", "It needs repairing with planks and nails", "Inspect", "Examine", 1, 1, 1, 0, "estbedbrokenwillow", 1492));
		objects.add(new GameObjectDef("Planter bed", "Weeds have taken over a maple bed", "Rake", "Examine", 1, 1, 1, 0, "estbedweedymaple", 1493));
		objects.add(new GameObjectDef("Planter bed", "A raked maple bed, ready for a herb", "Inspect", "Examine", 1, 1, 1, 0, "estbedrakedmaple", 1494));
		objects.add(new GameObjectDef("Broken planter bed", "It needs repairing with planks and nails", "Inspect", "Examine", 1, 1, 1, 0, "estbedbrokenmaple", 1495));
		objects.add(new GameObjectDef("Planter bed", "Weeds have taken over a yew bed", "Rake", "Examine", 1, 1, 1, 0, "estbedweedyyew", 1496));
		objects.add(new GameObjectDef("Planter bed", "A raked yew bed, ready for a herb", "Inspect", "Examine", 1, 1, 1, 0, "estbedrakedyew", 1497));
		objects.add(new GameObjectDef("Broken planter bed", "It needs repairing with planks and nails", "Inspect", "Examine", 1, 1, 1, 0, "estbedbrokenyew", 1498));
		objects.add(new GameObjectDef("Planter bed", "Weeds have taken over a magic bed", "Rake", "Examine", 1, 1, 1, 0, "estbedweedymagic", 1499));
		objects.add(new GameObjectDef("Planter bed", "A raked magic bed, ready for a herb", "Inspect", "Examine", 1, 1, 1, 0, "estbedrakedmagic", 1500));
		objects.add(new GameObjectDef("Broken planter bed", "It needs repairing with planks and nails", "Inspect", "Examine", 1, 1, 1, 0, "estbedbrokenmagic", 1501));
		// These last three ids, 1502 to 1504, lie past GRADED_LAST and are not matched by
		// serverExamine.
		objects.add(new GameObjectDef("Ritual altar", "An altar heaped with skulls", "Perform ritual", "Examine", 1, 2, 1, 0, "ritualaltar", 1502));
		objects.add(new GameObjectDef("Skull pile", "A heap of old skulls", "WalkTo", "Examine", 1, 1, 1, 0, "skullpile", 1503));
		objects.add(new GameObjectDef("Zamorak's seal", "Black stone doors, scored with the mark of Zamorak", "Open", "Examine", 2, 1, 2, 0, "zamorakseal", 1504));
		// Always true once the guard has passed; the list now ends at index 1504.
		return true;
	}
}
