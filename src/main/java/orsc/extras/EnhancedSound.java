/*
 * Holds the settings, menu rows and per-frame driver for the Enhanced sound mode. The mode and
 * four channel volumes are read lazily from saved settings and kept in memory. click turns menu
 * ids 808 to 812 into a mode toggle or a volume step. play and playKey start the mixer and map
 * loading once, on a daemon thread, pick a file from the SoundBank, and hand it to Mixer; a false
 * or null result tells the caller to use the stock sound. frame runs on the game thread each
 * frame: it applies the server mute and channel volumes, drives Ambience and Router once the bank
 * has loaded, and times itself for the log line.
 */
package orsc.extras;

import java.io.File;
import java.util.Locale;
import java.util.function.BiConsumer;

import orsc.Config;
import orsc.extras.sound.Mixer;
import orsc.extras.sound.SoundBank;
import orsc.extras.sound.SoundSelfTest;
import orsc.extras.sound.Voice;
import orsc.mudclient;
import orsc.pad.PadBindings;

/**
 * The Enhanced sound mode: a menu row that switches between RSC and
 * Enhanced sound, four volume rows (Effects, Music, Ambient, Combat), and
 * the player that routes sound keys to files in the enhanced folder.
 *
 * <p>Left click raises a volume 10%, right click lowers it; both wrap.
 */
public final class EnhancedSound {
public static final int ID_MODE = 808;
/**
 * Ids 809 to 812 must stay consecutive: click uses id - ID_EFFECTS as the channel index 0 to 3.
 */
public static final int ID_EFFECTS = 809;
public static final int ID_MUSIC = 810;
public static final int ID_AMBIENT = 811;
public static final int ID_COMBAT = 812;

/**
 * settings keys: renaming any of these loses a player's saved settings
 */
static final String KEY_MODE = "sound.mode";
static final String KEY_SERVER_OFF = "sound.serveroff";
/**
 * Channel order is 0 Effects, 1 Music, 2 Ambient, 3 Combat; the same index is used in DEFAULT_VOL,
 * VOL_NAME and volume.
 */
static final String[] KEY_VOL = {"sound.effects", "sound.music",
		"sound.ambient", "sound.combat"};
/**
 * default volume per channel, in percent
 */
static final int[] DEFAULT_VOL = {70, 50, 60, 70};

/**
 * mode until the player picks Enhanced
 */
static final String DEFAULT_MODE = "rsc";
/**
 * folder in the cache that holds the enhanced sounds
 */
static final String FOLDER = "enhanced";

/**
 * the sound map in that folder
 */
static final String MAP_FILE = "sounds.txt";

/**
 * Null until the first enhanced() call reads the saved mode.
 */
private static Boolean enhanced;
/**
 * -1 means the channel has not been read yet; once loaded, each entry is 0 to 100 in steps of ten.
 */
private static final int[] volume = {-1, -1, -1, -1};
/**
 * -Dsound.log=1 logs every pick and the frame cost
 */
static final boolean LOG = "1".equals(System.getProperty("sound.log"));
/**
 * -Dsound.selfplay=key1,key2 plays these keys in game, one after another
 */
static final String[] SELFPLAY =
		System.getProperty("sound.selfplay", "").isEmpty() ? new String[0]
				: System.getProperty("sound.selfplay").split(",");
/**
 * Index of the next selfplay key to send; firstFrameMs stays 0 until the first frame in game.
 */
private static int selfplayed;
private static long firstFrameMs;

/**
 * time spent in frame(), for the perf line
 */
static volatile long frameCount;
static volatile long frameNanos;
/**
 * Snapshot taken by the previous perfLine call, so each line reports only the frames since then.
 */
private static long lastNanos;
private static long lastCount;
private static long lastPerfMs;

/**
 * the server's Sound off switch, saved so it is known before the game
 * can tell it
 */
private static Boolean serverOff;
/**
 * Set once by ensureStarted; toggleMode reads it so that it never touches a mixer that was never
 * started.
 */
private static boolean started;

/**
 * filled by the loader thread
 */
private static volatile SoundBank bank;

private EnhancedSound() {
}

public static boolean enhanced() {
	// Only the text "enhanced", ignoring case, selects the mode; unlike the Christmas toggle, the
	// value is not trimmed.
	if (enhanced == null)
		enhanced = "enhanced"
				.equalsIgnoreCase(PadBindings.readSetting(KEY_MODE, DEFAULT_MODE));
	return enhanced;
}

// read once, kept in memory, like the mode above
public static int volume(final int ch) {
	// ch must be 0 to 3; any other index throws from the array.
	if (volume[ch] < 0)
		volume[ch] =
				parseVolume(PadBindings.readSetting(KEY_VOL[ch], String.valueOf(DEFAULT_VOL[ch])),
						DEFAULT_VOL[ch]);
	return volume[ch];
}

/**
 * A saved volume: out of range is 0 or 100, the rest is rounded down to
 * tens, nonsense is the default.
 */
static int parseVolume(final String s, final int dflt) {
	try {
		final int v = Integer.parseInt(s.trim());
		// "55" gives 50, "140" gives 100 and "-3" gives 0. "loud", or a null string, throws and
		// returns dflt, which is not rounded.
		return v < 0 ? 0 : v > 100 ? 100 : v / 10 * 10;
	} catch (RuntimeException e) {
		return dflt;
	}
}

/**
 * Clicks move in tens and wrap, top to bottom and back.
 */
static int step(final int v, final boolean down) {
	// Up from 100 wraps to 0, and down from 0 wraps to 100. Because parseVolume stores only tens,
	// the steps stay on tens.
	return down ? (v > 0 ? v - 10 : 100) : (v >= 100 ? 0 : v + 10);
}

/**
 * saves a setting, and logs when it cannot
 */
static void save(final String key, final String value) {
	final String problem = PadBindings.saveSetting(key, value);
	if (problem != null) System.out.println("[sound] could not save " + key + ": " + problem);
}

public static void toggleMode() {
	// enhanced() loads the saved mode before it is flipped.
	enhanced = !enhanced();
	save(KEY_MODE, enhanced ? "enhanced" : "rsc");
	// leaving Enhanced stops what is playing
	if (!enhanced && started) {
	    // Stops every voice in the mixer and resets the ambient state, so no loop keeps playing in
	    // RSC mode.
	    Mixer.stopAll(0.5f);
	    Ambience.reset();
    }
}

static void stepVolume(final int ch, final boolean down) {
	// volume(ch) loads the saved value before stepping, so the first click steps from the stored
	// level and not from -1.
	volume[ch] = step(volume(ch), down);
	save(KEY_VOL[ch], String.valueOf(volume[ch]));
}

public static boolean handles(final int id) {
	return id == ID_MODE || id == ID_EFFECTS || id == ID_MUSIC || id == ID_AMBIENT || id == ID_COMBAT;
}

/**
 * Left click toggles the mode or raises a volume, right click lowers it.
 */
public static boolean click(final int id, final int button) {
	// Only button 1 acts on the mode row; any other button returns false and is left to the
	// caller.
	if (id == ID_MODE && button == 1) {
		toggleMode();
		return true;
	}

	// Button 1 raises and button 2 lowers; for example, id 812 with button 2 lowers channel 3,
	// Combat.
	if (id >= ID_EFFECTS && id <= ID_COMBAT && (button == 1 || button == 2)) {
		stepVolume(id - ID_EFFECTS, button == 2);
		return true;
	}

	return false;
}

public static String modeLabel() {
	if (!enhanced()) return "@whi@Sound - @red@RSC";
	// The note warns that Enhanced is chosen but silent, because active() also needs the sound
	// effects option on.
	return mudclient.optionSoundDisabled
			? "@whi@Sound - @gre@Enhanced @red@(Sound effects is off)"
			: "@whi@Sound - @gre@Enhanced";
}

/**
 * the volume row: a bar of ten, green up to the level and dark past it
 */
static String volumeLabel(final int ch) {
	final int v = volume(ch);
	final StringBuilder b = new StringBuilder().append("@whi@   ").append(VOL_NAME[ch]).append(" @gre@");
	for (int i = 0; i < 10; i++) {
		// At 70, the colour changes before bar 7, so 7 bars are green and 3 dark. At 100, it never
		// changes and all ten are green; at 0, all are dark.
		if (i == v / 10) b.append("@dgr@");
		b.append('|');
	}

	return b.append(" @whi@").append(v).append('%').toString();
}

static final String[] VOL_NAME = {"Effects", "Music", "Ambient", "Combat"};

static File folder() {
	return new File(Config.F_CACHE_DIR, FOLDER);
}

/**
 * the bank a pick will read; the real one lands on the loader thread.
 */
static SoundBank bank() {
	// The volatile field is read once, so the null check and the return see the same bank; EMPTY
	// is used until the loader publishes one.
	final SoundBank b = bank;
	return b != null ? b : EMPTY;
}

private static final SoundBank EMPTY = new SoundBank();

/**
 * Once: start the mixer and load the sound map on a background thread.
 */
static synchronized void ensureStarted() {
	if (started) return;
	// Set before the thread starts, under the class lock, so only one loader ever runs; if loading
	// fails, it is not tried again.
	started = true;
	final Thread t = new Thread(() -> {
		Mixer.start(folder());
		final SoundBank b = SoundBank.load(new File(folder(), MAP_FILE));
		Router.loadFamilies(new File(folder(), "npcs.txt"));
		// The bank is published before preloading, so picks can start while files are still being
		// preloaded.
		bank = b;
		// preload the files of the plain keys (no dot), not the stock markers
		for (final String key : b.keys())
			if (key.indexOf('.') < 0)
				for (final String f : b.files(key))
					if (!"stock".equals(f)) Mixer.preload(f);
	}, "enhanced-sound-start");
	// A daemon thread, so loading never keeps the process alive on exit.
	t.setDaemon(true);
	t.start();
}

public static boolean active() {
	return enhanced() && !mudclient.optionSoundDisabled;
}

/**
 * Plays the sound for a key; false means the caller plays the stock sound.
 */
public static boolean play(final String key) {
	// With Enhanced sound off or a null key, the caller plays the stock sound.
	if (!active() || key == null) return false;
	try {
		ensureStarted();
		// a click the router answers (equipping) is handled here
		if ("click".equalsIgnoreCase(key) && bank != null && bank.has("click") && Router.equipClick()) return true;
		// Combat keys tell the Router a swing happened before the key is routed.
		if (key.startsWith("combat")) Router.combatSwing();
		final String routed = Router.route(key);
		// a routed key with no file falls back to the key itself
		String pick = bank().pick(routed);
		// For example, if a routed key has no file but the original key does, the original key's
		// file plays.
		if (pick == null && !routed.equals(key)) pick = bank().pick(key);

		if (pick == null) {
			if (LOG) System.out.println("[sound] " + key + " -> stock");
			return false;
		}

		// fights play on the Combat channel, the rest on Effects
		final int ch = isCombat(routed) || isCombat(key) ? 3 : 0;
		// A null from Mixer means the file could not be played, and the caller then falls back to
		// stock.
		final boolean heard = Mixer.play(pick, ch, 1f, false, 0f) != null;
		if (LOG) System.out.println("[sound] " + key + " -> "
		                            + (heard ? pick : "stock (missing " + pick + ")"));
		return heard;
	} catch (Throwable t) {
		// Any failure, even an Error, becomes false, so the stock sound plays in its place.
		return false;
	}
}

/**
 * Starts the sound for a key on a channel; null when sound is not active or
 * the key has no file.
 */
public static Voice playKey(final String key, final int channel, final float vol,
                            final boolean loop, final float fadeIn) {
	if (!active()) return null;
	ensureStarted();
	// Unlike play, the key goes straight to the bank with no Router step and no combat channel
	// choice.
	final String file = bank().pick(key);
	return file != null ? Mixer.play(file, channel, vol, loop, fadeIn) : null;
}

/**
 * Whether the server's Sound off switch is on.
 */
static boolean muted(final mudclient client) {
	// in game the server's switch wins and is saved
	if (client.padInGame()) {
		final boolean off = mudclient.optionSoundDisabled;
		// Saves only when the server switch changes, including the first frame in game.
		if (serverOff == null || serverOff != off) {
			serverOff = off;
			save(KEY_SERVER_OFF, off ? "off" : "on");
		}
		return off;
	}

	// before that, the saved answer is read once
	if (serverOff == null)
		serverOff = "off".equalsIgnoreCase(PadBindings.readSetting(KEY_SERVER_OFF, "on"));
	// Outside the game, the value saved from the last session is used.
	return serverOff;
}

/**
 * Called from the game thread once a frame.
 */
public static void frame(final mudclient client) {
	// In RSC mode nothing runs, and the mixer is not started.
	if (!enhanced() || client == null) return;
	final long t0 = System.nanoTime();
	try {
		ensureStarted();
		final boolean mute = muted(client);
		// Muting sets the master level to 0 and keeps voices alive rather than stopping them.
		Mixer.master(mute ? 0f : 1f);
		// Percent to fraction: a channel at 70 gets 0.7.
		for (int c = 0; c < 4; c++) Mixer.channel(c, volume(c) / 100f);
		// Ambience and Router run only once the bank exists and the server switch is not off.
		if (!mute && bank != null) {
			Ambience.frame(client);
			Router.frame(client);
		}
		if (client.padInGame()) selfplay(client);
	} catch (Throwable ignored) {
		// a sound failure must not stop the frame
	}

	// Timing is counted even when the body threw, since the catch lets control reach here.
	frameNanos += System.nanoTime() - t0;
	frameCount++;
	// At most one perf line every 5 seconds, and only with -Dsound.log=1.
	if (LOG && System.currentTimeMillis() - lastPerfMs > 5000) {
		lastPerfMs = System.currentTimeMillis();
		System.out.println("[sound] " + perfLine());
		System.out.println("[sound] " + Ambience.loopsLine());
	}
}

/**
 * Sends the next selfplay key as a ::sound command, 3 s after the first
 * frame and 1.5 s apart.
 */
private static void selfplay(final mudclient client) {
	if (selfplayed >= SELFPLAY.length) return;
	final long now = System.currentTimeMillis();
	if (firstFrameMs == 0) firstFrameMs = now;
	// Key i is sent 3000 + 1500·i ms after the first in-game frame: at 3 s, 4.5 s, 6 s and so on.
	if (now - firstFrameMs < 3000 + selfplayed * 1500L) return;
	final String key = SELFPLAY[selfplayed++].trim();
	System.out.println("[sound] selfplay ::sound " + key);
	client.sendCommandString("sound " + key);
}

/**
 * The average time frame() took since the last call, with the mixer's own
 * line.
 */
public static String perfLine() {
	final long dn = frameNanos - lastNanos, df = frameCount - lastCount;
	lastNanos = frameNanos;
	lastCount = frameCount;
	// Average over the frames since the last call; with no frames, 0 is shown instead of dividing
	// by zero.
	return String.format("sound frame %.3f ms (game thread), %s", df == 0 ? 0 : dn / 1e6 / df,
			Mixer.perfLine());
}

/**
 * The keys that play on the Combat channel.
 */
static boolean isCombat(final String key) {
	if (key == null) return false;
	// Locale.ROOT keeps lower-casing the same in every system language.
	final String k = key.toLowerCase(Locale.ROOT);
	if (k.startsWith("combat") || k.equals("victory") || k.equals("death")
			|| k.equals("underattack") || k.equals("spellfail"))
		return true;
	// Creature keys are combat only when they end in .attack or .death.
	if (k.startsWith("npc.")) return k.endsWith(".attack") || k.endsWith(".death");
	// Only the listed spell groups after "spellok." are combat; plain "spellok" has no dot and
	// falls through to false.
	if (k.startsWith("spellok.")) {
		final String g = k.substring("spellok.".length());
		return g.equals("air") || g.equals("water") || g.equals("earth") || g.equals("fire")
				|| g.equals("saradomin") || g.equals("guthix") || g.equals("zamorak") || g.equals("iban")
				|| g.equals("curse");
	}
	return false;
}

/**
 * Runs this class's checks, then hands the same check to Router, CarriedLight, Ambience and
 * SoundSelfTest.
 */
public static void selfTest(final BiConsumer<String, Boolean> check) {
	check.accept("ATM-028 sound rows are 808..812 and claimed (812 Combat, ATM-060)",
			handles(ID_MODE) && handles(ID_EFFECTS) && handles(ID_MUSIC) && handles(ID_AMBIENT)
			&& handles(ID_COMBAT) && !handles(807) && !handles(813));
	check.accept("ATM-028 sound mode defaults to RSC", "rsc".equals(DEFAULT_MODE));
	check.accept("ATM-028 volume steps 10% and wraps",
			step(90, false) == 100 && step(100, false) == 0
					&& step(0, true) == 100 && step(40, true) == 30);
	check.accept("ATM-028 a bad volume reads as the default",
			parseVolume("loud", 70) == 70 && parseVolume("55", 70) == 50
					&& parseVolume("140", 70) == 100 && parseVolume("-3", 70) == 0);
	check.accept("ATM-028 defaults effects 70 music 50 ambient 60, combat 70 (ATM-060)",
			DEFAULT_VOL[0] == 70 && DEFAULT_VOL[1] == 50 && DEFAULT_VOL[2] == 60
					&& DEFAULT_VOL[3] == 70 && "Combat".equals(VOL_NAME[3]));

	check.accept("ATM-060 fights are Combat: swings, victory, death, under attack, spell fail, creature cries, combat and god spells, curses",
			isCombat("combat1a") && isCombat("combat3b") && isCombat("victory")
					&& isCombat("death") && isCombat("underattack") && isCombat("spellfail")
					&& isCombat("npc.demon.attack") && isCombat("npc.goblin.death")
					&& isCombat("spellok.fire") && isCombat("spellok.zamorak")
					&& isCombat("spellok.iban") && isCombat("spellok.curse"));
	check.accept("ATM-060 the rest stays Effects: teleport, alchemy, superheat, bones to bananas, enchant, plain spellok, doors, equip, click",
			!isCombat("spellok.teleport") && !isCombat("spellok.alchemy")
					&& !isCombat("spellok.superheat") && !isCombat("spellok.b2b")
					&& !isCombat("spellok.enchant") && !isCombat("spellok")
					&& !isCombat("opendoor") && !isCombat("equip.weapon")
					&& !isCombat("click") && !isCombat(null));

	final SoundBank b = new SoundBank();
	// The check below expects the comment line and "broken line" to be skipped, leaving two keys.
	b.parseLine("# comment");
	b.parseLine("combat1b = a.ogg; b.ogg");
	b.parseLine("prayeron = stock");
	b.parseLine("broken line");
	check.accept("ATM-030 the map parses keys, lists and stock",
			b.size() == 2 && b.files("combat1b").length == 2
					&& b.isStock("prayeron") && b.pick("prayeron") == null
					&& b.pick("nothing") == null);
	// never the same file twice in a row over 20 picks
	boolean never = true;
	// Picks 21 times in a row from the two-file key and requires each pick to differ from the one
	// before.
	String prev = b.pick("combat1b");
	for (int i = 0; i < 20; i++) {
		final String p = b.pick("combat1b");
		never &= !p.equals(prev);
		prev = p;

	}

	check.accept("ATM-030 a key with a choice never repeats itself", never);
	check.accept("ATM-030 a missing map is an empty bank, not an exception",
			SoundBank.load(new File("no-such-folder", MAP_FILE)).size() == 0);
	Router.selfTest(check);
	CarriedLight.selfTest(check);
	Ambience.selfTest(check);
	SoundSelfTest.run(check);
}
}
