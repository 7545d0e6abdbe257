/*
 * Declares what the pad code may ask of the game and what it may tell the game to do. This covers
 * queries about the player, targets, bank, inventory, trade, shops and other panels, plus actions
 * such as walking, casting and clicking menu rows. Methods without a body must be written by every
 * implementation. Default methods give neutral answers (0, false, null, an empty array, or nothing
 * done), so an implementation can leave a feature out. Some defaults lean on others: walkFrom
 * calls walkTo, the server-coordinate getters call the plain target getters, and the gfx rows go
 * to static GfxTab methods.
 */
package orsc.pad;

import orsc.extras.GfxTab;

/**
 * Everything the pad needs to know about, and to do to, the game.
 */
public interface PadWorld {

    // ---- the player -----------------------------------------------------------

    public boolean inGame();

    /**
     * Every method here without a body is implicitly public and abstract, so each PadWorld must
     * supply it; only the default methods may be left out.
     */
    public int localPlayerId();

    public int playerX();

    public int playerZ();

    public int playerHits();

    public int playerMaxHits();

    /**
     * Unless overridden, reports 0 for every server index, which a caller cannot tell apart from a
     * real level of 0.
     */
    public default int combatLevel(int serverIndex) {
        return 0;
    }

    /**
     * Unless overridden, no npc is ever reported as a summon.
     */
    public default boolean isSummon(int npc) {
        return false;
    }

    /**
     * Unless overridden, always null, so callers must cope with a missing tag before using the
     * string.
     */
    public default String clanTag(int player) {
        return null;
    }

    public boolean inCombat();

    /** How many piles of items are on the ground near you. */
    public int pileCount();

    public int pileId(int index);

    // ---- walking --------------------------------------------------------------

    public void walkTo(int x, int z);

    public boolean canStep(int x, int z);

    /** Corner waypoints of a walk to a destination, or null when there are none to give. */
    public default int[] routeCorners(int destX, int destZ) {
        return null;
    }

    /** Walk from an explicit start; unless overridden this just walks to the destination. */
    public default void walkFrom(int startX, int startZ, int destX, int destZ) {
        // The default ignores startX and startZ entirely, so the walk begins wherever walkTo
        // begins; for example walkFrom(10, 10, 40, 12) becomes walkTo(40, 12).
        walkTo(destX, destZ);
    }

    /** Corner waypoints a walk from an explicit start to a destination would use, or null. */
    public default int[] routeCornersFrom(int startX, int startZ, int destX, int destZ) {
        return null;
    }

    // ---- the tab you are showing, and opening one ---------------------------------

    public int uiTab();

    public void setUiTab(int tab);

    public void collectObjects();

    // ---- targets --------------------------------------------------------------

    public int targetX(int index);

    public int targetZ(int index);

    /** Server coordinate of a target; unless overridden, the same as {@link #targetX}. */
    public default int targetServerX(int index) {
        return targetX(index);
    }

    /** Server coordinate of a target; unless overridden, the same as {@link #targetZ}. */
    public default int targetServerZ(int index) {
        return targetZ(index);
    }

    public boolean targetAlive(int kind, int serverIndex);

    public String targetCommand(int index, int which);

    public String targetLabel(int kind, int id);

    /**
     * Unless overridden, reports false for every row.
     */
    public default boolean attackInPlace(int row) {
        return false;
    }

    // ---- magic ----------------------------------------------------------------

    public default int magicLevel() {
        return 0;
    }

    /** How many of an item you are carrying. */
    public default int bagCount(int itemId) {
        return 0;
    }

    public boolean spellHasRunes(int row);

    public boolean spellIsTeleport(int row);

    public String armedSpell();

    public boolean selectSpell(int row);

    public void clearSpell();

    public boolean castAt(int spell, int targetIndex, int targetType);

    // ---- bank -----------------------------------------------------------------

    public boolean bankCustom();

    public boolean bankOpen();

    public int bankSlotX(int slot);

    public int bankSlotY(int slot);

    public int bankItemCount();

    public int bankRows();

    public int bankColumns();

    public int bankItemId(int slot);

    public int bankItemAmount(int slot);

    public void drawItemIcon(int itemId, boolean stackable, int x, int y, int w, int h);

    public int carriedId(int slot);

    public int carriedCount();

    public int carriedCountOf(int itemId);

    public int bankInventoryColumns();

    public int bankInventoryRows();

    public int bankInventorySlotX(int slot);

    public int bankInventorySlotY(int slot);

    public int bankEquipSlotX(int slot);

    public int bankEquipSlotY(int slot);

    public int bankEquipColumns();

    public int bankEquipSlots();

    public boolean bankEquipOccupied(int slot);

    public String bankEquipName(int slot);

    public boolean bankEquipFrom(int slot);

    public boolean bankUnequip(int slot);

    public boolean bankEquipmentMode();

    public boolean bankEquipmentTab();

    public boolean bankSetEquipmentMode(boolean on);

    public boolean bankSlotWieldable(int slot);

    public void bankDeposit(int slot);

    public void bankDepositAll();

    public void bankWithdraw(int slot);

    public void bankShowSlot(int slot);

    public void bankFocusName(String name, int start, boolean forward);

    public void selectBankInventorySlot(int slot);

    public boolean bankPresets();

    public int bankPresetSlots(boolean equipment);

    public int bankPresetItem(int preset, boolean equipment, int slot);

    public int bankPresetAmount(int preset, boolean equipment, int slot);

    public boolean bankPresetNoted(int preset, boolean equipment, int slot);

    public void bankLoadPreset(int preset);

    public void bankSavePreset(int preset);

    public void bankSortAsk();

    public void bankSortAnswer(boolean yes);

    public boolean bankSortConfirming();

    // ---- quests ---------------------------------------------------------------

    public default int[] questIds() {
        // A fresh empty array rather than null, so callers can loop over the ids without a null
        // check; with the default there is no quest id to open.
        return new int[0];
    }

    /**
     * Unless overridden this does nothing, which matches questGuideOpen defaulting to false:
     * nothing was opened.
     */
    public default void openQuestGuide(int questId) {}

    public default boolean questGuideOpen() {
        return false;
    }

    /**
     * No-op by default, as is toggleQuestTrack below.
     */
    public default void closeQuestGuide() {}

    public default void toggleQuestTrack() {}

    public void questSay(String line);

    // ---- bank notes -----------------------------------------------------------

    public boolean bankNotesAllowed();

    public boolean bankNoteMode();

    public boolean bankSetNoteMode(boolean on);

    public String bankNoteWord();

    // ---- settings -------------------------------------------------------------

    public int settingsRowCount();

    public int settingsRowId(int row);

    public String settingsRowLabel(int row);

    public void settingsSelect(int row);

    public void settingsActivate(int row);

    public void setSettingTab(int tab);

    public void settingsScale(boolean increase);

    public int settingTab();

    public int combatStyle();

    public void setCombatStyle(int style);

    // ---- prayers --------------------------------------------------------------

    public int prayerCount();

    public String prayerName(int row);

    public boolean prayerOn(int row);

    public boolean prayerReady(int row);

    public boolean prayerLevelOk(int row);

    public boolean togglePrayer(int row);

    // ---- gfx tab, backed by GfxTab unless overridden --------------------------

    public default int gfxRowCount() {
        // The gfx rows delegate to static GfxTab methods, so every implementation keeping these
        // defaults sees the same rows; count, label, actionable flag and activation stay
        // consistent only while all four are left alone or overridden together.
        return GfxTab.rowCount();
    }

    public default String gfxRowLabel(int row) {
        return GfxTab.rowLabel(row);
    }

    public default boolean gfxRowActionable(int row) {
        return GfxTab.rowActionable(row);
    }

    public default void gfxRowActivate(int row) {
        // Activation goes straight to GfxTab.activate, so overriding only the count or label
        // methods would leave this acting on GfxTab's rows.
        GfxTab.activate(row);
    }

    // ---- bot tab --------------------------------------------------------------

    public int botRowCount();

    public String botRowLabel(int row);

    public boolean botRowActionable(int row);

    public void botRowActivate(int row);

    // ---- spells ---------------------------------------------------------------

    public int spellCount();

    public String spellName(int row);

    public boolean spellReady(int row);

    public int pathTiles(int destX, int destZ);

    /** How many steps of (dx, dz) in a row are clear from the player's tile, 0 up to max. */
    public int clearRun(int dx, int dz, int max);

    public int statsSubTab();

    public String nameOfServerIndex(int serverIndex, int type);

    public int serverIndexOfSlot(int slot, int type);

    public int inventoryTab();

    public void setInventoryTab(int tab);

    public void setStatsSubTab(int subTab);

    // ---- skills ---------------------------------------------------------------

    public int skillCount();

    public int skillColumnSplit();

    public void openSkillGuide(int skill);

    public void closeSkillGuide();

    public boolean skillGuideOpen();

    public int skillGuideTab();

    public void setSkillGuideTab(int tab);

    public int skillGuideTabCount();

    public void scrollSkillGuide(int amount);

    public int worldX();

    public int worldZ();

    // ---- game geometry --------------------------------------------------------

    public int gameWidth();

    public int gameHeight();

    public int inventorySlots();

    public int inventorySlotX(int slot);

    public int inventorySlotY(int slot);

    public int inventoryUsed();

    // ---- items ----------------------------------------------------------------

    public String itemName(int itemId);

    public boolean itemStackable(int itemId);

    public boolean itemWieldable(int itemId);

    public boolean itemEdible(int itemId);

    public boolean itemCommand(int slot, String command);

    public boolean selectBankSlot(int slot);

    public boolean modalOpen();

    public void dismissModal();

    public boolean amountPromptOpen();

    public void cancelAmountPrompt();

    public void bankClose();

    // ---- equipment ------------------------------------------------------------

    public boolean equipItem(int slot);

    public int equipSlots();

    public int equipSlotX(int slot);

    public int equipSlotY(int slot);

    public boolean equipOccupied(int slot);

    public int wornCount();

    public String wornName(int index);

    // ---- combat ---------------------------------------------------------------

    public int opponentNpc();

    public int opponentPlayer();

    // ---- chat, dialogue and menus ---------------------------------------------

    public void say(String line);

    public void sendCommand(String command);

    public boolean dialogueOpen();

    public int dialogueCount();

    public String dialogueOption(int index);

    public void dialogueChoose(int index);

    public int menuCount();

    public String menuLabel(int index);

    public void menuClick(int index);

    public String menuGate();

    // ---- trade ----------------------------------------------------------------

    public boolean tradeOpen();

    public boolean tradeConfirmOpen();

    public void tradeOffer(int slot);

    public void tradeRemove(int slot);

    public int tradeOfferCount();

    public void tradeAccept();

    public boolean tradeAccepted();

    public void tradeDecline();

    public int offerSlotX(int slot, boolean mine);

    public int offerSlotY(int slot, boolean mine);

    // ---- duels ----------------------------------------------------------------

    public boolean duelOpen();

    public boolean duelConfirmOpen();

    public void duelStake(int slot);

    public void duelRemove(int slot);

    public int duelOfferCount();

    public boolean duelRule(int rule);

    public void duelToggleRule(int rule);

    public void duelAccept();

    public boolean duelAccepted();

    public void duelDecline();

    // ---- shops ----------------------------------------------------------------

    public boolean shopOpen();

    public int shopSlots();

    public int shopSlotX(int slot);

    public int shopSlotY(int slot);

    public boolean shopSlotUsed(int slot);

    public int shopSlotStock(int slot);

    public int shopSlotOwned(int slot);

    public void shopSelect(int slot);

    public void shopBuy(int amount);

    public void shopSell(int amount);

    // ---- social ---------------------------------------------------------------

    public int socialRowCount();

    public int socialRowY(int row);

    public void socialActivate(int row);

    // ---- camera ---------------------------------------------------------------

    public void camera(boolean left, boolean right, boolean up, boolean down);

    public boolean cameraAuto();

    public int cameraRotation();

}
