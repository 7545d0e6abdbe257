/*
 * Works out whether the friend list shows a party-invite row for a target, from pure inputs. keys
 * turns raw usernames into member keys, isMember looks a target key up among them, and showInvite
 * combines that with the party flags. Every count is clamped to the array length, so a members
 * total larger than the array is harmless.
 */
package orsc.extras;

import orsc.util.StringUtil;

/**
 * Decisions for the friend list's party rows, kept off the UI builder so they can be
 * tested on their own.
 */
public final class PartyMenu {
    private PartyMenu() {
    }

    /**
     * The invite row shows when parties are wanted and either there is no party or the
     * target is not already one of its members.
     */
    public static boolean showInvite(boolean wantParties, boolean inParty,
                                     String targetKey, String[] memberKeys, int membersTotal) {
        if (!wantParties) {
            return false;
        }
        // When not in a party, the invite shows whatever the member list holds.
        return !inParty || !isMember(targetKey, memberKeys, membersTotal);
    }

    /**
     * The member keys for the first {@code membersTotal} usernames; empty when there are
     * no usernames or no members.
     */
    public static String[] keys(String[] rawUsernames, int membersTotal) {
        if (rawUsernames == null || membersTotal <= 0) {
            return new String[0];
        }
        // Takes at most as many usernames as the array has, even if membersTotal is larger.
        String[] out = new String[Math.min(membersTotal, rawUsernames.length)];
        for (int i = 0; i < out.length; i++) {
            out[i] = StringUtil.displayNameToKey(rawUsernames[i]);
        }
        return out;
    }

    /** True if the key is among the first {@code membersTotal} member keys. */
    public static boolean isMember(String targetKey, String[] memberKeys, int membersTotal) {
        // A null target or null list is never a member; a total of zero or less skips the loop and
        // gives false.
        if (targetKey == null || memberKeys == null) {
            return false;
        }
        int limit = Math.min(membersTotal, memberKeys.length);
        for (int i = 0; i < limit; i++) {
            if (targetKey.equals(memberKeys[i])) {
                return true;
            }
        }
        return false;
    }
}
