/*
 * Tells whether an item definition lists a given command, comparing each non-null entry
 * case-insensitively.
 */
package orsc.pad;

import com.openrsc.client.entityhandling.defs.ItemDef;

public final class KeyBindHelp {
    private KeyBindHelp() {
    }

    public static boolean hasCommand(ItemDef def, String command) {
        if (def == null || command == null || def.getCommand() == null) {
            return false;
        }
        String[] commands = def.getCommand();
        for (int i = 0; i < commands.length; i++) {
            // Each entry is trimmed but the argument is not, so " Eat" is not found while "eat"
            // matches an entry " Eat ".
            if (commands[i] != null && commands[i].trim().equalsIgnoreCase(command)) {
                return true;
            }
        }
        return false;
    }
}
