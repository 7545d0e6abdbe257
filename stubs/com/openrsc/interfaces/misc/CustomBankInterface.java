/* Stand-in for the host client: CustomBankInterface is the client's own class, not part of this layer. */
package com.openrsc.interfaces.misc;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.ItemDef;
import com.openrsc.client.entityhandling.instances.Item;

import orsc.Config;
import orsc.mudclient;

import java.util.ArrayList;

/**
 * The bank window: the banked items, the selected slots, presets and the equipment and note
 * modes. Layout: an 8 by 6 bank grid (49 by 34 cells) above a 10 by 3 carried grid (48 by 34),
 * or a 5-wide worn grid in equipment mode. Transactions print one "> bank ..." line each.
 */
public class CustomBankInterface {
	private static final int BANK_X = 16, BANK_Y = 28, BANK_W = 49, BANK_COLS = 8, BANK_ROWS = 6;
	private static final int INV_X = 16, INV_Y = 238, INV_W = 48, INV_COLS = 10, INV_ROWS = 3;
	private static final int CELL_H = 34, EQUIP_COLS = 5;

	private final mudclient mc;
	/** Each {id, amount}, in slot order. */
	private final ArrayList<int[]> items = new ArrayList<>();
	private int selectedBankSlot = -1;
	public int selectedInventorySlot = -1;
	private int scrollRow;
	private boolean equipmentMode;
	private boolean noteMode;
	/** Stand-in: whether the window is open; padClose shuts it. */
	public boolean visible;
	public Preset[] presets = {new Preset(), new Preset()};

	/** A saved loadout; null places are empty. */
	public static class Preset {
		public Item[] inventory = new Item[Config.S_PLAYER_INVENTORY_SLOTS];
		public Item[] equipment = new Item[Config.S_PLAYER_SLOT_COUNT];
	}

	public CustomBankInterface(mudclient mc) {
		this.mc = mc;
	}

	/** Stand-in: banks amount more of the item, in its slot or a new last one. */
	public void add(int id, int amount) {
		for (int[] it : items) {
			if (it[0] == id) {
				it[1] += amount;
				return;
			}
		}
		items.add(new int[] {id, amount});
	}

	public int padBankItemCount() { return items.size(); }

	public int padBankItemId(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot)[0] : -1; }

	public int padBankItemAmount(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot)[1] : 0; }

	/** Selects a bank slot; false for an empty one. */
	public boolean padSelectBankSlot(int slot) {
		if (slot < 0 || slot >= items.size()) return false;
		selectedBankSlot = slot;
		return true;
	}

	/** Withdraws from the selected bank slot. */
	public void sendWithdraw(int amount) {
		System.out.println("> bank withdraw " + padBankItemId(selectedBankSlot) + " x" + amount
			+ (noteMode ? " as note" : ""));
	}

	/** Deposits from the selected carried slot. */
	public void sendDeposit(int amount) {
		System.out.println("> bank deposit " + carriedId(selectedInventorySlot) + " x" + amount);
	}

	public void padDepositAll() {
		System.out.println("> bank deposit all");
	}

	public boolean padCustom() { return true; }

	public int padBankColumns() { return BANK_COLS; }

	public int padBankRows() { return BANK_ROWS; }

	public int padInventoryColumns() { return INV_COLS; }

	public int padInventoryRows() { return INV_ROWS; }

	/** Scrolls the bank grid just enough to show the slot. */
	public void padShowBankSlot(int slot) {
		int row = slot / BANK_COLS;
		if (row < scrollRow) scrollRow = row;
		else if (row >= scrollRow + BANK_ROWS) scrollRow = row - BANK_ROWS + 1;
	}

	/** Top-left of a bank cell, after scrolling. */
	public int padBankSlotX(int slot) { return BANK_X + slot % BANK_COLS * BANK_W; }

	public int padBankSlotY(int slot) { return BANK_Y + (slot / BANK_COLS - scrollRow) * CELL_H; }

	/** Top-left of a carried cell. */
	public int padInventorySlotX(int slot) { return INV_X + slot % INV_COLS * INV_W; }

	public int padInventorySlotY(int slot) { return INV_Y + slot / INV_COLS * CELL_H; }

	public boolean padEquipmentMode() { return equipmentMode; }

	/** Returns the mode now in force. */
	public boolean padSetEquipmentMode(boolean want) {
		equipmentMode = want && Config.S_WANT_EQUIPMENT_TAB;
		return equipmentMode;
	}

	public int padEquipSlotCount() { return Config.S_PLAYER_SLOT_COUNT; }

	public int padEquipColumns() { return EQUIP_COLS; }

	public boolean padEquipOccupied(int view) { return worn(view) != null; }

	public String padEquipName(int view) {
		ItemDef def = worn(view);
		return def == null ? "" : def.getName();
	}

	/** Top-left of a worn cell. */
	public int padEquipSlotX(int view) { return INV_X + view % EQUIP_COLS * INV_W; }

	public int padEquipSlotY(int view) { return INV_Y + view / EQUIP_COLS * CELL_H; }

	public boolean padBankSlotWieldable(int slot) {
		ItemDef def = EntityHandler.getItemDef(padBankItemId(slot));
		return def != null && def.isWieldable();
	}

	public boolean padEquipFromBank(int slot) {
		if (!padBankSlotWieldable(slot)) return false;
		System.out.println("> bank equip " + padBankItemId(slot));
		return true;
	}

	public boolean padUnequipToBank(int view) {
		ItemDef def = worn(view);
		if (def == null) return false;
		System.out.println("> bank unequip " + view + " " + def.id);
		return true;
	}

	public boolean padNoteMode() { return noteMode; }

	/** Returns the mode now in force. */
	public boolean padSetNoteMode(boolean want) {
		noteMode = want && Config.S_WANT_BANK_NOTES;
		return noteMode;
	}

	public void padLoadPreset(int preset) {
		System.out.println("> bank preset load " + preset);
	}

	/** Keeps what is carried and worn now as the preset. */
	public void padSavePreset(int preset) {
		System.out.println("> bank preset save " + preset);
		if (preset < 0 || preset >= presets.length) return;
		Preset p = new Preset();
		for (int i = 0; i < mc.getInventoryItemCount() && i < p.inventory.length; i++) {
			int id = mc.getInventoryItemID(i);
			ItemDef def = EntityHandler.getItemDef(id);
			p.inventory[i] = new Item(id, def != null && def.isStackable() ? mc.getInventoryCount(id) : 1, false);
		}
		for (int i = 0; i < p.equipment.length; i++) {
			ItemDef def = worn(i);
			if (def != null) p.equipment[i] = new Item(def.id, 1, false);
		}
		presets[preset] = p;
	}

	public void padClose() {
		System.out.println("> bank close");
		visible = false;
	}

	private int carriedId(int slot) {
		return slot >= 0 && slot < mc.getInventoryItemCount() ? mc.getInventoryItemID(slot) : -1;
	}

	private ItemDef worn(int view) {
		ItemDef[] worn = mc.equippedItems;
		return worn != null && view >= 0 && view < worn.length ? worn[view] : null;
	}
}
