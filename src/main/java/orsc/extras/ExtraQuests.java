/*
 * Supplies the quest-list text for four locally added quests: who starts each, where,
 * requirements, rewards and per-stage journal lines. The start, requirement and reward methods key
 * on quest ids, with ids 53 to 55 forming one family that shares text and takes a per-quest reward
 * by offset. The journal keys on the quest's display name instead. rowToId turns a visible list
 * row back into an id for the id-based methods. Every call builds a fresh array from constants.
 */
package orsc.extras;

/**
 * Text for the locally added quests: The Beyond, the Master of the Forge
 * quests and The Lost Tome of Imcando.
 *
 * <p>It keeps no state of its own; everything is answered from the quest id,
 * name or stage passed in.
 */
public final class ExtraQuests {

    /** First of the Master of the Forge quests. */
    public static final int FORGE_FIRST = 53;
    /** Last of the Master of the Forge quests. */
    public static final int FORGE_LAST = 55;
    /** The Lost Tome of Imcando. */
    public static final int LOST_TOME = 56;

    /** The Beyond. */
    public static final int THE_BEYOND = 52;

    /** The stone each Master of the Forge quest works with. */
    static final String[] FORGE_STONE = {"obsidian", "draconic magmacite",
            "sealstone shard"};

    /** What each MotF quest finishes by making. */
    static final String[] FORGE_MAKES = {"Weapons of Sundering",
            "Shields of Dragon Warding", "Weapons of Banishing"};

    /** True for a Master of the Forge quest. */
    static boolean forge(final int id) {
        // Inclusive range, so ids 53, 54 and 55 qualify and 52 and 56 do not.
        return id >= FORGE_FIRST && id <= FORGE_LAST;
    }

    private ExtraQuests() {}

    /**
     * The quest id shown on a given quest-list row. Null names are not drawn,
     * so the row order skips them, and this walks the same way.
     */
    public static int rowToId(final String[] names, final int row) {
        // A null list or negative row has no matching id; -1 is the not-found result, also
        // returned when the row runs past the end.
        if (names == null || row < 0) {
            return -1;
        }
        // Counts only non-null names, so it advances in step with the rows actually drawn; for
        // names {"A", null, "B"} and row 1, index 0 takes row 0, index 1 is skipped, and index 2
        // is returned.
        int seen = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            if (seen == row) {
                return i;
            }
            seen++;
        }
        return -1;
    }

    /** Who to talk to to start the quest. */
    public static String startWho(final int id) {
        // The Beyond is tested first; the forge quests and the tome share one start, and any other
        // id falls through to a generic answer.
        return id == THE_BEYOND ? "Seras" : forge(id) || id == LOST_TOME
                ? "Thurgo" : "someone";
    }

    /** Where that someone is. */
    public static String startWhere(final int id) {
        return id == THE_BEYOND ? "in the Wilderness Bar"
                : forge(id) || id == LOST_TOME ? "south of Port Sarim"
                : "somewhere";
    }

    /** The requirements for starting the quest. */
    public static String[] requirement(final int id) {
        if (id == LOST_TOME) {
            return new String[]{"Smithing level 90", "Completed Heroes' Quest", "Completed Dragon Slayer", "Completed The Beyond", "Completed Master of the Forge: Obsidian"};
        }
        if (forge(id)) {
            return new String[]{"Completed Heroes' Quest", "Smithing level 90"};
        }
        if (id == THE_BEYOND) {
            return new String[]{"Completed Dragon Slayer", "Combat level 80 advised"};
        }
        return new String[]{"None"};
    }

    /** The reward for the quest. */
    public static String[] reward(final int id) {
        if (id == LOST_TOME) {
            return new String[]{"4 Quest Points", "15,000 Smithing experience",
                    "Forge dragon plate bodies", "and large dragon helmets"};
        }
        if (forge(id)) {
            // Offset into FORGE_MAKES by id: 53 gives index 0, 54 gives 1, 55 gives 2; the forge()
            // check keeps the index within the three entries.
            return new String[]{"2 Quest Points", "Smithing experience",
                    FORGE_MAKES[id - FORGE_FIRST]};
        }
        if (id == THE_BEYOND) {
            return new String[]{"6 Quest Points", "Entry to the red and blue portals"};
        }
        // Unknown ids get an empty array here, unlike requirement(), which answers "None".
        return new String[0];
    }

    /**
     * The journal text for a quest at a stage. Returns null for a quest that
     * is not one of these.
     *
     * @param label The quest name.
     * @param stage The current stage; negative means complete.
     */
    public static String[] journal(final String label, final int stage) {
        if (label == null) {
            return null;
        }
        if (label.startsWith("Master of the Forge: ")) {
            // The text after the prefix becomes the stone name, lowercased for mid-sentence use:
            // "Master of the Forge: Obsidian" yields "obsidian".
            final String stone = label.substring("Master of the Forge: ".length()).toLowerCase();
            // Stages 0 to 2 have their own text; every other value, negative or 3 and above, shows
            // the completed text.
            switch (stage) {
                case 0:
                    return new String[]{"Talk to Thurgo, south of Port Sarim.", "Needs Heroes' Quest.", "Needs Smithing 90."};
                case 1:
                    return new String[]{"Bring Thurgo 3 runite bars.", "Bring the " + stone + " too."};
                case 2:
                    return new String[]{"Strike the " + stone + " on the", "Imcando anvil, past Brokkr."};
                default:
                    return new String[]{"QUEST COMPLETE.", "Forge it at the Imcando anvil."};
            }
        }
        // Matched by prefix, so a label with extra trailing text still selects this quest.
        if (label.startsWith("The Lost Tome of Imcando")) {
            switch (stage) {
                case 0:
                    return new String[]{"Talk to Thurgo, south of Port Sarim.", "Needs Smithing 90."};
                case 1:
                    return new String[]{"Ask Seras in the Wilderness Bar."};
                case 2:
                    return new String[]{"Ask the Bartender about the tome."};
                case 3:
                    return new String[]{"Find the tome under the Zamorak", "Fortress. Bring it to Thurgo."};
                default:
                    return new String[]{"QUEST COMPLETE.", "Forge with the tome in your pack."};
            }
        }
        if (label.startsWith("The Beyond")) {
            switch (stage) {
                case 0:
                    return new String[]{"Talk to Seras in the Wilderness Bar.", "Needs Dragon Slayer.", "Combat 80 advised."};
                case 1:
                    return new String[]{"Enter the red portal in the ruins.", "Get through."};
                case 2:
                    return new String[]{"Talk to Seras."};
                default:
                    // Only a negative stage counts as complete here; a non-negative stage of 3 or
                    // more repeats the instruction to talk to Seras.
                    return stage < 0 ? new String[]{"QUEST COMPLETE.", "You may enter red and blue portals."} : new String[]{"Talk to Seras."};
            }
        }
        return null;
    }
}
