/*
 * Sorts game targets into world, skill or invalid targets, and decides whether each one may be
 * picked automatically. Both decisions walk the same ordered tables: excluded names first, then
 * webs, then skill verbs, exact skill names, skill name fragments, world verbs and finally sign
 * names. Each skill match carries a need code. The need code is checked against the carried and
 * worn items through carrying, anyHeld and inCategory. All name and command text is passed through
 * fold first, so matching ignores case and treats null as empty.
 */
package orsc.pad;

public final class PadSkills {
    /**
     * Result codes of classOf, turned into text by className.
     */
    public static final int WORLD = 0;
    public static final int SKILL = 1;
    public static final int INVALID = 2;
    /**
     * Need codes stored in the *_NEEDS tables and tested by carrying. NEED_NONE marks a skill
     * object that needs no item, which is not the same as NEEDS_NOTHING.
     */
    static final int NEED_NONE = 0;
    static final int NEED_AXE = 1;
    static final int NEED_PICKAXE = 2;
    static final int NEED_NET = 3;
    static final int NEED_ROD_AND_BAIT = 4;
    static final int NEED_FLY_ROD_AND_FEATHER = 5;
    static final int NEED_HARPOON = 6;
    static final int NEED_LOBSTER_POT = 7;
    static final int NEED_ORE_OR_BAR = 8;
    static final int NEED_BAR = 9;
    static final int NEED_RAW_FOOD = 10;
    static final int NEED_BLADE = 12;
    static final int NEED_HAUL = 13;
    /**
     * Sentinels that lie outside every need code. NEEDS_NOTHING marks a world object and
     * NOT_A_TARGET marks something that is neither a world nor a skill target.
     */
    private static final int NEEDS_NOTHING = Integer.MAX_VALUE;
    private static final int NOT_A_TARGET = Integer.MIN_VALUE;

    /**
     * Category codes for inCategory. WEAPON_SLOT is a worn-slot index passed to wornName, not a
     * category.
     */
    static final int PICKAXE = 2;
    static final int ORE = 3;
    static final int BAR = 4;
    static final int WEAPON_SLOT = 4;
    static final int RAW_FOOD = 5;
    static final int GEM = 6;
    static final int BLADE = 7;
    static final int HAUL = 8;

    private static final String WEB_NAME = "web";
    public static final int WEB_PRIORITY_TILES = 2;

    /**
     * Compared for exact equality with the folded first and second commands of a target.
     */
    private static final String[] WORLD_VERBS = {
        "open", "close", "climb-up", "climb-down", "climb", "climb up", "climb down", "climb over",
        "enter", "exit", "go up", "go down", "board", "cross", "walk over", "step over", "jump over",
        "jump to", "jump off", "balance on", "walk down", "pull", "push", "bank", "recharge at",
        "pick up", "take", "use", "operate", "read", "talk to", "stow away", "deposit fish", "build",
        "rake", "weed", "inspect", "clear", "sleep in", "study"
    };

    private static final String[] SKILL_VERBS = {
        "mine", "prospect", "chop", "net", "bait", "lure", "harpoon", "cage", "steal from",
        "picklock", "pick", "search for traps", "harvest", "pick banana", "pick pineapple"
    };
    /**
     * Parallel to SKILL_VERBS by index, so both arrays must keep the same length and order.
     */
    private static final int[] SKILL_VERB_NEEDS = {
        PICKAXE, PICKAXE, NEED_AXE, NEED_NET, NEED_ROD_AND_BAIT, NEED_FLY_ROD_AND_FEATHER,
        NEED_HARPOON, NEED_LOBSTER_POT, NEED_NONE, NEED_NONE, NEED_NONE, NEED_NONE, NEED_NONE,
        NEED_NONE, NEED_NONE
    };

    private static final String[] SKILL_NAMES = {
        "furnace", "anvil", "mining cart", "mine cart", "range", "stove", "spinning wheel",
        "potters wheel", "pottery oven", "loom", "chest"
    };
    /**
     * Parallel to SKILL_NAMES by index. Each entry applies when that fragment appears anywhere in
     * the folded name.
     */
    private static final int[] SKILL_NAME_NEEDS = {
        HAUL, NEED_BAR, NEED_HAUL, NEED_HAUL, NEED_RAW_FOOD, NEED_RAW_FOOD, NEED_NONE, NEED_NONE,
        NEED_NONE, NEED_NONE, NEED_NONE
    };

    /** matched exactly, not as substrings */
    private static final String[] SKILL_EXACT_NAMES = {"fire", "fireplace"};
    private static final int[] SKILL_EXACT_NEEDS = {NEED_RAW_FOOD, NEED_RAW_FOOD};

    /**
     * WORLD_NAMES match as substrings, while NEVER_NAMES must match the whole folded name.
     */
    private static final String[] WORLD_NAMES = {"sign"};
    private static final String[] NEVER_NAMES = {"post"};

    /**
     * Matched as substrings, so "bronze axe" counts as a blade. inCategory rejects pickaxes and
     * certificates before this table is reached.
     */
    private static final String[] BLADES = {
        "dagger", "sword", "scimitar", "axe", "knife", "mace", "halberd", "spear", "claw", "hatchet",
        "sickle", "machette", "excalibur", "silverlight"
    };

    /**
     * Compared case-sensitively and without folding, so an item name must match one of these
     * spellings exactly.
     */
    static final String[] WOODCUTTING_AXES = {
        "Dragon Axe", "rune Axe", "Adamantite Axe", "Mithril Axe",
        "Black Axe", "Steel Axe", "Iron Axe", "bronze Axe"
    };
    /**
     * Parallel to WOODCUTTING_AXES by index.
     */
    static final int[] WOODCUTTING_AXE_IDS = {1480, 405, 204, 203, 428, 88, 12, 87};

    private static final String[] GEMS = {
        "sapphire", "emerald", "ruby", "diamond", "opal", "jade", "red topaz", "dragonstone"
    };

    private PadSkills() {
    }

    /**
     * Targets of any kind other than 3 are always WORLD. For kind 3, a need code becomes SKILL,
     * including NEED_NONE, and NEEDS_NOTHING becomes WORLD.
     */
    public static int classOf(PadWorld world, int index) {
        if (PadTargets.kindOf(index) != PadTargets.KIND_OBJECT) {
            return WORLD;
        }
        int need = requirement(world, index);
        if (need == NOT_A_TARGET) {
            return INVALID;
        }

        return need == NEEDS_NOTHING ? WORLD : SKILL;
    }

    /**
     * Returns the need code of the first rule that matches, in a fixed order. Because skill verbs
     * are checked before world verbs, an object offering both "chop" and "use" is a NEED_AXE skill
     * target.
     */
    private static int requirement(PadWorld world, int index) {
        String name = fold(world.targetLabel(PadTargets.kindOf(index), PadTargets.idOf(index)));
        String one = fold(world.targetCommand(index, 0));
        String two = fold(world.targetCommand(index, 1));

        if (never(name)) {
            return NOT_A_TARGET;
        }

        if (isWebName(world, index, name)) {
            return NEED_BLADE;
        }

        for (int i = 0; i < SKILL_VERBS.length; i++) {
            if (one.equals(SKILL_VERBS[i]) || two.equals(SKILL_VERBS[i])) {
                return SKILL_VERB_NEEDS[i];
            }
        }
        // Exact names are checked before fragments, so an entry here is matched only by the whole
        // name, never by a longer name that contains it.
        for (int i = 0; i < SKILL_EXACT_NAMES.length; i++) {
            if (name.equals(SKILL_EXACT_NAMES[i])) {
                return SKILL_EXACT_NEEDS[i];
            }
        }
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            if (name.indexOf(SKILL_NAMES[i]) >= 0) {
                return SKILL_NAME_NEEDS[i];
            }
        }
        for (int i = 0; i < WORLD_VERBS.length; i++) {
            if (one.equals(WORLD_VERBS[i]) || two.equals(WORLD_VERBS[i])) {
                return NEEDS_NOTHING;
            }
        }
        if (isSignName(name)) {
            return NEEDS_NOTHING;
        }

        // An object with no known verb and no known name is reported as INVALID by classOf.
        return NOT_A_TARGET;
    }

    /**
     * Uses the same boundary-only web rule as requirement.
     */
    public static boolean isWeb(PadWorld world, int index) {
        if (PadTargets.kindOf(index) != PadTargets.KIND_OBJECT) {
            return false;
        }
        return isWebName(world, index, fold(world.targetLabel(PadTargets.KIND_OBJECT, PadTargets.idOf(index))));
    }

    /** "web" only counts when it is a boundary */
    private static boolean isWebName(PadWorld world, int index, String folded) {
        return WEB_NAME.equals(folded) && PadTargets.isBoundary(PadTargets.idOf(index));
    }

    private static boolean never(String folded) {
        for (int i = 0; i < NEVER_NAMES.length; i++) {
            if (folded.equals(NEVER_NAMES[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSignName(String folded) {
        for (int i = 0; i < WORLD_NAMES.length; i++) {
            if (folded.indexOf(WORLD_NAMES[i]) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** false only for objects whose name is never a target */
    public static boolean everTargetable(PadWorld world, int index) {
        if (PadTargets.kindOf(index) != PadTargets.KIND_OBJECT) {
            return true;
        }
        return !never(fold(world.targetLabel(PadTargets.kindOf(index), PadTargets.idOf(index))));
    }

    public static boolean isSign(PadWorld world, int index) {
        if (PadTargets.kindOf(index) != PadTargets.KIND_OBJECT) {
            return false;
        }
        return isSignName(fold(world.targetLabel(PadTargets.kindOf(index), PadTargets.idOf(index))));
    }

    /**
     * Whether this target may be picked automatically: non-objects unless they are summons or
     * excluded by PvP rules, skill objects only while the needed tool or material is carried,
     * and world objects with a known verb or a sign name.
     */
    public static boolean autoTargetable(PadWorld world, int index) {
        int kind = PadTargets.kindOf(index);
        if (kind != PadTargets.KIND_OBJECT) {
            if (kind == PadTargets.KIND_NPC && world.isSummon(PadTargets.idOf(index))) {
                return false;
            }
            return !PadPvp.excluded(world, index);
        }
        String name = fold(world.targetLabel(kind, PadTargets.idOf(index)));
        String one = fold(world.targetCommand(index, 0));
        String two = fold(world.targetCommand(index, 1));

        if (never(name)) {
            return false;
        }
        if (isWebName(world, index, name)) {
            return carrying(world, NEED_BLADE);
        }

        // Records that some skill rule matched, so an object whose skill needs are unmet cannot
        // fall through to the world-verb test.
        boolean onSkillTrack = false;
        for (int i = 0; i < SKILL_VERBS.length; i++) {
            if (one.equals(SKILL_VERBS[i]) || two.equals(SKILL_VERBS[i])) {
                onSkillTrack = true;
                if (carrying(world, SKILL_VERB_NEEDS[i])) {
                    return true;
                }
            }
        }
        for (int i = 0; i < SKILL_EXACT_NAMES.length; i++) {
            if (name.equals(SKILL_EXACT_NAMES[i])) {
                onSkillTrack = true;
                if (carrying(world, SKILL_EXACT_NEEDS[i])) {
                    return true;
                }
            }
        }
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            if (name.indexOf(SKILL_NAMES[i]) >= 0) {
                onSkillTrack = true;
                if (carrying(world, SKILL_NAME_NEEDS[i])) {
                    return true;
                }
            }
        }
        if (onSkillTrack) {
            return false;
        }
        for (int i = 0; i < WORLD_VERBS.length; i++) {
            if (one.equals(WORLD_VERBS[i]) || two.equals(WORLD_VERBS[i])) {
                return true;
            }
        }
        return isSignName(name);
    }

    /**
     * Maps a need code to an inventory test over the carried and worn items.
     */
    static boolean carrying(PadWorld world, int need) {
        switch (need) {
            case NEED_NONE:
                return true;
            case NEED_AXE:
                return axeHeld(world);
            case NEED_PICKAXE:
                return anyHeld(world, PICKAXE);
            case NEED_NET:
                return named(world, "net");
            case NEED_ROD_AND_BAIT:
                return (named(world, "fishing rod") && named(world, "fishing bait"));
            case NEED_FLY_ROD_AND_FEATHER:
                return (named(world, "fly fishing rod") && named(world, "feather"));
            case NEED_HARPOON:
                return named(world, "harpoon");
            case NEED_LOBSTER_POT:
                return named(world, "lobster pot");
            case NEED_ORE_OR_BAR:
                return (anyHeld(world, ORE) || anyHeld(world, BAR));
            case NEED_BAR:
                return anyHeld(world, BAR);
            case NEED_RAW_FOOD:
                return anyHeld(world, RAW_FOOD);
            case NEED_BLADE:
                // Any item in the worn weapon slot counts, so a non-empty wornName there is
                // enough. Otherwise a carried item in the BLADE category is required.
                return (world.wornName(WEAPON_SLOT).length() > 0 || carriedInCategory(world, BLADE));
            case NEED_HAUL:
                return anyHeld(world, HAUL);
            // Codes with no case here, such as 11, count as satisfied.
            default:
                return true;
        }
    }

    /**
     * Returns true if any carried or worn item falls in the category. Names are folded first, so
     * missing names never match.
     */
    private static boolean anyHeld(PadWorld world, int category) {
        for (int carried = world.carriedCount(), i = 0; i < carried; ++i) {
            if (inCategory(fold(world.itemName(world.carriedId(i))), category)) {
                return true;
            }
        }
        for (int worn = world.wornCount(), i = 0; i < worn; ++i) {
            if (inCategory(fold(world.wornName(i)), category)) {
                return true;
            }
        }
        return false;
    }

    static boolean isWoodcuttingAxe(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < WOODCUTTING_AXES.length; ++i) {
            if (WOODCUTTING_AXES[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes raw names, so case has to match WOODCUTTING_AXES.
     */
    private static boolean axeHeld(PadWorld world) {
        for (int carried = world.carriedCount(), i = 0; i < carried; ++i) {
            if (isWoodcuttingAxe(world.itemName(world.carriedId(i)))) {
                return true;
            }
        }
        for (int worn = world.wornCount(), i = 0; i < worn; ++i) {
            if (isWoodcuttingAxe(world.wornName(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only carried items. Worn weapons are covered separately through WEAPON_SLOT in
     * carrying.
     */
    private static boolean carriedInCategory(PadWorld world, int category) {
        for (int carried = world.carriedCount(), i = 0; i < carried; ++i) {
            if (inCategory(fold(world.itemName(world.carriedId(i))), category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A substring test, so "fishing rod" is also satisfied by "fly fishing rod".
     */
    private static boolean named(PadWorld world, String fragment) {
        for (int carried = world.carriedCount(), i = 0; i < carried; ++i) {
            if (fold(world.itemName(world.carriedId(i))).indexOf(fragment) >= 0) {
                return true;
            }
        }
        for (int worn = world.wornCount(), i = 0; i < worn; ++i) {
            if (fold(world.wornName(i)).indexOf(fragment) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects folded text; empty or null gives false. For example, "iron ore" is ORE, "gold bar"
     * is BAR, "chocolate bar" is not BAR, and "bronze pickaxe" is PICKAXE but not BLADE.
     */
    static boolean inCategory(String folded, int category) {
        if (folded == null || folded.length() == 0) {
            return false;
        }
        switch (category) {
            case ORE:
                return (folded.endsWith(" ore") || folded.equals("coal") || folded.equals("gold") || folded.equals("silver"));

            case BAR:
                return folded.endsWith(" bar") && folded.indexOf("chocolate") < 0;

            case RAW_FOOD:
                return folded.startsWith("raw ");

            case PICKAXE:
                return folded.indexOf("pickaxe") >= 0;

            case GEM:
                if (folded.startsWith("uncut ")) {
                    return true;
                }
                for (int i = 0; i < GEMS.length; ++i) {
                    if (folded.equals(GEMS[i])) {
                        return true;
                    }
                }
                return false;

            case BLADE:
                if (folded.indexOf("pickaxe") >= 0 || folded.endsWith(" certificate")) {
                    return false;
                }
                for (int i = 0; i < BLADES.length; ++i) {
                    if (folded.indexOf(BLADES[i]) >= 0) {
                        return true;
                    }
                }
                return false;

            case HAUL:
                // Calls itself with 3 (ORE) and 6 (GEM), then accepts "clay" as well.
                return (inCategory(folded, ORE) || inCategory(folded, GEM) || folded.equals("clay"));

            default:
                return false;
        }
    }

    /**
     * Null becomes "", so callers can call equals and indexOf on the result without a null check.
     */
    static String fold(String s) {
        return (s == null) ? "" : s.toLowerCase();
    }

    /**
     * Any value other than WORLD or SKILL is shown as "invalid".
     */
    public static String className(int which) {
        if (which == WORLD) {
            return "world";
        }
        return (which == SKILL) ? "skill" : "invalid";
    }
}
