/* Stand-in for the host client: Config is the client's own class, not part of this layer. */
package orsc;

/**
 * The client's settings, fixed at the values the add-on layer's jobs need.
 */
public class Config {
	public static String F_CACHE_DIR = "Cache";

	public static boolean MEMBER_WORLD = true;
	public static boolean S_WANT_CUSTOM_SPRITES = true;
	public static boolean S_WANT_EQUIPMENT_TAB = true;
	public static boolean S_WANT_BANK_NOTES = true;
	public static boolean S_WANT_CERT_AS_NOTES = true;
	public static boolean S_WANT_BANK_PRESETS = true;
	public static boolean S_WANT_PARTIES = true;
	public static boolean S_WANT_FATIGUE = true;
	public static boolean S_SIDE_MENU_TOGGLE = false;
	public static boolean C_SIDE_MENU_OVERLAY = false;
	public static boolean C_TOTAL_NPC_KC = false;
	public static boolean C_RECENT_NPC_KC = false;

	/** Worn-item slots. */
	public static int S_PLAYER_SLOT_COUNT = 14;
	/** Carried-item slots. */
	public static int S_PLAYER_INVENTORY_SLOTS = 30;

	public static boolean isAndroid() {
		return true;
	}
}
