/*
 * Stand-in for the host client: mudclient is the game client's own class, not part of this layer.
 * It keeps the plain world a session script describes, calls the layer's hooks once a frame in the
 * order the real client does, and prints every action the layer makes the client take as a line
 * starting with "> ". The game server is not simulated: the script's "server" lines play its part.
 */
package orsc;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.GameObjectDef;
import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.entityhandling.defs.NPCDef;
import com.openrsc.client.entityhandling.defs.PrayerDef;
import com.openrsc.client.entityhandling.defs.SpellDef;
import com.openrsc.client.model.Sector;
import com.openrsc.client.model.Sprite;
import com.openrsc.interfaces.misc.CustomBankInterface;
import orsc.enumerations.InputXAction;
import orsc.enumerations.MenuItemAction;
import orsc.enumerations.MessageType;
import orsc.graphics.gui.Menu;
import orsc.graphics.gui.Panel;
import orsc.graphics.three.RSModel;
import orsc.graphics.three.Scene;
import orsc.graphics.three.World;
import orsc.graphics.two.MudClientGraphics;
import orsc.net.Network_Socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class mudclient {

	/** The game's sound-effects off switch. */
	public static boolean optionSoundDisabled = false;

	static final int WIDTH = 512, HEIGHT = 346, GAME_HEIGHT = 334, TILE = 128;
	/** The side panel's left edge, and the settings panel's list. */
	static final int SIDE_X = WIDTH - 199, SIDE_Y = 36;
	/** The bag grid's left edge: five 49 px columns ending at the surface's right edge. */
	static final int BAG_X = WIDTH - 5 * 49;
	static final String[] SKILLS = {"Attack", "Defense", "Strength", "Hits", "Ranged", "Prayer", "Magic",
		"Cooking", "Woodcutting", "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing", "Mining",
		"Herblaw", "Agility", "Thieving", "Harvesting", "Carpentry"};
	static final String[] QUESTS = {"Black knight's fortress", "Cook's assistant", "Demon slayer",
		"Doric's quest", "The restless ghost", "Goblin diplomacy"};

	public int cameraRotation = 0;
	public boolean keyLeft, keyRight, keyUp, keyDown, shiftPressed;
	public int mouseX, mouseY, mouseButtonClick;
	int mouseButtonDown, lastMouseDown, lastMouseX, lastMouseY;
	public Menu menuCommon = new Menu();
	public ItemDef[] equippedItems = new ItemDef[Config.S_PLAYER_SLOT_COUNT];
	public InputXAction inputX_Action = InputXAction.ACT_0;
	public String inputTextCurrent = "";
	public final PacketHandler packetHandler = new PacketHandler();
	public SkillGuideInterface skillGuideInterface;
	public final List<Integer> skillGuideChosenTabs = new ArrayList<>();

	final MudClientGraphics surface = new MudClientGraphics(WIDTH, HEIGHT);
	final Scene scene = new Scene();
	final World world = new World();
	final CustomBankInterface bank;
	final Panel settingsPanel;
	final int settingsControl;
	/** The client's own pages that call the layer while drawn (magic tab, friends, shop, bank rows, journal, guide). */
	final HostPanels panels = new HostPanels(this);
	/** The loaded landscape sector under the player, with the estate tiles painted on. */
	public Sector sector;

	boolean loggedIn;
	String username = "";
	int baseX = 72, baseZ = 592, plane;
	final ORSCharacter[] players = new ORSCharacter[64];
	final List<ORSCharacter> npcs = new ArrayList<>();
	final List<int[]> objects = new ArrayList<>(), walls = new ArrayList<>(), ground = new ArrayList<>();
	final List<RSModel> objectModels = new ArrayList<>(), wallModels = new ArrayList<>();
	/** Tall blocks: {x, z, height in tiles}, local tiles. */
	final List<int[]> hills = new ArrayList<>();
	final List<int[]> inventory = new ArrayList<>();
	final int[] statCurrent = new int[SKILLS.length], statBase = new int[SKILLS.length];
	int uiTab, statsSubTab, inventoryTab, settingTab, combatStyle;
	int opponentNpc = -1, opponentPlayer = -1;
	int armedSpell = -1, questGuide = -1;
	boolean modal;
	final boolean[] prayerOn = new boolean[64];
	/** Open windows: shop stock ({id, stock, price}), trade/duel offers, dialogue options; null when shut. */
	int[][] shop;
	/** The open shop's two price modifiers (both 0: a fixed-price shop). */
	int[] shopModifiers = new int[2];
	List<int[]> tradeMine, duelMine;
	boolean tradeConfirm, tradeAccepted, duelConfirm, duelAccepted;
	final boolean[] duelRules = new boolean[4];
	String[] dialogue;
	final List<String[]> bindRows = new ArrayList<>();
	long frameCount;

	public mudclient() {
		surface.mudClientRef = this;
		bank = new CustomBankInterface(this);
		settingsPanel = new Panel(surface, 2);
		settingsControl = settingsPanel.addScrollingList2(SIDE_X, SIDE_Y + 64, 196, 224, 40, 1, true);
		players[0] = character(-1, 0, 0);
		players[0].displayName = "";
		for (int i = 0; i < SKILLS.length; i++) {
			statCurrent[i] = statBase[i] = i == 3 ? 10 : 1;
		}
	}

	/** A new character at a local tile. */
	ORSCharacter character(int npcId, int x, int z) {
		ORSCharacter c = new ORSCharacter();
		c.npcId = npcId;
		place(c, x, z);
		c.healthMax = c.healthCurrent = 10;
		return c;
	}

	static void place(ORSCharacter c, int x, int z) {
		c.currentX = x * TILE + 64;
		c.currentZ = z * TILE + 64;
		for (int i = 0; i < c.waypointsX.length; i++) {
			c.waypointsX[i] = c.currentX;
			c.waypointsZ[i] = c.currentZ;
		}
	}

	static void say(String line) {
		System.out.println("> " + line);
	}

	/* ---------------------------------------------------------------- the client's own members */

	public MudClientGraphics getSurface() { return surface; }
	public Scene getScene() { return scene; }
	public World getWorld() { return world; }
	public CustomBankInterface getBank() { return bank; }
	public boolean isShowDialogBank() { return bank.visible; }
	public Panel botSettingsPanel() { return settingsPanel; }
	public int botSettingsControl() { return settingsControl; }
	public int botSettingTab() { return settingTab; }
	public void botSetSettingTab(int tab) { settingTab = tab; }
	public int getGameWidth() { return WIDTH; }
	public int getGameHeight() { return GAME_HEIGHT; }
	public int getTileSize() { return TILE; }
	public int getMouseX() { return mouseX; }
	public int getMouseY() { return mouseY; }
	public int getMouseClick() { return mouseButtonClick; }
	public void setMouseClick(int click) { mouseButtonClick = click; }
	public int getMouseButtonDown() { return mouseButtonDown; }
	public int getLastMouseDown() { return lastMouseDown; }
	public int getMidRegionBaseX() { return baseX; }
	public int getMidRegionBaseZ() { return baseZ + plane * 944; }
	public ORSCharacter getLocalPlayer() { return players[0]; }
	public ORSCharacter getPlayer(int slot) { return slot >= 0 && slot < players.length ? players[slot] : null; }
	public ORSCharacter getNpc(int slot) { return slot >= 0 && slot < npcs.size() ? npcs.get(slot) : null; }
	public int getNpcCount() { return npcs.size(); }
	public int getLocalPlayerX() { return (players[0].currentX - 64) / TILE; }
	public int getLocalPlayerZ() { return (players[0].currentZ - 64) / TILE; }
	public int getGameObjectInstanceCount() { return objects.size(); }
	public int getGameObjectInstanceID(int i) { return objects.get(i)[0]; }
	public int getGameObjectInstanceX(int i) { return objects.get(i)[1]; }
	public int getGameObjectInstanceZ(int i) { return objects.get(i)[2]; }
	public RSModel getGameObjectInstanceModel(int i) { return objectModels.get(i); }
	public RSModel modGameObjectModel(int i) { return i >= 0 && i < objectModels.size() ? objectModels.get(i) : null; }
	public int getWallObjectInstanceCount() { return walls.size(); }
	public int getWallObjectInstanceID(int i) { return walls.get(i)[0]; }
	public int getWallObjectInstanceX(int i) { return walls.get(i)[1]; }
	public int getWallObjectInstanceZ(int i) { return walls.get(i)[2]; }
	public int getWallObjectInstanceDir(int i) { return walls.get(i)[3]; }
	public RSModel getWallObjectInstanceModel(int i) { return wallModels.get(i); }
	public int getGroundItemCount() { return ground.size(); }
	public int getGroundItemID(int i) { return ground.get(i)[0]; }
	public int getGroundItemX(int i) { return ground.get(i)[1]; }
	public int getGroundItemZ(int i) { return ground.get(i)[2]; }
	public int getInventoryItemCount() { return inventory.size(); }
	public int getInventoryItemID(int slot) { return slot >= 0 && slot < inventory.size() ? inventory.get(slot)[0] : -1; }
	public int getInventoryItemEquippedID(int slot) { return inventory.get(slot)[2]; }
	public int getPlayerStatCurrent(int skill) { return statCurrent[skill]; }
	public String[] getSkillNamesLong() { return SKILLS.clone(); }
	public boolean extrasExperienceOff() { return false; }
	public boolean geStockBoxOpen() { return false; }
	public Sprite spriteSelect(ItemDef def) { return surface.spriteSelect(def); }

	public int getInventoryCount(int id) {
		int n = 0;
		for (int[] item : inventory) {
			if (item[0] == id) n += item[1];
		}
		return n;
	}

	/** Element 0: the worn item ids. */
	public Object[] getEquipmentItems() {
		List<Integer> worn = new ArrayList<>();
		for (ItemDef def : equippedItems) {
			if (def != null) worn.add(def.id);
		}
		return new int[][] {worn.stream().mapToInt(Integer::intValue).toArray()};
	}

	public void sendCommandString(String command) {
		say("command: " + command);
	}

	public void showMessage(boolean crown, String sender, String message, MessageType type, int icon, String formerName) {
		System.out.println("chat: " + message);
	}

	/** A typed key: 126 with a character types it, with 10 or 13 it sends the line typed so far. */
	public void handleKeyPress(byte kind, int key) {
		if (key == 10 || key == 13) {
			say("key enter: " + inputTextCurrent);
			if (inputTextCurrent.startsWith("::")) sendCommandString(inputTextCurrent.substring(2));
			inputTextCurrent = "";
		} else if (key == 8) {
			if (!inputTextCurrent.isEmpty()) inputTextCurrent = inputTextCurrent.substring(0, inputTextCurrent.length() - 1);
		} else if (key >= 32 && key < 127) {
			inputTextCurrent += (char) key;
		} else {
			say("key " + key);
		}
	}

	/* ------------------------------------------------------------------------ the pad hooks */

	public boolean padInGame() { return loggedIn; }
	public boolean padInCombat() { return opponentNpc >= 0 || opponentPlayer >= 0; }
	public int padPlayerX() { return getLocalPlayerX(); }
	public int padPlayerZ() { return getLocalPlayerZ(); }
	public int padWorldX() { return getLocalPlayerX() + baseX; }
	public int padWorldZ() { return getLocalPlayerZ() + getMidRegionBaseZ(); }
	public boolean padCameraAuto() { return false; }
	public int padLocalPlayerIndex() { return 0; }
	public int padOpponentNpc() { return opponentNpc; }
	public int padOpponentPlayer() { return opponentPlayer; }
	public int padPlayerHits() { return statCurrent[3]; }
	public int padPlayerMaxHits() { return statBase[3]; }
	public String padMenuGate() { return "ok"; }

	public void padWalkTo(int x, int z) {
		say("walk " + getLocalPlayerX() + "," + getLocalPlayerZ() + " -> " + x + "," + z);
	}

	public void padWalkFrom(int sx, int sz, int dx, int dz) {
		say("walk " + sx + "," + sz + " -> " + dx + "," + dz);
	}

	public void padClickMenuItem(int row) {
		if (row < 0 || row >= menuCommon.getItemCount(0)) return;
		String actor = menuCommon.getItemActor(row);
		String label = menuText(row);
		say("menu " + label.replaceAll("@...@", ""));
		if (label.startsWith("Walk here")) padWalkTo(menuCommon.getItemIndexOrX(row), hoverZ);
		panels.menuChosen(row);
		if (label.startsWith(orsc.extras.GeWindow.BANKER_OPTION)) orsc.extras.GeWindow.fromBanker(this, npcs.get(menuCommon.getItemIndexOrX(row)).serverIndex);
		// Examining a player asks for its title; some estate objects are examined by the server.
		if (label.startsWith("Examine @whi@")) sendCommandString(orsc.extras.SubName.examineCommand(players[menuCommon.getItemIndexOrX(row)].displayName));
		if (label.startsWith("Examine @cya@")) {
			int[] o = objects.get(menuCommon.getItemIndexOrX(row));
			if (orsc.extras.EstateDefs.serverExamine(o[0])) say("examine object " + o[0] + " at " + (o[1] + baseX) + "," + (o[2] + getMidRegionBaseZ()));
		}
		if (label.startsWith("D-pad arm ")) {
			ItemDef def = EntityHandler.getItemDef(getInventoryItemID(menuCommon.getItemIndexOrX(row)));
			boolean edible = java.util.Arrays.asList(def.getCommand()).contains("Eat");
			orsc.pad.Pad.bindItem(orsc.pad.KeyBindMenu.itemValue(def.getName(), edible, def.isWieldable()), def.getName());
		}
		// Casting uses up the spell in hand.
		if (label.startsWith("Cast ")) armedSpell = -1;
		MenuItemAction action = menuCommon.getItemAction(row);
		if (action != null && action.name().startsWith("KEY_SET_TARGET_")) {
			orsc.pad.KeyTarget.set(action.name().contains("PLAYER") ? 1 : 2, menuCommon.getItemIndexOrX(row), actor);
			orsc.pad.KeyTarget.announce(orsc.pad.KeyBinds.worldOf(this));
		}
		if (label.startsWith("Bind to hotkey") || label.startsWith("Unbind hotkey")) {
			int slot = menuCommon.getItemIndexOrX(row);
			String text = orsc.pad.KeyBindMenu.toggleBinding(bindValue(slot), EntityHandler.getItemDef(inventory.get(slot)[0]).getName());
			showMessage(false, null, text, MessageType.GAME, 0, null);
		}
	}

	/** What an inventory item's hotkey row binds: eat or wield it, or "" for neither. */
	String bindValue(int slot) {
		ItemDef def = EntityHandler.getItemDef(inventory.get(slot)[0]);
		boolean edible = java.util.Arrays.asList(def.getCommand()).contains("Eat");
		return orsc.pad.KeyBindMenu.itemValue(def.getName(), edible, def.isWieldable());
	}

	public int padUiTab() { return uiTab; }
	public void padSetUiTab(int tab) { uiTab = tab; }
	public int padStatsSubTab() { return statsSubTab; }
	public void padSetStatsSubTab(int tab) { statsSubTab = tab; }
	public int padInventoryTab() { return inventoryTab; }
	public void padSetInventoryTab(int tab) { inventoryTab = tab; }
	public int padInventorySlots() { return Config.S_PLAYER_INVENTORY_SLOTS; }
	public int padInventoryUsed() { return inventory.size(); }
	public int padInventorySlotX(int slot) { return BAG_X + (slot % 5) * 49 + 24; }
	public int padInventorySlotY(int slot) { return SIDE_Y + (slot / 5) * 34 + 17; }
	public int padEquipSlots() { return equippedItems.length; }
	public boolean padEquipOccupied(int slot) { return equippedItems[slot] != null; }
	public int padEquipSlotX(int slot) { return SIDE_X + (slot % 3) * 65 + 32; }
	public int padEquipSlotY(int slot) { return SIDE_Y + (slot / 3) * 40 + 20; }
	public int padSkillColumnSplit() { return (SKILLS.length + 1) / 2; }

	public void padOpenSkillGuide(int skill) {
		if (skillGuideInterface == null) skillGuideInterface = new SkillGuideInterface(surface);
		skillGuideInterface.setVisible(true);
		skillGuideInterface.curTab = 0;
		skillGuideChosenTabs.clear();
		panels.guideSkill = skill;
		int tabs = "Carpentry".equals(SKILLS[skill]) ? orsc.extras.CarpentryGuide.tabs().size() : 3;
		for (int tab = 0; tab < tabs; tab++) skillGuideChosenTabs.add(tab);
		say("skill guide " + SKILLS[skill]);
	}

	/** Every quest the list shows, in its order: the client's own, then the extra ones. */
	public int[] padQuestIds() {
		return java.util.stream.IntStream.range(0, HostPanels.QUEST_NAMES.length).filter(i -> HostPanels.QUEST_NAMES[i] != null).toArray();
	}

	public void padOpenQuestGuide(int quest) {
		questGuide = quest;
		orsc.extras.QuestGuideHud.viewing(quest);
		say("quest guide " + HostPanels.questName(quest));
	}

	public boolean padQuestGuideOpen() { return questGuide >= 0; }

	public void padCloseQuestGuide() {
		questGuide = -1;
		orsc.extras.QuestGuideHud.viewing(-1);
	}

	/* The settings list: rows the last drawn page put in the shared panel. */
	public int padSettingsRowCount() { return settingsPanel.getListSize(settingsControl); }
	public String padSettingsRowLabel(int row) { return settingsPanel.getControlListString(settingsControl, row); }
	public int padSettingsRowId(int row) { return settingsPanel.getControlSelectedListInt(settingsControl, row); }
	public void padSettingsSelect(int row) { settingsPanel.select(settingsControl, row); }
	public void padSettingsScale(boolean up) { say("settings scale " + (up ? "up" : "down")); }

	public void padSettingsActivate(int row) {
		settingsPanel.select(settingsControl, row);
		int click = mouseButtonClick;
		mouseButtonClick = 1;
		settingsClick();
		mouseButtonClick = click;
	}

	/* The Social page: the privacy switches, plain rows the pad marks and presses. */
	static final String[] SOCIAL = {"Block chat messages", "Block private messages", "Block trade requests", "Block duel requests"};
	final boolean[] socialBlocked = new boolean[SOCIAL.length];
	public int padSocialRowCount() { return SOCIAL.length; }
	/** A row's baseline, level with the settings list's rows. */
	public int padSocialRowY(int row) { return SIDE_Y + 76 + row * 14; }

	public void padSocialActivateRow(int row) {
		socialBlocked[row] = !socialBlocked[row];
		say("privacy " + SOCIAL[row] + (socialBlocked[row] ? " on" : " off"));
	}

	public boolean padModalOpen() { return modal; }
	public void padDismissModal() { modal = false; say("dismiss"); }

	public String padArmedSpell() { return armedSpell < 0 ? null : padSpellName(armedSpell); }
	public void padClearSpell() { armedSpell = -1; say("spell put down"); }
	public int padPrayerCount() { return EntityHandler.prayerCount(); }
	public String padPrayerName(int i) { return EntityHandler.getPrayerDef(i).getName(); }
	public boolean padPrayerOn(int i) { return prayerOn[i]; }
	public boolean padPrayerReady(int i) { return padPrayerLevelOk(i) && statCurrent[5] > 0; }
	public boolean padPrayerLevelOk(int i) { return statBase[5] >= EntityHandler.getPrayerDef(i).getReqLevel(); }

	public boolean padTogglePrayer(int i) {
		if (!padPrayerReady(i)) return false;
		prayerOn[i] = !prayerOn[i];
		say("prayer " + padPrayerName(i) + (prayerOn[i] ? " on" : " off"));
		orsc.extras.PrayerSound.play(prayerOn[i]);
		return true;
	}

	/* The pad's spell rows hold the defined spells only: row i is spellAt(i), past the list's unnamed padding. */
	public int padSpellCount() { return spellRow(EntityHandler.spellCount()); }
	public String padSpellName(int i) { return EntityHandler.getSpellDef(spellAt(i)).getName(); }
	/** Cast on yourself and taking a law rune (37). */
	public boolean padSpellIsTeleport(int i) {
		SpellDef def = EntityHandler.getSpellDef(spellAt(i));
		return def.getSpellType() == 0 && def.getRunesRequired().stream().anyMatch(rune -> rune.getKey() == 37);
	}
	/** The magic level is high enough; the runes are {@link #padSpellHasRunes}. */
	public boolean padSpellReady(int i) { return statCurrent[6] >= EntityHandler.getSpellDef(spellAt(i)).getReqLevel(); }

	/** The definition index of a spell row. */
	int spellAt(int row) {
		int i = 0;
		for (int seen = -1; i < EntityHandler.spellCount(); i++) if (!EntityHandler.getSpellDef(i).getName().isEmpty() && ++seen == row) break;
		return i;
	}

	/** The spell row of a definition index: the named spells before it. */
	int spellRow(int index) {
		int row = 0;
		for (int i = 0; i < index; i++) if (!EntityHandler.getSpellDef(i).getName().isEmpty()) row++;
		return row;
	}

	public boolean padSpellHasRunes(int i) {
		for (java.util.Map.Entry<Integer, Integer> rune : EntityHandler.getSpellDef(spellAt(i)).getRunesRequired()) {
			if (padBagCount(rune.getKey()) < rune.getValue()) return false;
		}
		return true;
	}

	public boolean padSelectSpell(int i) {
		if (!padSpellReady(i) || !padSpellHasRunes(i)) return false;
		orsc.extras.Router.menuClicked(spellAt(i));
		// A spell cast on yourself goes at once; any other is held until its target is picked.
		if (EntityHandler.getSpellDef(spellAt(i)).getSpellType() == 0) {
			say("cast " + padSpellName(i));
		} else {
			armedSpell = i;
			say("spell " + padSpellName(i));
		}
		return true;
	}

	public int padBagCount(int id) { return getInventoryCount(id); }

	public boolean padTargetAlive(int kind, int serverIndex) { return character(kind, serverIndex) != null; }

	public String padTargetName(int kind, int serverIndex) {
		ORSCharacter c = character(kind, serverIndex);
		return c == null ? null : c.displayName;
	}

	/** A player by name; the local player for null. */
	ORSCharacter named(String name) {
		if (name == null) return players[0];
		for (ORSCharacter p : players) if (p != null && name.equals(p.displayName)) return p;
		throw new IllegalArgumentException("no player " + name);
	}

	/** A player (kind 1) or NPC (kind 2) by server index. */
	ORSCharacter character(int kind, int serverIndex) {
		if (kind == 1) {
			for (ORSCharacter p : players) if (p != null && p.serverIndex == serverIndex) return p;
		} else if (kind == 2) {
			for (ORSCharacter n : npcs) if (n.serverIndex == serverIndex) return n;
		}
		return null;
	}

	public boolean padCastAt(int spell, int kind, int serverIndex) {
		ORSCharacter c = character(kind, serverIndex);
		if (c == null || !padSpellReady(spell) || !padSpellHasRunes(spell)) return false;
		say("cast " + padSpellName(spell) + " on " + c.displayName);
		orsc.extras.Router.menuClicked(spellAt(spell));
		return true;
	}

	public boolean padItemCommand(int slot, String command) {
		if (slot < 0 || slot >= inventory.size()) return false;
		say("item " + command + " " + EntityHandler.getItemDef(inventory.get(slot)[0]).getName());
		return true;
	}

	public boolean padEquipItem(int slot) {
		if (slot < 0 || slot >= inventory.size()) return false;
		ItemDef def = EntityHandler.getItemDef(inventory.get(slot)[0]);
		if (!def.isWieldable()) return false;
		equip(inventory.get(slot));
		say("equip " + def.getName());
		return true;
	}

	void equip(int[] item) {
		item[2] = 1;
		ItemDef def = EntityHandler.getItemDef(item[0]);
		for (int i = 0; i < equippedItems.length; i++) {
			if (equippedItems[i] == null) {
				equippedItems[i] = def;
				return;
			}
		}
	}

	public void padSay(String message) { say("say " + message); }
	public void padQuest(String message) { System.out.println("quest: " + message); }
	public int padCombatStyle() { return combatStyle; }
	public void padSetCombatStyle(int style) { combatStyle = style; say("combat style " + style); }

	public void padLogin(String user, String pass) {
		say("login " + user);
	}

	public boolean padDialogueOpen() { return dialogue != null; }
	public int padDialogueCount() { return dialogue == null ? 0 : dialogue.length; }
	public String padDialogueOption(int i) { return dialogue[i]; }

	public void padDialogueChoose(int i) {
		say("dialogue " + dialogue[i]);
		dialogue = null;
	}

	public boolean padShopOpen() { return shop != null; }
	public int padShopSlots() { return 40; }
	public boolean padShopSlotUsed(int slot) { return shop != null && slot >= 0 && slot < shop.length; }
	public int padShopSlotX(int slot) { return 8 + (slot % 8) * 49 + 24; }
	public int padShopSlotY(int slot) { return 60 + (slot / 8) * 34 + 17; }
	public int padShopSlotStock(int slot) { return padShopSlotUsed(slot) ? shop[slot][1] : 0; }
	public int padShopSlotOwned(int slot) { return padShopSlotUsed(slot) ? getInventoryCount(shop[slot][0]) : 0; }
	int shopSelected = -1;
	public void padShopSelect(int slot) { shopSelected = slot; }
	public void padShopBuy(int n) { say("shop buy " + shopItem() + " x" + n); }
	public void padShopSell(int n) { say("shop sell " + shopItem() + " x" + n); }

	String shopItem() {
		return padShopSlotUsed(shopSelected) ? EntityHandler.getItemDef(shop[shopSelected][0]).getName() : "?";
	}

	public boolean padTradeOpen() { return tradeMine != null; }
	public boolean padTradeConfirmOpen() { return tradeConfirm; }
	public boolean padTradeAccepted() { return tradeAccepted; }
	public void padTradeAccept() { tradeAccepted = true; say("trade accept"); }
	public void padTradeDecline() { tradeMine = null; tradeConfirm = false; say("trade decline"); }
	public int padTradeOfferCount() { return tradeMine == null ? 0 : tradeMine.size(); }
	public void padTradeOffer(int slot) { offer("trade", tradeMine, slot); }
	public void padTradeRemove(int slot) { remove("trade", tradeMine, slot); }
	public boolean padDuelOpen() { return duelMine != null; }
	public boolean padDuelConfirmOpen() { return duelConfirm; }
	public boolean padDuelAccepted() { return duelAccepted; }
	public boolean padDuelRule(int rule) { return duelRules[rule]; }
	public void padDuelAccept() { duelAccepted = true; say("duel accept"); }
	public void padDuelDecline() { duelMine = null; duelConfirm = false; say("duel decline"); }
	public void padDuelToggleRule(int rule) { duelRules[rule] = !duelRules[rule]; say("duel rule " + rule + (duelRules[rule] ? " on" : " off")); }
	public void padDuelStake(int slot) { offer("duel", duelMine, slot); }
	public void padDuelRemove(int slot) { remove("duel", duelMine, slot); }
	public int padDuelOfferCount() { return duelMine == null ? 0 : duelMine.size(); }
	public int padOfferSlotX(int slot, boolean mine) { return (mine ? 9 : 217) + (slot % 4) * 49 + 24; }
	public int padOfferSlotY(int slot, boolean mine) { return 60 + (slot / 4) * 34 + 17; }

	void offer(String window, List<int[]> offers, int slot) {
		if (offers == null || slot < 0 || slot >= inventory.size()) return;
		offers.add(inventory.get(slot).clone());
		say(window + " offer " + EntityHandler.getItemDef(inventory.get(slot)[0]).getName());
	}

	void remove(String window, List<int[]> offers, int slot) {
		if (offers == null || slot < 0 || slot >= offers.size()) return;
		say(window + " remove " + EntityHandler.getItemDef(offers.remove(slot)[0]).getName());
	}

	public void padBindMenuBegin() { bindRows.clear(); }
	public void padBindMenuRow(int index, String label, String actor) { bindRows.add(new String[] {"" + index, label, actor}); }

	public void padBindMenuShow() {
		System.out.println("bind menu:");
		for (String[] row : bindRows) System.out.println("  " + row[0] + " " + row[1] + " " + row[2]);
	}

	/* ----------------------------------------------------------------------------- the frame */

	/** What was drawn this frame under each screen box: kind 0 player, 1 npc, 2 item, 3 object. */
	final List<int[]> drawn = new ArrayList<>();
	int hoverX, hoverZ;

	/** Runs one frame: the scene, the effects, the interface, the pad, then the last overlays. */
	void frame() {
		frameCount++;
		// A click while the option menu is open goes to the menu alone.
		if (menuX >= 0 && mouseButtonClick != 0) pickMenu();
		// The camera keys turn the camera, as the arrow keys do.
		if (keyLeft) cameraRotation = (cameraRotation + 2) & 0xFF;
		if (keyRight) cameraRotation = (cameraRotation - 2) & 0xFF;
		int[] px = surface.pixelData;
		java.util.Arrays.fill(px, loggedIn ? 0x3a5a2a : 0x101018);
		drawn.clear();
		if (loggedIn) {
			scene.cameraX = players[0].currentX;
			scene.cameraZ = players[0].currentZ;
			drawScene();
		}
		orsc.extras.Atmosphere.frame(this);
		orsc.pad.PadGroundMark.draw(this);

		orsc.extras.FrameHooks.frame(this);
		// The status lines at the bottom left of the game view.
		if (loggedIn) orsc.extras.PoisonFx.poisonStatus(this, 8, GAME_HEIGHT - 16);
		if (loggedIn) drawSidePanel();
		// The dialogue options, top left; the quest guide colours the ones its step asks for.
		for (int i = 0; loggedIn && dialogue != null && i < dialogue.length; i++) {
			surface.drawString(dialogue[i], 6, 52 + i * 14, orsc.extras.QuestGuideHud.optionColour(dialogue[i], 0xFFFF00), 1);
		}
		if (loggedIn) panels.draw();
		if (orsc.extras.EstateTiles.takeReload()) {
			loadSector();
			say("reload sector: " + orsc.extras.EstateTiles.applied() + " estate tiles painted so far");
		}
		if (loggedIn && uiTab == 6) drawSettings();
		if (orsc.extras.GeWindow.isVisible()) orsc.extras.GeWindow.render(this);
		if (orsc.extras.HoardWindow.isVisible()) orsc.extras.HoardWindow.render(this);
		if (loggedIn) orsc.extras.Renown.frame(this);
		if (orsc.extras.Renown.isVisible()) orsc.extras.Renown.render(this);
		orsc.bot.BotWindow.render(this);
		if (!orsc.bot.BotWindow.isOpen()) orsc.bot.BotPicker.onRender(this);
		// The page is painted under the windows; a click reaches it only when no window took it.
		if (loggedIn && uiTab == 6) settingsInput();
		orsc.pad.KeyBindPick.openPending(this);
		if (!loggedIn) {
			surface.drawString("@yel@Welcome - login screen", 150, 150, 0xFFFFFF, 4);
			orsc.extras.PlayToken.drawn();
			if (orsc.extras.PlayToken.take()) {
				String name = orsc.extras.PlayToken.name();
				orsc.extras.PlayToken.token();
				say("login " + name + " (token)");
			}
		}

		orsc.pad.Pad.frame(this);
		// A frame in which the real mouse moved or clicked gives it the pointer back from the pad.
		if (mouseX != lastMouseX || mouseY != lastMouseY || mouseButtonClick != 0) orsc.pad.PadPointer.clear();
		lastMouseX = mouseX;
		lastMouseY = mouseY;
		if (menuX < 0) buildMenu();
		if (mouseButtonClick != 0) clickWorld();
		if (menuX >= 0) drawMenu();

		orsc.extras.PoisonFx.poisonScreen(this);
		orsc.extras.PortalAura.capture(this);
		lastMouseDown = mouseButtonClick;
		mouseButtonClick = 0;
	}

	/** Every entity as a plain box at its projected place. */
	void drawScene() {
		int n = objects.size();
		int[] ids = new int[n], xs = new int[n], zs = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = objects.get(i)[0];
			xs[i] = objects.get(i)[1];
			zs[i] = objects.get(i)[2];
		}
		int sprites = orsc.extras.PortalAura.frame(scene, world, n, ids, xs, zs, baseX, getMidRegionBaseZ(), 0);
		orsc.extras.Occlusion.begin(surface.pixelData.length, surface.width2);
		drawLava();
		scene.drawModels(surface);
		for (int i = 0; i < n; i++) {
			int colour = EntityHandler.getObjectDef(ids[i]).colour;
			// Object animations run within reach of the player: a portal's model turns through its frames, a shade lighter each.
			boolean animates = Math.max(Math.abs(xs[i] - getLocalPlayerX()), Math.abs(zs[i] - getLocalPlayerZ())) <= orsc.extras.Firelight.animReach();
			int frame = animates && orsc.extras.Portals.isPortal(ids[i]) ? orsc.extras.PortalAura.portalFrame() : 0;
			occlude(box(3, i, xs[i], zs[i], 22, 22, (colour != 0 ? colour : 0x8a6a3a) + frame * 0x080808));
			orsc.pad.PadGroundMark.face(-1 - i, objectModels.get(i));
		}
		for (int i = 0; i < walls.size(); i++) {
			occlude(box(4, i, walls.get(i)[1], walls.get(i)[2], 24, 6, 0x6a4a2a));
		}
		for (int i = 0; i < hills.size(); i++) {
			occlude(box(5, i, hills.get(i)[0], hills.get(i)[1], 24, hills.get(i)[2] * 24, 0x6a6a5a));
		}
		for (int i = 0; i < ground.size(); i++) {
			int[] at = box(2, i, ground.get(i)[1], ground.get(i)[2], 10, 10, 0xd0d040);
			if (at != null) orsc.pad.PadTargets.note(40000 + ground.get(i)[0], at[0], at[1], at[2], at[3]);
		}
		for (int i = 0; i < npcs.size(); i++) {
			character(npcs.get(i), 1, i, 20000 + i, 0xc03030);
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) character(players[i], 0, i, 5000 + i, i == 0 ? 0xffffff : 0x3060e0);
		}
		ORSCharacter[] npcArray = npcs.toArray(new ORSCharacter[0]);
		orsc.extras.QuestGuideHud.scene(this, scene, world, baseX, getMidRegionBaseZ(), npcArray);
		scene.drawKeptSprites(surface);
	}

	/** The client's hit-splat sprite. */
	static final Sprite HIT_SPLAT = new Sprite(24, 24, 0xB01010);
	/** The client's crown icon sprite. */
	static final Sprite ICON = new Sprite(10, 9, 0xE0B030);

	void character(ORSCharacter c, int kind, int slot, int note, int colour) {
		int[] at = box(kind, slot, (c.currentX - 64) / TILE, (c.currentZ - 64) / TILE, 16, 32, colour);
		if (at == null) return;
		int token = orsc.extras.FigureLight.before(surface, note, at[0], at[1], at[2], at[3]);
		surface.drawBox(at[0], at[1], at[2], at[3], colour);
		layers(c, kind == 1, at);
		orsc.extras.FigureLight.after(surface, token);
		orsc.pad.PadTargets.note(note, at[0], at[1], at[2], at[3]);
		orsc.extras.HitCluster.draw(this, surface, HIT_SPLAT, kind == 1, c.serverIndex, at[0] + at[2] / 2, at[1] + at[3] / 2);
		if (kind == 0) {
			// A player's name, with its title, only while names above heads are shown.
			if (c.displayName != null && orsc.extras.SubName.namesShown()) {
				// The sprite word's icon before the name; a title record draws none.
				if (orsc.extras.SubName.icon(c.icon) != 0) surface.drawSprite(ICON, at[0] - 22, at[1] - 11);
				surface.drawString(orsc.extras.SubName.overheadName(c.icon, c.displayName), at[0] - 10, at[1] - 2,
					orsc.extras.SubName.overheadColour(c.icon), 0);
			}
		} else if (c.displayName != null) surface.drawString(c.displayName, at[0] - 10, at[1] - 2, 0xffff00, 0);
	}

	/**
	 * The worn sprite layers over a figure, each a box inset 2 px in its animation's colour (none
	 * drawn for an animation without one): an NPC's from its definition, a player's from
	 * layerAnimation (index + 1). With the dragon body worn the held layers (3, 4) sit in its
	 * hands, by the layer's frame; in a fight (the local player and its opponent) a player swings a
	 * long two-hander and an NPC in the tall helm takes the swing's frames.
	 */
	void layers(ORSCharacter c, boolean npc, int[] at) {
		int[] anims = npc ? EntityHandler.getNpcDef(c.npcId).sprites : c.layerAnimation;
		int one = npc ? 0 : 1;
		boolean fighting = c == (npc ? getNpc(opponentNpc) : getPlayer(opponentPlayer)) || c == players[0] && padInCombat();
		int step = (int) (frameCount / 4);
		int swing = fighting && !npc ? orsc.extras.LongSwing.playerFrame(anims, step, c == players[0]) : -1;
		int frame = npc && fighting ? orsc.extras.LongSwing.frame(EntityHandler.getNpcDef(c.npcId), 0, step, false) : 0;
		boolean dragon = anims.length > 1 && orsc.extras.DragonHands.worn(animName(anims[1] - one));
		for (int i = 0; i < anims.length; i++) {
			int anim = anims[i] - one;
			if (anim < 0) continue;
			String name = animName(anim);
			if (swing >= 0) anim = orsc.extras.LongSwing.playerAnim(i, anim);
			// The swing's own frame on the layers whose animation it supplies, its base pose on the rest.
			int f = swing < 0 ? frame : orsc.extras.LongSwing.ownsFrame(i) ? swing : orsc.extras.LongSwing.baseFrame(swing);
			int rgb = orsc.extras.HairStyles.headOf(anim) >= 0 ? orsc.extras.HairStyles.blueMask(anim)
				: anim >= 0 && anim < EntityHandler.animationCount() ? EntityHandler.getAnimationDef(anim).getBlueMask() : 0;
			if (rgb == 0) continue;
			int[] shift = dragon ? orsc.extras.DragonHands.shift(i, f, false) : new int[2];
			if (dragon && i == 4 && orsc.extras.DragonHands.twoHander(name)) {
				int[] extra = orsc.extras.DragonHands.twoHanderExtra(f, false);
				shift[0] += extra[0];
				shift[1] += extra[1];
			}
			int x = at[0] + 2 + shift[0], y = at[1] + 2 + shift[1];
			int t = orsc.extras.FigureLight.layerBefore(surface, anim, x, y, at[2] - 4, at[3] - 4);
			surface.drawBox(x, y, at[2] - 4, at[3] - 4, rgb);
			orsc.extras.FigureLight.layerAfter(surface, t);
		}
	}

	static String animName(int anim) {
		return anim >= 0 && anim < EntityHandler.animationCount() ? EntityHandler.getAnimationDef(anim).getName() : null;
	}

	/** The renderer's part for the pools' occlusion: a drawn box is one upright face, its rows its spans. */
	void occlude(int[] at) {
		if (at == null) return;
		int wx = at[6] * TILE + 64, wz = at[7] * TILE + 64, top = at[3] * TILE / 24;
		int[] a = new int[3], b = new int[3], c = new int[3];
		scene.modCamera(wx - TILE / 2, 0, wz, a);
		scene.modCamera(wx + TILE / 2, 0, wz, b);
		scene.modCamera(wx - TILE / 2, -top, wz, c);
		orsc.extras.Occlusion.face(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]);
		for (int y = Math.max(0, at[1]); y < Math.min(GAME_HEIGHT, at[1] + at[3]); y++) {
			orsc.extras.Occlusion.span(y * surface.width2, Math.max(0, at[0]), Math.min(surface.width2, at[0] + at[2]));
		}
	}

	/** The ground under the scene: tiles with a lava overlay (11, 12, 26) painted in lava's colour. */
	void drawLava() {
		int[] a = new int[3], b = new int[3];
		for (int x = 0; x < 96; x++) {
			for (int z = 0; z < 96; z++) {
				int o = world.tileOverlay[x][z];
				if (o != 11 && o != 12 && o != 26) continue;
				scene.modProject(x * TILE, 0, z * TILE, a);
				scene.modProject(x * TILE + TILE, 0, z * TILE + TILE, b);
				int y1 = Math.min(GAME_HEIGHT, b[1]);
				if (y1 > a[1]) surface.drawBox(a[0], a[1], b[0] - a[0], y1 - a[1], 0xC85028);
			}
		}
	}

	/** Projects a tile's centre and paints a box standing on it; null when off the view. */
	int[] box(int kind, int slot, int x, int z, int w, int h, int colour) {
		int[] out = new int[3];
		if (!scene.modProject(x * TILE + 64, 0, z * TILE + 64, out)) return null;
		int[] at = {out[0] - w / 2, out[1] - h, w, h, kind, slot, x, z};
		if (kind != 0 && kind != 1) surface.drawBox(at[0], at[1], w, h, colour);
		drawn.add(at);
		return at;
	}

	/** The side panel for the open tab: inventory cells, equipment, stats or quest list. */
	void drawSidePanel() {
		if (uiTab == 1 && inventoryTab == 0) {
			surface.drawBoxAlpha(BAG_X, SIDE_Y, 245, 204, 0x989898, 160);
			for (int i = 0; i < inventory.size(); i++) {
				int[] item = inventory.get(i);
				int x = padInventorySlotX(i) - 24, y = padInventorySlotY(i) - 17;
				surface.drawBoxBorder(x, 49, y, 34, item[2] == 1 ? 0xff0000 : 0);
				surface.drawString(EntityHandler.getItemDef(item[0]).getName(), x + 2, y + 14, 0xffffff, 0);
				if (item[1] > 1) surface.drawString("" + item[1], x + 2, y + 28, 0xffff00, 0);
			}
		} else if (uiTab == 3 && statsSubTab == 1) {
			settingsPanel.clearList(settingsControl);
			// Entry 0 is the list's heading; quest i is entry i + 1, the one QuestNav marks after row i.
			settingsPanel.setListEntry(settingsControl, 0, "@whi@Quest-list", -1, null, null);
			for (int i = 0; i < QUESTS.length; i++) {
				settingsPanel.setListEntry(settingsControl, i + 1, "@red@" + QUESTS[i], i, null, null);
			}
			HostPanels.extraQuestRows(settingsPanel, settingsControl, QUESTS.length + 1);
			orsc.extras.QuestNav.mark(settingsPanel, settingsControl, settingsPanel.getListSize(settingsControl));
			settingsPanel.drawPanel();
		} else if (uiTab == 3) {
			// The pad's skill is marked while the pad steers; moving or clicking the mouse takes it back.
			boolean pad = !orsc.extras.SkillNav.mouseOwns(mouseX, mouseY, mouseButtonClick != 0);
			for (int i = 0; i < SKILLS.length; i++) {
				String mark = pad && i == orsc.extras.SkillNav.padSkill() ? "@gre@> " : "";
				surface.drawString(mark + SKILLS[i] + ":@yel@" + statCurrent[i] + "/" + statBase[i],
					SIDE_X + 5 + (i / 10) * 98, SIDE_Y + 14 + (i % 10) * 13, 0xffffff, 1);
			}
			orsc.extras.Renown.statsLine(this, SIDE_X + 5, SIDE_Y + 14 + 11 * 13, 196, 0xffffff, 0xff0000);
		} else if (uiTab == 2) {
			// The minimap: the player at the centre, 3 px a tile, turned with the camera.
			surface.drawBox(SIDE_X, SIDE_Y, 196, 152, 0x20301c);
			surface.drawBox(SIDE_X + 97, SIDE_Y + 75, 3, 3, 0xffffff);
			double turn = cameraRotation * Math.PI / 128;
			orsc.extras.QuestGuideHud.minimap(this, SIDE_X, SIDE_Y, 196, 152, 64, (int) (Math.sin(turn) * 65536), (int) (Math.cos(turn) * 65536));
		}
	}

	/** Settings tab: the sub-tab strip, then the page of the chosen sub-tab. */
	void drawSettings() {
		// The strip ends 18 px over the list: the Bot and GFX+ pages put their heading in between.
		orsc.bot.BotTab.drawStrip(this, SIDE_X, SIDE_Y + 46, (short) 196, 0xdcdcdc, 0xa0a0a0, settingTab);
		if (settingTab == 3) {
			orsc.bot.BotTab.draw(this, SIDE_X, (short) 196, SIDE_X, SIDE_Y + 60);
		} else if (settingTab == 4) {
			orsc.extras.GfxTab.draw(this, SIDE_X, (short) 196, SIDE_X, SIDE_Y + 60);
		} else if (settingTab == 0) {
			for (int i = 0; i < SOCIAL.length; i++) {
				surface.drawString("@whi@" + SOCIAL[i] + " - " + (socialBlocked[i] ? "@gre@on" : "@red@off"), SIDE_X + 12, padSocialRowY(i), 0xffffff, 1);
			}
		} else {
			settingsPanel.clearList(settingsControl);
			int row = 0;
			settingsPanel.setListEntry(settingsControl, row++, optionSoundDisabled
				? "@whi@Sound effects - @red@off" : "@whi@Sound effects - @gre@on", 1, null, null);
			row = orsc.extras.GeneralExtras.draw(this, settingsPanel, settingsControl, row);
			settingsPanel.setListEntry(settingsControl, row, "@whi@Change password", 2, null, null);
			settingsPanel.drawPanel();
		}
	}

	/** A click on the settings strip or list. */
	void settingsInput() {
		if (mouseButtonClick != 0 && mouseX >= SIDE_X && mouseY >= SIDE_Y + 21 && mouseY < SIDE_Y + 46) {
			int tab = orsc.bot.BotTab.tabAt(mouseX - SIDE_X, 196);
			settingTab = tab;
			if (tab == 3) orsc.bot.BotTab.invalidate();
			mouseButtonClick = 0;
		} else if (mouseButtonClick != 0 && mouseX >= SIDE_X && mouseY >= SIDE_Y + 64) {
			settingsPanel.handleMouse(mouseX, mouseY, 1, mouseButtonClick);
			settingsClick();
			mouseButtonClick = 0;
		}
	}

	/** A click on the settings list: the page's own handler first, then the client's rows. */
	void settingsClick() {
		if (settingTab == 3) {
			orsc.bot.BotTab.click(this, (short) 196, mouseX, mouseY);
		} else if (settingTab == 4) {
			orsc.extras.GfxTab.click(this, (short) 196, mouseX, mouseY);
		} else if (settingTab == 0) {
			int row = (mouseY - SIDE_Y - 64) / 14;
			if (row < SOCIAL.length) padSocialActivateRow(row);
		} else {
			int row = settingsPanel.getControlSelectedListIndex(settingsControl);
			if (row < 0) return;
			int id = settingsPanel.getControlSelectedListInt(settingsControl, row);
			if (!orsc.extras.GeneralExtras.click(this, id) && id == 1) {
				optionSoundDisabled = !optionSoundDisabled;
				say("sound effects " + (optionSoundDisabled ? "off" : "on"));
			} else if (id == 2 && mouseButtonClick == 1) {
				orsc.extras.AccountLinks.openInGame(this, "password");
			}
		}
	}

	/** The rows for what lies under the pointer (the pad's while it owns it, else the mouse). */
	void buildMenu() {
		boolean pad = orsc.pad.PadPointer.owned();
		int x = pad ? orsc.pad.PadPointer.x() : mouseX, y = pad ? orsc.pad.PadPointer.y() : mouseY;
		menuCommon.clear();
		if (!loggedIn) return;
		if (uiTab == 1 && inventoryTab == 0 && x >= BAG_X && y >= SIDE_Y) {
			int col = (x - BAG_X) / 49, row = (y - SIDE_Y) / 34, slot = row * 5 + col;
			if (col < 5 && slot < inventory.size()) {
				ItemDef def = EntityHandler.getItemDef(inventory.get(slot)[0]);
				String name = "@lre@" + def.getName();
				for (String command : def.getCommand()) menuCommon.addCharacterItem(slot, null, command, name);
				if (def.isWieldable()) menuCommon.addCharacterItem(slot, null, inventory.get(slot)[2] == 1 ? "Remove" : "Wield", name);
				menuCommon.addCharacterItem(slot, null, "Use", name);
				menuCommon.addCharacterItem(slot, null, "Drop", name);
				menuCommon.addCharacterItem(slot, null, "Examine", name);
				String value = bindValue(slot);
				if (!value.isEmpty()) menuCommon.addCharacterItem(slot, null, orsc.pad.KeyBindMenu.isBound(value) ? "Unbind hotkey" : "Bind to hotkey", name);
				// The client's row that puts a food or a weapon on a D-pad arm (Pad.bindItem).
				if (def.isWieldable() || java.util.Arrays.asList(def.getCommand()).contains("Eat")) {
					menuCommon.addCharacterItem(slot, null, "D-pad arm", name);
				}
			}
			return;
		}
		if (uiTab == 5) panels.friendMenu(x, y);
		if (uiTab != 0 && x >= SIDE_X && y >= SIDE_Y) {
			// Over an open side panel: the worn item's rows on the equipment tab, no world rows.
			int col = (x - SIDE_X) / 65, slot = (y - SIDE_Y) / 40 * 3 + col;
			if (uiTab == 1 && inventoryTab == 1 && col < 3 && slot < equippedItems.length && equippedItems[slot] != null) {
				String name = "@lre@" + equippedItems[slot].getName();
				menuCommon.addCharacterItem(slot, null, "Remove", name);
				menuCommon.addCharacterItem(slot, null, "Examine", name);
			}
			return;
		}
		for (int i = drawn.size() - 1; i >= 0; i--) {
			int[] at = drawn.get(i);
			if (x < at[0] || y < at[1] || x >= at[0] + at[2] || y >= at[1] + at[3]) continue;
			int kind = at[4], slot = at[5];
			if (armedSpell >= 0 && (kind == 0 && slot != 0 || kind == 1)) {
				// A spell in hand: a character offers only to cast it.
				String name = kind == 0 ? "@whi@" + players[slot].displayName : "@yel@" + EntityHandler.getNpcDef(npcs.get(slot).npcId).getName();
				menuCommon.addCharacterItem(slot, null, "Cast " + padSpellName(armedSpell) + " on", name);
			} else if (kind == 0 && slot != 0) {
				ORSCharacter p = players[slot];
				String name = "@whi@" + orsc.extras.SubName.menuName(p.icon, p.displayName);
				// The attack row carries the server index: the client sends it in the attack packet.
				MenuItemAction attack = orsc.extras.AttackRows.attackRowFor(combatLevel(players[0]), combatLevel(p),
					panels.wildDepth(players[0]), panels.wildDepth(p));
				menuCommon.addCharacterItem(p.serverIndex, attack, "Attack", name);
				menuCommon.addCharacterItem(slot, null, "Trade with", name);
				menuCommon.addCharacterItem(slot, null, "Follow", name);
				orsc.extras.AttackRows.addBeside(menuCommon, attack, p.serverIndex, MenuItemAction.KEY_SET_TARGET_PLAYER, "Set target", name);
				panels.summonRow(p.serverIndex, attack, MenuItemAction.SUMMON_COMMAND_PLAYER, name);
				menuCommon.addCharacterItem(slot, null, "Examine", name);
			} else if (kind == 1) {
				ORSCharacter npc = npcs.get(slot);
				NPCDef def = EntityHandler.getNpcDef(npc.npcId);
				String name = "@yel@" + def.getName();
				// The stand-in's own rule: an NPC over ten levels above the player gets the second attack row, sorted low.
				MenuItemAction attack = npc.level > combatLevel(players[0]) + 10 ? MenuItemAction.NPC_ATTACK2 : MenuItemAction.NPC_ATTACK1;
				if (def.isAttackable()) menuCommon.addCharacterItem(slot, attack, "Attack", name);
				menuCommon.addCharacterItem(slot, null, "Talk-to", name);
				for (String command : new String[] {def.getCommand1(), def.getCommand2()}) {
					if (command != null && !command.isEmpty() && !command.equalsIgnoreCase("Talk-to")) menuCommon.addCharacterItem(slot, null, orsc.extras.GeWindow.bankLabel(command), name);
				}
				if (orsc.extras.GeWindow.bankerOption(npc.npcId)) menuCommon.addCharacterItem(slot, null, orsc.extras.GeWindow.BANKER_OPTION, name);
				menuCommon.addCharacterItem(slot, null, "Examine", name);
				if (def.isAttackable()) orsc.extras.AttackRows.addBeside(menuCommon, attack, npc.serverIndex, MenuItemAction.KEY_SET_TARGET_NPC, "Set target", name);
				if (def.isAttackable()) panels.summonRow(npc.serverIndex, attack, MenuItemAction.SUMMON_COMMAND_NPC, name);
			} else if (kind == 2) {
				String name = "@lre@" + EntityHandler.getItemDef(ground.get(slot)[0]).getName();
				menuCommon.addCharacterItem(slot, null, "Take", name);
				menuCommon.addCharacterItem(slot, null, "Examine", name);
			} else if (kind == 3) {
				GameObjectDef def = EntityHandler.getObjectDef(objects.get(slot)[0]);
				String name = "@cya@" + def.getName();
				if (!"WalkTo".equalsIgnoreCase(def.getCommand1())) menuCommon.addCharacterItem(slot, null, def.getCommand1(), name);
				if (!"Examine".equalsIgnoreCase(def.getCommand2())) menuCommon.addCharacterItem(slot, null, def.getCommand2(), name);
				menuCommon.addCharacterItem(slot, null, "Examine", name);
			}
		}
		int[] tile = tileAt(x, y);
		hoverX = tile[0];
		hoverZ = tile[1];
		menuCommon.addCharacterItem(hoverX, null, "Walk here", "");
		menuCommon.sort();
	}

	static int combatLevel(ORSCharacter c) {
		return c == null ? 0 : c.level;
	}

	/** The tile under a view point, from the same flat projection the scene uses. */
	int[] tileAt(int x, int y) {
		int[] origin = new int[3], step = new int[3];
		scene.modProject(0, 0, 0, origin);
		scene.modProject(TILE, 0, TILE, step);
		int sx = step[0] - origin[0], sz = step[1] - origin[1];
		return new int[] {sx == 0 ? 0 : Math.floorDiv(x - origin[0], sx), sz == 0 ? 0 : Math.floorDiv(y - origin[1], sz)};
	}

	/** A mouse click in the world: a left click takes the first menu row, a right click opens the menu. */
	void clickWorld() {
		if (mouseButtonClick == 1 && menuCommon.getItemCount(0) > 0) padClickMenuItem(0);
		if (mouseButtonClick == 2 && menuCommon.getItemCount(0) > 0) openMenu();
	}

	/** The open option menu's box (a title row, then one 15-pixel row a menu row); x is -1 while shut. */
	int menuX = -1, menuY, menuW;

	/** A menu row's text: the verb and the actor, colour codes and all. */
	String menuText(int row) {
		String actor = menuCommon.getItemActor(row);
		return menuCommon.getItemLabel(row) + (actor == null || actor.isEmpty() ? "" : " " + actor);
	}

	/** Opens the option menu at the mouse, kept on the view, and prints its rows. */
	void openMenu() {
		int n = menuCommon.getItemCount(0);
		menuW = surface.stringWidth(1, "Choose option") + 8;
		System.out.println("option menu:");
		for (int i = 0; i < n; i++) {
			System.out.println("  " + i + " " + menuText(i).replaceAll("@...@", ""));
			menuW = Math.max(menuW, surface.stringWidth(1, menuText(i)) + 8);
		}
		menuX = Math.min(mouseX, WIDTH - menuW);
		menuY = Math.min(mouseY, GAME_HEIGHT - (n + 1) * 15);
	}

	/** Paints the open option menu over the view. */
	void drawMenu() {
		int n = menuCommon.getItemCount(0);
		surface.drawBoxAlpha(menuX, menuY, menuW, (n + 1) * 15, 0x202020, 200);
		surface.drawString("Choose option", menuX + 4, menuY + 12, 0xffff00, 1);
		for (int i = 0; i < n; i++) surface.drawString(menuText(i), menuX + 4, menuY + 27 + i * 15, 0xffffff, 1);
	}

	/** A click on the open menu: a left click on a row picks it; any click shuts the menu. */
	void pickMenu() {
		boolean inside = mouseX >= menuX && mouseX < menuX + menuW && mouseY >= menuY + 15;
		menuX = -1;
		if (mouseButtonClick == 1 && inside) padClickMenuItem((mouseY - menuY) / 15 - 1);
		mouseButtonClick = 0;
	}

	/* ------------------------------------------------------------------------ the host loop */

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: mudclient SESSION_FILE");
			System.exit(2);
		}
		mudclient client = start();
		try (BufferedReader in = new BufferedReader(new FileReader(args[0]))) {
			String line;
			int number = 0;
			while ((line = in.readLine()) != null) {
				number++;
				try {
					client.command(line);
				} catch (RuntimeException e) {
					System.out.println("session line " + number + ": " + e);
				}
			}
		}
		System.exit(selfTestFailures > 0 ? 1 : 0);
	}

	static int selfTestFailures;
	static boolean loaded;

	/** Loads the definitions and runs the definition hooks once, then makes the client. */
	public static mudclient start() {
		if (!loaded) {
			loaded = true;
			EntityHandler.load();
			orsc.extras.EstateDefs.doors(EntityHandler.doors());
			orsc.extras.EstateDefs.objects(EntityHandler.objects());
			orsc.extras.EstateDefs.icons(EntityHandler.items());
			orsc.extras.HairStyles.append(EntityHandler.animations());
			EntityHandler.appendAnimations();
			if (EntityHandler.spellCount() == orsc.extras.HoardingSpell.INDEX) {
				EntityHandler.spells().add(orsc.extras.HoardingSpell.def());
				EntityHandler.spells().add(orsc.extras.LuxSpell.def());
			}
		}
		return new mudclient();
	}

	/** One session-script command; blank lines and # comments do nothing. */
	public void command(String line) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) return;
		String[] w = line.split("\\s+");
		String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
		switch (w[0]) {
			case "login":
				loggedIn = true;
				username = players[0].displayName = rest;
				players[0].level = 3;
				orsc.extras.Renown.loggedIn();
				break;
			case "friend":
				panels.friends.add(rest);
				break;
			case "party":
				panels.party = rest.isEmpty() ? new String[0] : rest.split("\\s+");
				break;
			case "quest":
				panels.questStages[Integer.parseInt(w[1])] = Integer.parseInt(w[2]);
				break;
			case "logout":
				loggedIn = false;
				break;
			case "clan":
				players[0].clanTag = rest;
				break;
			case "pick": {
				// A row of the hotkey bind menu last shown, counted from 0.
				int row = Integer.parseInt(w[1]);
				if (row >= 0 && row < bindRows.size()) orsc.pad.KeyBindPick.chose(this, Integer.parseInt(bindRows.get(row)[0]));
				break;
			}
			case "at":
				at(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "npc": {
				ORSCharacter c = character(Integer.parseInt(w[1]), local(w[2], true), local(w[3], false));
				NPCDef def = EntityHandler.getNpcDef(c.npcId);
				c.displayName = def.getName();
				c.level = def.getLevel();
				c.serverIndex = npcs.size() + 100;
				npcs.add(c);
				break;
			}
			case "player": {
				int slot = 1;
				while (players[slot] != null) slot++;
				ORSCharacter c = character(-1, local(w[2], true), local(w[3], false));
				c.displayName = w[1];
				c.serverIndex = slot + 200;
				c.level = w.length > 4 ? Integer.parseInt(w[4]) : 3;
				c.clanTag = w.length > 5 ? w[5] : "";
				players[slot] = c;
				break;
			}
			case "object":
				objects.add(new int[] {Integer.parseInt(w[1]), local(w[2], true), local(w[3], false)});
				objectModels.add(model(objects.get(objects.size() - 1)));
				orsc.extras.Portals.light(objectModels.get(objectModels.size() - 1), Integer.parseInt(w[1]));
				block(local(w[2], true), local(w[3], false), 0x40);
				break;
			case "wall":
				walls.add(new int[] {Integer.parseInt(w[1]), local(w[2], true), local(w[3], false), Integer.parseInt(w[4])});
				wallModels.add(model(walls.get(walls.size() - 1)));
				block(local(w[2], true), local(w[3], false), Integer.parseInt(w[4]) == 0 ? 0x1 : 0x2);
				break;
			case "hill":
				hills.add(new int[] {local(w[1], true), local(w[2], false), Integer.parseInt(w[3])});
				break;
			case "ground":
				ground.add(new int[] {Integer.parseInt(w[1]), local(w[2], true), local(w[3], false)});
				break;
			case "clear":
				npcs.clear();
				objects.clear();
				objectModels.clear();
				walls.clear();
				wallModels.clear();
				ground.clear();
				hills.clear();
				for (int i = 1; i < players.length; i++) players[i] = null;
				for (int[] row : world.collisionFlags) java.util.Arrays.fill(row, 0);
				break;
			case "inv":
				inventory.add(new int[] {Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1, 0});
				break;
			case "equip":
				inventory.add(new int[] {Integer.parseInt(w[1]), 1, 0});
				equip(inventory.get(inventory.size() - 1));
				break;
			case "bank":
				bank.add(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
				break;
			case "open":
				open(w, rest);
				break;
			case "close":
				bank.visible = false;
				shop = null;
				tradeMine = duelMine = null;
				tradeConfirm = duelConfirm = false;
				dialogue = null;
				modal = false;
				break;
			case "stat": {
				int skill = java.util.Arrays.asList(SKILLS).indexOf(w[1]);
				if (skill < 0) skill = Integer.parseInt(w[1]);
				statCurrent[skill] = statBase[skill] = Integer.parseInt(w[2]);
				if (w.length > 3) statCurrent[skill] = Integer.parseInt(w[3]);
				break;
			}
			case "fight":
				opponentNpc = "npc".equals(w[1]) ? Integer.parseInt(w[2]) : -1;
				opponentPlayer = "player".equals(w[1]) ? Integer.parseInt(w[2]) : -1;
				break;
			case "tab":
				uiTab = Integer.parseInt(w[1]);
				if (w.length > 2) {
					if (uiTab == 6) settingTab = Integer.parseInt(w[2]);
					else if (uiTab == 1) inventoryTab = Integer.parseInt(w[2]);
					else statsSubTab = Integer.parseInt(w[2]);
				}
				break;
			case "server":
				if (!orsc.extras.GeneralExtras.intercept(rest, MessageType.GAME)) System.out.println("chat: " + rest);
				break;
			case "say":
				if (!orsc.extras.GeneralExtras.intercept(rest, MessageType.CHAT)) {
					System.out.println("chat: " + orsc.extras.SubName.chatName(players[0].icon, username) + ": " + rest);
				}
				break;
			case "key":
				shiftPressed = w.length > 2 && "shift".equals(w[2]);
				key(Integer.parseInt(w[1]), w.length > 2 && "ctrl".equals(w[2]));
				shiftPressed = false;
				break;
			case "type":
				for (char c : rest.toCharArray()) key(c, false);
				break;
			case "mouse":
				mouseX = Integer.parseInt(w[1]);
				mouseY = Integer.parseInt(w[2]);
				break;
			case "click":
				mouseX = Integer.parseInt(w[1]);
				mouseY = Integer.parseInt(w[2]);
				mouseButtonClick = w.length > 3 ? Integer.parseInt(w[3]) : 1;
				mouseButtonDown = mouseButtonClick;
				frame();
				mouseButtonDown = 0;
				break;
			case "sound":
				sound(w[1]);
				break;
			case "hit":
				orsc.pad.PadRumbleEvent.damage("self".equals(w[1]), Integer.parseInt(w[2]), statBase[3]);
				if ("self".equals(w[1])) statCurrent[3] = Math.max(0, statCurrent[3] - Integer.parseInt(w[2]));
				break;
			case "xp":
				orsc.pad.PadRumbleEvent.xp(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3);
				break;
			case "prayer":
				padTogglePrayer(Integer.parseInt(w[1]));
				break;
			case "spell":
				orsc.extras.Router.menuClicked(Integer.parseInt(w[1]));
				break;
			case "health":
				npcs.get(Integer.parseInt(w[1])).healthCurrent = Integer.parseInt(w[2]);
				break;
			case "botscene":
				orsc.bot.BotMock.scene = Integer.parseInt(w[1]);
				// The window applies a new scene as it is drawn: done now, so the Bot tab (painted under the window) shows it too.
				orsc.bot.BotWindow.render(this);
				break;
			case "botpick":
				orsc.bot.BotPicker.open(this);
				break;
			case "wheel":
				// The mouse wheel: the exchange window while it shows, else the autoloot list.
				if (orsc.extras.GeWindow.isVisible()) orsc.extras.GeWindow.scroll(Integer.parseInt(w[1]));
				else orsc.extras.HoardWindow.scroll(Integer.parseInt(w[1]));
				break;
			case "wear": {
				int layer = Integer.parseInt(w[1]), anim = Integer.parseInt(w[2]);
				// The appearance packet carries the head as one byte, a hairstyle in the layer's wire form.
				if (layer == 0 && anim >= 0) anim = orsc.extras.HairStyles.decode((byte) orsc.extras.HairStyles.encode(anim));
				named(w.length > 3 ? w[3] : null).layerAnimation[layer] = anim + 1;
				break;
			}
			case "title":
				named(w.length > 2 ? w[2] : null).icon = (int) Long.parseLong(w[1], 16);
				break;
			case "overlay":
			case "roof":
				for (int x = local(w[1], true); x <= local(w[3], true); x++) {
					for (int z = local(w[2], false); z <= local(w[4], false); z++) {
						if (x < 0 || z < 0 || x >= 96 || z >= 96) continue;
						if (w[0].equals("roof")) world.collisionFlags[x][z] |= 0x80;
						else world.tileOverlay[x][z] = Integer.parseInt(w[5]);
					}
				}
				break;
			case "frames":
				frames(Integer.parseInt(w[1]));
				break;
			case "shot":
				surface.writePng(new File(rest));
				say("shot " + rest);
				break;
			case "selftest":
				selfTest();
				break;
			default:
				System.out.println("session: unknown command " + w[0]);
		}
	}

	/** Runs frames at 50 a second, in real time. */
	void frames(int n) {
		long next = System.nanoTime();
		for (int i = 0; i < n; i++) {
			frame();
			next += 20_000_000L;
			long wait = next - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** A local tile from a world tile of the script. */
	int local(String value, boolean x) {
		return Integer.parseInt(value) - (x ? baseX : getMidRegionBaseZ());
	}

	/** Puts the player on a world tile; a tile outside the loaded region loads a new one. */
	void at(int wx, int wz) {
		plane = wz / 944;
		int lx = wx - baseX, lz = wz - getMidRegionBaseZ();
		if (lx < 16 || lz < 16 || lx >= 80 || lz >= 80) {
			baseX = wx - 48;
			baseZ = wz % 944 - 48;
			lx = lz = 48;
			loadSector();
		}
		place(players[0], lx, lz);
	}

	/** Loads the 48 by 48 sector holding the region's centre tile (section 48,37 is world 0,0) and paints the estate tiles on it. */
	void loadSector() {
		int sectionX = (baseX + 48) / 48 + 48, sectionZ = (baseZ + 48) / 48 + 37;
		sector = new Sector();
		orsc.extras.EstateTiles.apply(sector, plane, sectionX, sectionZ);
	}

	RSModel model(int[] thing) {
		RSModel m = new RSModel(1, 1);
		m.x = thing[1] * TILE + 64;
		m.z = thing[2] * TILE + 64;
		// One vertex at the centre, so the light set on the model is kept.
		m.insertVertex2(false, m.z, m.x, 0);
		return m;
	}

	void block(int x, int z, int flag) {
		if (x >= 0 && z >= 0 && x < 96 && z < 96) world.collisionFlags[x][z] |= flag;
	}

	void open(String[] w, String rest) {
		switch (w[1]) {
			case "bank":
				bank.visible = true;
				break;
			case "shop": {
				// "open shop [mod ITEM INV] ID N[:PRICE] ...": the two price modifiers (0 0, a fixed-price shop), then each item's stock and price.
				int first = w.length > 2 && "mod".equals(w[2]) ? 5 : 2;
				shopModifiers = first == 5 ? new int[] {Integer.parseInt(w[3]), Integer.parseInt(w[4])} : new int[2];
				shop = new int[(w.length - first) / 2][];
				for (int i = 0; i < shop.length; i++) {
					String[] stock = (w[first + 1 + i * 2] + ":0").split(":");
					shop[i] = new int[] {Integer.parseInt(w[first + i * 2]), Integer.parseInt(stock[0]), Integer.parseInt(stock[1])};
				}
				break;
			}
			case "trade":
				tradeMine = new ArrayList<>();
				tradeConfirm = w.length > 2 && "confirm".equals(w[2]);
				tradeAccepted = false;
				break;
			case "duel":
				duelMine = new ArrayList<>();
				duelConfirm = w.length > 2 && "confirm".equals(w[2]);
				duelAccepted = false;
				break;
			case "dialogue":
				dialogue = rest.substring(rest.indexOf(' ') + 1).replaceFirst("^- ", "").split("\\|");
				break;
			case "modal":
				modal = true;
				break;
			case "amount":
				inputX_Action = InputXAction.values()[1];
				break;
			default:
				System.out.println("session: nothing to open called " + w[1]);
		}
	}

	/** A key press, offered to the layer's handlers in the client's order. */
	void key(int code, boolean ctrl) {
		if (orsc.extras.GeWindow.keyDown(this, code)) return;
		if (orsc.bot.BotWindow.isOpen()) {
			if (code >= 37 && code <= 40 ? orsc.bot.BotWindow.arrowKey(code) : orsc.bot.BotWindow.keyDown(this, code)) return;
		} else if (orsc.bot.BotPicker.isPicking()) {
			if (code == 38 || code == 40) orsc.bot.BotPicker.moveFocus(code == 38 ? -1 : 1);
			else if (code == 10 || code == 13) orsc.bot.BotPicker.activate(this);
			else if (code == 27) orsc.bot.BotPicker.close();
			return;
		}
		if (orsc.pad.KeyBinds.pressed(this, code, ctrl)) return;
		handleKeyPress((byte) 126, code);
	}

	/** A sound effect: the pad's rumble hears it, then the client's player plays it. */
	void sound(String name) {
		orsc.pad.PadRumbleEvent.sound(name);
		soundPlayer.playSoundFile(name);
	}

	/** Every self-test suite of the layer, each check printed. */
	void selfTest() {
		int[] count = new int[2];
		java.util.function.BiConsumer<String, Boolean> check = (name, ok) -> {
			count[ok ? 0 : 1]++;
			System.out.println((ok ? "passed: " : "FAILED: ") + name);
		};
		orsc.extras.Atmosphere.selfTest(check);
		orsc.extras.Weather.selfTest(check);
		orsc.extras.PoisonFx.selfTest(check);
		orsc.extras.PortalAura.selfTest(check);
		orsc.extras.Christmas.selfTest(check);
		orsc.extras.HitCluster.selfTest(check);
		orsc.extras.EnhancedSound.selfTest(check);
		System.out.println("selftest: " + count[0] + " checks passed, " + count[1] + " checks failed");
		selfTestFailures += count[1];
	}

	/* -------------------------------------------------------------------------- host pieces */

	/** The client's packet handler; the stand-in only hands out the stream. */
	public static class PacketHandler {
		final Network_Socket stream = new Network_Socket();

		public Network_Socket getClientStream() { return stream; }
	}

	/** The skill guide window. */
	public static class SkillGuideInterface {
		public int curTab, skillGuideScroll;
		public final Panel skillGuide;
		boolean visible;

		SkillGuideInterface(MudClientGraphics g) {
			skillGuide = new Panel(g, 1);
			skillGuideScroll = skillGuide.addScrollingList2(0, 0, 400, 200, 40, 1, true);
		}

		public boolean isVisible() { return visible; }
		public void setVisible(boolean on) { visible = on; }
		public void changeTab(int tab) { curTab = tab; say("skill guide tab " + tab); }
	}
}
