/*
 * Runs a game-controller layer once per game tick. Each tick, frame polls the input source into
 * the shared edge tracker and builds the world view once. It then hands the pad to the first open
 * UI layer in a fixed priority order, or to the in-world controls when none is open, and resets
 * the layers when logged out. After that branch, movement, chase, camera and rumble run on every
 * enabled frame. The settings (on-off, rumble, move indicator and its style) are read lazily from
 * the settings store into nullable Booleans and written back by the toggles. All state is static
 * and shared: start runs once on the first enabled frame, and release clears every layer when the
 * controller is switched off or a throwable disables it.
 */
package orsc.pad;

import orsc.bot.BotPicker;
import orsc.bot.BotTab;
import orsc.bot.BotWindow;
import orsc.extras.GeWindow;
import orsc.extras.GfxTab;
import orsc.extras.SettingsNav;
import orsc.graphics.three.CollisionDump;
import orsc.mudclient;

/**
 * The entry point of the controller layer. The client calls
 * {@link #frame(mudclient)} once a game tick; everything else here is
 * a setting or an accessor the controller layer reads.
 *
 * <h3>Failure</h3>
 * Any throwable out of {@code frame} sets {@link #disabled}, reported to
 * the console once, and hands input back to the mouse and keyboard;
 * after that {@code frame} returns immediately.
 */
public final class Pad {

	/**
	 * The settings key for the on-off switch. Only "off" or "false", in any case, turn the
	 * controller off; any other value, including a missing one, leaves it on.
	 */
	private static final String ENABLED_KEY = "controller";

	/** The settings key for the controller's rumble. */
	private static final String RUMBLE_KEY = "rumble";

	/** The settings key for the ground-move indicator. */
	private static final String MARK_KEY = "move.indicator";

	/** The settings key for the indicator's look, smooth or snap. */
	private static final String MARK_STYLE_KEY = "move.indicator.style";

	/** How many frames a {@code pad.targets} listing holds before the next. */
	private static final int TARGET_LOG_FRAMES = 100;

	/** Unset until the first read of the setting. */
	private static Boolean enabledFlag = null;
	/** Whether {@link #start()} has run. */
	private static boolean started = false;
	/** True once anything throws; the controller is then silent for the rest of the session. */
	private static boolean disabled = false;

	/**
	 * The input source. It is null until start runs, and stays null when neither a replay nor
	 * XInput could be opened; poll then reads DISCONNECTED. setEnabled can null it again so the
	 * next start reopens it.
	 */
	private static PadSource source = null;
	/**
	 * The text describe reports. start replaces it with the source's description or the reason
	 * opening failed, and the catch in frame replaces it with the disable message.
	 */
	private static String reason = "not started";

	/** Unset until first read, like {@link #enabledFlag}. */
	private static Boolean rumbleFlag = null;

	/** Unset until first read, the same rule as {@link #rumbleFlag}. */
	private static Boolean markFlag = null;

	/** Unset until first read, the smooth-or-snap choice beside {@link #markFlag}. */
	private static Boolean markSnap = null;

	/** Whether the pad has taken over input; {@link #release()} hands it back. */
	private static boolean holding = false;

	/** The state read this frame, kept for edge detection. */
	private static PadState now = PadState.DISCONNECTED;
	/**
	 * Fed once per poll with the button bits. pressed, released and heldFrames all read from it,
	 * so every layer in one frame sees the same edges.
	 */
	private static final PadEdges edges = new PadEdges();

	/** Whether the debug overlay is drawn, from {@code pad.debug}. */
	private static boolean overlay = false;

	/** Verbose calibration console output, off unless asked for. */
	private static boolean calibrate = false;

	/** Last reported walk note, so the console is told when it changes, not every frame. */
	private static String lastWalkNote = "";

	/** Last reported chase note, the same report-on-change rule as the walker. */
	private static String lastChaseNote = "";

	/** Whether the hint strips are painted. Read once from the bindings and pad.hints. */
	private static boolean hints = true;

	/**
	 * Counts enabled frames since start. It goes up before poll and is the clock handed to the
	 * scripted login, the scripted command and the overlay; a long will not wrap in practice.
	 */
	private static long frames = 0;

	/** Latched so "the controller is live" is said once. */
	private static boolean sawPad = false;

	/**
	 * Built on the first frame with a non-null client and kept for the session, never rebuilt.
	 * While it is null, focusLabel answers "none".
	 */
	private static ClientWorld world = null;

	/** The scripted login from {@code pad.login}, or null when none was asked for. */
	private static PadAutoLogin autoLogin = null;

	/** The scripted command from {@code pad.command}, or null when none was asked for. */
	private static PadAutoCommand autoCommand = null;
	/**
	 * The walker. Besides walking, its camera reference and intent feed the ground mark, and its
	 * note feeds the console and the overlay.
	 */
	private static final PadMovement movement = new PadMovement();
	/**
	 * Updated on every enabled frame after the layer branch, with DISCONNECTED while the options
	 * list is open.
	 */
	private static final PadCamera camera = new PadCamera();
	/** Target tracking. See {@link PadFocus}. */
	private static final PadFocus focus = new PadFocus();
	/** See {@link PadFocusLog}. */
	private static final PadFocusLog focusLog = new PadFocusLog();
	/**
	 * The options list. While it is open it blocks target cycling, world controls, movement and
	 * the camera.
	 */
	private static final PadActions actions = new PadActions();
	/**
	 * When its grid is focused, the pointer follows its cell instead of the target, and the target
	 * highlight is skipped.
	 */
	private final static PadPanel panel = new PadPanel();
	/** See {@link PadSettings}. */
	private static final PadSettings settings = new PadSettings();
	/**
	 * Framed in two places: as its own layer while the skill guide is open, and inside the world
	 * branch, where its result says whether it took the input.
	 */
	private static final PadSkillTab skills = new PadSkillTab();
	private static final PadQuestTab quests = new PadQuestTab();
	private static final PadBank bank = new PadBank();
	/** Grand Exchange driving. See {@link PadGe}. */
	private static final PadGe ge = new PadGe();
	/** The ground-item pile picker. */
	private static final PadPile pile = new PadPile();
	/** See {@link PadChase}. */
	private final static PadChase chase = new PadChase();
	/** Keyboard dialogues. */
	private static final PadDialog dialog = new PadDialog();
	/** The triggers that toggle chase and target lock in the world. */
	private static final PadRatchet worldTriggers = new PadRatchet();
	/** The item quick bar (see {@link PadQuick}). */
	private static final PadQuick quick = new PadQuick();
	/**
	 * Framed as its own layer while open, and also once on every in-world frame regardless of
	 * whether the world controls are live.
	 */
	private static final PadTeleport teleport = new PadTeleport();

	/** The picker that binds an item to the quick bar. */
	private static final PadQuickPick itemPick = new PadQuickPick();

	/** Remembers when a UI layer last had the pad, so the world controls can hold off briefly after it. */
	private static final PadUiHold uiHold = new PadUiHold();

	/** The index of the spell last armed, so autocast can re-arm it after a cast. */
	private static int armedIndex = -1;

	/** Set when a cast has been dispatched; autocast re-arms the spell after it. */
	private static boolean castJustSent = false;

	/** Frames to wait after a cast before re-arming the spell. */
	private static int reArmDelay = 0;
	/**
	 * Driven only while the world reports a dialogue open, which is the highest-priority layer.
	 */
	private static final PadTalk talk = new PadTalk();
	private static final PadSpells spells = new PadSpells();
	private static final PadRumble rumbler = new PadRumble();
	/**
	 * Not final because start replaces it with the bindings loaded from the file; before that, the
	 * constructor's defaults apply.
	 */
	private static PadBindings bindings = new PadBindings();
	/**
	 * Latch for describeOnce, so the prayer and teleport listing prints at most once per session.
	 */
	private static boolean described = false;

	/** Countdown until the next {@code pad.targets} listing. */
	private static int targetLogAt = 0;

	/**
	 * All members are static; no instance is ever made.
	 */
	private Pad() {
	}

	/**
	 * Opens the quick-bar picker for an item. Degrades to closing the
	 * picker on any trouble.
	 */
	public static void bindItem(String value, String label) {
		// A throwable from opening leaves the picker closed rather than half open. It is not
		// reported and does not disable the controller.
		try {
			itemPick.open(3, -1, value, label);
		} catch (Throwable ignored) {
			itemPick.close();
		}
	}

	/** Which quick bar slot holds {@code value}, or -1. Never throws. */
	public static int quickHolding(String value) {
		try {
			return quick.slotHolding(value);
		} catch (Throwable ignored) {
			return -1;
		}
	}

	/**
	 * Removes {@code value} from the quick bar and returns a status line.
	 * Degrades to "" on any trouble.
	 */
	public static String clearQuick(String value) {
		try {
			// A value not on the bar gives -1 and the same empty status as a failure, so callers
			// cannot tell the two apart.
			int s = quick.slotHolding(value);
			return s >= 0 ? quick.clearSlot(s) : "";
		} catch (Throwable ignored) {
			return "";
		}
	}

	/** Notes a conversation dispatch in the UI hold. See {@link PadUiHold#note}. */
	static void conversationDispatched() {
		// Uses the same wall clock as frame, which passes System.currentTimeMillis to uiHold.note
		// and uiHold.recent.
		uiHold.note(System.currentTimeMillis());
	}

	/** Records which spell was armed, for autocast. */
	static void spellArmedAt(int index) {
		// The index is kept until Back puts the spell down or a re-arm attempt fails; both reset
		// it to -1.
		armedIndex = index;
	}

	/** A cast has been issued; autocast re-arms after a short delay. */
	static void castDispatched() {
		castJustSent = true;
		// Counted down only on frames where autocast is on and tab 0 is showing. A cast dispatched
		// before frame N decrements 4 to 0 over frames N to N+3, and frame N+4 checks or re-arms
		// the spell.
		reArmDelay = 4;
	}

	// ----------------------------------------------------------------------
	// The client's one call per tick.
	// ----------------------------------------------------------------------

	public static void frame(mudclient client) {
		// Checked before everything, including the collision dump, so after one throwable nothing
		// in this method runs again for the session.
		if (disabled) {
			return;
		}
		try {
			// Runs before the enabled check, so the dump works even with the controller switched
			// off. For example, world x 3210 with local x 50 gives a region origin of 3160.
			if (client != null && CollisionDump.on()) {
				// The region origin is the world position less the local one.
				int cx = client.padWorldX();
				int cz = client.padWorldZ();
				CollisionDump.frame(client.getWorld(), cx - client.padPlayerX(),
					cz - client.padPlayerZ(), cx, cz);
			}

			// holding makes release run only on the first disabled frame, not on every frame while
			// switched off.
			if (!enabled()) {
				if (holding) {
					release();
				}
				return;
			}
			// Marked on every enabled frame, so that a later switch-off, in this method or in
			// setEnabled, knows there is input to hand back.
			holding = true;

			// start runs lazily on the first enabled frame, so a session with the controller off
			// never opens a source. setEnabled can reset started to make it run again.
			if (!started) {
				start();
			}

			frames++;
			// Polled before any layer runs, so all the reads of edges and now below see this
			// frame's input.
			poll();

			// The world view is built once from the client.
			if (client != null && world == null) {
				world = new ClientWorld(client);
				PadTargets.identify(world);
			}
			// Objects are collected only in game; the targeting list is reset every frame
			// regardless.
			if (world != null && world.inGame()) {
				world.collectObjects();
			}
			// Reset the current-frame candidate list.
			PadTargets.beginFrame();

			// Without a client there is nothing to drive.
			if (client == null) {
				// Past this return, world is never null, because a non-null client always built it
				// above.
				return;
			}

			// The scripted login is updated on every frame while it exists; nothing here clears
			// it.
			if (autoLogin != null) {
				autoLogin.update(world, client, frames);
			}
			// The scripted command stops being called once it reports done.
			if (autoCommand != null && !autoCommand.done()) {
				autoCommand.update(world, client, frames);
			}
			// Only the world branch can set this. For the UI layers it stays false, so movement
			// still receives the live state unless the options list is open.
			boolean actionListHeld = false;
			if (!GeWindow.isVisible()) {
				// Notified on every frame the exchange window is hidden, before the branch below
				// checks whether it is visible.
				ge.closed();
			}
			// Computed only in the world branch and false otherwise; it is passed to the walker.
			boolean retreatFree = false;
			// One timestamp for this frame's uiHold calls, so note and recent agree.
			final long uiNow = System.currentTimeMillis();
			// Each open layer below claims the pad for itself this frame.
			if (world.inGame() && world.dialogueOpen()) {
				// The branches are tested in order and only the first match runs; for example, an
				// open dialogue hides the bank even if the bank is also open. Every UI branch
				// notes uiHold, so the quick bar waits briefly after the layer closes.
				uiHold.note(uiNow);
				talk.update(world, edges);
				talk.draw(client, world);
				if (hints) {
					PadHints.drawTalk(client, world);
				}
				// Cleared so the pointer for the world target does not linger over the
				// conversation.
				PadPointer.clear();
			} else if (world.inGame()
					&& world.amountPromptOpen()) {
				uiHold.note(uiNow);
				{
					// The prompt closes on the back binding or on Start. The same button also
					// dismisses the modal, the bot window and the bot picker.
					if (edges.pressed(bindings.back())
							|| edges.pressed(PadButton.START)) {
						world.cancelAmountPrompt();
					}
				}
				if (hints) {
					PadHints.drawAmountPrompt(client, world);
				}
				PadPointer.clear();
			} else if (world.inGame() && world.modalOpen()) {
				uiHold.note(uiNow);
				{
					// Any one of the three buttons dismisses the modal.
					if (edges.pressed(PadButton.A)
							|| edges.pressed(PadButton.B)
							|| edges.pressed(PadButton.START)) {
						world.dismissModal();
					}
				}
				if (hints) {
					PadHints.drawModal(client, world);
				}
				PadPointer.clear();
			} else if (world.inGame() && itemPick.active()) {
				uiHold.note(uiNow);
				// A non-null, non-empty status from the picker is shown through questSay; null or
				// empty shows nothing.
				String said = itemPick.update(edges, quick);
				if (said != null && said.length() > 0) {
					world.questSay(said);
				}
				itemPick.draw(client, world, quick);
				PadPointer.clear();
			} else if (world.inGame() && GeWindow.isVisible()) {
				uiHold.note(uiNow);
				ge.update(client, now, edges, bindings);
				ge.draw(client, world);
				// Exchange hints are drawn only while a controller is connected or the window
				// reports the pad is driving it.
				if (hints
						&& (now.connected || GeWindow.padDriving())) {
					PadHints.drawGe(client, world, ge);
				}
				PadPointer.clear();
			} else if (BotWindow.isOpen()) {
				// The bot window and bot picker branches do not need inGame, so they take the pad
				// even outside the game.
				uiHold.note(uiNow);
				{
					// Up and Down give the move direction and Left and Right the option direction,
					// each through botWindowMove. A move wins over an option: with Up and Left
					// both pressed, only moveJob(-1) runs.
					int move = botWindowMove(
						edges.pressed(PadButton.DPAD_UP), edges.pressed(PadButton.DPAD_DOWN));
					int go = botWindowMove(
						edges.pressed(PadButton.DPAD_LEFT), edges.pressed(PadButton.DPAD_RIGHT));
					if (move != 0) {
						BotWindow.padDrove();
						BotWindow.moveJob(move);
					} else if (go != 0) {
						BotWindow.padDrove();
						BotWindow.option(client, go);
					}
				}
				{
					// Activate wins when both it and a back button are pressed in the same frame.
					if (edges.pressed(PadButton.A)) {
						BotWindow.padDrove();
						BotWindow.activate(client);
					} else if (edges.pressed(PadButton.B)
							|| edges.pressed(PadButton.START)) {
						BotWindow.back();
					}
				}
				PadPointer.clear();
			} else if (BotPicker.isPicking()) {
				uiHold.note(uiNow);
				{
					// Here Down is tested first, so with both pressed the focus moves +1,
					// whereas botWindowMove gives -1 in the same case.
					if (edges.pressed(PadButton.DPAD_DOWN)) {
						BotPicker.moveFocus(1);
					} else if (edges.pressed(PadButton.DPAD_UP)) {
						BotPicker.moveFocus(-1);
					}
				}
				{
					if (edges.pressed(PadButton.A)) {
						BotPicker.activate(client);
					} else if (edges.pressed(PadButton.B)
							|| edges.pressed(PadButton.START)) {
						BotPicker.close();
					}
				}
				PadPointer.clear();
			} else if (world.inGame()
					&& PadDialog.kindOf(world) != 0) {
				// A keyboard dialogue is open.
				uiHold.note(uiNow);
				// Takes the raw state as well as the edges. Unlike most layers, this branch does
				// not clear the pointer.
				dialog.update(world, now, edges);
				// Aim the pointer at the highlighted line.
				if (!PadDialog.confirming(world)
						&& !dialog.rules()) {
					// While confirming or showing the rules, the pointer is left wherever it was.
					PadPointer.aimAt(dialog.pointerX(world), dialog.pointerY(world), true);
				}
				dialog.draw(client, world);
				if (hints) {
					PadHints.drawDialog(client, world, dialog);
				}
			} else if (world.inGame() && world.bankOpen()) {
				uiHold.note(uiNow);
				bank.update(world, now, edges);
				bank.draw(client, world);
				if (hints) {
					PadHints.drawBank(client, world, bank);
				}
				PadPointer.clear();
			} else if (world.inGame()
					&& world.skillGuideOpen()) {
				uiHold.note(uiNow);
				// The result is not used here; it matters only in the world branch.
				skills.frame(world, edges, bindings);
				if (hints) {
					PadHints.drawSkillGuide(client, world);
				}
				PadPointer.clear();
			} else if (world.inGame()
					&& world.questGuideOpen()) {
				uiHold.note(uiNow);
				quests.frame(world, edges, bindings);
				PadPointer.clear();
			} else if (world.inGame() && teleport.open()) {
				uiHold.note(uiNow);
				teleport.frame(world, edges);
				teleport.draw(client, world);
				if (hints) {
					PadHints.drawTeleport(client, world);
				}
				PadPointer.clear();
			} else if (world.inGame()) {
				// The bank's and the shop/trade/duel state are cleared on every in-world frame
				// without their window open, so each starts fresh each time its window opens.
				bank.clear();
				dialog.clear();
				// Cheap to call on every frame: it returns at once after its latch is set or
				// without the calibrate property.
				describeOnce(world);
				// The targeting set, under the pad.targets flag.
				sayTargets(world);

				// Free only with no options list, no pile list, no armed spell, and neither tab 4
				// nor tab 3 up.
				retreatFree = !actions.isOpen() && !pile.listOpen() && world.armedSpell() == null
					&& world.uiTab() != 4
					&& world.uiTab() != 3;
				boolean skillsTook = false;
				// The panel, settings, skill and quest handlers run only while the options list is
				// closed, and the quests get a turn only if the skills did not take the input.
				if (!actions.isOpen()) {
					panel.frame(world, now, edges);
					settings.frame(world, now, edges);
					skillsTook = skills.frame(world, edges, bindings);
					if (!skillsTook) {
						skillsTook = quests.frame(world, edges, bindings);
					}
				}
				if (skillsTook) {
					PadPointer.clear();
				}
				// Read after panel.frame, so it reflects this frame's input.
				final boolean gridFocused = panel.gridFocused(world);

				final boolean onMagic = world.uiTab() == 4;

				// Must run before the pile, target cycling, the triggers and the pointer, which
				// all read the focus.
				focus.frame(world, world.localPlayerId(),
					world.opponentNpc(), world.opponentPlayer());
				focusLog.frame(world, focus);
				// On the stats tab the options button flips the sub-tab.
				if (world.uiTab() == 3
						&& edges.pressed(bindings.options())) {
					// Flips 0 to 1 and 1 to 0; any other sub-tab value becomes 0.
					world.setStatsSubTab(
						world.statsSubTab() == 0 ? 1 : 0);
				}
				if (onMagic) {
					spells.update(world, edges, quick);
					spells.draw(client, world, quick);
				}

				// Scripted target: aim at a named thing before anything
				// else this frame reads the selection.
				if (source instanceof ReplaySource) {
					ReplaySource rs = (ReplaySource) source;
					// takeTarget consumes the scripted target, so each one is aimed at only once.
					String wanted = rs.takeTarget();
					if (wanted != null) {
						aimByName(wanted);
					}
				}

				// A scripted option choice for the action list, if any.
				final String want = source instanceof ReplaySource
					? ((ReplaySource) source).takeChoice() : null;

				// Autocast re-arm: after a cast, wait a few frames, then
				// re-select the spell if the client no longer has it armed.
				if (castJustSent && bindings.autocast()
					&& world.uiTab() == 0) {
					// The re-arm is tried only on tab 0. On any other tab the delay freezes and
					// castJustSent stays set until tab 0 returns.
					if (reArmDelay > 0) {
						reArmDelay--;
					} else if (world.armedSpell() != null) {
						// The client still has a spell armed, so there is nothing to re-arm.
						castJustSent = false;
					} else if (armedIndex >= 0 && world.selectSpell(armedIndex)) {
						castJustSent = false;
						if ("1".equals(System.getProperty("pad.calibrate"))) {
							System.out.println("[pad] autocast: re-armed " + world.armedSpell());
						}
					} else {
						// A failed re-arm forgets the index, so nothing is retried until
						// spellArmedAt records a new one.
						castJustSent = false;
						armedIndex = -1;
						if ("1".equals(System.getProperty("pad.calibrate"))) {
							System.out.println(
								"[pad] autocast: stopped, the client would not re-arm the spell");
						}
					}
				} else if (castJustSent && !bindings.autocast()) {
					// Clears the pending cast when autocast is off, so it does not linger until
					// autocast is turned back on.
					castJustSent = false;
				}

				// Back puts an armed spell down.
				if (!actions.isOpen() && world.armedSpell() != null && edges.pressed(bindings.back())) {
					if ("1".equals(System.getProperty("pad.calibrate"))) {
						System.out.println("[pad] spell put down: " + world.armedSpell());
					}
					// Forgetting the index and the pending cast stops autocast from re-arming the
					// spell that was just put down.
					world.clearSpell();
					armedIndex = -1;
					castJustSent = false;
				}

				// ---- Ground-item pile picker ----
				final boolean pileTook = pile.frame(world,
					edges, focus, !actions.isOpen() && !onMagic && !gridFocused
						&& world.uiTab() == 0);
				// Short-circuits: actions.update is not called at all on the magic tab or when the
				// pile took the input, so the options list gets no input on those frames.
				actionListHeld = onMagic
					|| pileTook
					|| actions.update(world, now, edges, want);

				// Target cycling, disabled while options, magic or a
				// pile list owns the buttons.
				if (!actions.isOpen() && !onMagic && !pile.listOpen()) {
					if (edges.pressed(bindings.targetNext())) {
						// The next binding jumps to the nearest target; the previous binding calls
						// cycleAll(1).
						focus.nearest();
					}
					if (edges.pressed(bindings.targetPrev())) {
						focus.cycleAll(1);
					}
				}
				if (worldControlsLive(world, onMagic, actions.isOpen(),
						pile.listOpen())) {
					// A negative index means the style did not change this frame.
					int styleIndex = PadSpells.stepStyleInCombat(world, edges);
					if (styleIndex >= 0 && calibrate) {
						System.out.println("[pad] combat style -> "
							+ PadSpells.STYLES[styleIndex]);
					}
				}
				// Runs on every in-world frame, regardless of whether the world controls are live.
				teleport.frame(world, edges);
				// The right stick opens the bot window only while the world has the controls.
				if (opensBotWindow(worldControlsLive(world, onMagic,
						actions.isOpen(), pile.listOpen()),
						edges.pressed(PadButton.RIGHT_STICK))) {
					BotWindow.open(client);
					BotWindow.padDrove();
				}
				// The quick bar holds off while a UI layer was used recently, except in combat.
				if (worldControlsLive(world, onMagic, actions.isOpen(),
						pile.listOpen(), uiHold.recent(uiNow,
						PadMovement.tick()))) {
					// With a UI layer used recently, the quick bar runs only in combat; otherwise
					// it waits until uiHold.recent, given the walker's tick, turns false.
					quick.frame(world, edges);
				}
				// ---- Chase toggle and target lock ----
				worldTriggers.update(now);
				if (worldControlsLive(world, onMagic, actions.isOpen(), pile.listOpen())) {
					if (worldTriggers.left()) {
						// had records whether a lock existed before the toggle; the message
						// reports that chase could not be set when nothing was locked.
						boolean had = focus.locked();
						boolean got = focus.toggleChase();
						if (calibrate) {
							System.out.println("[pad] catch mode " + (!had ? "NOT SET - nothing is locked"
								: got ? "ON for " + focusLabel() : "off"));
						}
					}
					if (worldTriggers.right()) {
						boolean held = focus.toggleLock();
						if (calibrate) {
							System.out.println(
								"[pad] target " + (held ? "LOCKED on " + focusLabel() : "unlocked"));
						}
					}
				}

				// The pointer: the tab area when a tab is up, the grid
				// cell when a grid is focused, else the focused target.
				final int at = focus.index();
				if (!gridFocused && world.uiTab() != 0) {
					// Any tab other than 0 parks the pointer 60 pixels in from the right edge at y
					// 120; a game width of 512 gives x 452.
					PadPointer.aimAt(world.gameWidth() - 60, 120, true);
				} else if (gridFocused) {
					PadPointer.aimAt(panel.pointerX(world),
						panel.pointerY(world), true);
				} else if (at < 0 || at >= PadTargets.count()) {
					// An index of -1, or one past the end after the list shrank, clears the
					// pointer instead of aiming at a stale entry.
					PadPointer.clear();
				} else {
					PadPointer.aimAt(PadTargets.pickX(at),
						PadTargets.pickY(at), false);
				}
				if (!gridFocused) {
					PadHighlight.draw(client, world, focus);
				}

				// Everything is drawn after all the updates, so each layer paints this frame's
				// state.
				pile.draw(client, world);
				panel.draw(client, world);
				settings.draw(client, world);
				actions.draw(client, world);
				if (hints) {
					if (onMagic) {
						PadHints.drawSpells(client, world, spells);
					} else {
						// The quick bar is passed only when bound; otherwise the hints get null
						// for it.
						PadHints.draw(client, world, panel, focus, actions.isOpen(),
							quick.bound() ? quick : null, settings, pile);
					}
				}
			} else {
				// Logged out: state from one login must not carry to the next.
				focus.clear();
				// Unlike release, this branch leaves the pile, the chase, the targets and the
				// rumble alone.
				panel.clear();
				quick.clear();
				teleport.clear();
				uiHold.clear();
				bank.clear();
				dialog.clear();
				talk.clear();
				spells.clear();
				skills.clear();
				quests.clear();
				actions.close();
				PadPointer.clear();
			}

			// Movement is held back while an action list or another
			// layer owns the buttons.
			final PadState walk = !actionListHeld && !actions.isOpen() ? now : PadState.DISCONNECTED;
			// One timestamp shared by the walker, the ground mark, the chase and the trace. This
			// part runs for every branch, UI layers and logged out included, because world is not
			// null here.
			long walkNow = System.currentTimeMillis();
			// Returns whether the walker moved this frame. With the DISCONNECTED state it receives
			// no stick input.
			boolean walked = movement.update(world, walk,
				edges, walkNow, retreatFree);
			// A negative value means the walker has no reference yet, and the ground mark then
			// uses the live camera.
			int moveRef = movement.cameraReference();
			// The ground mark uses the camera reference the walker moved
			// by, falling back to the live camera when there is none yet.
			PadGroundMark.MARK.feed(
				walk.connected && world.inGame() && !world.inCombat() && walk.leftMagnitude() > 0f,
				walk.leftX, walk.leftY, moveRef >= 0 ? moveRef : world.cameraRotation(),
				walkNow, moveIndicatorSnaps() ? movement.intent() : -2);
			boolean walkedByChase = false;
			// The chase runs only when the walker did not move, so the two never both walk in the
			// same frame.
			if (!walked) {
				boolean unblocked = !actionListHeld && !actions.isOpen() && !pile.listOpen();
				walkedByChase = chase.update(world, focus, movement,
					walk.leftMagnitude() > 0f, unblocked, walkNow);
			}
			// The trace gets the two flags before they are merged, so it can tell a stick walk
			// from a chase walk.
			PadTrace.frame(world, walk, movement, chase, walked, walkedByChase, walkNow);
			// Merged so the calibrate walk note prints when either of them moved.
			walked = walked || walkedByChase;

			// The camera ignores the pad while the options list is open.
			camera.update(world, actions.isOpen() ? PadState.DISCONNECTED : now);

			// Called on every frame with the current setting, so turning rumble off through the
			// cached flag takes effect on the next frame.
			rumbler.update(world, source, rumbleEnabled(),
				System.currentTimeMillis());

			// Prints on every chase walk and whenever the note changes, and remembers the last
			// note so an unchanged one is not repeated.
			if (calibrate && (walkedByChase || !chase.note().equals(lastChaseNote))) {
				lastChaseNote = chase.note();
				System.out.println("[pad] chase: " + lastChaseNote);
			}

			// Diagnostic: report the walker's note when it acts and
			// whenever it changes.
			if (calibrate && (walked || !movement.note().equals(lastWalkNote))) {
				lastWalkNote = movement.note();
				System.out.println("[pad] walk: " + lastWalkNote
					+ "  world (" + world.worldX() + "," + world.worldZ() + ")"
					+ "  local (" + world.playerX() + "," + world.playerZ() + ")"
					+ "  camRef " + movement.cameraReference()
					+ " live " + world.cameraRotation()
					+ (world.cameraAuto() ? " auto" : " manual"));
			}

			// ---- Overlay output ----
			if (overlay && client != null) {
				PadOverlay.draw(client, now, describe(), frames,
					movement.note());
			}
		} catch (Throwable t) {
			// Set first, so the early return at the top stops every later frame. release catches
			// its own throwables, so this handler finishes.
			disabled = true;
			reason = "disabled after an error: " + t;
			System.out.println("[pad] " + reason);
			release();
		}
	}

	// ----------------------------------------------------------------------
	// The lifecycle.
	// ----------------------------------------------------------------------

	/** Whether {@link #frame} should do anything at all. */
	static boolean accepting() {
		// Reading enabled here loads the setting if it has not been read yet.
		return !disabled && enabled();
	}

	// ----------------------------------------------------------------------
	// The on-off switch.
	// ----------------------------------------------------------------------

	/**
	 * Whether the controller is allowed to run at all. Read from the
	 * settings once and held.
	 */
	public static boolean enabled() {
		if (enabledFlag == null) {
			final String v = PadBindings.readSetting(ENABLED_KEY, "on");
			// For example, "OFF" gives false, while "0" or "no" give true, unlike the rumble and
			// indicator parsers, which also treat those as off.
			enabledFlag = !"off".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v);
		}
		return enabledFlag;
	}

	/**
	 * Turns the controller on or off and saves the choice. Off releases
	 * what the pad holds; back on after an XInput source forces a fresh
	 * start on the next frame.
	 */
	public static void setEnabled(boolean on) {
		// Read before the assignment, so an unread setting is loaded first and the came-back-on
		// test compares against the real previous value.
		boolean was = enabled();
		enabledFlag = on;

		// Input is handed back only if the pad had taken it; otherwise there is nothing to clear.
		if (!on && holding) {
			release();
		}
		// Only an XInput source is dropped. A replay source is kept, and start is not rerun for
		// it.
		if (on && !was && source instanceof XInputSource) {
			// Force the next frame to open a fresh source.
			started = false;
			source = null;
		}

		// Saved even when the value did not change. A failed save is only printed; the new value
		// still holds for this session.
		final String problem = PadBindings.saveSetting(ENABLED_KEY, on ? "on" : "off");
		if (problem != null) {
			System.out.println("[pad] could not save controller: " + problem);
		}
		System.out.println("[pad] controller " + (on ? "on" : "off - mouse and keyboard"));
	}

	/** Flips the controller and returns the new state. */
	public static boolean toggleEnabled() {
		// The new state is taken from enabled, so an unread setting is loaded before it is
		// flipped.
		boolean next = !enabled();
		setEnabled(next);
		return next;
	}

	/**
	 * Whether the controller rumbles. The default comes from
	 * {@link PadBindings#rumbleDefault()}; read once and held.
	 */
	public static boolean rumbleEnabled() {
		if (rumbleFlag == null) {
			final String v = PadBindings.readSetting(RUMBLE_KEY,
				PadBindings.rumbleDefault() ? "true" : "false");
			// For example, "0", "no", "off" and "false" give false, while "yes" or "1" give true.
			// A missing value takes the default from the bindings.
			rumbleFlag = !"off".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v) && !"0".equals(v)
				&& !"no".equalsIgnoreCase(v);
		}
		return rumbleFlag;
	}

	/** Whether the ground-move indicator is shown. On by default; read once and held. */
	public static boolean moveIndicatorEnabled() {
		if (markFlag == null) {
			final String v = PadBindings.readSetting(MARK_KEY, "on");
			// The same off words as the rumble: "off", "false", "0" or "no"; anything else shows
			// the indicator.
			markFlag = !"off".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v) && !"0".equals(v)
				&& !"no".equalsIgnoreCase(v);
		}
		return markFlag;
	}

	/** Flips the indicator, saves the choice and returns the new state. */
	public static boolean toggleMoveIndicator() {
		boolean next = !moveIndicatorEnabled();
		// Cached before saving, so the change applies this session even if the save fails.
		markFlag = next;
		final String problem = PadBindings.saveSetting(MARK_KEY, next ? "on" : "off");
		if (problem != null) {
			System.out.println("[pad] could not save move.indicator: " + problem);
		}
		System.out.println("[pad] move indicator " + (next ? "on" : "off"));
		return next;
	}

	/** Whether the indicator snaps instead of gliding. Smooth by default. */
	public static boolean moveIndicatorSnaps() {
		if (markSnap == null) {
			// Trimmed and compared ignoring case, so only "snap" snaps; any other text, or a
			// missing value, glides.
			markSnap = "snap".equalsIgnoreCase(
				PadBindings.readSetting(MARK_STYLE_KEY, "smooth").trim());
		}
		return markSnap;
	}

	/** Flips between gliding and snapping, saves the choice and returns the new flag. */
	public static boolean toggleMoveIndicatorSnap() {
		boolean next = !moveIndicatorSnaps();
		markSnap = next;
		final String problem = PadBindings.saveSetting(
			MARK_STYLE_KEY, next ? "snap" : "smooth");
		if (problem != null) {
			System.out.println("[pad] could not save move.indicator.style: " + problem);
		}
		System.out.println("[pad] move indicator "
			+ (next ? "snaps" : "smooth"));
		return next;
	}

	/**
	 * Flips the rumble and saves the choice. Turning it off stops any
	 * rumble at once.
	 */
	public static boolean toggleRumble() {
		boolean next = !rumbleEnabled();
		rumbleFlag = next;
		if (!next) {
			// Stopped before saving, so the rumble ends at once even if the save fails.
			rumbler.release(source);
		}
		final String problem = PadBindings.saveSetting(RUMBLE_KEY, next ? "true" : "false");
		if (problem != null) {
			System.out.println("[pad] could not save rumble: " + problem);
		}
		System.out.println("[pad] rumble " + (next ? "on" : "off"));
		return next;
	}

	/** Forgets the cached rumble setting so the next read goes to the file. Test-only. */
	static void forgetRumbleForTest() {
		// The next rumbleEnabled call reads the settings store again.
		rumbleFlag = null;
	}

	/** Whether the verbose calibration output is on ({@code -Dpad.calibrate=1}). */
	public static boolean calibrating() {
		// This reflects the property only after start has run. The other calibrate checks in this
		// class read the system property directly instead.
		return calibrate;
	}

	/** Resets the setting read so the next {@link #enabled()} re-reads the file. Test-only. */
	public static void forgetEnabledForTest() {
		enabledFlag = null;
		// holding is cleared too, so the next disabled frame does not run release.
		holding = false;
	}

	/**
	 * Hands input back to the mouse and keyboard: clears every layer's
	 * state, the pointer, the targets, the rumble and the pad slots.
	 */
	private static void release() {
		// Cleared before the clearing work, so a throwable inside it still leaves the pad marked
		// as not holding.
		holding = false;
		try {
			focus.clear();
			panel.clear();
			quick.clear();
			teleport.clear();
			bank.clear();
			pile.clear();
			chase.clear();
			dialog.clear();
			talk.clear();
			spells.clear();
			skills.clear();
			quests.clear();
			actions.close();
			BotTab.setPadRow(-1);
			GfxTab.setPadRow(-1);
			SettingsNav.setPadRow(-1);
			PadPointer.clear();
			PadTargets.clear();
			rumbler.release(source);
			PadSlots.releaseAll();
			// With the state set to DISCONNECTED, connected answers false until the next poll.
			now = PadState.DISCONNECTED;
		} catch (Throwable ignored) {
			// Releasing is best effort.
		}
	}

	private static void start() {
		// Set first, so start never runs twice in a session unless setEnabled resets it.
		started = true;
		// Only the exact value "1" turns the overlay or the calibrate output on.
		overlay = "1".equals(System.getProperty("pad.debug"));
		calibrate = "1".equals(System.getProperty("pad.calibrate"));

		StringBuilder bindProblems = new StringBuilder();
		// Problems while loading are collected into the builder and printed once, rather than
		// failing the start.
		bindings = PadBindings.load(bindProblems);
		System.out.println("[pad] bindings from " + bindings.note());
		if (bindProblems.length() > 0) {
			System.out.println("[pad] pad.conf: " + bindProblems);
		}
		// Hints are off when the bindings turn them off or when pad.hints is "0"; otherwise they
		// are on.
		hints = !bindings.hints() || "0".equals(System.getProperty("pad.hints")) ? false : true;

		// The scripted login, if one was asked for.
		StringBuilder loginWhy = new StringBuilder();
		// A null result with an empty message means none was asked for and prints nothing; a
		// message means a request was refused.
		autoLogin = PadAutoLogin.from(System.getProperty("pad.login"), loginWhy);
		if (autoLogin == null && loginWhy.length() > 0) {
			System.out.println("[pad] " + loginWhy);
		}

		// The scripted command, if one was asked for.
		StringBuilder commandWhy = new StringBuilder();
		autoCommand = PadAutoCommand.from(System.getProperty("pad.command"), commandWhy);
		if (autoCommand == null && commandWhy.length() > 0) {
			System.out.println("[pad] " + commandWhy);
		}

		// A replay file takes the place of a controller when asked for.
		String replay = System.getProperty("pad.replay");
		StringBuilder why = new StringBuilder();
		// A replay takes precedence. When it opens, the return skips slot pinning and XInput
		// entirely.
		if (replay != null && replay.length() > 0) {
			source = ReplaySource.open(replay, why);
			if (source != null) {
				reason = source.describe();
				System.out.println("[pad] " + PadBuild.banner());
				System.out.println("[pad] input from " + reason);
				return;
			}
			reason = "replay source refused: " + why;
			System.out.println("[pad] " + reason);
			System.out.println("[pad] falling back to XInput");
			// Emptied so the XInput failure message does not carry the replay's reason.
			why.setLength(0);
		}

		// pad.slot (or the bindings) can pin this client to one controller.
		final int wantSlot = PadSlots.resolve(System.getProperty("pad.slot"), bindings.slot());
		// A negative slot means no pin. The printed number is one-based, so slot 0 prints as
		// controller 1.
		if (wantSlot >= 0) {
			System.out.println("[pad] pinned to controller " + (wantSlot + 1)
				+ " - this client will use that one and no other");
		}

		source = XInputSource.open(why, wantSlot);
		// With no source, poll reads DISCONNECTED on every frame; the layers still run but see no
		// input.
		if (source == null) {
			reason = why.toString();
			System.out.println("[pad] no controller support this session: " + reason);
			System.out.println("[pad] the game is unaffected; mouse and keyboard work exactly as before");
			return;
		}
		reason = source.describe();
		System.out.println("[pad] " + PadBuild.banner());
		System.out.println("[pad] input from " + reason);
	}

	private static void poll() {
		PadState next = source == null ? PadState.DISCONNECTED : source.read();

		// A disconnect must not leave stale buttons behind.
		if (!next.connected && now.connected) {
			edges.reset();
		}
		// Updated even when disconnected, with that state's buttons, so the edge counts move on
		// every frame.
		edges.update(next.buttons);
		now = next;

		// Latched, so the live message prints only on the first connected read of the session.
		if (!sawPad && next.connected) {
			sawPad = true;
			System.out.println("[pad] controller is live: " + describe());
		}
		if (source instanceof ReplaySource && ((ReplaySource) source).justFinished()) {
			System.out.println("[pad] replay script finished");
		}
	}

	// ----------------------------------------------------------------------
	// What the controller layer reads.
	// ----------------------------------------------------------------------

	/** The most recent controller state. */
	public static PadState state() {
		return now;
	}

	/** True only on the frame the button went down. */
	public static boolean pressed(int button) {
		return edges.pressed(button);
	}

	/** True only on the frame the button came up. */
	public static boolean released(int button) {
		return edges.released(button);
	}

	/** How many frames the button has been held, as counted by {@link PadEdges}. */
	public static int heldFrames(int button) {
		return edges.heldFrames(button);
	}

	/** True iff {@code button} has been held at least {@code frames} frames. */
	public static boolean heldFor(int button, int frames) {
		return edges.heldFor(button, frames);
	}

	/** The loaded bindings. */
	static PadBindings bindings() {
		return bindings;
	}

	/** Re-reads pad.conf the way a restart would. Test-only. */
	static void reloadBindingsForTest() {
		bindings = PadBindings.load(new StringBuilder());
	}

	/**
	 * Cycles the focus to a target with the given name and says what it
	 * found. An exact name is preferred over one that only contains it.
	 */
	static void aimByName(String name) {
		// before is the target count at the start; each pass checks the current label and then
		// cycles, at most before times. For example, "man" matches "Man" in the first, exact pass,
		// but "Woman" only in the second pass, by containment.
		int before = focus.available();
		String was = focusLabel();
		long had = focus.key();
		for (int i = 0; i < before; i++) {
			if (focusLabel().equalsIgnoreCase(name)) {
				System.out.println("[pad] TARGET \"" + name + "\" is " + focusLabel());
				return;
			}
			focus.cycleAll(1);
		}
		for (int i = 0; i < before; i++) {
			if (focusLabel().toLowerCase().indexOf(name.toLowerCase()) >= 0) {
				System.out.println("[pad] TARGET \"" + name + "\" is " + focusLabel());
				return;
			}
			focus.cycleAll(1);
		}
		// The passes have cycled the focus, so it goes back to the target from before the search.
		focus.focusOn(had);
		System.out.println("[pad] TARGET \"" + name + "\" matched none of "
			+ before + " targets, focus stays " + was);
	}

	/** Which thing is currently being targeted, as words. */
	public static String focusLabel() {
		try {
			// Answers "none" with no world or an index outside the list, and "?" if reading the
			// label throws.
			int at = focus.index();
			if (world == null || at < 0 || at >= PadTargets.count()) {
				return "none";
			}
			return world.targetLabel(PadTargets.kindOf(at), PadTargets.idOf(at));
		} catch (Throwable ignored) {
			return "?";
		}
	}

	/** Which inventory slot is focused. */
	public static int inventorySlot() {
		return panel.focusedSlot();
	}

	/** The focused target's key. */
	public static long focusKey() {
		return focus.key();
	}

	/**
	 * An interaction is being sent: tells the chase, and holds the
	 * focused target for the interaction.
	 */
	static void lockFocusForInteraction() {
		// The chase is told on every call; the focus is held only when a target exists, since
		// Long.MIN_VALUE from key means none.
		chase.interactionDispatched();
		long key = focus.key();
		if (key != Long.MIN_VALUE) {
			focus.lockForInteraction(key);
			if ("1".equals(System.getProperty("pad.calibrate"))) {
				System.out.println("[pad] holding " + focusLabel() + " for the interaction");
			}
		}
	}

	public static boolean chasing() {
		return chase.chasing();
	}

	public static boolean focusLocked() {
		return focus.locked();
	}

	/** How many things are currently visible to target. */
	public static int targetCount() {
		return focus.available();
	}

	/** What the walker last did and why, for the overlay. */
	public static String movementNote() {
		return movement.note();
	}

	/**
	 * Under {@code pad.calibrate}, prints the prayers and the teleport
	 * spells once, as soon as the prayer or spell lists and the inventory
	 * have been read.
	 */
	private static void describeOnce(PadWorld world) {
		// The calibrate property is read directly on every call, not through calibrate.
		if (described || !"1".equals(System.getProperty("pad.calibrate"))) {
			return;
		}
		// Waits until at least one of the prayer and spell lists has entries.
		if (world.prayerCount() <= 0 && world.spellCount() <= 0) {
			return;
		}
		// Wait for the inventory to arrive before reading.
		if (world.inventoryUsed() <= 0) {
			return;
		}
		// Set before printing, so the listing prints once even if it runs on later frames.
		described = true;
		System.out.println("[pad] prayers: " + world.prayerCount() + ", first "
			+ world.prayerName(0) + ", last " + world.prayerName(world.prayerCount() - 1));
		StringBuilder tel = new StringBuilder("[pad] teleports: ");
		int found = 0;
		// Lists each teleport spell with whether its runes are present and its level is met.
		for (int i = 0; i < world.spellCount(); i++) {
			if (world.spellIsTeleport(i)) {
				if (found > 0) {
					tel.append(", ");
				}
				tel.append(world.spellName(i))
					.append(world.spellHasRunes(i) ? " [runes]" : " [no runes]")
					.append(world.spellReady(i) ? " [level]" : " [low level]");
				found++;
			}
		}
		System.out.println(found == 0
			? "[pad] teleports: NONE FOUND - the type/law-rune test found nothing"
			: tel.toString());
	}

	/**
	 * The targeting set, every {@link #TARGET_LOG_FRAMES} frames.
	 * {@code -Dpad.targets=1} turns it on.
	 */
	private static void sayTargets(PadWorld world) {
		if (!"1".equals(System.getProperty("pad.targets"))) {
			return;
		}
		// Pre-decremented from an initial 0, so the first call prints at once. After that, the
		// counter reset to 100 runs down through 99 skipped calls, and the 100th prints again.
		// Only in-world frames with the property set are counted.
		if (--targetLogAt > 0) {
			return;
		}
		targetLogAt = TARGET_LOG_FRAMES;
		StringBuilder line = new StringBuilder("[pad] targets: ");
		line.append(focus.available()).append(" visible, ")
			.append(focus.validCount()).append(" auto-targetable, focus ")
			.append(focusLabel()).append(focus.lockState())
			.append(focus.auto() ? "" : " (auto off)");
		System.out.println(line.toString());
		int shown = 0;
		// At most 12 entries are listed; the player entry whose id equals the local player's id is
		// skipped.
		for (int i = 0; i < PadTargets.count() && shown < 12; i++) {
			// Skip the local player.
			if (PadTargets.kindOf(i) == PadTargets.KIND_PLAYER
				&& PadTargets.idOf(i) == world.localPlayerId()) {
				continue;
			}
			String name = world.targetLabel(PadTargets.kindOf(i), PadTargets.idOf(i));
			// Object entries also show their first two commands.
			String how = PadTargets.kindOf(i) == PadTargets.KIND_OBJECT
				? " \"" + world.targetCommand(i, 0) + "/" + world.targetCommand(i, 1) + "\""
				: "";
			boolean ever = PadSkills.everTargetable(world, i);
			System.out.println("[pad]   " + name + how + " -> "
				+ PadSkills.className(PadSkills.classOf(world, i))
				+ (ever
				? (PadSkills.autoTargetable(world, i) ? "" : ", not auto-targetable")
				: ", NEVER a target - not even with LB"));
			shown++;
		}
		// The ellipsis prints whenever 12 were shown, even if there were exactly 12.
		if (shown >= 12) {
			System.out.println("[pad]   ...");
		}
	}

	/**
	 * Whether the world has the controls this frame: no option list,
	 * magic tab or pile list open, and the first tab showing.
	 */
	static boolean worldControlsLive(PadWorld world, boolean onMagic,
	                                 boolean optionListOpen, boolean pileListOpen) {
		// Passes false for the UI-recency test, so combat does not matter here.
		return worldControlsLive(world, onMagic, optionListOpen, pileListOpen, false);
	}

	/**
	 * As {@link #worldControlsLive} and, when a UI layer was used
	 * recently, only while in combat.
	 */
	static boolean worldControlsLive(PadWorld world, boolean onMagic,
	                                 boolean optionListOpen, boolean pileListOpen,
	                                 boolean uiRecently) {
		// For example, tab 0 with nothing open and a UI layer used recently is live only in
		// combat; any other tab is never live.
		return !optionListOpen && !onMagic && !pileListOpen
			&& world.uiTab() == 0
			&& (!uiRecently || world.inCombat());
	}

	// ----------------------------------------------------------------------
	// The bot window.
	// ----------------------------------------------------------------------

	/** -1 for back, 1 for forward, 0 for neither; back wins when both are pressed. */
	static int botWindowMove(boolean up, boolean down) {
		// For example, (true, true) gives -1 and (false, true) gives 1.
		return up ? -1 : down ? 1 : 0;
	}

	/** Whether the bot window should open: the world has the controls and the button is pressed. */
	static boolean opensBotWindow(boolean worldLive, boolean rightStickPressed) {
		return worldLive && rightStickPressed;
	}

	/** Is a controller currently available, as of the last frame. */
	public static boolean connected() {
		// Reflects the last poll; it turns false after release.
		return now.connected;
	}

	/** Whether a replay script drives the pad; its TARGET and CHOOSE steps read as disconnected. */
	static boolean replaying() {
		return source instanceof ReplaySource;
	}

	/** A one-line description of the controller layer. */
	public static String describe() {
		// A disabled controller reports its disable reason first, then a missing source reports
		// why, and otherwise the source describes itself.
		if (disabled) {
			return "pad " + reason;
		}
		return source == null ? "pad unavailable: " + reason : source.describe();
	}

}
