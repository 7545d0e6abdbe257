/*
 * Adapts the running mudclient to the pad's PadWorld and PadTargets.Identity interfaces. Each
 * query or action becomes one of four things: a read of a client field, a call to one of the
 * client's pad-prefixed hooks, an EntityHandler definition lookup, or a call into a static helper
 * such as BotTab, BankSortConfirm, BankPadName or PadCollision. Almost every call catches any
 * Throwable and returns a fixed fallback (0, -1, false, "", "?", null or Integer.MIN_VALUE), so a
 * half-built client never stops the pad. Targets are addressed by a kind (0 player, 1 npc, 2
 * ground item, 3 scenery or boundary) plus an id. Some scratch arrays are reused on every call, so
 * calls that fill them must not interleave.
 */
package orsc.pad;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.DoorDef;
import com.openrsc.client.entityhandling.defs.GameObjectDef;
import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.entityhandling.instances.Item;
import com.openrsc.interfaces.misc.CustomBankInterface;

import orsc.Config;
import orsc.ORSCharacter;
import orsc.bot.BotTab;
import orsc.enumerations.InputXAction;
import orsc.enumerations.MenuItemAction;
import orsc.extras.BankPadName;
import orsc.extras.BankSortConfirm;
import orsc.extras.QuestGuideHud;
import orsc.extras.SummonTab;
import orsc.graphics.gui.Menu;
import orsc.graphics.three.PadCollision;
import orsc.graphics.three.RSModel;
import orsc.graphics.three.Scene;
import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;
import orsc.net.Network_Socket;

/**
 * Reads the running OpenRSC client for the pad. Most calls are guarded and fall back to a neutral
 * value when the client state cannot be read.
 */
final class ClientWorld implements PadWorld, PadTargets.Identity {

    /** Tile radius around the player within which objects are collected. */
    private static final int OBJECT_RANGE = 12;

    /**
     * The client every call reads from or drives; fixed for the life of this adapter.
     */
    private final mudclient client;
    /**
     * Scratch filled by Scene.padScreenBounds as left, top, right, bottom and read back at once by
     * noteObject, so each fill must be consumed before the next model is tested.
     */
    private final int[] bounds = new int[4];
    /**
     * Scratch filled by Scene.padPickPoint with a screen x, y pair; it is only meaningful in the
     * call where padPickPoint returned true.
     */
    private final int[] pick = new int[2];
    /**
     * Counts collectObjects calls; only used to space out the calibration print to every 300th
     * call.
     */
    private int probe;
    /**
     * Shared output buffers for PadCollision.pathTiles and routeCorners. Each call overwrites
     * them, and routeCornersFrom copies them out before returning.
     */
    private final int[] pathScratchX = new int[8000];
    private final int[] pathScratchZ = new int[8000];

    /**
     * Keeps only the client reference; no client state is read until a method is called.
     */
    ClientWorld(mudclient client) {
        this.client = client;
    }

    @Override
    public int identityOf(int kind, int id) {
        // Maps a kind and slot id to a number that stays stable across frames. Characters use
        // their server index, and objects use a packed tile value, so a target can be recognised
        // again after client slots shift.
        try {
            // Kind 0 is a player slot and kind 1 an npc slot; either way a missing character
            // yields Integer.MIN_VALUE through serverIndexOf.
            if (kind == PadTargets.KIND_PLAYER) {
                return serverIndexOf(client.getPlayer(id));
            }
            if (kind == PadTargets.KIND_NPC) {
                return serverIndexOf(client.getNpc(id));
            }
            // For kind 3 the id carries both the slot and whether it is a boundary. Only
            // boundaries feed their direction into the identity, while scenery always packs
            // direction 0.
            if (kind == PadTargets.KIND_OBJECT) {
                int slot = PadTargets.slotOf(id);
                if (PadTargets.isBoundary(id)) {
                    return tileIdentity(client.getWallObjectInstanceX(slot),
                            client.getWallObjectInstanceZ(slot),
                            client.getWallObjectInstanceDir(slot), true);
                }
                return tileIdentity(client.getGameObjectInstanceX(slot),
                        client.getGameObjectInstanceZ(slot), 0, false);
            }
        } catch (Throwable ignored) {
        }
        // Kinds this client cannot address, and failed reads, have no identity.
        return Integer.MIN_VALUE;
    }

    /**
     * Integer.MIN_VALUE is the shared no-identity marker, so a null character can never collide
     * with a real server index.
     */
    private static int serverIndexOf(ORSCharacter who) {
        return who == null ? Integer.MIN_VALUE : who.serverIndex;
    }

    // Packs boundary flag, direction and tile into one int; tiles outside 0..4095 have no identity.
    private static int tileIdentity(int x, int z, int dir, boolean boundary) {
        // Keeping x and z inside 12 bits stops them from spilling into the direction and boundary
        // bits of the packed value.
        if (x < 0 || z < 0 || x > 4095 || z > 4095) return Integer.MIN_VALUE;
        // Bit 28 is the boundary flag, bits 24 to 26 the direction, bits 12 to 23 x, and bits 0 to
        // 11 z. For example, a boundary at x 100, z 200, direction 2 packs to 268435456 + 33554432
        // + 409600 + 200 = 302399688. Results are always non-negative, so they never equal the
        // Integer.MIN_VALUE marker.
        return (boundary ? 1 << 28 : 0) | (dir & 7) << 24 | x << 12 | z;
    }

    @Override public boolean inGame() { return client.padInGame(); }
    @Override public boolean inCombat() { return client.padInCombat(); }
    @Override public int playerX() { return client.padPlayerX(); }
    @Override public int playerZ() { return client.padPlayerZ(); }
    @Override public int worldX() { return client.padWorldX(); }
    @Override public int worldZ() { return client.padWorldZ(); }

    /**
     * Any missing character or failed read yields 0, the same value as an unknown level.
     */
    @Override
    public int combatLevel(int player) {
        try {
            ORSCharacter who = character(player);
            return who != null ? who.level : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override
    public String clanTag(int player) {
        try {
            ORSCharacter who = character(player);
            return who != null ? who.clanTag : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // A negative player index means the local player.
    private ORSCharacter character(int player) {
        // Passing any negative index, not just -1, selects the local player; a non-negative index
        // is looked up as a player slot.
        return player < 0 ? client.getLocalPlayer() : client.getPlayer(player);
    }

    /**
     * Masking keeps the rotation in 0 to 255. For example, 300 becomes 44 and -1 becomes 255.
     */
    @Override public int cameraRotation() { return client.cameraRotation & 0xFF; }

    @Override public boolean cameraAuto() { return client.padCameraAuto(); }

    @Override public int localPlayerId() { return client.padLocalPlayerIndex(); }

    @Override public int gameWidth() { return client.getGameWidth(); }
    @Override public int gameHeight() { return client.getGameHeight(); }

    /**
     * True when the npc's type is a summon type, or when SummonTab reports its server index as
     * owned by this player.
     */
    @Override public boolean isSummon(int npc) {
        try {
            ORSCharacter who = client.getNpc(npc);
            return who != null && (SummonTab.isSummonType(who.npcId) || SummonTab.isOwn(serverIndexOf(who)));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the on-screen name of a target. Characters get their level appended only when it is
     * positive; for example, an npc named Goblin at level 5 reads "Goblin (5)", while level 0
     * reads just "Goblin".
     */
    @Override
    public String targetLabel(int kind, int id) {
        try {
            if (kind == PadTargets.KIND_PLAYER) {
                ORSCharacter who = client.getPlayer(id);
                if (who == null || who.displayName == null) return "player";
                // A player with no display name falls back to the generic word "player" instead of
                // printing null.
                return who.level > 0 ? who.displayName + " (" + who.level + ")" : who.displayName;
            }
            if (kind == PadTargets.KIND_NPC) {
                ORSCharacter npc = client.getNpc(id);
                if (npc == null) return "npc";
                String name = EntityHandler.getNpcDef(npc.npcId).getName();
                if (name == null) return "npc";
                return npc.level > 0 ? name + " (" + npc.level + ")" : name;
            }
            // Kind 3 looks the name up in the door definitions for boundaries and in the object
            // definitions for scenery, falling back to "object" when the definition has no name.
            if (kind == PadTargets.KIND_OBJECT) {
                int slot = PadTargets.slotOf(id);
                if (PadTargets.isBoundary(id)) {
                    String name = EntityHandler.getDoorDef(client.getWallObjectInstanceID(slot)).getName();
                    return name != null ? name : "object";
                }
                String name = EntityHandler.getObjectDef(client.getGameObjectInstanceID(slot)).getName();
                return name != null ? name : "object";
            }
            // Kind 2 and any unknown kind reach here, so both read "item" on the normal path. On
            // failure, only kind 2 keeps "item" and everything else becomes "target".
            return "item";
        } catch (Throwable ignored) {
            return kind == PadTargets.KIND_ITEM ? "item" : "target";
        }
    }

    /**
     * Notes every scenery object and boundary near the player that is on screen. Boundaries are noted
     * with their slot offset by 10000.
     */
    @Override
    public void collectObjects() {
        // These counters only feed the calibration print below; they are declared outside the try
        // so a failure part-way still prints what was counted so far.
        int sceneryHit = 0, wallHit = 0, wallSeen = 0, wallModelled = 0;
        try {
            Scene scene = client.getScene();
            // Without a scene nothing can be projected to the screen, so no objects are noted at
            // all.
            if (scene == null) return;
            int px = client.getLocalPlayerX();
            int pz = client.getLocalPlayerZ();

            // Scenery pass: keeps only objects within the range square whose model projects onto
            // the screen. Each one is noted under its plain slot number.
            int objects = client.getGameObjectInstanceCount();
            for (int i = 0; i < objects; i++) {
                if (far(client.getGameObjectInstanceX(i), client.getGameObjectInstanceZ(i), px, pz)) continue;
                RSModel model = client.getGameObjectInstanceModel(i);
                if (scene.padScreenBounds(model, bounds)) { sceneryHit++; noteObject(scene, model, i); }
            }
            int walls = client.getWallObjectInstanceCount();
            // Boundary pass: same range and screen test as scenery. Here wallSeen and wallModelled
            // also count candidates that never reach the screen, which is what the calibration
            // line reports.
            for (int i = 0; i < walls; i++) {
                if (far(client.getWallObjectInstanceX(i), client.getWallObjectInstanceZ(i), px, pz)) continue;
                wallSeen++;
                if (client.getWallObjectInstanceModel(i) != null) wallModelled++;
                RSModel wall = client.getWallObjectInstanceModel(i);
                // The 10000 offset is added only when noting, so the range and model reads above
                // still use the raw boundary slot i.
                if (scene.padScreenBounds(wall, bounds)) { wallHit++; noteObject(scene, wall, i + 10000); }
            }
        } catch (Throwable ignored) {
        }
        // Periodic calibration output, only when the pad.calibrate property is "1".
        if (++probe % 300 == 0 && "1".equals(System.getProperty("pad.calibrate"))) {
            // Prints at most once per 300 calls and only when the system property is exactly "1".
            // It also reads inCombat and combatStyle, which go through the client outside the try
            // above.
            System.out.println("[pad] " + (inCombat() ? "COMBAT " : "calm ") + "style " + combatStyle()
                    + " | objects: scenery on screen " + sceneryHit
                    + ", boundaries in range " + wallSeen + " of which modelled " + wallModelled
                    + " and on screen " + wallHit);
        }
    }

    /**
     * Converts the corner bounds into x, y, width, height. When the scene can give a pick point
     * inside the model, that point is passed as well; otherwise only the box is noted.
     */
    private void noteObject(Scene scene, RSModel model, int id) {
        // For example, bounds {100, 50, 140, 90} become x 100, y 50, w 40, h 40.
        int x = bounds[0], y = bounds[1], w = bounds[2] - bounds[0], h = bounds[3] - bounds[1];
        if (scene.padPickPoint(model, pick)) {
            PadTargets.noteObject(id, x, y, w, h, pick[0], pick[1]);
        } else {
            PadTargets.noteObject(id, x, y, w, h);
        }
    }

    /**
     * Uses a square rather than a circle, so anything within 12 tiles on both axes is near. With
     * the player at (100, 100), an object at (110, 95) is kept, while one at (113, 100) is skipped
     * since 13 > 12.
     */
    private static boolean far(int x, int z, int px, int pz) {
        return Math.abs(x - px) > OBJECT_RANGE || Math.abs(z - pz) > OBJECT_RANGE;
    }

    @Override
    public int menuCount() {
        try {
            // A null common menu counts as an empty menu, so menuLabel and menuClick are never
            // reached with a valid index.
            return client.menuCommon != null ? client.menuCommon.getItemCount(0) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override
    public String menuLabel(int index) {
        try {
            // Joins the row's verb and actor with one space and strips colour codes from the
            // joined text. For example, "Attack" plus "@yel@Goblin" gives "Attack Goblin". Any
            // failure, including a null menu, gives "?".
            String verb = client.menuCommon.getItemLabel(index);
            String who = client.menuCommon.getItemActor(index);
            return strip((verb == null ? "" : verb)
                    + ((who == null || who.length() == 0) ? "" : " " + who)).trim();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    @Override
    public void menuClick(int index) {
        // The index is passed straight through with no bounds check here.
        client.padClickMenuItem(index);
    }

    // Removes @xxx@ colour codes.
    private static String strip(String text) {
        // Null becomes "", and text with no '@' is returned as is without building a new string.
        if (text == null || text.indexOf('@') < 0) return text == null ? "" : text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A code is an '@', any three characters, then another '@'. The loop skips five
            // characters in total: i jumps by four and the loop step adds one. A lone '@' without
            // a partner four places on is kept as ordinary text.
            if (c == '@' && i + 4 < text.length() && text.charAt(i + 4) == '@') {
                i += 4;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    @Override public int uiTab() { return client.padUiTab(); }

    @Override
    public int settingTab() {
        try { return client.botSettingTab(); } catch (Throwable ignored) { return 0; }
    }

    @Override
    public void setSettingTab(int tab) {
        // The bot rows are invalidated only when switching to setting tab 3, and only after the
        // client has switched; other tabs leave BotTab untouched.
        try {
            client.botSetSettingTab(tab);
            if (tab == 3) BotTab.invalidate();
        } catch (Throwable ignored) { }
    }

    @Override public int botRowCount() { return BotTab.rowCount(); }

    @Override
    public String botRowLabel(int row) {
        try { return BotTab.rowLabel(row); } catch (Throwable ignored) { return ""; }
    }

    @Override public boolean botRowActionable(int row) { return BotTab.rowActionable(row); }

    @Override
    public void botRowActivate(int row) {
        try { BotTab.activate(client, row); } catch (Throwable ignored) { }
    }

    @Override
    public int skillCount() {
        try {
            // The number of skills is the length of the client's long skill-name array, or 0 if
            // the array is missing.
            String[] names = client.getSkillNamesLong();
            return names != null ? names.length : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override
    public int skillColumnSplit() {
        try { return client.padSkillColumnSplit(); } catch (Throwable ignored) { return 0; }
    }

    @Override
    public int[] questIds() {
        try { return client.padQuestIds(); } catch (Throwable ignored) { return new int[0]; }
    }

    @Override
    public void openQuestGuide(int questId) {
        try { client.padOpenQuestGuide(questId); } catch (Throwable ignored) { }
    }

    @Override
    public boolean questGuideOpen() {
        try { return client.padQuestGuideOpen(); } catch (Throwable ignored) { return false; }
    }

    @Override
    public void closeQuestGuide() {
        try { client.padCloseQuestGuide(); } catch (Throwable ignored) { }
    }

    @Override
    public void toggleQuestTrack() {
        QuestGuideHud.toggleTrack(client);
    }

    @Override
    public void openSkillGuide(int skill) {
        try { client.padOpenSkillGuide(skill); } catch (Throwable ignored) { }
    }

    @Override
    public boolean skillGuideOpen() {
        try { return client.skillGuideInterface != null && client.skillGuideInterface.isVisible(); }
        catch (Throwable ignored) { return false; }
    }

    @Override
    public void closeSkillGuide() {
        // Resets the scroll and tab before hiding the panel.
        try {
            // Resets the scroll, then the tab, then hides the panel. If an earlier step throws,
            // the later steps are skipped and the guide may stay visible.
            client.skillGuideInterface.skillGuide.resetScrollIndex(client.skillGuideInterface.skillGuideScroll);
            client.skillGuideInterface.curTab = 0;
            client.skillGuideInterface.setVisible(false);
        } catch (Throwable ignored) { }
    }

    @Override
    public int skillGuideTabCount() {
        // Counts the client's chosen-tab list rather than asking the guide panel, so it is 0
        // whenever that list is null.
        try { return client.skillGuideChosenTabs != null ? client.skillGuideChosenTabs.size() : 0; }
        catch (Throwable ignored) { return 0; }
    }

    @Override
    public int skillGuideTab() {
        try { return client.skillGuideInterface.curTab; } catch (Throwable ignored) { return 0; }
    }

    @Override
    public void setSkillGuideTab(int tab) {
        try { client.skillGuideInterface.changeTab(tab); } catch (Throwable ignored) { }
    }

    @Override
    public void scrollSkillGuide(int lines) {
        try { client.skillGuideInterface.skillGuide.scrollMethodList(client.skillGuideInterface.skillGuideScroll, lines); }
        catch (Throwable ignored) { }
    }

    @Override
    public int settingsRowCount() {
        try { return client.padSettingsRowCount(); } catch (Throwable ignored) { return 0; }
    }

    @Override
    public String settingsRowLabel(int row) {
        try { return client.padSettingsRowLabel(row); } catch (Throwable ignored) { return ""; }
    }

    @Override
    public int settingsRowId(int row) {
        try { return client.padSettingsRowId(row); } catch (Throwable ignored) { return -1; }
    }

    @Override public void settingsSelect(int row) {
        try { client.padSettingsSelect(row); } catch (Throwable ignored) { }
    }

    @Override public void settingsActivate(int row) {
        try { client.padSettingsActivate(row); } catch (Throwable ignored) { }
    }

    @Override public void settingsScale(boolean up) {
        try { client.padSettingsScale(up); } catch (Throwable ignored) { }
    }

    @Override public int socialRowCount() {
        try { return client.padSocialRowCount(); } catch (Throwable ignored) { return 0; }
    }

    @Override public int socialRowY(int row) {
        try { return client.padSocialRowY(row); } catch (Throwable ignored) { return -1; }
    }

    @Override public void socialActivate(int row) {
        try { client.padSocialActivateRow(row); } catch (Throwable ignored) { }
    }

    @Override public void setUiTab(int tab) { client.padSetUiTab(tab); }

    @Override public int inventoryTab() { return client.padInventoryTab(); }
    @Override public void setInventoryTab(int which) { client.padSetInventoryTab(which); }
    @Override public int inventorySlots() { return client.padInventorySlots(); }

    @Override public int inventoryUsed() { return client.padInventoryUsed(); }

    @Override public int equipSlots() { return client.padEquipSlots(); }

    @Override public boolean equipOccupied(int slot) { return client.padEquipOccupied(slot); }

    @Override public int equipSlotX(int slot) { return client.padEquipSlotX(slot); }

    @Override public int equipSlotY(int slot) { return client.padEquipSlotY(slot); }

    @Override public int playerHits() {
        try { return client.padPlayerHits(); } catch (Throwable ignored) { return 0; }
    }

    @Override public int playerMaxHits() {
        try { return client.padPlayerMaxHits(); } catch (Throwable ignored) { return 0; }
    }

    @Override public int inventorySlotX(int slot) { return client.padInventorySlotX(slot); }
    @Override public int inventorySlotY(int slot) { return client.padInventorySlotY(slot); }

    @Override public boolean modalOpen() {
        try { return client.padModalOpen(); } catch (Throwable ignored) { return false; }
    }

    @Override public void dismissModal() {
        try { client.padDismissModal(); } catch (Throwable ignored) { }
    }

    @Override public String menuGate() {
        try { return client.padMenuGate(); } catch (Throwable ignored) { return "?"; }
    }

    @Override public String armedSpell() {
        try { return client.padArmedSpell(); } catch (Throwable ignored) { return null; }
    }

    @Override public void clearSpell() {
        try { client.padClearSpell(); } catch (Throwable ignored) { }
    }

    @Override public int statsSubTab() {
        try { return client.padStatsSubTab(); } catch (Throwable ignored) { return 0; }
    }

    @Override public void setStatsSubTab(int which) {
        try { client.padSetStatsSubTab(which); } catch (Throwable ignored) { }
    }

    @Override public boolean tradeConfirmOpen() {
        try { return client.padTradeConfirmOpen(); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean duelConfirmOpen() {
        try { return client.padDuelConfirmOpen(); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean tradeAccepted() {
        try { return client.padTradeAccepted(); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean duelAccepted() {
        try { return client.padDuelAccepted(); } catch (Throwable ignored) { return false; }
    }

    @Override public void tradeAccept() {
        try { client.padTradeAccept(); } catch (Throwable ignored) { }
    }

    @Override public void duelAccept() {
        try { client.padDuelAccept(); } catch (Throwable ignored) { }
    }

    @Override public void tradeDecline() {
        try { client.padTradeDecline(); } catch (Throwable ignored) { }
    }

    @Override public void duelDecline() {
        try { client.padDuelDecline(); } catch (Throwable ignored) { }
    }

    @Override public boolean duelRule(int which) {
        try { return client.padDuelRule(which); } catch (Throwable ignored) { return false; }
    }

    @Override public void duelToggleRule(int which) {
        try { client.padDuelToggleRule(which); } catch (Throwable ignored) { }
    }

    @Override public int opponentNpc() {
        try { return client.padOpponentNpc(); } catch (Throwable ignored) { return -1; }
    }

    @Override public int opponentPlayer() {
        try { return client.padOpponentPlayer(); } catch (Throwable ignored) { return -1; }
    }

    @Override public int targetX(int index) { return targetTile(index, true); }
    @Override public int targetZ(int index) { return targetTile(index, false); }

    /** First or second command of an object target; empty for anything else. */
    @Override public String targetCommand(int index, int which) {
        // Only object targets (kind 3) have commands. which 0 selects the first command and any
        // other value the second; a missing definition or missing command gives "".
        try {
            if (PadTargets.kindOf(index) != PadTargets.KIND_OBJECT) return "";
            int id = PadTargets.idOf(index);
            int slot = PadTargets.slotOf(id);
            // Boundaries read their commands from door definitions, scenery from object
            // definitions, mirroring how targetLabel picks names.
            if (PadTargets.isBoundary(id)) {
                DoorDef def = EntityHandler.getDoorDef(client.getWallObjectInstanceID(slot));
                if (def == null) return "";
                String command = which == 0 ? def.getCommand1() : def.getCommand2();
                return command != null ? command : "";
            }
            GameObjectDef def = EntityHandler.getObjectDef(client.getGameObjectInstanceID(slot));
            if (def == null) return "";
            String command = which == 0 ? def.getCommand1() : def.getCommand2();
            return command != null ? command : "";
        } catch (Throwable ignored) { return ""; }
    }

    @Override public int carriedCount() {
        try { return client.getInventoryItemCount(); } catch (Throwable ignored) { return 0; }
    }

    @Override public int carriedId(int slot) {
        try { return client.getInventoryItemID(slot); } catch (Throwable ignored) { return -1; }
    }

    @Override public String itemName(int catalogueId) {
        // Negative catalogue ids short-circuit to "" without touching EntityHandler.
        if (catalogueId < 0) return "";
        try {
            ItemDef def = EntityHandler.getItemDef(catalogueId);
            String name = def == null ? null : def.getName();
            return name != null ? name : "";
        } catch (Throwable ignored) { return ""; }
    }

    @Override public int wornCount() {
        try { return client.equippedItems.length; } catch (Throwable ignored) { return 0; }
    }

    @Override
    public boolean itemEdible(int catalogueId) {
        // An item counts as edible only when its definition offers the "Eat" command, as checked
        // by KeyBindHelp.hasCommand.
        try { return KeyBindHelp.hasCommand(EntityHandler.getItemDef(catalogueId), "Eat"); }
        catch (Throwable ignored) { return false; }
    }

    @Override
    public boolean itemWieldable(int catalogueId) {
        try { ItemDef def = EntityHandler.getItemDef(catalogueId); return def != null && def.isWieldable(); }
        catch (Throwable ignored) { return false; }
    }

    @Override
    public String wornName(int slot) {
        try {
            // The slot is checked against the worn array first, so an out-of-range slot gives ""
            // without relying on the catch.
            if (slot < 0 || slot >= client.equippedItems.length) return "";
            ItemDef def = client.equippedItems[slot];
            String name = def == null ? null : def.getName();
            return name != null ? name : "";
        } catch (Throwable ignored) { return ""; }
    }

    // Sends the attack packet for a player-attack menu row directly, without walking.
    @Override
    public boolean attackInPlace(int row) {
        try {
            Menu menu = client.menuCommon;
            // Rows outside the menu and rows whose action is not one of the two player-attack
            // kinds return false before anything is sent. A false result therefore means no packet
            // was written.
            if (row < 0 || row >= menu.getItemCount(0)) return false;
            MenuItemAction action = menu.getItemAction(row);
            if (action != MenuItemAction.PLAYER_ATTACK_SIMILAR && action != MenuItemAction.PLAYER_ATTACK_DIVERGENT) return false;
            Network_Socket stream = client.packetHandler.getClientStream();
            // The packet is built in a fixed order: open it, write the menu row's index-or-x value
            // as a short, then finish it. Returning true only after finishPacket means a throw
            // mid-build reports false.
            stream.newPacket(171);
            stream.bufferBits.putShort(menu.getItemIndexOrX(row));
            stream.finishPacket();
            return true;
        } catch (Throwable ignored) { return false; }
    }

    @Override
    public int targetServerX(int index) { return serverTile(index, true); }

    @Override
    public int targetServerZ(int index) { return serverTile(index, false); }

    // For characters, the tile of the current waypoint rather than the drawn position.
    private int serverTile(int index, boolean wantX) {
        // Objects and ground items have no waypoints, so they fall through to targetTile.
        // Characters use their current waypoint, which gives the tile they are heading to rather
        // than the one being drawn.
        try {
            int kind = PadTargets.kindOf(index);
            if (kind != PadTargets.KIND_PLAYER && kind != PadTargets.KIND_NPC) return targetTile(index, wantX);
            int id = PadTargets.idOf(index);
            ORSCharacter who = kind == PadTargets.KIND_NPC ? client.getNpc(id) : client.getPlayer(id);
            int size = client.getTileSize();
            // A missing character or a tile size of zero or less gives Integer.MIN_VALUE; this
            // also guards against dividing by zero below.
            if (who == null || size <= 0) return Integer.MIN_VALUE;
            int at = who.waypointIndexCurrent;
            int[] ways = wantX ? who.waypointsX : who.waypointsZ;
            // An out-of-range waypoint index falls back to the drawn tile instead of failing.
            if (at < 0 || at >= ways.length) return targetTile(index, wantX);
            // Converts a fine position to a tile. For example, with tile size 128 a waypoint of
            // 1344 gives (1344 - 64) / 128 = 10.
            return (ways[at] - 64) / size;
        } catch (Throwable ignored) { return Integer.MIN_VALUE; }
    }

    /**
     * Resolves the tile of any target kind from the client's current slots. Integer.MIN_VALUE
     * means the target cannot be placed.
     */
    private int targetTile(int index, boolean wantX) {
        try {
            int kind = PadTargets.kindOf(index);
            int id = PadTargets.idOf(index);
            // Object targets read the instance tile of their slot from the boundary table or the
            // scenery table, chosen by the id.
            if (kind == PadTargets.KIND_OBJECT) {
                int slot = PadTargets.slotOf(id);
                if (PadTargets.isBoundary(id)) {
                    return wantX ? client.getWallObjectInstanceX(slot) : client.getWallObjectInstanceZ(slot);
                }
                return wantX ? client.getGameObjectInstanceX(slot) : client.getGameObjectInstanceZ(slot);
            }
            if (kind == PadTargets.KIND_ITEM) {
                // The nearest ground item with this id.
                int best = Integer.MIN_VALUE;
                // Squared distances are kept in longs so large coordinate gaps cannot overflow.
                // The strict less-than keeps the first of two equally near items.
                long bestDistance = Long.MAX_VALUE;
                int px = client.getLocalPlayerX(), pz = client.getLocalPlayerZ();
                int n = client.getGroundItemCount();
                for (int i = 0; i < n; i++) {
                    if (client.getGroundItemID(i) != id) continue;
                    // For example, with the player at (100, 100), an item at (103, 100) scores 9
                    // and one at (101, 102) scores 5, so the second wins. targetX and targetZ each
                    // rescan the ground items, so they match only while the item list and player
                    // position stay unchanged between the two calls.
                    long dx = client.getGroundItemX(i) - px, dz = client.getGroundItemZ(i) - pz;
                    long d = dx * dx + dz * dz;
                    if (d < bestDistance) { bestDistance = d; best = wantX ? client.getGroundItemX(i) : client.getGroundItemZ(i); }
                }
                return best;
            }
            // Every kind other than 2 and 3 is treated as a character: kind 1 reads an npc slot,
            // and anything else a player slot.
            ORSCharacter who = kind == PadTargets.KIND_NPC ? client.getNpc(id) : client.getPlayer(id);
            if (who == null) return Integer.MIN_VALUE;
            int size = client.getTileSize();
            // Uses the drawn position with the same conversion as serverTile. For example, 704
            // with tile size 128 gives (704 - 64) / 128 = 5.
            return size <= 0 ? Integer.MIN_VALUE : ((wantX ? who.currentX : who.currentZ) - 64) / size;
        } catch (Throwable ignored) { return Integer.MIN_VALUE; }
    }

    @Override
    public boolean amountPromptOpen() {
        // Any input action other than ACT_0 counts as an open amount prompt.
        try { return client.inputX_Action != InputXAction.ACT_0; }
        catch (Throwable ignored) { return false; }
    }

    @Override
    public void cancelAmountPrompt() {
        // Clears both the pending action and the typed text, so a prompt opened later starts
        // empty.
        try { client.inputX_Action = InputXAction.ACT_0; client.inputTextCurrent = ""; }
        catch (Throwable ignored) { }
    }

    @Override public int prayerCount() {
        try { return client.padPrayerCount(); } catch (Throwable ignored) { return 0; }
    }

    @Override public String prayerName(int index) {
        try { return client.padPrayerName(index); } catch (Throwable ignored) { return null; }
    }

    @Override public boolean prayerOn(int index) {
        try { return client.padPrayerOn(index); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean prayerReady(int index) {
        try { return client.padPrayerReady(index); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean prayerLevelOk(int index) {
        try { return client.padPrayerLevelOk(index); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean togglePrayer(int index) {
        try { return client.padTogglePrayer(index); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean spellIsTeleport(int index) {
        try { return client.padSpellIsTeleport(index); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean spellHasRunes(int index) {
        try { return client.padSpellHasRunes(index); } catch (Throwable ignored) { return false; }
    }

    @Override public int spellCount() {
        try { return client.padSpellCount(); } catch (Throwable ignored) { return 0; }
    }
    @Override public String spellName(int index) {
        try { return client.padSpellName(index); } catch (Throwable ignored) { return "?"; }
    }
    @Override public boolean spellReady(int index) {
        try { return client.padSpellReady(index); } catch (Throwable ignored) { return false; }
    }

    @Override public int magicLevel() {
        try { return client.getPlayerStatCurrent(6); } catch (Throwable ignored) { return 0; }
    }

    @Override public int bagCount(int itemId) {
        try { return client.padBagCount(itemId); } catch (Throwable ignored) { return 0; }
    }

    @Override public boolean selectSpell(int index) {
        try { return client.padSelectSpell(index); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean targetAlive(int kind, int serverIndex) {
        try { return client.padTargetAlive(kind, serverIndex); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean castAt(int spellIndex, int kind, int serverIndex) {
        try { return client.padCastAt(spellIndex, kind, serverIndex); } catch (Throwable ignored) { return false; }
    }

    // Here kind is KeyTarget.PLAYER for a player slot or KeyTarget.NPC for an npc slot.
    @Override
    public int serverIndexOfSlot(int kind, int slot) {
        // Negative slots give -1 before the client is touched; -1 is also the answer for unknown
        // kinds and empty slots.
        if (slot < 0) return -1;
        try {
            if (kind == KeyTarget.PLAYER) { ORSCharacter who = client.getPlayer(slot); return who != null ? who.serverIndex : -1; }
            if (kind == KeyTarget.NPC) { ORSCharacter who = client.getNpc(slot); return who != null ? who.serverIndex : -1; }
            return -1;
        } catch (Throwable ignored) { return -1; }
    }

    @Override public boolean itemCommand(int slot, String command) {
        try { return client.padItemCommand(slot, command); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean equipItem(int slot) {
        try { return client.padEquipItem(slot); } catch (Throwable ignored) { return false; }
    }

    @Override public String nameOfServerIndex(int kind, int serverIndex) {
        try { String name = client.padTargetName(kind, serverIndex); return name != null ? name : ""; }
        catch (Throwable ignored) { return ""; }
    }

    @Override public void questSay(String message) {
        try { client.padQuest(message); } catch (Throwable ignored) { }
    }

    @Override public void say(String message) {
        try { client.padSay(message); } catch (Throwable ignored) { }
    }

    @Override public int combatStyle() {
        try { return client.padCombatStyle(); } catch (Throwable ignored) { return 0; }
    }

    @Override public void setCombatStyle(int style) {
        try { client.padSetCombatStyle(style); } catch (Throwable ignored) { }
    }

    @Override public boolean dialogueOpen() {
        try { return client.padDialogueOpen(); } catch (Throwable ignored) { return false; }
    }

    @Override public int dialogueCount() {
        try { return client.padDialogueCount(); } catch (Throwable ignored) { return 0; }
    }

    @Override public String dialogueOption(int index) {
        try { return client.padDialogueOption(index); } catch (Throwable ignored) { return ""; }
    }

    @Override public void dialogueChoose(int index) {
        try { client.padDialogueChoose(index); } catch (Throwable ignored) { }
    }

    @Override public boolean shopOpen() {
        try { return client.padShopOpen(); } catch (Throwable ignored) { return false; }
    }

    @Override public int shopSlots() { return client.padShopSlots(); }

    @Override public boolean shopSlotUsed(int slot) {
        try { return client.padShopSlotUsed(slot); } catch (Throwable ignored) { return false; }
    }

    @Override public void shopSelect(int slot) { client.padShopSelect(slot); }
    @Override public void shopBuy(int howMany) { client.padShopBuy(howMany); }
    @Override public void shopSell(int howMany) { client.padShopSell(howMany); }

    @Override public int shopSlotX(int slot) { return client.padShopSlotX(slot); }
    @Override public int shopSlotY(int slot) { return client.padShopSlotY(slot); }
    @Override public int shopSlotStock(int slot) {
        try { return client.padShopSlotStock(slot); } catch (Throwable ignored) { return 0; }
    }
    @Override public int shopSlotOwned(int slot) {
        try { return client.padShopSlotOwned(slot); } catch (Throwable ignored) { return 0; }
    }

    @Override public boolean tradeOpen() {
        try { return client.padTradeOpen(); } catch (Throwable ignored) { return false; }
    }
    @Override public int tradeOfferCount() { return client.padTradeOfferCount(); }
    @Override public void tradeOffer(int slot) { client.padTradeOffer(slot); }
    @Override public void tradeRemove(int slot) { client.padTradeRemove(slot); }

    @Override public boolean duelOpen() {
        try { return client.padDuelOpen(); } catch (Throwable ignored) { return false; }
    }
    @Override public int duelOfferCount() { return client.padDuelOfferCount(); }
    @Override public void duelStake(int slot) { client.padDuelStake(slot); }
    @Override public void duelRemove(int slot) { client.padDuelRemove(slot); }

    @Override public int offerSlotX(int slot, boolean mine) { return client.padOfferSlotX(slot, mine); }
    @Override public int offerSlotY(int slot, boolean mine) { return client.padOfferSlotY(slot, mine); }

    @Override public boolean bankOpen() {
        try { return client.isShowDialogBank(); } catch (Throwable ignored) { return false; }
    }

    @Override public int bankItemCount() {
        try { return client.getBank().padBankItemCount(); } catch (Throwable ignored) { return 0; }
    }

    @Override public int bankItemAmount(int slot) {
        try { return client.getBank().padBankItemAmount(slot); } catch (Throwable ignored) { return 0; }
    }

    @Override
    public boolean selectBankSlot(int slot) {
        try { return client.getBank().padSelectBankSlot(slot); }
        catch (Throwable ignored) { return false; }
    }

    @Override
    public void selectBankInventorySlot(int slot) {
        try { client.getBank().selectedInventorySlot = slot; } catch (Throwable ignored) { }
    }

    // Withdraws from the selected bank slot.
    @Override
    public void bankWithdraw(int amount) {
        try { client.getBank().sendWithdraw(amount); } catch (Throwable ignored) { }
    }

    // Deposits from the selected inventory slot.
    @Override
    public void bankDeposit(int amount) {
        try { client.getBank().sendDeposit(amount); } catch (Throwable ignored) { }
    }

    @Override
    public boolean bankCustom() {
        try { return client.getBank().padCustom(); } catch (Throwable ignored) { return false; }
    }

    @Override public int bankColumns() {
        // When the bank cannot be read, the grid getters return fixed default sizes (8 by 6 for
        // the bank, 10 by 3 for the inventory, 4 equipment columns) instead of 0, so layout code
        // still has a grid to work with.
        try { return client.getBank().padBankColumns(); } catch (Throwable ignored) { return 8; }
    }

    @Override public int bankRows() {
        try { return client.getBank().padBankRows(); } catch (Throwable ignored) { return 6; }
    }

    @Override public int bankInventoryColumns() {
        try { return client.getBank().padInventoryColumns(); } catch (Throwable ignored) { return 10; }
    }

    @Override public int bankInventoryRows() {
        try { return client.getBank().padInventoryRows(); } catch (Throwable ignored) { return 3; }
    }

    @Override
    public void bankShowSlot(int slot) {
        try { client.getBank().padShowBankSlot(slot); } catch (Throwable ignored) { }
    }

    @Override
    public int bankSlotX(int slot) {
        try { return client.getBank().padBankSlotX(slot); }
        catch (Throwable ignored) { return -1; }
    }

    @Override
    public int bankSlotY(int slot) {
        try { return client.getBank().padBankSlotY(slot); }
        catch (Throwable ignored) { return -1; }
    }

    @Override
    public int bankInventorySlotX(int slot) {
        try { return client.getBank().padInventorySlotX(slot); }
        catch (Throwable ignored) { return -1; }
    }

    @Override
    public int bankInventorySlotY(int slot) {
        try { return client.getBank().padInventorySlotY(slot); }
        catch (Throwable ignored) { return -1; }
    }

    @Override
    public boolean bankEquipmentMode() {
        try { return client.getBank().padEquipmentMode(); } catch (Throwable ignored) { return false; }
    }

    @Override
    public boolean bankSetEquipmentMode(boolean want) {
        try { return client.getBank().padSetEquipmentMode(want); } catch (Throwable ignored) { return false; }
    }

    @Override
    public boolean bankEquipmentTab() {
        try { return Config.S_WANT_EQUIPMENT_TAB; } catch (Throwable ignored) { return false; }
    }

    @Override
    public int bankEquipSlots() {
        try { return client.getBank().padEquipSlotCount(); } catch (Throwable ignored) { return 0; }
    }

    @Override public int bankEquipColumns() {
        try { return client.getBank().padEquipColumns(); } catch (Throwable ignored) { return 4; }
    }

    @Override public boolean bankEquipOccupied(int view) {
        try { return client.getBank().padEquipOccupied(view); } catch (Throwable ignored) { return false; }
    }

    @Override public String bankEquipName(int view) {
        try { String name = client.getBank().padEquipName(view); return name != null ? name : ""; }
        catch (Throwable ignored) { return ""; }
    }

    @Override public int bankEquipSlotX(int view) {
        try { return client.getBank().padEquipSlotX(view); } catch (Throwable ignored) { return -1; }
    }

    @Override public int bankEquipSlotY(int view) {
        try { return client.getBank().padEquipSlotY(view); } catch (Throwable ignored) { return -1; }
    }

    @Override public boolean bankSlotWieldable(int slot) {
        try { return client.getBank().padBankSlotWieldable(slot); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean bankEquipFrom(int slot) {
        try { return client.getBank().padEquipFromBank(slot); } catch (Throwable ignored) { return false; }
    }

    @Override public boolean bankUnequip(int view) {
        try { return client.getBank().padUnequipToBank(view); } catch (Throwable ignored) { return false; }
    }

    @Override
    public void bankDepositAll() {
        try { client.getBank().padDepositAll(); } catch (Throwable ignored) { }
    }

    @Override
    public boolean bankSortConfirming() { return BankSortConfirm.isOpen(); }

    @Override
    public void bankSortAsk() { BankSortConfirm.open(System.currentTimeMillis()); }

    @Override
    public void bankSortAnswer(boolean sort) {
        // The confirmation is always closed first. The sort command is sent only on a yes answer,
        // and it goes through sendCommand.
        BankSortConfirm.close();
        if (sort) sendCommand("sortbank");
    }

    @Override
    public void bankFocusName(String name, int font, boolean pressed) {
        BankPadName.publish(name, font, pressed, System.currentTimeMillis());
    }

    @Override
    public void sendCommand(String command) {
        // Null or empty commands are dropped without reaching the client.
        if (command == null || command.length() == 0) return;
        try { client.sendCommandString(command); } catch (Throwable ignored) { }
    }

    /**
     * Null stands for an unreadable bank, and every caller below checks for it before use.
     */
    private CustomBankInterface customBank() {
        try { return client.getBank(); } catch (Throwable ignored) { return null; }
    }

    @Override
    public boolean bankNoteMode() {
        try {
            CustomBankInterface b = customBank();
            return b != null && b.padNoteMode();
        } catch (Throwable ignored) { return false; }
    }

    @Override
    public boolean bankSetNoteMode(boolean want) {
        try {
            CustomBankInterface b = customBank();
            return b != null && b.padSetNoteMode(want);
        } catch (Throwable ignored) { return false; }
    }

    @Override
    public boolean bankNotesAllowed() {
        try { return Config.S_WANT_BANK_NOTES; } catch (Throwable ignored) { return false; }
    }

    @Override
    public String bankNoteWord() {
        try { return Config.S_WANT_CERT_AS_NOTES ? "Note" : "Certificate"; }
        catch (Throwable ignored) { return "Note"; }
    }

    @Override
    public boolean bankPresets() {
        try { return Config.S_WANT_BANK_PRESETS; } catch (Throwable ignored) { return false; }
    }

    @Override
    public void bankLoadPreset(int preset) {
        try { CustomBankInterface b = customBank(); if (b != null) b.padLoadPreset(preset); }
        catch (Throwable ignored) { }
    }

    /**
     * Returns null on every bad input: no bank, no preset array, preset index out of range, empty
     * preset, missing item array, or place out of range. A non-null array can still hold a null
     * item at that place.
     */
    private Item presetItem(int preset, boolean worn, int place) {
        CustomBankInterface b = customBank();
        if (b == null || b.presets == null || preset < 0 || preset >= b.presets.length) return null;
        if (b.presets[preset] == null) return null;
        Item[] items = worn ? b.presets[preset].equipment : b.presets[preset].inventory;
        if (items == null || place < 0 || place >= items.length) return null;
        return items[place];
    }

    @Override
    public int bankPresetSlots(boolean worn) {
        // Slot counts come from Config rather than from a saved preset. presetItem still checks
        // each place against the stored array, so a shorter preset just yields empty places.
        try { return worn ? Config.S_PLAYER_SLOT_COUNT : Config.S_PLAYER_INVENTORY_SLOTS; }
        catch (Throwable ignored) { return 0; }
    }

    @Override
    public int bankPresetItem(int preset, boolean worn, int place) {
        try { Item item = presetItem(preset, worn, place); return item == null ? -1 : item.getCatalogID(); }
        catch (Throwable ignored) { return -1; }
    }

    @Override
    public int bankPresetAmount(int preset, boolean worn, int place) {
        // An item whose definition is missing counts as empty, giving 0, just as a missing item
        // does.
        try { Item item = presetItem(preset, worn, place); return (item == null || item.getItemDef() == null) ? 0 : item.getAmount(); }
        catch (Throwable ignored) { return 0; }
    }

    @Override
    public boolean bankPresetNoted(int preset, boolean worn, int place) {
        try { Item item = presetItem(preset, worn, place); return item != null && item.getItemDef() != null && item.getNoted(); }
        catch (Throwable ignored) { return false; }
    }

    // Noted items are drawn as a note with the item inset, or as a plain certificate.
    @Override
    public void drawItemIcon(int catalogueId, boolean noted, int x, int y, int w, int h) {
        try {
            ItemDef def = EntityHandler.getItemDef(catalogueId);
            if (def == null) return;
            MudClientGraphics g = client.getSurface();
            // Plain items are drawn once, filling the whole box with the item's own masks.
            if (!noted) {
                g.drawSpriteClipping(client.spriteSelect(def), x, y, w, h, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 0);
                return;
            }
            // In note mode the note sprite fills the box and the item is drawn inset over it. In
            // certificate mode only the certificate sprite is drawn and the item itself is not
            // shown.
            if (Config.S_WANT_CERT_AS_NOTES) {
                ItemDef note = EntityHandler.noteDef;
                g.drawSpriteClipping(client.spriteSelect(note), x, y, w, h, note.getPictureMask(), 0, note.getBlueMask(), false, 0, 1);
                // The inset scales with the box. For a 48 by 32 box the item sits at x + 6, y + 6
                // with size 33 by 23; for 96 by 64 it sits at x + 12, y + 12 with size 66 by 46.
                g.drawSpriteClipping(client.spriteSelect(def), x + (w * 6) / 48, y + (h * 6) / 32, (w * 33) / 48, (h * 23) / 32, def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
            } else {
                ItemDef cert = EntityHandler.certificateDef;
                g.drawSpriteClipping(client.spriteSelect(cert), x, y, w, h, cert.getPictureMask(), 0, cert.getBlueMask(), false, 0, 1);
            }
        } catch (Throwable ignored) { }
    }

    @Override
    public void bankClose() {
        try { CustomBankInterface b = customBank(); if (b != null) b.padClose(); }
        catch (Throwable ignored) { }
    }

    @Override
    public void bankSavePreset(int preset) {
        try { CustomBankInterface b = customBank(); if (b != null) b.padSavePreset(preset); }
        catch (Throwable ignored) { }
    }

    @Override
    public int bankItemId(int slot) {
        try { return client.getBank().padBankItemId(slot); } catch (Throwable ignored) { return -1; }
    }

    @Override
    public boolean itemStackable(int catalogueId) {
        if (catalogueId < 0) return false;
        try { ItemDef def = EntityHandler.getItemDef(catalogueId); return def != null && def.isStackable(); }
        catch (Throwable ignored) { return false; }
    }

    @Override
    public int carriedCountOf(int catalogueId) {
        if (catalogueId < 0) return 0;
        try { return client.getInventoryCount(catalogueId); } catch (Throwable ignored) { return 0; }
    }

    // Ground items on the player's tile: with n < 0 the count, otherwise the slot of the n-th, or -1.
    private int pileSlot(int n) {
        // Only items whose tile equals the player's tile count; both the count and the n-th lookup
        // walk slots in the same order, so n matches the order of pileId.
        int px = client.padPlayerX(), pz = client.padPlayerZ();
        int seen = 0;
        int count = client.getGroundItemCount();
        for (int i = 0; i < count; i++) {
            if (client.getGroundItemX(i) != px || client.getGroundItemZ(i) != pz) continue;
            if (n < 0) { seen++; continue; }
            // For example, with matching items in slots 2, 5 and 7: n = -1 gives 3, n = 1 returns
            // slot 5, and n = 3 runs past the end and gives -1.
            if (seen++ == n) return i;
        }
        return n < 0 ? seen : -1;
    }

    @Override
    public int pileCount() {
        try { return pileSlot(-1); } catch (Throwable ignored) { return 0; }
    }

    @Override
    public int pileId(int n) {
        try {
            int slot = pileSlot(n);
            return slot < 0 ? -1 : client.getGroundItemID(slot);
        } catch (Throwable ignored) { return -1; }
    }

    @Override
    public void walkTo(int destX, int destZ) {
        client.padWalkTo(destX, destZ);
    }

    @Override
    public boolean canStep(int dx, int dz) {
        // Steps are tested from the player's current tile against the client's world collision
        // data.
        return PadCollision.canStep(client.getWorld(), client.padPlayerX(), client.padPlayerZ(), dx, dz);
    }

    @Override
    public int clearRun(int dx, int dz, int max) {
        return PadCollision.clearRun(client.getWorld(), client.padPlayerX(), client.padPlayerZ(), dx, dz, max);
    }

    @Override
    public int pathTiles(int destX, int destZ) {
        // Fills the shared scratch arrays, so any later routeCornersFrom call overwrites the tiles
        // this call produced.
        return PadCollision.pathTiles(client.getWorld(), client.padPlayerX(), client.padPlayerZ(),
                destX, destZ, pathScratchX, pathScratchZ);
    }

    @Override
    public void walkFrom(int startX, int startZ, int destX, int destZ) {
        client.padWalkFrom(startX, startZ, destX, destZ);
    }

    @Override
    public int[] routeCorners(int destX, int destZ) {
        return routeCornersFrom(client.padPlayerX(), client.padPlayerZ(), destX, destZ);
    }

    /** Route corners as x, z pairs, in reverse of the order the scratch arrays hold them; null if none. */
    @Override
    public int[] routeCornersFrom(int startX, int startZ, int destX, int destZ) {
        int count = PadCollision.routeCorners(client.getWorld(), startX, startZ, destX, destZ,
                pathScratchX, pathScratchZ);
        if (count <= 0) return null;
        // Each corner takes two ints, so count corners need count * 2 slots in a fresh array that
        // callers may keep.
        int[] corners = new int[count * 2];
        for (int i = 0; i < count; i++) {
            // Reads the scratch arrays from the back. For example, with count 3 and scratch
            // entries 0, 1, 2, the result is x2, z2, x1, z1, x0, z0.
            corners[i * 2] = pathScratchX[count - 1 - i];
            corners[i * 2 + 1] = pathScratchZ[count - 1 - i];
        }
        return corners;
    }

    @Override
    public void camera(boolean left, boolean right, boolean up, boolean down) {
        // Sets the client's camera key flags directly. They stay held until the next call, so
        // passing all false is what releases them.
        client.keyLeft = left;
        client.keyRight = right;
        client.keyUp = up;
        client.keyDown = down;
    }
}
