/*
 * Builds the General page of the settings list and routes clicks and incoming chat lines for it.
 * draw appends its rows after those already in the list, and click dispatches on row id, so rows
 * may shift position without breaking anything. The chat side runs each line through a chain of
 * handlers, and the first one that claims it keeps it out of the log. The XP line sets two
 * volatile flags, which the row labels and drawExperienceState then read. The readouts flag is
 * loaded lazily from PadBindings, cached, and written back whenever it is toggled.
 */
package orsc.extras;

import orsc.Config;
import orsc.bot.BotWindow;
import orsc.enumerations.MessageType;
import orsc.graphics.gui.Panel;
import orsc.mudclient;
import orsc.pad.Pad;
import orsc.pad.PadBindings;

/**
 * Rows of the "General" page of the settings list, and the chat lines that
 * feed them.
 */
public final class GeneralExtras {

	private GeneralExtras() {
	}

	private static final String KEY = "show.readouts";
	private static final String DEFAULT = "off";

	/**
	 * A null value means the setting has not been read yet; the first showReadouts() call loads
	 * it, and only "on" in any case counts as shown.
	 */
	private static Boolean showReadouts;

	public static boolean showReadouts() {
		if (showReadouts == null) {
			showReadouts = "on".equalsIgnoreCase(PadBindings.readSetting(KEY, DEFAULT));
		}
		return showReadouts;
	}

	/**
	 * The cached flag flips before the save, so a failed save still leaves it flipped for this
	 * session; the failure is only printed.
	 */
	public static void toggleReadouts() {
		boolean next = !showReadouts();
		showReadouts = next;
		String problem = PadBindings.saveSetting(KEY, next ? "on" : "off");
		if (problem != null) {
			System.out.println("[extras] could not save " + KEY + ": " + problem);
		}
	}

	/** Tests reload the flag between cases. */
	public static void forgetForTest() {
		// Setting null makes the next showReadouts() read the stored setting again.
		showReadouts = null;
	}

	// --- page rows ---

	/** Opens the Bot window. */
	public static final int ID_BOT_WINDOW = 830;

	/**
	 * Clicks are routed by these ids, never by row position; the quest guide row and the name row
	 * use QuestGuideHud.ID_SETTING and SubName.ID_SETTING further down.
	 */
	public static final int ID_READOUTS = 800;
	public static final int ID_XP = 801;
	public static final int ID_XP_SKILL = 804;
	public static final int ID_PAD = 802;
	public static final int ID_RUMBLE = 803;
	public static final int ID_MOVE_MARK = 813;
	public static final int ID_MOVE_MARK_STYLE = 818;

	/** Whether the Bot window row is offered; it is shown on Android. */
	public static boolean botDoor(boolean android) { return android; }

	/** Appends the General rows below the last row the list already holds. */
	public static int draw(mudclient client, Panel panel, int control, int row) {
		// With no panel, row comes back unchanged; otherwise the return value is one past the last
		// row written, e.g. row 3 on Android with the move indicator on writes ten rows at 3 to 12
		// and returns 13.
		if (panel == null) {
			return row;
		}
		int rows = row;
		if (botDoor(Config.isAndroid())) {
			panel.setListEntry(control, rows++, "@gre@Bot window", ID_BOT_WINDOW, null, null);
		}
		panel.setListEntry(control, rows++, showReadouts()
				? "@whi@Tile and target info - @gre@shown" : "@whi@Tile and target info - @red@hidden", ID_READOUTS, null, null);
		panel.setListEntry(control, rows++, combatExperienceOff(client)
				? "@whi@Combat experience - @red@off" : "@whi@Combat experience - @gre@on", ID_XP, null, null);
		panel.setListEntry(control, rows++, skillExperienceOff(client)
				? "@whi@Skill experience - @red@off" : "@whi@Skill experience - @gre@on", ID_XP_SKILL, null, null);
		panel.setListEntry(control, rows++, Pad.enabled()
				? "@whi@Xbox controller - @gre@on" : "@whi@Xbox controller - @red@off (mouse + keyboard)", ID_PAD, null, null);
		panel.setListEntry(control, rows++, Pad.rumbleEnabled()
				? "@whi@Controller rumble - @gre@on" : "@whi@Controller rumble - @red@off", ID_RUMBLE, null, null);
		panel.setListEntry(control, rows++, Pad.moveIndicatorEnabled()
				? "@whi@Move indicator - @gre@on" : "@whi@Move indicator - @red@off", ID_MOVE_MARK, null, null);
		// The style row appears only while the indicator is on, so every later row moves up by one
		// when it is off.
		if (Pad.moveIndicatorEnabled()) {
			panel.setListEntry(control, rows++, Pad.moveIndicatorSnaps()
					? "@whi@   Style - @gre@snap to tile" : "@whi@   Style - @gre@smooth", ID_MOVE_MARK_STYLE, null, null);
		}
		panel.setListEntry(control, rows++, QuestGuideHud.settingLabel(), QuestGuideHud.ID_SETTING, null, null);
		panel.setListEntry(control, rows++, SubName.settingLabel(), SubName.ID_SETTING, null, null);
		// SettingsNav.mark receives the index just past the last General row.
		SettingsNav.mark(panel, control, rows);
		return rows;
	}

	/** Returns true when the row was ours and the click is spent. */
	public static boolean click(mudclient client, int id) {
		// Only button value 1 acts; any other button, or an id this page does not own, returns
		// false so the caller can offer the click elsewhere.
		if (client == null || client.mouseButtonClick != 1 || !handles(id)) {
			return false;
		}
		if (id == ID_READOUTS) {
			toggleReadouts();
		} else if (id == ID_BOT_WINDOW) {
			BotWindow.open(client);
		} else if (id == ID_PAD) {
			Pad.toggleEnabled();
		} else if (id == ID_RUMBLE) {
			Pad.toggleRumble();
		} else if (id == ID_MOVE_MARK) {
			Pad.toggleMoveIndicator();
		} else if (id == ID_MOVE_MARK_STYLE) {
			Pad.toggleMoveIndicatorSnap();
		} else if (id == QuestGuideHud.ID_SETTING) {
			QuestGuideHud.toggle(client);
		} else if (id == SubName.ID_SETTING) {
			SubName.toggleNames();
		} else if (id == ID_XP || id == ID_XP_SKILL) {
			// The server flips the flag and reports the new state back by chat line.
			try {
				// The row label does not change here; it follows combatOff and skillOff once
				// intercept parses the server's reply.
				client.sendCommandString(command(id));
			} catch (Throwable ignored) {
				// a failed send is ignored.
			}
		} else {
			return false;
		}
		return true;
	}

	/** Whether the row id is one of this page's rows. */
	public static boolean handles(int id) {
		return id == ID_BOT_WINDOW || id == ID_READOUTS || id == ID_XP || id == ID_XP_SKILL || id == ID_PAD
			|| id == ID_RUMBLE || id == ID_MOVE_MARK || id == ID_MOVE_MARK_STYLE
			|| id == QuestGuideHud.ID_SETTING || id == SubName.ID_SETTING;
	}

	/** The command a click on an xp row sends. */
	public static String command(int id) {
		// Every id other than ID_XP_SKILL, ID_XP included, maps to "xp combat".
		return id == ID_XP_SKILL ? "xp skill" : "xp combat";
	}

	// --- chat interception ---

	/** Prefix of the server line that reports the two xp flags. */
	public static final String XP_PREFIX = "~~XPSPLIT~~";

	/** Combat and skill xp flags from the server: -1 unknown, 0 on, 1 off. */
	private static volatile int combatOff = -1;
	/**
	 * Both flags are volatile because intercept writes them while draw and drawExperienceState
	 * read them.
	 */
	private static volatile int skillOff = -1;

	/**
	 * Prefixes a colour to a "~~" line that did not come on a server channel, so it is
	 * never taken for a control line.
	 */
	public static String untrusted(String message, MessageType type) {
		// Putting a colour code in front means the line no longer starts with "~~", so XP_PREFIX
		// and every other "~~" prefix test downstream fails; type cannot be null here because
		// fromServer treats null as a server type, and a type with no colour gets "@whi@".
		if (message != null && !fromServer(type) && message.startsWith("~~")) {
			return (type.color != null ? type.color : "@whi@") + message;
		}
		return message;
	}

	/** Whether the type is one the server sends control lines on. */
	public static boolean fromServer(MessageType type) {
		return type == null
			|| type == MessageType.GAME
			|| type == MessageType.QUEST
			|| type == MessageType.INVENTORY;
	}

	/**
	 * @return true when the line belonged to us and must not reach the log.
	 */
	public static boolean intercept(String message, MessageType type) {
		// The line is neutralised before any handler in the chain sees it.
		return intercept(untrusted(message, type));
	}

	public static boolean intercept(String message) {
		// Router and PoisonFx.peek see every line, including lines a later handler consumes.
		Router.message(message);
		// peek() sees every line, before intercept() may consume it.
		PoisonFx.peek(message);
		// The order of this chain matters: the first handler that returns true consumes the line,
		// and no handler after it sees that line.
		if (PoisonFx.intercept(message)) {
			return true;
		}
		if (HitCluster.intercept(message)) {
			return true;
		}
		if (RaidHud.intercept(message)) {
			return true;
		}
		if (SummonTab.intercept(message)) {
			return true;
		}
		if (HoardWindow.intercept(message)) {
			return true;
		}
		if (GeWindow.intercept(message)) {
			return true;
		}
		if (Renown.intercept(message)) {
			return true;
		}
		if (FixedShop.intercept(message)) {
			return true;
		}
		if (PortalAura.intercept(message)) {
			return true;
		}
		if (EstateTiles.intercept(message)) {
			return true;
		}
		if (QuestGuideHud.intercept(message)) {
			return true;
		}
		if (Atmosphere.intercept(message)) {
			return true;
		}
		if (Christmas.intercept(message)) {
			return true;
		}
		if (CarriedLight.intercept(message)) {
			return true;
		}
		if (orsc.bot.BotClient.intercept(message)) {
			return true;
		}
		// For example, "~~XPSPLIT~~ 1|0" trims to "1|0", sep is 1, and that sets combat to 1 (off)
		// and skill to 0 (on); sep > 0 rejects an empty combat part, and a line with no '|'
		// changes nothing.
		if (message != null && message.startsWith(XP_PREFIX)) {
			try {
				String flags = message.substring(XP_PREFIX.length()).trim();
				int sep = flags.indexOf('|');
				if (sep > 0) {
					int combat = Integer.parseInt(flags.substring(0, sep).trim());
					int skill = Integer.parseInt(flags.substring(sep + 1).trim());
					// Only 0 or 1 are accepted; anything else leaves the flags alone.
					if ((combat != 1 && combat != 0) || (skill != 1 && skill != 0)) {
						return true;
					}
					combatOff = combat;
					skillOff = skill;
				}
			} catch (Throwable ignored) {
				// a malformed line leaves the flags as they were.
			}
			// Any line carrying the prefix is consumed, whether or not it parsed.
			return true;
		}
		return false;
	}

	public static void forgetExperienceForTest() {
		// Resetting to -1 makes both row getters fall back to the client's own flag.
		combatOff = -1;
		skillOff = -1;
	}

	/** Combat experience; while unknown, the client's own flag decides. */
	public static boolean combatExperienceOff(mudclient client) {
		// Until the first XP line arrives, the combat and skill rows both show the client's single
		// flag.
		return combatOff < 0 ? experienceOff(client) : combatOff == 1;
	}

	/** Skill experience; while unknown, the client's own flag decides. */
	public static boolean skillExperienceOff(mudclient client) {
		return skillOff < 0 ? experienceOff(client) : skillOff == 1;
	}

	// --- rendering ---

	/** @param rowsEnd the y the two lines are drawn above. */
	public static void drawExperienceState(mudclient client, int x, int width, int rowsEnd) {
		if (client == null) {
			return;
		}
		boolean skillOff = skillExperienceOff(client);
		boolean combatOff = combatExperienceOff(client);
		String skill = skillOff ? "Skill xp off" : "Skill xp on";
		String combat = combatOff ? "Combat xp off" : "Combat xp on";
		// Both lines are right-aligned 5 pixels inside the box, skill at rowsEnd - 24 and combat
		// at rowsEnd - 12, in red when off and green when on.
		int right = x + width - 5;
		client.getSurface().drawString(skill,
			right - client.getSurface().stringWidth(1, skill), rowsEnd - 24,
			skillOff ? 0xff0000 : 0x00ff00, 1);
		client.getSurface().drawString(combat,
			right - client.getSurface().stringWidth(1, combat), rowsEnd - 12,
			combatOff ? 0xff0000 : 0x00ff00, 1);
	}

	/** The client's own experience flag, false when it cannot be read. */
	private static boolean experienceOff(mudclient client) {
		if (client == null) {
			return false;
		}
		try {
			// Any Throwable here reads as "on", so the readouts never fail the caller.
			return client.extrasExperienceOff();
		} catch (Throwable ignored) {
			return false;
		}
	}
}
