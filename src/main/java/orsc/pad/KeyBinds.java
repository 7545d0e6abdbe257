/*
 * Turns a desktop key press into a game action. pressed maps the key code to a slot through
 * PadBindings and checks, through a cached ClientWorld, that the player is in game. It then either
 * asks KeyBindPick to open the bind menu or fires the slot's bound token. fire splits a token into
 * an optional kind prefix and a name, and tries it in turn as a prayer, an item use, a targeted
 * cast or an armed spell; an unknown name is logged once per key and token. The world, the loaded
 * bindings and the complaint set are static caches: bind drops the bindings so the next press
 * rereads them, and forget drops everything.
 */
package orsc.pad;

import java.util.Locale;

import orsc.mudclient;

/**
 * Turns a desktop keypress into something the game does.
 *
 * <p>Each press answers two questions: is the game in a state where this can
 * do anything, and what does this key mean right now. The first is read from
 * the live world; the second comes from {@link PadBindings}.</p>
 */
public final class KeyBinds {

    /**
     * Holds only static members and is never instantiated.
     */
    private KeyBinds() { }

    private static boolean logging() {
        // Logging is on only when the key.log system property is exactly "1". It is read on every
        // call, so a property set at run time takes effect on the next press.
        return "1".equals(System.getProperty("key.log"));
    }

    // ================================================================ //
    //  The one question the hook asks
    // ================================================================ //

    /**
     * Handles a key press. Returns {@code true} when the press was taken
     * here, {@code false} to let the game have it - which covers a key that
     * is not bound to a slot, any press with Ctrl held, and any press while
     * not in game. Anything that goes wrong is caught and the press passed
     * on to the game.
     */
    public static boolean pressed(mudclient client, int keyCode, boolean ctrl) {
        // A null client or a press with Ctrl held goes to the game before any binding lookup, so
        // Ctrl chords on bound keys still reach the game.
        if (client == null || ctrl) {
            return false;
        }
        try {
            // A negative slot means PadBindings binds nothing to this key code. The logs print
            // slot + 1, so slot 0 shows as F1.
            int slot = PadBindings.keySlotOf(keyCode);
            if (slot < 0) {
                return false;
            }

            // The world is built before the live check because live asks it whether the player is
            // in game; worldFor reuses the cached world while the client object is the same.
            PadWorld w = worldFor(client);
            if (!live(w)) {
                if (logging()) {
                    System.out.println("[key] F" + (slot + 1)
                            + " ignored: not in game");
                }
                return false;
            }
            String bound = bound(slot);
            boolean shift = shiftHeld(client);
            // Example: shift up with "prayer:X" bound gives WANT_FIRE; shift up with "" bound, or
            // shift held with anything bound, gives WANT_MENU.
            if (wants(bound, shift) == WANT_MENU) {
                // Two ways to get here: shift held (ask even a bound
                // key), or nothing bound at all. Either way the bind
                // menu opens for this key - except while the controller
                // is enabled, when the press is swallowed and nothing
                // opens.
                if (Pad.enabled()) {
                    if (logging()) {
                        System.out.println("[key] F" + (slot + 1)
                                + " menu refused: controller enabled");
                    }
                    return true;
                }
                if (logging()) {
                    System.out.println("[key] F" + (slot + 1)
                            + " opening bind menu"
                            + (shift ? " (shift)" : " (unbound)"));
                }
                // The slot is handed to KeyBindPick, and the press is consumed so the game does
                // not also act on the key.
                KeyBindPick.request(slot);
                return true;
            }

            if (logging()) {
                System.out.println("[key] F" + (slot + 1) + " -> " + bound);
            }
            return fire(w, slot, bound); // consume, even when it can do nothing
        } catch (Throwable t) {
            if (logging()) System.out.println("[key] press failed: " + t);
            return false;
        }
    }

    /** What the press wants of a key: fire its binding, or open the bind
     * menu - the latter when shift is held or nothing is bound. */
    static final int WANT_FIRE = 0, WANT_MENU = 1;
    /**
     * Null and empty are treated alike, so a slot cleared through bind (saved as "") opens the
     * menu just as a slot that was never set.
     */
    static int wants(String bound, boolean shift) {
        return shift || bound == null || bound.length() == 0
                ? WANT_MENU : WANT_FIRE;
    }

    /** Whether shift is held; {@code false} when the client cannot say. */
    private static boolean shiftHeld(mudclient client) {
        // Any Throwable from reading the field, including a linkage error, counts as shift not
        // held.
        try { return client.shiftPressed; }
        catch (Throwable absent) { return false; }
    }

    // ================================================================ //
    //  World
    // ================================================================ //

    // The world the key bindings act on, or null when it cannot be built.
    public static PadWorld worldOf(mudclient client) {
        // Same cache as worldFor, but a failure while building it returns null instead of
        // propagating, which live treats as not in game.
        try { return worldFor(client); } catch (Throwable t) { return null; }
    }

    /**
     * Only one client is remembered at a time, so alternating between two clients rebuilds the
     * world on every switch.
     */
    private static ClientWorld world = null;
    private static mudclient boundTo = null;

    static PadWorld worldFor(mudclient client) {
        // Clients are compared by identity: any other client object gets a fresh ClientWorld, and
        // the old one is dropped.
        if (world == null || boundTo != client) {
            world = new ClientWorld(client);
            boundTo = client;
        }
        return world;
    }

    /** The player is logged in and in game. Asked before any press acts. */
    static boolean live(PadWorld w) { return w != null && w.inGame(); }

    /** What is bound to a key, or empty. Loads the file once and holds on to
     * it; {@link #bind} forgets it, so a binding made in the menu is what
     * the next press fires. */
    public static String bound(int slot) {
        // Read into a local so that bind setting the field to null from elsewhere cannot leave b
        // null between the check and the lookup.
        PadBindings b = bindings;
        if (b == null) {
            StringBuilder problems = new StringBuilder();
            // Problems are collected rather than thrown, and the parsed bindings are cached even
            // when some lines were rejected, so the problem log appears only on the first load
            // after each reset.
            b = PadBindings.load(problems);
            if (problems.length() > 0 && logging()) {
                System.out.println("[key] pad.conf: " + problems);
            }
            bindings = b;
        }
        return b.key(slot);
    }

    private static PadBindings bindings = null;

    /** Sets or clears a key's binding and forgets what was loaded, so the
     * change is what the very next press does. Returns the refusal, or
     * {@code null} when it took. */
    public static String bind(int slot, String value) {
        // A null value is saved as "", which clears the slot. On a refusal the cache is kept, so
        // presses keep firing the old binding.
        String refusal = PadBindings.saveKey(slot, value == null ? "" : value);
        if (refusal == null) bindings = null;
        return refusal;
    }

    // ================================================================ //
    //  Resolving a token against what is actually carried
    // ================================================================ //

    /** The prefix of a token before its colon, lower-cased, when it is one
     * of the known kinds; empty otherwise. */
    static String kindOf(String token) {
        // colon <= 0 rejects both a missing colon and a leading one, so ":Bones" has no kind.
        // Example: " Eat :Shark" trims and lower-cases to "eat"; "Foo:Bar" gives "" because foo is
        // not a known kind.
        int colon = token.indexOf(':');
        if (colon <= 0) return "";
        String kind = token.substring(0, colon).trim().toLowerCase(
                java.util.Locale.ENGLISH);
        return isKind(kind) ? kind : "";
    }

    /** {@code token} with any kind prefix removed - the name that follows
     * it, and the name when there is no prefix to remove. */
    static String nameOf(String token) {
        String kind = kindOf(token);
        // Only a recognised kind is removed, so "Foo:Bar" is looked up whole as "Foo:Bar", while
        // "eat: Shark" gives "Shark".
        return kind.length() == 0 ? token.trim()
                : token.substring(token.indexOf(':') + 1).trim();
    }

    /**
     * The accepted prefixes. fire treats arm and spell alike (select the spell), cast as a
     * targeted cast, and eat, wield and bow as item uses.
     */
    private static boolean isKind(String kind) {
        return "prayer".equals(kind) || "arm".equals(kind)
                || "spell".equals(kind) || "cast".equals(kind)
                || "eat".equals(kind) || "wield".equals(kind)
                || "bow".equals(kind);
    }

    /** The first carried stack matching {@code want}, in pack order, or
     * {@code -1}. */
    static int slotOfItem(PadWorld w, String want) {
        if (w == null || want == null || want.length() == 0) return -1;
        // Returns a position in the pack, not an item id. Each carried item's name is compared
        // with the lower-cased want through BindNames.matches, and the first hit wins.
        int n = w.carriedCount();
        for (int i = 0; i < n; i++) {
            if (BindNames.matches(w.itemName(w.carriedId(i)),
                    want.toLowerCase(java.util.Locale.ENGLISH))) return i;
        }
        return -1;
    }

    // ================================================================ //
    //  Actions
    // ================================================================ //

    /** Eats or wields the item in {@code slot}, or for a bow wields it
     * together with its ammunition, telling the player what was missing. */
    private static boolean useItem(PadWorld w, int slot, String kind, String want) {
        // For bow, the slot argument is ignored; the bow and its ammunition are both found by name
        // below.
        if ("bow".equals(kind)) {
            // "Bow + Arrows" names both; a bare bow takes the best ammunition carried.
            String bow = want;
            // plus > 0, so a leading plus stays part of a bare bow name. Example: "Shortbow +
            // Bronze arrows" gives bow "Shortbow" and arrows "Bronze arrows".
            int plus = want.indexOf('+');
            boolean wieldedArrows = false;
            String arrows;
            if (plus > 0) {
                bow = want.substring(0, plus).trim();
                arrows = want.substring(plus + 1).trim();
            } else {
                // When no ammunition is found and AmmoTable says the bow is ranged, the message
                // runs from the last entry of ammoFor up to the first; arrows stays null.
                arrows = KeyBindLists.bestAmmo(w, bow);
                if (arrows == null && AmmoTable.isRanged(bow)) {
                    String[] takes = AmmoTable.ammoFor(bow);
                    w.say("You have nothing to fire from a "
                            + bow.toLowerCase(Locale.ENGLISH) + "."
                            + (takes.length > 0
                                    ? " It takes " + takes[takes.length - 1]
                                            + " up to " + takes[0] + "."
                                    : ""));
                }
            }
            int bowSlot = slotOfItem(w, bow);
            int arrowSlot = arrows == null ? -1 : slotOfItem(w, arrows);
            // A bow already worn counts as wielded without touching the pack; otherwise it must be
            // carried and equipItem must succeed.
            boolean wieldedBow = KeyBindLists.wearing(w, bow)
                    || (bowSlot >= 0 && w.equipItem(bowSlot));
            // Wielding the bow can move the pack around, so look again.
            if (arrows != null) arrowSlot = slotOfItem(w, arrows);
            // Ammunition already worn counts as wielded in the same way as the bow.
            boolean alreadyWorn = arrows != null && KeyBindLists.wearing(w, arrows);
            if (alreadyWorn || (arrowSlot >= 0 && w.equipItem(arrowSlot))) {
                wieldedArrows = true;
            }
            // The messages name what is missing: no arrows chosen and no bow; neither item; no
            // arrows to go with the bow; or arrows but no bow. The press is consumed whatever
            // happened.
            if (!wieldedBow && arrows == null) {
                w.say("You have no " + bow + ".");
            } else if (!wieldedBow && !wieldedArrows) {
                w.say("You have no " + bow + " or " + arrows + ".");
            } else if (arrows != null && !wieldedArrows) {
                w.say("You have no " + arrows + " to go with it.");
            } else if (arrows != null && !wieldedBow) {
                w.say("You have no " + bow + ".");
            }
            return true;
        }
        // For eat and wield, fire has already resolved the slot by name, so -1 means nothing
        // carried matched.
        if (slot < 0) {
            w.say("You have no " + want + ".");
            return true;
        }
        if ("wield".equals(kind)) {
            if (!w.equipItem(slot)) w.say("You cannot wield that.");
            return true;
        }
        // Only eat reaches this line, since fire calls useItem only for eat, wield and bow.
        if (!w.itemCommand(slot, "Eat")) w.say("You cannot eat that.");
        return true;
    }

    /**
     * Returns false only when the name is not a spell, so that fire can report it; every other
     * outcome consumes the press.
     */
    private static boolean castAtTarget(PadWorld w, int slot, String want) {
        int spell = BindNames.spellIndex(w, want);
        if (spell < 0) return false;
        int kind = KeyTarget.NONE;
        int target = -1;
        // check also clears a set target that is no longer alive and tells the player, so a lost
        // target falls through to the current opponent.
        if (KeyTarget.check(w)) {
            kind = KeyTarget.kind();
            target = KeyTarget.serverIndex();
        } else {
            // No target set: fall back to whoever we are fighting,
            // a player before an npc.
            int oppPlayer = w.opponentPlayer();
            int oppNpc = w.opponentNpc();
            if (oppPlayer >= 0) {
                kind = KeyTarget.PLAYER;
                // Opponent slots are converted to server indices, the same form a set target
                // carries, before castAt is called.
                target = w.serverIndexOfSlot(KeyTarget.PLAYER, oppPlayer);
            } else if (oppNpc >= 0) {
                kind = KeyTarget.NPC;
                target = w.serverIndexOfSlot(KeyTarget.NPC, oppNpc);
            }
        }
        if (kind == KeyTarget.NONE || target < 0) {
            // No one to cast it on. Put it in the player's hand instead,
            // so the next click chooses what it lands on.
            if (w.selectSpell(spell)) {
                w.say(want + " is in your hand - click what to cast it on, "
                        + "or right-click somebody and choose Set target.");
            }
            return true;
        }
        // The result of castAt only feeds the log.
        boolean sent = w.castAt(spell, kind, target);
        if (logging()) {
            System.out.println("[key] F" + (slot + 1) + ": "
                    + (sent ? "cast " : "could not cast ") + want
                    + " at " + (kind == KeyTarget.PLAYER ? "player " : "npc ")
                    + target);
        }
        return true; // consume, even when it could not land
    }

    /**
     * The order of tries matters: a bare token matches a prayer before a spell of the same name,
     * and item kinds never look at prayers or spells. Every path returns true, so a bound key
     * pressed in game is always consumed.
     */
    private static boolean fire(PadWorld w, int slot, String token) {
        String kind = kindOf(token);
        String name = nameOf(token);
        // A bare name is tried as a prayer first, then as a spell.
        boolean maybePrayer = kind.length() == 0 || "prayer".equals(kind);
        if (maybePrayer) {
            // togglePrayer flips the prayer, so one press turns it on and the next turns it off;
            // was is read beforehand only for the log.
            int prayer = BindNames.prayerIndex(w, name);
            if (prayer >= 0) {
                boolean was = w.prayerOn(prayer);
                w.togglePrayer(prayer);
                if (logging()) {
                    System.out.println("[key] F" + (slot + 1) + ": " + name
                            + " " + (was ? "off" : "on"));
                }
                return true;
            }
        }
        if ("eat".equals(kind) || "wield".equals(kind) || "bow".equals(kind)) {
            // The slot is looked up by name first; for bow, useItem ignores it and searches for
            // both items itself.
            return useItem(w, slotOfItem(w, name), kind, name);
        }

        if ("cast".equals(kind)) {
            if (castAtTarget(w, slot, name)) return true;
            // No such spell: say so once rather than on every press.
            complainOnce(w, slot, token, name);
            return true;
        }

        // A bare name gets here only when no prayer matched. arm and spell only select the spell,
        // leaving the player's next click to choose where it lands.
        if (kind.length() == 0 || "arm".equals(kind) || "spell".equals(kind)) {
            int spell = BindNames.spellIndex(w, name);
            if (spell >= 0) {
                boolean armed = w.selectSpell(spell);
                if (logging()) {
                    System.out.println("[key] F" + (slot + 1) + ": "
                            + (armed ? "armed " : "refused ") + name);
                }
                return true;
            }
        }

        // Said once, not about every press.
        complainOnce(w, slot, token, name);
        return true;
    }

    /** Logs, once per key and token per session, that a bound name means
     * nothing, with any near misses. The token is part of the key, so
     * fixing a binding asks again. */
    private static final java.util.Set<String> COMPLAINED =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    private static void complainOnce(PadWorld w, int slot, String token,
            String name) {
        // The key joins slot and raw token, for example "0=cast:Foo". add returns false when the
        // key is already present, so repeat presses return silently.
        if (!COMPLAINED.add(slot + "=" + token)) return;
        // Unlike the other messages, this one prints whether or not key.log is set.
        String near = BindNames.nearMisses(w, name);
        System.out.println("[key] key." + PadBindings.keyName(slot)
                + ": nothing called \"" + name + "\""
                + (near.length() > 0 ? ". Did you mean: " + near : ""));
    }

    // ---- firing without a key press ------------------------------ //

    /** Fires what is bound to {@code slot}, when in game and something is. */
    static boolean fireFor(PadWorld w, int slot) {
        // Unlike pressed, there is no shift or menu handling and no catch, so a failure reaches
        // the caller. The bindings are loaded even when the world is not live.
        String bound = bound(slot);
        if (live(w) && bound.length() != 0) return fire(w, slot, bound);
        return false;
    }

    /** Fires {@code value} as though it were bound to {@code slot}. */
    static boolean fireValue(PadWorld w, int slot, String value) {
        // The token need not be saved to any slot; slot is used only in the logs and in the
        // complaint key.
        if (!live(w) || value == null || value.length() == 0) return false;
        try { return fire(w, slot, value); }
        catch (Throwable t) { return false; } // a failed action fires nothing
    }

    /** Forget the client and everything cached about it. */
    static void forget() {
        // Clearing boundTo as well means the next worldFor builds afresh even for the same client.
        // Clearing COMPLAINED lets unknown names be reported again.
        world = null;
        boundTo = null;
        bindings = null;
        COMPLAINED.clear();
        KeyBindPick.forget();
    }
}
