/*
 * Holds two static lookup tables of rumble patterns, one keyed by sound effect name and one by
 * skill id, both filled once in the static initializer through the put and skill helpers. Callers
 * read them through forSound and forSkill, list their keys through mappedSounds and mappedSkills,
 * and get scaled variants of HURT and HIT from hurt and hit. Each pattern is built once and
 * stored, so every lookup of a key returns the same instance.
 */
package orsc.pad;

import java.util.HashMap;
import java.util.Map;

/** Maps sound effects and skills to rumble patterns. */
final class PadRumbleTable {

    /**
     * Declared before the pattern constants and the static block because static initializers run
     * in textual order; if these maps sat below the block, put would find them still null.
     */
    private static final Map<String, PadRumblePattern> BY_SOUND = new HashMap<>();
    private static final Map<Integer, PadRumblePattern> BY_SKILL = new HashMap<>();

    /**
     * DEATH is declared above the static block so it already exists when the block stores it under
     * the "death" key; declared after the block it would still be null there.
     */
    static final PadRumblePattern DEATH = new PadRumblePattern("death", 1.0f, 0.35f, 0.0f, 0.0f, 900, 1, 0, 100);
    static final PadRumblePattern HURT = new PadRumblePattern("hurt", 0.85f, 0.20f, 260, 1, 0, 90);
    static final PadRumblePattern HIT = new PadRumblePattern("hit", 0.15f, 0.65f, 90, 1, 1, 40);
    static final PadRumblePattern LEVEL = new PadRumblePattern("level", 0.30f, 0.85f, 0.80f, 1.00f, 480, 3, 4, 70);

    static final int AGILITY = 16;
    static final int COOKING = 7;
    static final int CRAFTING = 12;
    static final int FIREMAKING = 11;
    /**
     * FIRST_SKILL equals COOKING, the lowest id below; forSkill rejects anything smaller without
     * consulting BY_SKILL.
     */
    static final int FIRST_SKILL = 7;
    static final int FISHING = 10;
    static final int FLETCHING = 9;
    static final int HARVESTING = 19;
    static final int HERBLAW = 15;
    static final int MINING = 14;
    static final int RUNECRAFT = 18;
    static final int SMITHING = 13;
    static final int THIEVING = 17;
    static final int WOODCUTTING = 8;

    static {
        put("combat1a", 0.00f, 0.22f, 40, 1, 1, 40);
        put("combat2a", 0.00f, 0.22f, 40, 1, 1, 40);
        put("combat3a", 0.00f, 0.22f, 40, 1, 1, 40);
        put("underattack", 0.55f, 0.55f, 320, 2, 6, 80);
        put("retreat", 0.45f, 0.00f, 0.00f, 0.00f, 250, 1, 1, 40);
        put("victory", 0.20f, 0.75f, 300, 3, 4, 60);

        // Registers the shared DEATH instance rather than building a new pattern, so
        // forSound("death") returns the very object callers can also reach as DEATH.
        BY_SOUND.put("death", DEATH);

        put("spellok", 0.00f, 0.80f, 180, 2, 2, 40);
        put("spellfail", 0.55f, 0.00f, 220, 1, 2, 40);
        put("shoot", 0.00f, 0.55f, 60, 1, 2, 40);
        put("outofammo", 0.20f, 0.20f, 140, 2, 6, 80);

        put("foundgem", 0.15f, 1.00f, 260, 2, 4, 60);
        put("prospect", 0.00f, 0.20f, 60, 1, 3, 30);
        put("recharge", 0.20f, 0.55f, 0.55f, 0.20f, 320, 2, 4, 60);
        put("potato", 0.15f, 0.25f, 80, 1, 3, 30);
        put("filljug", 0.15f, 0.25f, 120, 1, 5, 10);
        put("mechanical", 0.30f, 0.20f, 200, 2, 3, 30);

        put("eat", 0.30f, 0.00f, 160, 1, 5, 10);
        put("prayeron", 0.10f, 0.30f, 0.30f, 0.45f, 180, 1, 5, 10);
        put("prayeroff", 0.30f, 0.45f, 0.05f, 0.10f, 180, 1, 5, 10);

        put("opendoor", 0.40f, 0.00f, 140, 1, 5, 10);
        put("closedoor", 0.40f, 0.00f, 140, 1, 5, 10);
        put("secretdoor", 0.50f, 0.15f, 260, 2, 5, 10);

        put("takeobject", 0.00f, 0.25f, 60, 1, 5, 10);
        put("dropobject", 0.00f, 0.20f, 60, 1, 5, 10);
        put("coins", 0.00f, 0.35f, 200, 3, 5, 10);
        put("click", 0.00f, 0.30f, 60, 1, 5, 10);

        // Every id from COOKING (7) to HARVESTING (19) gets an entry, so forSkill returns a
        // pattern for exactly 7 through 19.
        skill(MINING, 0.70f, 0.15f, 150, 1);
        skill(WOODCUTTING, 0.70f, 0.15f, 150, 1);
        skill(SMITHING, 0.90f, 0.30f, 280, 2);
        skill(COOKING, 0.35f, 0.00f, 160, 1);
        skill(FISHING, 0.20f, 0.40f, 130, 1);
        skill(CRAFTING, 0.00f, 0.35f, 90, 1);
        skill(FLETCHING, 0.00f, 0.30f, 90, 1);
        skill(HERBLAW, 0.15f, 0.35f, 160, 2);
        skill(FIREMAKING, 0.25f, 0.10f, 0.45f, 0.30f, 260, 1);
        skill(AGILITY, 0.20f, 0.30f, 140, 2);
        skill(THIEVING, 0.00f, 0.25f, 70, 1);
        skill(RUNECRAFT, 0.10f, 0.60f, 200, 2);
        skill(HARVESTING, 0.15f, 0.25f, 110, 1);
    }

    private PadRumbleTable() {}

    /**
     * Each call builds a new pattern named after its sound key; a repeated key would silently
     * replace the earlier entry, because HashMap.put keeps only the last value.
     */
    private static void put(
        String sound,
        float low,
        float high,
        int durationMs,
        int pulses,
        int family,
        int priority
    ) {
        BY_SOUND.put(
            sound,
            new PadRumblePattern(sound, low, high, durationMs, pulses, family, priority)
        );
    }

    private static void put(
        String sound,
        float lowStart,
        float highStart,
        float lowEnd,
        float highEnd,
        int durationMs,
        int pulses,
        int family,
        int priority
    ) {
        BY_SOUND.put(
            sound,
            new PadRumblePattern(
                sound,
                lowStart,
                highStart,
                lowEnd,
                highEnd,
                durationMs,
                pulses,
                family,
                priority
            )
        );
    }

    /**
     * Flat variant: passes low and high as both the start and the end values, so MINING's 0.70
     * and 0.15 are used for start and end alike.
     */
    private static void skill(
        int id,
        float low,
        float high,
        int durationMs,
        int pulses
    ) {
        skill(id, low, high, low, high, durationMs, pulses);
    }

    /**
     * Every skill pattern is named "skill" plus its id (MINING gives "skill14") and gets the same
     * family 3 and priority 30; only strengths, duration and pulse count differ per skill.
     */
    private static void skill(
        int id,
        float lowStart,
        float highStart,
        float lowEnd,
        float highEnd,
        int durationMs,
        int pulses
    ) {
        BY_SKILL.put(
            id,
            new PadRumblePattern(
                "skill" + id,
                lowStart,
                highStart,
                lowEnd,
                highEnd,
                durationMs,
                pulses,
                PadRumblePattern.FAMILY_SKILL,
                PadRumblePattern.P_SKILL
            )
        );
    }

    /**
     * Null and unmapped names both return null, so callers need only one null check.
     */
    static PadRumblePattern forSound(String file) {
        return file == null ? null : BY_SOUND.get(file);
    }

    /**
     * Ids below FIRST_SKILL return null before the lookup; other ids without an entry also come
     * back null from the map.
     */
    static PadRumblePattern forSkill(int skill) {
        return skill < FIRST_SKILL ? null : BY_SKILL.get(skill);
    }

    static String[] mappedSounds() {
        // Keys come out in HashMap iteration order, which is unspecified; the array is sized
        // exactly to the map.
        return BY_SOUND.keySet().toArray(new String[BY_SOUND.size()]);
    }

    static int[] mappedSkills() {
        // Unboxes each key into an array sized to the map, in HashMap iteration order, so the ids
        // arrive in no guaranteed sequence.
        int[] out = new int[BY_SKILL.size()];
        int at = 0;

        for (Integer id : BY_SKILL.keySet()) {
            out[at++] = id;
        }

        return out;
    }

    /**
     * Severity is damage as a fraction of maxHp, or 0.25 when maxHp is zero or negative; tripling
     * and capping at 1 makes any hit of a third of max HP or more the strongest. Example: 5 of 50
     * gives severity 0.1, curve 0.3, strength 0.35 + 0.65 * 0.3 = 0.545 and duration
     * HURT.durationMs + 48.
     */
    static PadRumblePattern hurt(int damage, int maxHp) {
        float severity = maxHp > 0
            ? (float) damage / maxHp
            : 0.25f;
        float curve = Math.min(1.0f, severity * 3.0f);
        float strength = 0.35f + 0.65f * curve;
        int durationMs = HURT.durationMs + (int) (160 * curve);

        return HURT.scaled(strength, durationMs);
    }

    /**
     * maxHit is divided as a float and capped at 12, so strength runs from 0.60 at maxHit 0 to 1.0
     * at 12 or more; maxHit 6 gives curve 0.5 and strength 0.80. The duration stays HIT's own.
     */
    static PadRumblePattern hit(int maxHit) {
        float strengthCurve = Math.min(1.0f, maxHit / 12.0f);
        float strength = 0.60f + 0.40f * strengthCurve;

        return HIT.scaled(strength, HIT.durationMs);
    }
}
