/*
 * Turns a chosen item, spell or prayer into a binding value with a kind prefix, and toggles that
 * value on a hotkey through KeyBinds. toggleBinding first looks for a key already holding the
 * value and clears it; otherwise it takes the lowest empty key. A non-null result from
 * KeyBinds.bind is treated as a failed save, and its text is shown to the player.
 */
package orsc.pad;

import java.util.Locale;

/**
 * What "bind to hotkey" means, decided away from the game.
 *
 * <p>Binding something that is already on a key takes it back off that key.</p>
 */
public final class KeyBindMenu {
    private KeyBindMenu() {
    }

    /**
     * Bind {@code value} to a free key, or take it back off the key it is on.
     *
     * @return what to tell the player, saved or not
     */
    public static String toggleBinding(String value, String label) {
        if (value == null || value.length() == 0) {
            return "There is nothing there to bind.";
        }
        int already = slotHolding(value);
        // Checking for an existing key first is what turns a second bind of the same value into a
        // removal rather than a duplicate.
        if (already >= 0) {
            String failed = KeyBinds.bind(already, "");
            if (failed != null) {
                return "Could not save that: " + failed;
            }
            return label + " is no longer on " + keyLabel(already) + ".";
        }
        int free = firstFreeSlot();
        if (free < 0) {
            return "All nine hotkeys are in use. Clear one first.";
        }
        // Slots are tried from 0 upward, so if slots 0 and 2 hold bindings, the value lands on
        // slot 1.
        String failed = KeyBinds.bind(free, value);
        if (failed != null) {
            return "Could not save that: " + failed;
        }
        return label + " is now on " + keyLabel(free) + ".";
    }

    /** @return the slot already holding {@code value}, or -1. */
    public static int slotHolding(String value) {
        for (int slot = 0; slot < PadBindings.keyCount(); slot++) {
            // The comparison is case-insensitive, and value must be non-null here; isBound checks
            // that before calling.
            if (value.equalsIgnoreCase(KeyBinds.bound(slot))) {
                return slot;
            }
        }
        return -1;
    }

    /** @return true when some key already fires {@code value}. */
    public static boolean isBound(String value) {
        return value != null && value.length() > 0 && slotHolding(value) >= 0;
    }

    /** The first key with nothing on it, or -1. */
    private static int firstFreeSlot() {
        for (int slot = 0; slot < PadBindings.keyCount(); slot++) {
            if (KeyBinds.bound(slot).length() == 0) {
                return slot;
            }
        }
        return -1;
    }

    private static String keyLabel(int slot) {
        return PadBindings.keyName(slot).toUpperCase(Locale.ENGLISH);
    }

    /** Eating wins when a thing serves both. */
    public static String itemValue(String name, boolean edible, boolean wieldable) {
        if (name == null || name.length() == 0) {
            return "";
        }
        // An item that is both edible and wieldable gets "eat:". One that is neither gets an empty
        // string, which toggleBinding rejects.
        if (edible) {
            return "eat:" + name;
        }
        if (wieldable) {
            return "wield:" + name;
        }
        return "";
    }

    public static String spellValue(String name) {
        return name == null || name.length() == 0 ? "" : "cast:" + name;
    }

    public static String prayerValue(String name) {
        return name == null || name.length() == 0 ? "" : "prayer:" + name;
    }
}
