/*
 * Chooses and plays the prayer on or off click sound. name is a pure choice that gives null off
 * members worlds, and play feeds it the current world flag and plays only a non-null name.
 */
package orsc.extras;

import orsc.Config;
import orsc.soundPlayer;

/**
 * Click sounds for prayer toggles.
 */
public final class PrayerSound {
	private PrayerSound() {
	}

	/**
	 * The sound file for a prayer toggle, or {@code null} when none should play: sounds
	 * only play on members worlds.
	 */
	public static String name(final boolean nowOn, final boolean memberWorld) {
		if (!memberWorld) {
			return null;
		}
		return nowOn ? "prayeron" : "prayeroff";
	}

	/**
	 * Play the cue for a prayer toggle, gated on {@code Config.MEMBER_WORLD}.
	 */
	public static void play(final boolean nowOn) {
		// Config.MEMBER_WORLD is read on each call, so a change takes effect from the next toggle.
		final String file = name(nowOn, Config.MEMBER_WORLD);
		if (file != null) {
			soundPlayer.playSoundFile(file);
		}
	}
}
