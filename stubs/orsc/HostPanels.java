/*
 * Stand-in for the host client: the client's own pages, windows and HUD lines that call the add-on
 * layer while they are drawn - the magic tab (spells, prayers, summons), the friend list, the shop
 * window, the bank's title and button rows, the quest journal, the skill guide, the stats tab's xp
 * lines and the prayer HUD - in the plainest form. mudclient.frame calls draw once a frame after
 * the side panel; a click one of these pages uses is spent here. It also keeps the client-local
 * friend list and party the session script sets.
 */
package orsc;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.entityhandling.defs.SpellDef;
import orsc.enumerations.MenuItemAction;
import orsc.extras.ActivePrayers;
import orsc.extras.AttackRows;
import orsc.extras.BankButtonRow;
import orsc.extras.BankPadName;
import orsc.extras.BankSortConfirm;
import orsc.extras.BankTitleRow;
import orsc.extras.CarpentryGuide;
import orsc.extras.ExtraQuests;
import orsc.extras.FixedShop;
import orsc.extras.HoardingSpell;
import orsc.extras.LuxSpell;
import orsc.extras.PartyMenu;
import orsc.extras.QuestGuideHud;
import orsc.extras.SummonTab;
import orsc.graphics.two.MudClientGraphics;
import orsc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

final class HostPanels {
	static final int X = mudclient.SIDE_X, Y = mudclient.SIDE_Y, W = 196, ROW = 12;
	static final String[] MAGIC_TABS = {"Magic", "Prayers", "Summons"};

	/** Quest names by quest id; the ids the list does not hold are null. */
	static final String[] QUEST_NAMES = new String[ExtraQuests.LOST_TOME + 1];

	static {
		System.arraycopy(mudclient.QUESTS, 0, QUEST_NAMES, 0, mudclient.QUESTS.length);
		QUEST_NAMES[ExtraQuests.THE_BEYOND] = "The Beyond";
		QUEST_NAMES[ExtraQuests.FORGE_FIRST] = "Master of the Forge: Obsidian";
		QUEST_NAMES[ExtraQuests.FORGE_FIRST + 1] = "Master of the Forge: Draconic magmacite";
		QUEST_NAMES[ExtraQuests.FORGE_FIRST + 2] = "Master of the Forge: Sealstone shard";
		QUEST_NAMES[ExtraQuests.LOST_TOME] = "The Lost Tome of Imcando";
	}

	private final mudclient c;
	private final MudClientGraphics g;
	/** The friend list and the party's member names, as the server last sent them. */
	final List<String> friends = new ArrayList<>();
	String[] party = new String[0];
	/** The skill whose guide is open. */
	int guideSkill;
	/** Quest stages by quest id, as the server last sent them. */
	final int[] questStages = new int[QUEST_NAMES.length];

	HostPanels(mudclient c) {
		this.c = c;
		this.g = c.surface;
	}

	static String questName(int id) {
		return id >= 0 && id < QUEST_NAMES.length ? QUEST_NAMES[id] : null;
	}

	/** A left click inside the box, spent. */
	boolean clicked(int x, int y, int w, int h) {
		if (c.mouseButtonClick != 1 || c.mouseX < x || c.mouseY < y || c.mouseX >= x + w || c.mouseY >= y + h) return false;
		c.mouseButtonClick = 0;
		return true;
	}

	boolean hover(int x, int y, int w, int h) {
		return c.mouseX >= x && c.mouseY >= y && c.mouseX < x + w && c.mouseY < y + h;
	}

	void draw() {
		prayerHud();
		if (c.uiTab == 3 && c.statsSubTab == 0) stats();
		if (c.uiTab == 3 && c.statsSubTab == 1) questList();
		if (c.uiTab == 4) magic();
		if (c.uiTab == 5) friendList();
		if (c.shop != null) shop();
		if (c.bank.visible) bank();
		if (c.questGuide >= 0) journal();
		if (c.skillGuideInterface != null && c.skillGuideInterface.isVisible()) skillGuide();
	}

	/* ------------------------------------------------------------------ HUD and stats tab */

	/** The names of the lit prayers, bottom left of the game view. */
	void prayerHud() {
		List<String> lit = ActivePrayers.names(c.prayerOn);
		for (int i = 0; i < lit.size(); i++) g.drawString(lit.get(i), 8, mudclient.GAME_HEIGHT - 8 - i * ROW, ActivePrayers.COLOUR, 1);
	}

	/** The xp state lines under the skills; a click on a skill opens its guide. */
	void stats() {
		orsc.extras.GeneralExtras.drawExperienceState(c, X, W, Y + 14 + 10 * 13 + 30);
		if (c.mouseButtonClick == 1 && c.mouseX >= X + 5 && c.mouseY >= Y + 3 && c.mouseY < Y + 3 + 10 * 13) {
			int skill = (c.mouseX - X - 5) / 98 * 10 + (c.mouseY - Y - 3) / 13;
			if (skill < mudclient.SKILLS.length) {
				c.mouseButtonClick = 0;
				c.padOpenSkillGuide(skill);
			}
		}
	}

	/* ------------------------------------------------------------------------ quest list */

	/** Entry 0 is the heading, then one entry per named quest; a click opens its journal. */
	void questList() {
		if (c.mouseButtonClick != 1 || c.mouseX < X || c.mouseY < Y + 64) return;
		c.settingsPanel.handleMouse(c.mouseX, c.mouseY, 1, 1);
		int entry = c.settingsPanel.getControlSelectedListIndex(c.settingsControl);
		int id = ExtraQuests.rowToId(QUEST_NAMES, entry - 1);
		if (id < 0) return;
		c.mouseButtonClick = 0;
		c.padOpenQuestGuide(id);
	}

	/** Appends the quests past the stand-in's own list, from list entry first on. */
	static void extraQuestRows(orsc.graphics.gui.Panel panel, int control, int first) {
		for (int id = mudclient.QUESTS.length; id < QUEST_NAMES.length; id++) {
			if (QUEST_NAMES[id] != null) panel.setListEntry(control, first++, "@red@" + QUEST_NAMES[id], id, null, null);
		}
	}

	/**
	 * The journal of the open quest: who starts it, what it needs and gives, the stage's text. The box
	 * is sized to hold the lines, at least 280 wide, with the buttons under the last line.
	 */
	void journal() {
		int id = c.questGuide, x = 20, y = 40;
		journalRight = x + 280;
		int h = journalLines(id, x, y, false) - y + 30, w = journalRight + 6 - x;
		g.drawBoxAlpha(x, y, w, h, 0x202020, 220);
		g.drawBoxBorder(x, w, y, h, 0xa08050);
		journalLines(id, x, y, true);
		g.drawBoxBorder(x + w - 110, 54, y + h - 22, 16, 0xffffff);
		g.drawString(QuestGuideHud.trackLabel(), x + w - 104, y + h - 10, 0xffffff, 1);
		g.drawBoxBorder(x + w - 50, 44, y + h - 22, 16, 0xffffff);
		g.drawString("Close", x + w - 44, y + h - 10, 0xffffff, 1);
		if (clicked(x + w - 110, y + h - 22, 54, 16)) QuestGuideHud.toggleTrack(c);
		else if (clicked(x + w - 50, y + h - 22, 44, 16)) c.padCloseQuestGuide();
		else clicked(x, y, w, h);
	}

	/** The right edge the journal's lines reach. */
	int journalRight;

	/** Lays out the journal's lines (and draws them with draw); returns the last line's baseline. */
	int journalLines(int id, int x, int y, boolean draw) {
		String name = questName(id);
		journalLine("@yel@" + name, x + 6, y + 16, 0xffffff, draw);
		int line = y + 34;
		journalLine("Start: talk to " + ExtraQuests.startWho(id) + " " + ExtraQuests.startWhere(id), x + 6, line, 0xffffff, draw);
		line += ROW + 4;
		journalLine("@or1@Requirements:", x + 6, line, 0xffffff, draw);
		for (String r : ExtraQuests.requirement(id)) journalLine(r, x + 14, line += ROW, 0xffffff, draw);
		String[] rewards = ExtraQuests.reward(id);
		if (rewards.length > 0) {
			journalLine("@or1@Rewards:", x + 6, line += ROW + 4, 0xffffff, draw);
			for (String r : rewards) journalLine(r, x + 14, line += ROW, 0xffffff, draw);
		}
		String[] text = ExtraQuests.journal(name, questStages[id]);
		if (text != null) {
			journalLine("@or1@Journal:", x + 6, line += ROW + 4, 0xffffff, draw);
			for (String t : text) journalLine(t, x + 14, line += ROW, 0x00ffff, draw);
		}
		// The quest guide's steps for this quest; the Track / Untrack button goes under them.
		journalLine("@or1@Guide:", x + 6, line += ROW + 4, 0xffffff, draw);
		for (String t : QuestGuideHud.journal(id)) journalLine(t, x + 14, line += ROW, 0xffff00, draw);
		return line;
	}

	void journalLine(String text, int x, int y, int colour, boolean draw) {
		journalRight = Math.max(journalRight, x + g.stringWidth(1, text));
		if (draw) g.drawString(text, x, y, colour, 1);
	}

	/* ------------------------------------------------------------------------ skill guide */

	/** The open skill's guide: its tabs and the rows of the chosen tab (Carpentry from the layer). */
	void skillGuide() {
		mudclient.SkillGuideInterface guide = c.skillGuideInterface;
		int x = 56, y = 40, w = 400, h = 240;
		boolean carpentry = "Carpentry".equals(mudclient.SKILLS[guideSkill]);
		List<String> tabs = carpentry ? CarpentryGuide.tabs() : new ArrayList<>();
		g.drawBoxAlpha(x, y, w, h, 0x202020, 220);
		g.drawBoxBorder(x, w, y, h, 0xa08050);
		g.drawString("@yel@" + mudclient.SKILLS[guideSkill] + " guide", x + 6, y + 16, 0xffffff, 1);
		int tabW = w / Math.max(1, c.skillGuideChosenTabs.size());
		for (int t = 0; t < c.skillGuideChosenTabs.size(); t++) {
			String label = t < tabs.size() ? tabs.get(t) : "Tab " + (t + 1);
			g.drawBoxBorder(x + t * tabW, tabW, y + 22, 18, t == guide.curTab ? 0xffffff : 0x808080);
			g.drawString((t == guide.curTab ? "@yel@" : "@whi@") + label, x + t * tabW + 6, y + 36, 0xffffff, 1);
			if (clicked(x + t * tabW, y + 22, tabW, 18)) guide.changeTab(t);
		}
		orsc.graphics.gui.Panel list = guide.skillGuide;
		list.reposition(guide.skillGuideScroll, x + 6, y + 46, w - 12, h - 70);
		list.clearList(guide.skillGuideScroll);
		String[][] rows = carpentry ? CarpentryGuide.rows(guide.curTab) : new String[0][];
		for (int r = 0; r < rows.length; r++) {
			list.setListEntry(guide.skillGuideScroll, r, "@yel@Level " + rows[r][1] + "@whi@  " + rows[r][2], Integer.parseInt(rows[r][0]), null, null);
		}
		list.drawPanel();
		g.drawBoxBorder(x + w - 50, 44, y + h - 22, 16, 0xffffff);
		g.drawString("Close", x + w - 44, y + h - 10, 0xffffff, 1);
		if (clicked(x + w - 50, y + h - 22, 44, 16)) guide.setVisible(false);
		else clicked(x, y, w, h);
	}

	/* -------------------------------------------------------------------------- magic tab */

	/** The magic tab: the strip picks spells, prayers or summons (the sub-tab of "tab 4 N"). */
	void magic() {
		g.drawBoxAlpha(X, Y, W + 49, 298, 0x989898, 160);
		for (int t = 0; t < MAGIC_TABS.length; t++) {
			int cell = W / SummonTab.TABS;
			g.drawBoxBorder(X + t * cell, cell, Y, 20, t == c.statsSubTab ? 0xffffff : 0x606060);
			g.drawString(MAGIC_TABS[t], X + t * cell + 6, Y + 14, t == c.statsSubTab ? 0xffff00 : 0xffffff, 1);
		}
		if (c.mouseButtonClick == 1 && hover(X, Y, W, 20)) {
			c.statsSubTab = SummonTab.headerTab(c.mouseX - X, W);
			c.mouseButtonClick = 0;
		}
		if (c.statsSubTab == 0) spells();
		else if (c.statsSubTab == 1) prayers();
		else summons();
	}

	/** The spellbook: row r shows the spell LuxSpell maps it to; the hovered spell is described. */
	void spells() {
		int rows = EntityHandler.spellCount(), y = Y + 34, shown = -1;
		for (int r = 0; r < rows; r++) {
			int i = LuxSpell.spellAtRow(r, rows);
			SpellDef def = EntityHandler.getSpellDef(i);
			if (def.getName().isEmpty()) continue;
			String colour = c.statCurrent[6] < def.getReqLevel() ? "@bla@" : c.padSpellHasRunes(c.spellRow(i)) ? "@yel@" : "@whi@";
			colour = HoardingSpell.listColour(i, c.statCurrent[5], colour);
			g.drawString(colour + "Level " + def.getReqLevel() + ": " + def.getName(), X + 4, y, 0xffffff, 1);
			if (hover(X, y - ROW + 2, W, ROW)) {
				shown = i;
				if (clicked(X, y - ROW + 2, W, ROW)) c.padSelectSpell(c.spellRow(i));
			}
			y += ROW;
		}
		if (shown < 0) return;
		SpellDef def = EntityHandler.getSpellDef(shown);
		y = Y + 250;
		g.drawString("@yel@" + def.getName(), X + 4, y, 0xffffff, 1);
		for (String line : HoardingSpell.wrap(def.getDescription(), W - 8, s -> g.stringWidth(1, s))) {
			g.drawString(line, X + 4, y += HoardingSpell.LINE_HEIGHT, 0xffffff, 1);
		}
		if (HoardingSpell.isIndex(shown)) {
			g.drawString(HoardingSpell.prayerLine(c.statCurrent[5]), X + 4, y + HoardingSpell.LINE_HEIGHT, 0xffffff, 1);
		}
	}

	/** The prayers, lit ones green; a click toggles one. */
	void prayers() {
		int y = Y + 34;
		for (int i = 0; i < EntityHandler.prayerCount(); i++, y += ROW) {
			g.drawString(EntityHandler.getPrayerDef(i).getName(), X + 4, y, c.prayerOn[i] ? 0x00ff00 : 0xffffff, 1);
			if (clicked(X, y - ROW + 2, W, ROW)) c.padTogglePrayer(i);
		}
	}

	/** The summons: castable rows, your live summons with their Dismiss boxes, the hovered row's costs. */
	void summons() {
		String sync = SummonTab.syncCommand();
		if (sync != null) c.sendCommandString(sync);
		List<SummonTab.Row> rows = SummonTab.rows();
		SummonTab.Row shown = null;
		int y = Y + 34;
		for (int r = 0; r < rows.size() && y < Y + SummonTab.ACTIVE_FIRST_Y - 2 * ROW; r++, y += ROW) {
			g.drawString(SummonTab.rowText(rows.get(r), c.statCurrent[6], c::padBagCount), X + 4, y, 0xffffff, 1);
			if (hover(X, y - ROW + 2, W, ROW)) {
				shown = rows.get(r);
				if (clicked(X, y - ROW + 2, W, ROW)) c.sendCommandString(SummonTab.castCommand(shown));
			}
		}
		g.drawString(SummonTab.activeHeader(), X + 4, Y + SummonTab.ACTIVE_FIRST_Y - SummonTab.ACTIVE_ROW_H, 0xffff00, 1);
		List<SummonTab.Live> live = SummonTab.live();
		for (int i = 0; i < live.size(); i++) {
			g.drawString(SummonTab.activeLine(live.get(i)), X + 4, Y + SummonTab.ACTIVE_FIRST_Y + i * SummonTab.ACTIVE_ROW_H, 0xffffff, 1);
			int[] box = SummonTab.dismissBox(i, W);
			g.drawBoxBorder(X + box[0], box[2], Y + box[1], box[3], 0xffffff);
			g.drawString("Dismiss", X + box[0] + 3, Y + box[1] + box[3] - 2, 0xffffff, 0);
		}
		if (c.mouseButtonClick == 1) {
			int d = SummonTab.dismissAt(c.mouseX - X, c.mouseY - Y, W);
			if (d >= 0 && d < live.size()) {
				c.mouseButtonClick = 0;
				c.sendCommandString(SummonTab.dismissCommand(live.get(d).serverIndex));
			}
		}
		if (shown == null) return;
		y = Y + 190;
		for (String line : HoardingSpell.wrap(SummonTab.description(shown), W - 8, s -> g.stringWidth(1, s))) {
			g.drawString(line, X + 4, y += ROW, 0xffffff, 1);
		}
		for (int[] cost : SummonTab.costs(shown)) {
			ItemDef item = EntityHandler.getItemDef(cost[0]);
			String name = item == null || item.getName().isEmpty() ? "#" + cost[0] : item.getName();
			g.drawString(cost[1] + " x " + name, X + 4, y += ROW, 0xffff00, 1);
		}
	}

	/* --------------------------------------------------------------------- player menus */

	/** A "Command summons" row (carrying the server index) beside an attack row, while you have summons. */
	void summonRow(int serverIndex, MenuItemAction attack, MenuItemAction row, String name) {
		if (SummonTab.hasSummons() && !SummonTab.isOwn(serverIndex)) {
			AttackRows.addBeside(c.menuCommon, attack, serverIndex, row, "Command summons", name);
		}
	}

	/** What a chosen row does beyond being printed: a summon order is a command. */
	void menuChosen(int row) {
		MenuItemAction action = c.menuCommon.getItemAction(row);
		int serverIndex = c.menuCommon.getItemIndexOrX(row);
		if (action == MenuItemAction.SUMMON_COMMAND_PLAYER || action == MenuItemAction.SUMMON_COMMAND_PLAYER_LOW) {
			c.sendCommandString(SummonTab.commandPlayer(serverIndex));
		} else if (action == MenuItemAction.SUMMON_COMMAND_NPC || action == MenuItemAction.SUMMON_COMMAND_NPC_LOW) {
			c.sendCommandString(SummonTab.commandNpc(serverIndex));
		}
	}

	/** The Wilderness depth of a character: z rows north of z 427, west of x 336, on floor 0. */
	int wildDepth(ORSCharacter ch) {
		int x = c.baseX + (ch.currentX - 64) / mudclient.TILE, z = c.baseZ + (ch.currentZ - 64) / mudclient.TILE;
		return c.plane == 0 && x < 336 && z < 427 ? 427 - z : 0;
	}

	/* ------------------------------------------------------------------------ friend list */

	void friendList() {
		g.drawBoxAlpha(X, Y, W + 49, 204, 0x989898, 160);
		g.drawString("@yel@Friends", X + 4, Y + 14, 0xffffff, 1);
		for (int i = 0; i < friends.size(); i++) g.drawString(friends.get(i), X + 4, Y + 34 + i * 14, 0x00ff00, 1);
		if (party.length > 0) g.drawString("Party: " + String.join(", ", party), X + 4, Y + 196, 0xffff00, 1);
	}

	/** The rows for the friend under the pointer, the party invite among them. */
	void friendMenu(int x, int y) {
		int i = (y - Y - 22) / 14;
		if (x < X || y < Y + 22 || i >= friends.size()) return;
		String name = "@whi@" + friends.get(i);
		c.menuCommon.addCharacterItem(i, null, "Message", name);
		if (PartyMenu.showInvite(Config.S_WANT_PARTIES, party.length > 0, StringUtil.displayNameToKey(friends.get(i)),
			PartyMenu.keys(party, party.length), party.length)) {
			c.menuCommon.addCharacterItem(i, null, "Invite to party", name);
		}
		c.menuCommon.addCharacterItem(i, null, "Remove", name);
	}

	/* ---------------------------------------------------------------------------- shop */

	/** The shop's stock; a click picks a slot, whose buy price and sell answer show below. */
	void shop() {
		g.drawBoxAlpha(4, 40, 400, 230, 0x202020, 200);
		for (int slot = 0; slot < c.shop.length; slot++) {
			int x = c.padShopSlotX(slot) - 24, y = c.padShopSlotY(slot) - 17;
			g.drawBoxBorder(x, 49, y, 34, slot == c.shopSelected ? 0xff0000 : 0x808080);
			g.drawString(EntityHandler.getItemDef(c.shop[slot][0]).getName(), x + 2, y + 14, 0xffffff, 0);
			g.drawString("" + c.shop[slot][1], x + 2, y + 28, 0xffff00, 0);
			if (clicked(x, y, 49, 34)) c.shopSelected = slot;
		}
		clicked(4, 40, 400, 230);
		if (!c.padShopSlotUsed(c.shopSelected)) return;
		// The client's own price for the item, and the shop's two modifiers.
		int id = c.shop[c.shopSelected][0], price = c.shop[c.shopSelected][2];
		String name = EntityHandler.getItemDef(id).getName();
		g.drawString("Buy " + name + " for " + FixedShop.buy(id, price, c.shopModifiers[0], c.shopModifiers[1]) + "gp", 10, 250, 0xffff00, 1);
		g.drawString(FixedShop.sellLabel(name, price, c.shopModifiers[0], c.shopModifiers[1]), 10, 264, 0xffff00, 1);
	}

	/* ---------------------------------------------------------------------------- bank */

	/** The bank's title row, the mode box and Sort button under the grid, the sort question and the pad's item name. */
	void bank() {
		long now = System.currentTimeMillis();
		boolean presets = Config.S_WANT_BANK_PRESETS, equipment = c.bank.padEquipmentMode();
		String title = "Bank of " + c.username;
		g.drawString(title, BankTitleRow.NAME_X, BankTitleRow.NAME_Y, 0xffffff, 1);
		BankTitleRow.drawn(BankTitleRow.NAME_X, BankTitleRow.NAME_Y, g.stringWidth(1, title));
		String have = "" + c.bank.padBankItemCount(), max = "" + 192;
		int haveW = g.stringWidth(1, have), maxW = g.stringWidth(1, max);
		int count = BankTitleRow.countStart(haveW, maxW, presets);
		g.drawString(have, count, BankTitleRow.NAME_Y, 0x00ff00, 1);
		g.drawString("/", count + BankTitleRow.lineOffset(haveW), BankTitleRow.NAME_Y, 0xffffff, 1);
		g.drawString(max, count + BankTitleRow.maxOffset(haveW), BankTitleRow.NAME_Y, 0xffffff, 1);
		long gp = 0;
		for (int i = 0; i < c.bank.padBankItemCount(); i++) if (c.bank.padBankItemId(i) == 10) gp += c.bank.padBankItemAmount(i);
		String wealth = presets ? BankTitleRow.wealthLabel(true) + BankTitleRow.wealthText(true, gp) : BankTitleRow.wealthText(false, gp);
		BankTitleRow.wealthAt(wealth, BankTitleRow.wealthStart(g.stringWidth(1, wealth), haveW, maxW));
		if (BankTitleRow.wealthShows()) g.drawString(wealth, BankTitleRow.wealthX(), BankTitleRow.NAME_Y, 0xffff00, 1);

		int modeX = BankButtonRow.modeOffset(equipment), modeW = BankButtonRow.modeWidth(equipment);
		g.drawBoxBorder(modeX, modeW, BankButtonRow.SORT_Y, BankButtonRow.SORT_H, 0xffffff);
		g.drawString(c.bank.padNoteMode() ? "Notes" : "Items", modeX + 4, BankButtonRow.SORT_Y + 12, 0xffffff, 1);
		g.drawBoxBorder(BankButtonRow.SORT_X, BankButtonRow.SORT_W, BankButtonRow.SORT_Y, BankButtonRow.SORT_H, 0xffffff);
		g.drawString("Sort", BankButtonRow.SORT_X + 8, BankButtonRow.SORT_Y + 12, 0xffffff, 1);

		if (BankSortConfirm.isOpen() && BankSortConfirm.seen(now)) {
			g.drawBoxAlpha(BankSortConfirm.BOX_X, BankSortConfirm.BOX_Y, BankSortConfirm.BOX_W, BankSortConfirm.BOX_H, 0x202020, 230);
			g.drawString("Sort your bank?", BankSortConfirm.BOX_X + 60, BankSortConfirm.BOX_Y + 24, 0xffffff, 1);
			g.drawBoxBorder(BankSortConfirm.SORT_X, BankSortConfirm.BUTTON_W, BankSortConfirm.BUTTON_Y, BankSortConfirm.BUTTON_H, 0x00ff00);
			g.drawString("Sort", BankSortConfirm.SORT_X + 26, BankSortConfirm.BUTTON_Y + 14, 0x00ff00, 1);
			g.drawBoxBorder(BankSortConfirm.CANCEL_X, BankSortConfirm.BUTTON_W, BankSortConfirm.BUTTON_Y, BankSortConfirm.BUTTON_H, 0xff0000);
			g.drawString("Cancel", BankSortConfirm.CANCEL_X + 20, BankSortConfirm.BUTTON_Y + 14, 0xff0000, 1);
			if (c.mouseButtonClick == 1 && BankSortConfirm.onBox(c.mouseX, c.mouseY)) {
				if (BankSortConfirm.onSort(c.mouseX, c.mouseY)) {
					BankSortConfirm.close();
					c.sendCommandString("sortbank");
				} else if (BankSortConfirm.onCancel(c.mouseX, c.mouseY)) {
					BankSortConfirm.close();
				}
				c.mouseButtonClick = 0;
			}
		} else if (c.mouseButtonClick == 1 && BankButtonRow.onSort(c.mouseX, c.mouseY)) {
			BankSortConfirm.open(now);
			c.mouseButtonClick = 0;
		}

		// While the pad owns the cursor, the item under its box is named under the button row.
		if (BankPadName.frame(c.mouseX, c.mouseY, now) && BankPadName.name() != null) {
			g.drawString(BankPadName.name(), BankTitleRow.NAME_X, BankButtonRow.SORT_Y + BankButtonRow.SORT_H + 14, 0xffff00, BankPadName.font());
		}
		// The window spans the game view, title row to the carried grid: a click in it is the bank's, never a walk.
		if (hover(0, 0, mudclient.WIDTH, mudclient.GAME_HEIGHT)) c.mouseButtonClick = 0;
	}
}
