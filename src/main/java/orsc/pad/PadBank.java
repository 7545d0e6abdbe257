/*
 * Turns pad input into bank actions one frame at a time: update runs step, which reads the bank
 * through PadWorld and, in priority order, answers the sort question or drives an open keypad,
 * preset list or quantity list, else handles closing, trigger toggles, side swaps, cursor moves
 * and transactions. The cursor is one remembered slot per side plus the side in focus. The
 * quantity and preset lists share rows, amounts and choice, and close() resets every overlay at
 * once. draw renders from the same state, so update should run before draw each frame.
 */
package orsc.pad;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/**
 * The bank screen, driven entirely from the pad.
 *
 * Two sides:
 * BANK ({@link #SIDE_BANK}) is the grid of what sits in the bank, and
 *   A withdraws from the slot under the selection.
 * INVENTORY ({@link #SIDE_INVENTORY}) is what is carried, or the worn
 *   equipment while the bank shows its equipment tab. A deposits from the
 *   slot under the selection.
 *
 * On custom layouts LB/RB swap sides, LT flips withdraw-as-note and RT flips
 * the equipment tab. B closes the bank.
 */
final class PadBank
{
	/**
	 * Values of side; step swaps between these two only, and every side test compares against
	 * SIDE_BANK or SIDE_INVENTORY.
	 */
	static final int SIDE_BANK = 0;
	static final int SIDE_INVENTORY = 1;

	/** Colour of the focus box and of the highlighted key. */
	private static final int FOCUS = 65382;

	/** Grid widths used when the layout reports none. */
	private static final int BANK_COLUMNS = 8;
	/**
	 * Used only by columns() when the layout reports zero or fewer columns; the worn grid has its
	 * own fallback of 4 there.
	 */
	private static final int INVENTORY_COLUMNS = 5;

	/** How many of the small amounts are always on the quantity list. */
	private static final int ALWAYS = 3;
	/**
	 * Candidate quantity rows in ascending order; buildQuantities keeps indices below ALWAYS (1,
	 * 5, 10) unconditionally and tests the rest against the slot's count.
	 */
	private static final int[] STEPS = {1, 5, 10, 50, 100, 150, 1000, 5000, 10000};
	/** Amount marker for the quantity row that opens the keypad. */
	private static final int AMOUNT_KEYPAD = -2;

	/**
	 * Not read anywhere in this class.
	 */
	static final int CHAT_BAR = 12;

	/** The keypad: three columns of digits, then Del, 0 and OK. */
	static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"Del", "0", "OK"}};
	/** The most digits the keypad field takes. */
	static final int MAX_DIGITS = 9;
	/**
	 * Key cell size and spacing; drawKeypad derives the whole keypad box from them, for example
	 * width 3*40 + 4*4 = 136.
	 */
	private static final int KEY_W = 40;
	private static final int KEY_H = 22;
	private static final int KEY_GAP = 4;

	/** The preset list, and the amount markers of its overwrite prompt. */
	static final String[] PRESET_ROWS = {"Load preset 1", "Load preset 2", "Save current as 1", "Save current as 2"};
	/**
	 * Negative so they never match a preset row index (0 to 3) in amounts. They also differ from
	 * AMOUNT_KEYPAD (-2), so one marker check per list is enough.
	 */
	private static final int KEEP = -10;
	private static final int OVERWRITE = -11;

	/** Preset preview: one cell, the two grid widths, and the spacing. */
	static final int CELL_W = 37;
	/**
	 * Shared with other classes as well as used by drawPresets; WORN_COLS and CARRIED_COLS are the
	 * cells per row of each preview grid.
	 */
	static final int CELL_H = 25;
	static final int WORN_COLS = 3;
	static final int CARRIED_COLS = 5;
	/**
	 * Vertical layout of the preview box: PREVIEW_HEAD sits above the Worn/Carried labels and
	 * PREVIEW_LABEL between them and the grids.
	 */
	private static final int PREVIEW_PAD = 5;
	private static final int PREVIEW_HEAD = 16;
	private static final int PREVIEW_LABEL = 12;

	/** Frames a move keeps the repeat counter running. */
	private static final int REPEAT_FRAMES = 9;

	/**
	 * Remembered separately per side, so swapping sides returns the box to where it last was on
	 * that side.
	 */
	private int side = SIDE_BANK;
	private int bankSlot = 0;
	private int invSlot = 0;
	/**
	 * Set to REPEAT_FRAMES on each move and counted down on frames with no move; nothing else in
	 * this class reads it.
	 */
	private int repeat = 0;

	/** The quantity list: open, and where the pointer is on it. */
	private boolean choosing = false;
	/**
	 * Index into rows and amounts. It is shared by the quantity list and the preset list, and
	 * every opener resets it to 0 so it stays in range.
	 */
	private int choice = 0;

	/** The preset list, and the overwrite prompt over it.
	 *  overwriting is the preset a save would overwrite, -1 while none. */
	private boolean choosingPreset = false;
	/**
	 * Also switches presetShown and presetTitle to the prompt's preset.
	 */
	private int overwriting = -1;
	/** Whether the row at a given index may be chosen: an empty preset's load
	 *  row is listed but greyed out. Null when every row may be chosen. */
	private boolean[] enabled = null;

	/** Whether the "more" button (Back) is held. */
	private boolean more = false;
	/** The keypad for typing a count. */
	private boolean keypad = false;
	/**
	 * Digits only, with no leading zero and at most MAX_DIGITS characters, as pressKey enforces;
	 * typedAmount parses it.
	 */
	private final StringBuilder typed = new StringBuilder();
	/**
	 * Row and column on KEYS; keypadInput keeps them within 0..3 and 0..2 without wrapping.
	 */
	private int keyRow = 0;
	private int keyCol = 0;

	/** The open list as drawn: label, and the amount or marker each row sends. */
	private String[] rows = new String[0];
	/**
	 * Parallel to rows, same length. In the quantity list it holds a count or AMOUNT_KEYPAD; in
	 * the preset list it holds the row index 0 to 3 or KEEP/OVERWRITE.
	 */
	private int[] amounts = new int[0];

	/** The LT/RT triggers as presses. */
	private final PadRatchet triggers = new PadRatchet();

	/** Frames to wait before printing that the bank opened, to see what it reported. */
	private int announceIn = 30;

	/**
	 * True only while the quantity list is up; opening the keypad from it clears this flag.
	 */
	boolean choosingQuantity()
	{
		return choosing;
	}

	/** held right now, for the panel's label */
	boolean more()
	{
		return more;
	}

	boolean choosingPreset()
	{
		return choosingPreset;
	}

	boolean keypadOpen()
	{
		return keypad;
	}

	/** What is typed on the keypad so far. */
	String typed()
	{
		return typed.toString();
	}

	/** The key under the pointer. */
	String focusedKey()
	{
		return KEYS[keyRow][keyCol];
	}

	int side()
	{
		return side;
	}

	/**
	 * The focused cell on whichever side has focus; on the equipment tab's worn side it is an
	 * equipment cell index, not a carried slot.
	 */
	int slot()
	{
		return side == SIDE_BANK ? bankSlot : invSlot;
	}

	String verb()
	{
		return side == SIDE_BANK ? "Withdraw" : "Deposit";
	}

	/**
	 * The acting verb for this panel, which is not always {@link #verb()}'s. On
	 * the equipment tab A on the bank side equips the item, and A on the worn
	 * side banks one.
	 */
	String verb(PadWorld world)
	{
		if (!world.bankEquipmentMode())
			return verb();
		// Lets the panel show the equipment-tab action that transact will really perform, since
		// there A ignores the amount and equips or unequips.
		return side == SIDE_BANK ? "Equip" : "Bank 1";
	}

	/** What a withdrawal takes: the bank's note word in note mode, else "Item". */
	String noteVerb(PadWorld world)
	{
		return world.bankNoteMode() ? world.bankNoteWord() : "Item";
	}

	/** Whether withdraw-as-note has any effect: only on a custom layout on a
	 *  server that allows bank notes. */
	boolean notesLive(PadWorld world)
	{
		return world.bankCustom() && world.bankNotesAllowed();
	}

	/** The deposit-all verb, by what it dumps. */
	String depositAllVerb(PadWorld world)
	{
		return world.bankEquipmentMode() ? "Bank worn" : "Bank all";
	}

	/** Closes whatever list or keypad the bank had open. */
	void close()
	{
		// Clears all overlay state but keeps side and both slots, so closing a list leaves the box
		// where it was. The bank panel itself stays open.
		more = false;
		choosing = false;
		choice = 0;
		rows = new String[0];
		amounts = new int[0];
		choosingPreset = false;
		overwriting = -1;
		enabled = null;
		keypad = false;
		typed.setLength(0);
		keyRow = 0;
		keyCol = 0;
	}

	void clear()
	{
		// Full reset after the bank closes: overlays, both slots and the side go back to their
		// start, so the next open begins on bank slot 0.
		close();
		side = SIDE_BANK;
		bankSlot = 0;
		invSlot = 0;
		repeat = 0;
	}

	/** Drives the bank for one frame, then reports the focused item's name.
	 *  Returns false only while the bank is closed. */
	boolean update(PadWorld world, PadState pad, PadEdges edges)
	{
		// held is false only on frames where the bank was already closed when step ran.
		boolean held = step(world, pad, edges);
		/* after step, not before: step may have closed the bank */
		if (world.bankOpen())
			world.bankFocusName(focusName(world), focusFont(world), edges.anyPressed());
		return held;
	}

	/** The name of the item under the box, or null when there is none or a
	 *  list or the sort question is up. */
	String focusName(PadWorld world)
	{
		// A list or the sort question covers the grid, so no name is reported then.
		if (choosing || choosingPreset || keypad || world.bankSortConfirming())
			return null;
		String name;
		if (side == SIDE_BANK)
		{
			// Slots past the bank's item count are empty cells, for example bankSlot 12 in a bank
			// of 10 items.
			if (bankSlot >= world.bankItemCount())
				return null;
			int id = world.bankItemId(bankSlot);
			name = id < 0 ? null : world.itemName(id);
		}
		else if (world.bankEquipmentMode())
		{
			name = world.bankEquipOccupied(invSlot) ? world.bankEquipName(invSlot) : null;
		}
		else
		{
			int id = world.carriedId(invSlot);
			name = id < 0 ? null : world.itemName(id);
		}
		// Empty names are folded into null, so callers test a single case.
		return name == null || name.length() == 0 ? null : name;
	}

	/** Font for the focus name: 0 on the carried grid, 1 elsewhere. */
	int focusFont(PadWorld world)
	{
		// Font 0 applies only to the carried grid; the bank grid and worn grid both use font 1.
		return side == SIDE_INVENTORY && !world.bankEquipmentMode() ? 0 : 1;
	}

	private boolean step(PadWorld world, PadState pad, PadEdges edges)
	{
		if (!world.bankOpen())
		{
			// Re-armed on every closed frame, so each new opening waits 30 frames before the
			// calibration line prints. That gives the bank time to report its counts and layout.
			announceIn = 30;
			clear();
			return false;
		}
		// The pre-decrement stops the count at 0, so the line prints at most once per opening.
		if (announceIn > 0 && --announceIn == 0 && "1".equals(System.getProperty("pad.calibrate")))
			System.out.println("[pad] bank OPEN - " + world.bankItemCount() + " bank items, "
				+ world.inventoryUsed() + " carried, " + (world.bankCustom() ? "custom" : "authentic")
				+ " layout, " + columns(world) + " columns");

		// Runs before any overlay returns, so the triggers keep tracking the pad while lists, the
		// keypad or the sort question are up.
		triggers.update(pad);

		/* While the sort question is up, A answers yes and B no; nothing else
		 * is driven. */
		if (world.bankSortConfirming())
		{
			// Any list or keypad is dropped because the sort question takes over. Frames with
			// neither A nor B leave the question waiting.
			close();
			boolean calibrating = "1".equals(System.getProperty("pad.calibrate"));
			if (edges.pressed(Pad.bindings().act()))
			{
				if (calibrating)
					System.out.println("[pad] bank: sort confirmed");
				world.bankSortAnswer(true);
				// After a sort the bank's order changes, so the box goes back to the first bank
				// slot.
				bankSlot = 0;
			}
			else if (edges.pressed(Pad.bindings().back()))
			{
				if (calibrating)
					System.out.println("[pad] bank: sort cancelled");
				world.bankSortAnswer(false);
			}
			return true;
		}

		// Overlays are checked keypad first, then presets, then quantities; only one can be
		// active, because each opener calls close() or sets a single flag.
		if (keypad)
		{
			keypadInput(world, edges);
			return true;
		}

		if (choosingPreset)
		{
			presetList(world, edges);
			return true;
		}

		if (choosing)
		{
			quantityList(world, edges);
			return true;
		}

		// Read only here, so it reflects the button only on frames with no overlay up.
		more = pad.down(PadButton.BACK);
		if (edges.pressed(Pad.bindings().back()))
		{
			if ("1".equals(System.getProperty("pad.calibrate")))
				System.out.println("[pad] bank: closed with B");
			world.bankClose();
			clear();
			return true;
		}
		// Trigger toggles end the frame, so no move or transaction happens on the same press.
		if (triggers.left())
		{
			toggleNoteMode(world);
			return true;
		}
		if (triggers.right())
		{
			toggleEquipmentMode(world);
			return true;
		}

		/* The right stick: the preset list, only on layouts that have presets. */
		if (edges.pressed(PadButton.RIGHT_STICK) && presetsLive(world))
		{
			openPresets(world);
			if ("1".equals(System.getProperty("pad.calibrate")))
				System.out.println("[pad] bank: preset list open");
			return true;
		}

		/* LB/RB swap sides, on custom layouts only. */
		if (world.bankCustom() && (edges.pressed(Pad.bindings().targetPrev())
				|| edges.pressed(Pad.bindings().targetNext())))
		{
			// The swap happens before move(), so a direction pressed on the same frame walks the
			// new side using that side's column count.
			side = (side == SIDE_BANK) ? SIDE_INVENTORY : SIDE_BANK;
		}

		move(world, edges);
		// Selects every frame, not just on moves, so the client's selection follows the box even
		// when the bank reshuffles under it.
		select(world);

		if (edges.pressed(Pad.bindings().act()))
		{
			// A moves a single item; the quantity list and keypad reach transact with other
			// amounts.
			transact(world, 1);
			return true;
		}

		if (edges.pressed(Pad.bindings().confirm()))
		{
			if ("1".equals(System.getProperty("pad.calibrate")))
				System.out.println("[pad] bank: deposit ALL "
					+ (world.bankEquipmentMode() ? "equipment" : "inventory")
					+ "  (carrying " + world.inventoryUsed() + ")");
			// Dumps the carried items, or the worn items on the equipment tab, in one call.
			world.bankDepositAll();
			return true;
		}

		if (edges.pressed(Pad.bindings().bankSort()))
		{
			if ("1".equals(System.getProperty("pad.calibrate")))
				System.out.println("[pad] bank: sort asked");
			world.bankSortAsk();
			return true;
		}

		if (edges.pressed(Pad.bindings().options()))
		{
			/* The equipment tab has no quantity list: one of a thing is worn at a time. */
			if (world.bankEquipmentMode())
			{
				if ("1".equals(System.getProperty("pad.calibrate")))
					System.out.println("[pad] bank: no quantity list on the equipment tab"
						+ " - one of a thing is worn at a time");
				return true;
			}
			// The list is built from the slot under the box at the moment of opening; later
			// changes to the count do not rebuild it.
			choosing = true;
			choice = 0;
			buildQuantities(world);
			if ("1".equals(System.getProperty("pad.calibrate")))
			{
				StringBuilder msg = new StringBuilder("[pad] bank: quantity chooser open -");
				for (int i = 0; i < rows.length; i++)
					msg.append(' ').append(rows[i]);
				msg.append("  (").append(available(world)).append(" there, ")
					.append(bigOnesApply(world) ? "stackable" : "not stackable")
					.append(')');
				System.out.println(msg);
			}
			return true;
		}

		return true;
	}

	/**
	 * RT: flips the bank's equipment tab, where the server offers one. Turning
	 * it on puts the pointer on the worn side, at its first cell.
	 */
	private void toggleEquipmentMode(PadWorld world)
	{
		// Needs both a custom layout and a server-offered tab; otherwise nothing changes.
		if (!world.bankCustom() || !world.bankEquipmentTab())
		{
			if ("1".equals(System.getProperty("pad.calibrate")))
				System.out.println("[pad] bank: no equipment tab on this server, RT does nothing");
			return;
		}
		boolean was = world.bankEquipmentMode();
		// The bank returns the mode it actually ended in, which may be the old one when it
		// refuses.
		boolean now = world.bankSetEquipmentMode(!was);
		if (now != was)
		{
			// The worn grid and the carried grid have different cell counts, so the old slot could
			// point past the new grid; the slot only resets when the mode really changed. Turning
			// the tab off leaves the side as it was.
			invSlot = 0;
			if (now)
				side = SIDE_INVENTORY;
		}
		if (!"1".equals(System.getProperty("pad.calibrate")))
			return;
		System.out.println("[pad] bank: showing "
			+ (now ? "EQUIPMENT (" + world.bankEquipSlots() + " slots, "
				+ world.bankEquipColumns() + " wide)" : "inventory")
			+ (now == was ? "  REFUSED - the bank would not switch" : ""));
	}

	/**
	 * LT: flips whether a withdrawal takes the item or its note, on custom
	 * layouts only. The bank may refuse the switch.
	 */
	private void toggleNoteMode(PadWorld world)
	{
		if (!world.bankCustom())
			return;
		boolean was = world.bankNoteMode();
		// As with the equipment tab, the returned value is the real state after the request.
		boolean now = world.bankSetNoteMode(!was);
		if (!"1".equals(System.getProperty("pad.calibrate")))
			return;
		if (now == was)
			System.out.println("[pad] bank: withdraw-as REFUSED, still " + noteVerb(world)
				+ " - the panel greys it out on the equipment tab");
		else
			System.out.println("[pad] bank: withdraw as " + noteVerb(world)
				+ (notesLive(world) ? ""
					: "  (want_bank_notes is off on this server, so the flag never reaches the packet)"));
	}

	/**
	 * Columns in the grid of the side in focus, as the layout reports them,
	 * with a fixed fallback when it reports none.
	 */
	private int columns(PadWorld world)
	{
		if (side == SIDE_INVENTORY && world.bankEquipmentMode())
		{
			int wide = world.bankEquipColumns();
			// For example, a worn grid with 11 cells reported 4 wide gives rows of 4, 4 and 3.
			return wide > 0 ? wide : 4;
		}
		int columns = side == SIDE_BANK ? world.bankColumns() : world.bankInventoryColumns();
		if (columns > 0)
			return columns;
		return side == SIDE_BANK ? BANK_COLUMNS : INVENTORY_COLUMNS;
	}

	private void move(PadWorld world, PadEdges edges)
	{
		int wide = columns(world);
		int limit = limitOf(world);

		// Only one direction counts per frame, in the order tested: Right steps +1, Left steps -1,
		// Down steps +wide (one row down), Up steps -wide.
		int move = 0;
		if (edges.pressed(PadButton.DPAD_RIGHT))
			move = 1;
		else if (edges.pressed(PadButton.DPAD_LEFT))
			move = -1;
		else if (edges.pressed(PadButton.DPAD_DOWN))
			move = wide;
		else if (edges.pressed(PadButton.DPAD_UP))
			move = -wide;

		if (move == 0)
		{
			// An idle frame only runs the counter down; the slot does not change.
			if (repeat > 0)
				--repeat;
			return;
		}

		repeat = REPEAT_FRAMES;
		// Example: bank side, 8 wide, slot 5, row down gives 13; with 10 bank items the clamp
		// below makes it 9. Row up from slot 3 gives -5, clamped to 0.
		int at = (side == SIDE_BANK ? bankSlot : invSlot) + move;
		if (at < 0)
			at = 0;
		/* Clamp to the cells on the side being walked. */
		if (limit > 0 && at >= limit)
			at = limit - 1;

		/* On the bank side, scroll the bank so the slot is in view. */
		if (side == SIDE_BANK)
		{
			bankSlot = at;
			// Only bank slots scroll; carried and worn cells are all on screen in this panel.
			world.bankShowSlot(at);
		}
		else
			invSlot = at;

		if ("1".equals(System.getProperty("pad.calibrate")))
			System.out.println("[pad] bank: " + describe(world) + " of " + limit + ", "
				+ columns(world) + " wide, box at " + focusX(world) + ","
				+ focusY(world));
	}

	/**
	 * Selects the slot under the box in the bank panel: the bank slot, or the
	 * carried slot outside the equipment tab.
	 */
	private void select(PadWorld world)
	{
		if (side == SIDE_BANK)
			world.selectBankSlot(bankSlot);
		else if (!world.bankEquipmentMode())
			world.selectBankInventorySlot(invSlot);
	}

	/** Cells on the side being walked, for the clamp and the calibration read. */
	private int limitOf(PadWorld world)
	{
		if (side == SIDE_BANK)
			return world.bankItemCount();
		// The carried side counts only used slots, so the box cannot walk onto empty carried
		// cells.
		return world.bankEquipmentMode() ? world.bankEquipSlots() : world.inventoryUsed();
	}

	private void transact(PadWorld world, int amount)
	{
		boolean loud = "1".equals(System.getProperty("pad.calibrate"));
		// The equipment tab ignores amount: each press moves one item between bank and body.
		if (world.bankEquipmentMode())
		{
			/* On the equipment tab: the bank side equips, the worn side banks. */
			if (side == SIDE_BANK)
			{
				boolean ok = world.bankEquipFrom(bankSlot);
				if (loud)
					System.out.println("[pad] bank: equip from slot " + bankSlot
						+ (ok ? "" : " REFUSED - "
							+ (world.bankSlotWieldable(bankSlot)
								? "the bank would not send it"
								: "not a wieldable item; the bank greys it out on this tab")));
			}
			else
			{
				boolean ok = world.bankUnequip(invSlot);
				if (loud)
					System.out.println("[pad] bank: bank the worn "
						+ (world.bankEquipName(invSlot).length() == 0
							? "item" : world.bankEquipName(invSlot))
						+ " from equipment cell " + invSlot
						+ (ok ? "" : " REFUSED - nothing worn there"));
			}
			return;
		}
		if (side == SIDE_BANK)
		{
			// Selecting also reports whether the slot holds anything, and the withdrawal is sent
			// only when it does.
			boolean ok = world.selectBankSlot(bankSlot);
			if (loud)
				System.out.println("[pad] bank: withdraw " + amount + " from slot " + bankSlot
					+ (ok ? "" : " REFUSED - empty slot") + "  (bank holds "
					+ world.bankItemCount() + ")");
			if (ok)
				world.bankWithdraw(amount);
		}
		else
		{
			// Deposits reselect the carried slot first, because the deposit acts on the selected
			// slot.
			world.selectBankInventorySlot(invSlot);
			if (loud)
				System.out.println("[pad] bank: deposit " + amount + " from inventory slot " + invSlot
					+ "  (carrying " + world.inventoryUsed() + ")");
			world.bankDeposit(amount);
		}
	}

	/** Moves the pointer and takes the one under it, or closes. */
	private void quantityList(PadWorld world, PadEdges edges)
	{
		boolean calibrating = "1".equals(System.getProperty("pad.calibrate"));
		// An empty list has nothing to point at, so it is closed instead of driven.
		if (rows.length == 0)
		{
			close();
			return;
		}

		// Moving runs before the close and take checks, so on a frame with both, the take uses the
		// moved pointer.
		if (moveChoice(edges) && calibrating)
			System.out.println("[pad] bank: quantity -> " + rows[choice]);

		/* Closes on B, or on the button it opened on. */
		if (edges.pressed(Pad.bindings().back()) || edges.pressed(Pad.bindings().options()))
		{
			if (calibrating)
				System.out.println("[pad] bank: quantity chooser closed unused");
			close();
			return;
		}

		if (edges.pressed(Pad.bindings().act()))
		{
			String row = rows[choice];
			int amount = amounts[choice];
			if (amount == AMOUNT_KEYPAD)
			{
				// close() clears keypad and typed, so it must run before keypad is set, or the
				// keypad would never open; it also gives the keypad an empty field.
				close();
				keypad = true;
				if (calibrating)
					System.out.println("[pad] bank: keypad open");
				return;
			}
			if (calibrating)
				System.out.println("[pad] bank: taking " + row + " = " + amount);
			transact(world, amount);
			// The list closes after a take, so each amount needs its own opening.
			close();
		}
	}

	/** Up and down, wrapping at the ends. */
	private boolean moveChoice(PadEdges edges)
	{
		if (edges.pressed(PadButton.DPAD_DOWN))
		{
			// Wraps both ways; with 5 rows, up from 0 gives (0 + 5 - 1) % 5 = 4 and down from 4
			// gives 0.
			choice = (choice + 1) % rows.length;
			return true;
		}
		if (edges.pressed(PadButton.DPAD_UP))
		{
			choice = (choice + rows.length - 1) % rows.length;
			return true;
		}
		return false;
	}

	/** Moves over the keypad and presses keys: B closes it, confirm deletes a
	 *  digit, A presses the key under the pointer. */
	private void keypadInput(PadWorld world, PadEdges edges)
	{
		boolean calibrating = "1".equals(System.getProperty("pad.calibrate"));

		// One step per frame, stopping at the keypad's edges instead of wrapping.
		if (edges.pressed(PadButton.DPAD_UP) && keyRow > 0)
			keyRow--;
		else if (edges.pressed(PadButton.DPAD_DOWN) && keyRow < KEYS.length - 1)
			keyRow++;
		else if (edges.pressed(PadButton.DPAD_LEFT) && keyCol > 0)
			keyCol--;
		else if (edges.pressed(PadButton.DPAD_RIGHT) && keyCol < KEYS[0].length - 1)
			keyCol++;

		if (edges.pressed(Pad.bindings().back()))
		{
			if (calibrating)
				System.out.println("[pad] bank: keypad closed unused");
			close();
			return;
		}
		// confirm is a shortcut for Del from anywhere; A presses whichever key the pointer is on,
		// Del and OK included.
		if (edges.pressed(Pad.bindings().confirm()))
			pressKey(world, "Del", calibrating);
		else if (edges.pressed(Pad.bindings().act()))
			pressKey(world, focusedKey(), calibrating);
	}

	private void pressKey(PadWorld world, String key, boolean calibrating)
	{
		if ("Del".equals(key))
		{
			if (typed.length() > 0)
				typed.setLength(typed.length() - 1);
		}
		else if ("OK".equals(key))
		{
			int amount = typedAmount();
			// An empty or zero field makes OK do nothing, and the keypad stays open for more
			// typing.
			if (amount <= 0)
				return;
			if (calibrating)
				System.out.println("[pad] bank: keypad OK = " + amount);
			transact(world, amount);
			// The keypad closes after a transaction, returning to the grid rather than to the
			// quantity list.
			close();
			return;
		}
		else if (typed.length() < MAX_DIGITS && !(typed.length() == 0 && "0".equals(key)))
			/* no leading zero */
			typed.append(key);
		if (calibrating)
			System.out.println("[pad] bank: keypad " + key + " -> "
				+ (typed.length() == 0 ? "(empty)" : typed.toString()));
	}

	/** What the field says: zero while nothing is typed. */
	int typedAmount()
	{
		// Safe to call on an empty field; parseInt only ever sees the digits pressKey allowed.
		return typed.length() == 0 ? 0 : Integer.parseInt(typed.toString());
	}

	/** Where the bank window ends: a 331px window centred, moved up 3px. */
	static int windowBottom(int gameHeight)
	{
		// Example: a 500px game gives (500 - 331) / 2 = 84, then 84 - 3 + 331 = 412.
		return (gameHeight - 331) / 2 - 3 + 331;
	}

	/** Presets exist only on custom layouts whose server offers them. */
	static boolean presetsLive(PadWorld world)
	{
		return world.bankCustom() && world.bankPresets();
	}

	/** Opens the preset list: rows 0 and 1 load, 2 and 3 save. An empty
	 *  preset's load row is greyed out. */
	private void openPresets(PadWorld world)
	{
		choosingPreset = true;
		overwriting = -1;
		choice = 0;
		// A copy, so adding " (empty)" below does not change PRESET_ROWS.
		rows = PRESET_ROWS.clone();
		// Each row's amount is its own index: 0 and 1 load those presets, 2 and 3 save to preset
		// (index - 2).
		amounts = new int[]{0, 1, 2, 3};
		enabled = new boolean[]{true, true, true, true};
		// Only the two load rows can be greyed; saving to an empty preset is always allowed.
		for (int p = 0; p < 2; p++)
		{
			if (presetEmpty(world, p))
			{
				rows[p] = rows[p] + " (empty)";
				enabled[p] = false;
			}
		}
	}

	/** True when the preset holds nothing, carried or worn. */
	static boolean presetEmpty(PadWorld world, int preset)
	{
		// The carried places are checked first (w = 0), then the worn ones; any id of 0 or above
		// means the preset holds something.
		for (int w = 0; w < 2; w++)
		{
			boolean worn = w == 1;
			int places = world.bankPresetSlots(worn);
			for (int i = 0; i < places; i++)
				if (world.bankPresetItem(preset, worn, i) >= 0)
					return false;
		}
		return true;
	}

	/** Whether the highlighted row may be chosen. */
	private boolean rowLive()
	{
		// Rows past the end of enabled count as live, as do all rows of the overwrite prompt,
		// where enabled is null.
		return enabled == null || choice >= enabled.length || enabled[choice];
	}

	/** The verb for the highlighted preset row, or null when there is none or
	 *  it may not be chosen. */
	String presetVerb()
	{
		if (!choosingPreset || rows.length == 0 || !rowLive())
			return null;
		int what = amounts[choice];
		if (what == KEEP)
			return "Keep";
		if (what == OVERWRITE)
			return "Overwrite";
		// Rows 0 and 1 load; rows 2 and 3 save.
		return what < 2 ? "Load" : "Save";
	}

	int overwriting()
	{
		return overwriting;
	}

	/** Up and down, stopping at the ends. */
	private boolean movePresetChoice(PadEdges edges)
	{
		// Unlike the quantity list this one stops at the ends; at the edge the press is ignored
		// and false is returned.
		if (edges.pressed(PadButton.DPAD_DOWN) && choice < rows.length - 1)
		{
			choice++;
			return true;
		}
		if (edges.pressed(PadButton.DPAD_UP) && choice > 0)
		{
			choice--;
			return true;
		}
		return false;
	}

	/** Drives the preset list. Saving over a preset that holds something asks
	 *  first, on the same list. */
	private void presetList(PadWorld world, PadEdges edges)
	{
		boolean calibrating = "1".equals(System.getProperty("pad.calibrate"));
		if (movePresetChoice(edges) && calibrating)
			System.out.println("[pad] bank: preset -> " + rows[choice]);

		// B or the button that opened the list closes it, and from the overwrite prompt this drops
		// the whole list, not just the prompt.
		if (edges.pressed(Pad.bindings().back()) || edges.pressed(PadButton.RIGHT_STICK))
		{
			if (calibrating)
				System.out.println("[pad] bank: preset list closed unused");
			close();
			return;
		}

		if (!edges.pressed(Pad.bindings().act()))
			return;
		// A greyed row swallows A and the list stays open.
		if (!rowLive())
		{
			if (calibrating)
				System.out.println("[pad] bank: " + rows[choice] + " - nothing to load");
			return;
		}
		int what = amounts[choice];
		if (calibrating)
			System.out.println("[pad] bank: " + rows[choice]);
		if (what == KEEP)
			close();
		else if (what == OVERWRITE)
		{
			// overwriting was set when the prompt opened, so it names the preset the save row
			// pointed at.
			world.bankSavePreset(overwriting);
			close();
		}
		else if (what < 2)
		{
			world.bankLoadPreset(what);
			close();
		}
		else if (!presetEmpty(world, what - 2))
		{
			overwriting = what - 2;
			choice = 0;
			// The prompt opens on its first row, "No, keep it", so a quick second A press does not
			// overwrite.
			rows = new String[]{"No, keep it", "Yes, overwrite"};
			amounts = new int[]{KEEP, OVERWRITE};
			enabled = null;
		}
		else
		{
			world.bankSavePreset(what - 2);
			close();
		}
	}

	/** The preset the preview shows: the one being overwritten, else the
	 *  highlighted row's; -1 for none. */
	int presetShown()
	{
		if (!choosingPreset || rows.length == 0)
			return -1;
		if (overwriting >= 0)
			return overwriting;
		int what = amounts[choice];
		// Rows 0 to 3 map to presets 0, 1, 0, 1, so both the load and save rows of a preset
		// preview it; for example row 3 gives 3 % 2 = 1.
		return what >= 0 && what < 4 ? what % 2 : -1;
	}

	/** The worn places the preset fills, packed. */
	static int[] wornShown(PadWorld world, int preset)
	{
		int places = world.bankPresetSlots(true);
		int[] out = new int[places];
		int n = 0;
		// Keeps worn place indices in order; for example items at places 2 and 7 of 11 give {2,
		// 7}.
		for (int i = 0; i < places; i++)
			if (world.bankPresetItem(preset, true, i) >= 0)
				out[n++] = i;
		int[] packed = new int[n];
		System.arraycopy(out, 0, packed, 0, n);
		return packed;
	}

	/** A count short enough for a cell: K from 100000, M from 10000000. */
	static String shortCount(int amount)
	{
		if (amount < 100000)
			return String.valueOf(amount);
		// Integer division truncates: 250000 shows as 250K, 12345678 as 12M, 99999 unchanged.
		if (amount < 10000000)
			return amount / 1000 + "K";
		return amount / 1000000 + "M";
	}

	/** The preview box: the worn grid and the carried grid side by side. */
	static int previewWidth()
	{
		// Fixed at 5 + 111 + 5 + 185 + 5 = 311.
		return PREVIEW_PAD + WORN_COLS * CELL_W + PREVIEW_PAD + CARRIED_COLS * CELL_W + PREVIEW_PAD;
	}

	static int previewHeight(int carriedPlaces)
	{
		// Rounds the carried rows up; 28 places give (28 + 4) / 5 = 6 rows, and a height of 6*25 +
		// 16 + 12 + 5 = 183.
		int rows = (carriedPlaces + CARRIED_COLS - 1) / CARRIED_COLS;
		return rows * CELL_H + PREVIEW_HEAD + PREVIEW_LABEL + PREVIEW_PAD;
	}

	/** The preset list, with the preview beside it when there is room. */
	private void drawPresets(MudClientGraphics g, PadWorld world)
	{
		String title = presetTitle();
		int listW = PadActions.listWidth(g, rows, title);
		int listH = PadActions.listHeight(rows, title);
		int preset = presetShown();
		int carried = world.bankPresetSlots(false);
		int pw = previewWidth();
		int ph = previewHeight(carried);
		int gap = 6;
		// Falls back to the plain centred list when no preset is previewed, the preset has no
		// carried places, or list, gap and preview do not fit within gameWidth - 4.
		if (preset < 0 || carried <= 0 || listW + gap + pw > world.gameWidth() - 4)
		{
			PadActions.drawList(g, world, rows, choice, title, enabled);
			return;
		}

		int x = (world.gameWidth() - (listW + gap + pw)) / 2;
		// Centres the taller of list and preview vertically, but never above y = 2.
		int top = Math.max(2, (world.gameHeight() - Math.max(listH, ph)) / 2);
		PadActions.drawListAt(g, x, top, rows, choice, title, enabled);

		int px = x + listW + gap;
		g.drawBoxAlpha(px, top, pw, ph, 657940, 250);
		g.drawBoxBorder(px, pw, top, ph, 8952234);
		boolean empty = presetEmpty(world, preset);
		g.drawString("Preset " + (preset + 1) + (empty ? " - empty" : ""), px + PREVIEW_PAD,
			top + PREVIEW_LABEL, 8952234, 1);

		int wornX = px + PREVIEW_PAD;
		int carriedX = wornX + WORN_COLS * CELL_W + PREVIEW_PAD;
		int labelY = top + PREVIEW_HEAD + 9;
		int gridY = top + PREVIEW_HEAD + PREVIEW_LABEL;
		g.drawString("Worn", wornX, labelY, 16777215, 0);
		g.drawString("Carried", carriedX, labelY, 16777215, 0);

		/* worn items are packed into the first cells of the worn grid */
		int[] worn = wornShown(world, preset);
		int wornRows = (world.bankPresetSlots(true) + WORN_COLS - 1) / WORN_COLS;
		// Every worn cell is drawn, filled or not, but icons go only into the first worn.length
		// cells, so the preview does not keep the worn places' positions.
		for (int i = 0; i < wornRows * WORN_COLS; i++)
		{
			int cx = wornX + i % WORN_COLS * CELL_W;
			int cy = gridY + i / WORN_COLS * CELL_H;
			drawCell(g, cx, cy);
			if (i < worn.length)
				drawPresetItem(g, world, preset, true, worn[i], cx, cy);
		}
		// The carried grid keeps positions: each place has its own cell, and empty places are left
		// blank by drawPresetItem.
		for (int i = 0; i < carried; i++)
		{
			int cx = carriedX + i % CARRIED_COLS * CELL_W;
			int cy = gridY + i / CARRIED_COLS * CELL_H;
			drawCell(g, cx, cy);
			drawPresetItem(g, world, preset, false, i, cx, cy);
		}
	}

	private static void drawCell(MudClientGraphics g, int x, int y)
	{
		g.drawBoxAlpha(x, y, CELL_W, CELL_H, 2763320, 250);
		g.drawBoxBorder(x, CELL_W, y, CELL_H, 3816008);
	}

	/** One preset item in its cell, with its count when noted or stackable. */
	private static void drawPresetItem(MudClientGraphics g, PadWorld world, int preset, boolean worn, int place,
		int x, int y)
	{
		int id = world.bankPresetItem(preset, worn, place);
		if (id < 0)
			return;
		boolean noted = world.bankPresetNoted(preset, worn, place);
		world.drawItemIcon(id, noted, x + 1, y + 1, CELL_W - 2, CELL_H - 2);
		// Counts are drawn only where more than one can share a cell, on noted or stackable items.
		if (noted || world.itemStackable(id))
			g.drawString(shortCount(world.bankPresetAmount(preset, worn, place)), x + 1, y + 9, 16776960, 0);
	}

	String presetTitle()
	{
		// The title follows the prompt, so the drawn list and presetShown agree on which preset is
		// named.
		return overwriting >= 0 ? "Overwrite preset " + (overwriting + 1) + "?" : "Presets";
	}

	String[] quantityRows()
	{
		return rows;
	}

	static final String ENTER_AMOUNT = "Enter amount";

	/**
	 * The withdraw or deposit amounts offered for the slot under the box, each
	 * with the number it sends: the first {@link #ALWAYS} steps always, the
	 * bigger ones only where they apply and the slot holds that many, then the
	 * keypad row and "All".
	 */
	private void buildQuantities(PadWorld world)
	{
		// With nothing under the box, the count is whatever the world reports for that slot or id,
		// and All then falls back to the int maximum below.
		int there = available(world);
		boolean big = bigOnesApply(world);
		// Sized for every step plus the keypad and All rows, the most the loop can fill; the
		// arrays are then cut to n.
		String[] label = new String[STEPS.length + 2];
		int[] amount = new int[STEPS.length + 2];
		int n = 0;
		for (int i = 0; i < STEPS.length; i++)
			if (i < ALWAYS || (big && there >= STEPS[i]))
			{
				label[n] = Integer.toString(STEPS[i]);
				amount[n] = STEPS[i];
				++n;
			}
		label[n] = ENTER_AMOUNT;
		amount[n] = AMOUNT_KEYPAD;
		++n;
		label[n] = "All";
		/* with no count known, All asks for as many as an int holds */
		amount[n] = there > 0 ? there : Integer.MAX_VALUE;
		++n;

		rows = new String[n];
		amounts = new int[n];
		System.arraycopy(label, 0, rows, 0, n);
		System.arraycopy(amount, 0, amounts, 0, n);
	}

	private int available(PadWorld world)
	{
		if (side == SIDE_BANK)
			return world.bankItemAmount(bankSlot);
		// On the carried side it counts every carried item with the same id, not just the one
		// slot.
		return world.carriedCountOf(world.carriedId(invSlot));
	}

	private int focusedItem(PadWorld world)
	{
		return side == SIDE_BANK ? world.bankItemId(bankSlot) : world.carriedId(invSlot);
	}

	/** Whether the big amounts apply: to stackable items, and to withdrawals
	 *  as notes. */
	private boolean bigOnesApply(PadWorld world)
	{
		// Stackables qualify on either side; notes only on the bank side, when note mode is on and
		// notesLive holds.
		if (world.itemStackable(focusedItem(world)))
			return true;
		return side == SIDE_BANK && notesLive(world) && world.bankNoteMode();
	}

	String describe()
	{
		if (side == SIDE_INVENTORY)
			return "inventory slot " + invSlot;
		return "bank slot " + bankSlot;
	}

	String describe(PadWorld world)
	{
		// Cell wording follows the grid actually shown, as in the calibration lines printed by
		// move().
		if (side == SIDE_INVENTORY && world.bankEquipmentMode())
			return "equipment cell " + invSlot;
		return describe();
	}

	int focusX(PadWorld world)
	{
		// The box position comes from the world for whichever grid is shown, so it follows
		// scrolling and layout without being tracked here.
		if (side == SIDE_INVENTORY && world.bankEquipmentMode())
			return world.bankEquipSlotX(invSlot);
		return side == SIDE_BANK ? world.bankSlotX(bankSlot) : world.bankInventorySlotX(invSlot);
	}

	int focusY(PadWorld world)
	{
		if (side == SIDE_INVENTORY && world.bankEquipmentMode())
			return world.bankEquipSlotY(invSlot);
		return side == SIDE_BANK ? world.bankSlotY(bankSlot) : world.bankInventorySlotY(invSlot);
	}

	/** Draws the focus box, or whichever list or keypad is open. */
	void draw(mudclient client, PadWorld world)
	{
		if (!world.bankOpen())
			return;
		MudClientGraphics g = client.getSurface();
		if (g == null)
			return;
		// The box is hidden while any overlay or the sort question covers the grid.
		if (!choosing && !choosingPreset && !keypad && !world.bankSortConfirming())
		{
			int fx = focusX(world);
			int fy = focusY(world);
			// Negative coordinates from the world mean the box is not drawn this frame.
			if (fx >= 0 && fy >= 0)
			{
				// Two borders, the inner one inset by 1 on each side, make a 2-pixel frame around
				// the 49 by 34 cell.
				g.drawBoxBorder(fx, 49, fy, 34, FOCUS);
				g.drawBoxBorder(fx + 1, 47, fy + 1, 32, FOCUS);
			}
		}
		// The preset list and quantity list never both draw; the keypad draws after either, on
		// top.
		if (choosingPreset && rows.length > 0)
			drawPresets(g, world);
		else if (choosing && rows.length > 0)
			PadActions.drawList(g, world, rows, choice, verb());
		if (keypad)
			drawKeypad(g, world);
	}

	/** The keypad, centred: a title, the typed field, then the keys. */
	private void drawKeypad(MudClientGraphics g, PadWorld world)
	{
		int cols = KEYS[0].length;
		int width = cols * KEY_W + (cols + 1) * KEY_GAP;
		int gridTop = 46;
		// With four rows of 22 + 4, a grid top of 46 and a closing gap of 4, the box is 104 + 46 +
		// 4 = 154 tall.
		int height = KEYS.length * (KEY_H + KEY_GAP) + gridTop + KEY_GAP;
		int x = world.gameWidth() / 2 - width / 2;
		int y = world.gameHeight() / 2 - height / 2;
		g.drawBoxAlpha(x, y, width, height, 657940, 230);
		g.drawBoxBorder(x, width, y, height, 8952234);

		String title = verb() + " how many?";
		g.drawString(title, x + (width - g.stringWidth(1, title)) / 2, y + 14, 8952234, 1);

		g.drawBoxAlpha(x + KEY_GAP, y + 20, width - 2 * KEY_GAP, 20, 0, 200);
		g.drawBoxBorder(x + KEY_GAP, width - 2 * KEY_GAP, y + 20, 20, 8952234);
		String shown = typed.length() == 0 ? "-" : typed.toString();
		// The field text is right-aligned, 5 pixels in from the field's right edge, and shows "-"
		// while nothing is typed.
		g.drawString(shown, x + width - KEY_GAP - 5 - g.stringWidth(1, shown), y + 35, 16777215, 1);

		for (int r = 0; r < KEYS.length; r++)
		{
			for (int c = 0; c < cols; c++)
			{
				int kx = x + KEY_GAP + c * (KEY_W + KEY_GAP);
				int ky = y + gridTop + r * (KEY_H + KEY_GAP);
				boolean on = r == keyRow && c == keyCol;
				// The focused key takes the focus colour with a lighter fill, 90 against 220,
				// matching the grid's focus box.
				g.drawBoxAlpha(kx, ky, KEY_W, KEY_H, on ? FOCUS : 2763320, on ? 90 : 220);
				g.drawBoxBorder(kx, KEY_W, ky, KEY_H, on ? FOCUS : 8952234);
				String k = KEYS[r][c];
				g.drawString(k, kx + (KEY_W - g.stringWidth(1, k)) / 2, ky + 16, 16777215, 1);
			}
		}
	}
}
