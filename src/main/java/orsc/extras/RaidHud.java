/*
 * Turns raid scoreboard messages into a top-centred HUD bar with a wave countdown and a champion
 * countdown. intercept parses each message into static counters and stamps the time it arrived.
 * showing, left and describe derive what to display from those values and the current time. frame
 * is called each frame and paints the bar, sizing it to the cells it will draw. clear puts every
 * counter back to hidden.
 */
package orsc.extras;

import orsc.graphics.two.MudClientGraphics;
import orsc.mudclient;

/** Raid scoreboard HUD — the client half of the "~~RAIDHUD~~" messages. A
 *  one-line bar, top-centered on the game view. The counters arrive in whole
 *  seconds and are counted down locally from the time the last message was
 *  heard. Drawn with the engine's own box and text primitives. */
public final class RaidHud {

	private RaidHud() {
	}

	public static final String PREFIX = "~~RAIDHUD~~";

	/** The scoreboard stops showing after this long without an update. */
	static final int STALE_MS = 4000;

	public static final int NONE = -1;

	/**
	 * Counters as last received, in seconds, with NONE hiding that cell; volatile so a value
	 * written by one thread is seen by a painter running on another.
	 */
	private static volatile int waveSeconds = NONE;
	private static volatile int bossSeconds = NONE;
	private static volatile int wave = 0;
	private static volatile int waves = 0;
	/**
	 * Zero means nothing has been heard, which showing treats as hidden.
	 */
	private static volatile long heardAt = 0L;

	/** Consumes a scoreboard packet. Returns true when the message was a
	 *  scoreboard message (and so must not be added to the game log). */
	public static boolean intercept(String s) {
		if (s == null || !s.startsWith(PREFIX)) {
			return false;
		}
		try {
			// For example, "~~RAIDHUD~~ 90 -1 3 5" gives waveSeconds 90, bossSeconds NONE, wave 3
			// and waves 5, because a sent -1 equals NONE and hides that counter.
			String[] p = s.substring(PREFIX.length()).trim().split(" ");
			// With fewer than four fields the state is left untouched, but the message is still
			// swallowed.
			if (p.length >= 4) {
				waveSeconds = Integer.parseInt(p[0]);
				bossSeconds = Integer.parseInt(p[1]);
				wave = Integer.parseInt(p[2]);
				waves = Integer.parseInt(p[3]);
				heardAt = System.currentTimeMillis();
			}
		} catch (Throwable ignored) {
		}
		return true; // swallow it regardless — it is never chat text
	}

	public static void clear() {
		waveSeconds = NONE;
		bossSeconds = NONE;
		wave = 0;
		waves = 0;
		heardAt = 0L;
	}

	public static boolean showing(long now) {
		// The bar disappears 4000 ms after the last message, so the local countdown only trims a
		// few seconds between updates.
		return heardAt != 0L && now - heardAt < STALE_MS
			&& (left(waveSeconds, now) != NONE || left(bossSeconds, now) != NONE);
	}

	/** counter seconds remaining, counted down locally since the last packet. */
	static int left(int sent, long now) {
		if (sent == NONE) {
			return NONE;
		}
		// For example, 90 sent and 2500 ms elapsed gives 90 - 2 = 88; the result never drops below
		// zero.
		return Math.max(0, sent - (int) ((now - heardAt) / 1000));
	}

	static String clock(int seconds) {
		int m = seconds / 60;
		int s = seconds % 60;
		// For example, 125 gives m 2 and s 5, which becomes "2:05"; input is never negative
		// because left clamps at zero.
		return m + (s < 10 ? ":0" : ":") + s;
	}

	/** The one-line summary the HUD draws; exposed so tests can pin it. */
	public static String describe(long now) {
		if (!showing(now)) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		int w = left(waveSeconds, now);
		if (w != NONE) {
			out.append("NEXT WAVE ").append(clock(w));
		}
		int b = left(bossSeconds, now);
		if (b != NONE) {
			// Three spaces separate the two cells only when both are present, as in "NEXT WAVE
			// 1:28   CHAMPION 0:45".
			if (out.length() > 0) {
				out.append("   ");
			}
			out.append("CHAMPION ").append(clock(b));
		}
		return out.toString();
	}

	public static void frame(mudclient client) {
		try {
			paint(client);
		} catch (Throwable ignored) {
			// never let a cosmetic overlay take the client down
		}
	}

	private static void paint(mudclient client) {
		if (client == null) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!showing(now)) {
			return;
		}
		MudClientGraphics g = client.getSurface();
		if (g == null) {
			return;
		}
		final int BG = 0x0A0A14;
		final int BORDER = 0x3A3A4A;
		final int WAVE = 0xFFE119;
		final int BOSS = 0xE6194B;
		final int PAD = 6;
		final int LINE = 18;
		final int TOP = 38;       // top edge of the bar
		final int RAIDY = 51;     // text baseline inside the bar

		int w = left(waveSeconds, now);
		int b = left(bossSeconds, now);

		// Size the bar to fit the cells.
		int width = PAD * 2;
		if (w != NONE) {
			// This must match how far cell advances: label, a 6 px gap, the value, and a 14 px
			// trailing gap, plus PAD on each side of the bar.
			width += g.stringWidth(1, "NEXT WAVE") + 6 + g.stringWidth(1, clock(w)) + 14;
		}
		if (b != NONE) {
			width += g.stringWidth(1, "CHAMPION") + 6 + g.stringWidth(1, clock(b)) + 14;
		}

		int gameW = client.getGameWidth();
		// The bar is centred on the game width, and left is clamped to 0 so a bar wider than the
		// view starts at the left edge.
		int left = Math.max(0, (gameW / 2) - (width / 2));

		g.drawBoxAlpha(left, TOP, width, LINE, BG, 190);
		g.drawBoxBorder(left, width, TOP, LINE, BORDER);

		int x = left + PAD;
		if (w != NONE) {
			// cell returns the x where the next cell begins, so the champion cell follows the wave
			// cell.
			x = cell(g, x, RAIDY, "NEXT WAVE", clock(w), WAVE);
		}
		if (b != NONE) {
			cell(g, x, RAIDY, "CHAMPION", clock(b), BOSS);
		}
	}

	private static int cell(MudClientGraphics g, int x, int y, String label, String value, int valueColor) {
		final int LABEL = 0xBFC6D0;
		g.drawString(label, x, y, LABEL, 1);
		int lw = g.stringWidth(1, label);
		g.drawString(value, x + lw + 6, y, valueColor, 1);
		int vw = g.stringWidth(1, value);
		return x + lw + 6 + vw + 14;
	}
}
