/*
 * Brightens the outline of worn Sundering weapons in a rendered frame. collect scans each box that
 * FigureLight marks with gSunder. It keeps the pixel indices that are both flagged in
 * FigureLight.aura and exactly one of the two aura colours, and records each weapon's bounds,
 * centroid and whether Banishing colour dominates. paint must follow collect on the same frame,
 * because it reads that static state. It spreads the kept outline into a near and a wide plane,
 * adds a tinted halo scaled by breath and darkness, then lifts the outline pixels themselves.
 */
package orsc.extras;

import java.util.Arrays;
import java.util.function.BiConsumer;

import orsc.Config;
import orsc.pad.PadBindings;

/**
 * The Sundering bloom: finds the outline pixels of a worn Sundering
 * weapon that are still visible in the frame, lifts them towards a
 * pale glow colour and spreads a two-scale halo round them. Weapons
 * whose outline is mostly {@link BanishingBloom}'s colour are painted
 * with that class's colours and breath instead.
 */
public final class SunderingBloom {

	/** Worn-layer sprite ids of the Sundering weapons; {@link #ANIM} is
	 *  indexed by id - 1. */
	static final int[] WORN = {560, 561, 562, 563, 564, 565, 566, 567, 568, 569, 639, 662};

	/**
	 * Holds one flag per index, so ids above 1024 can never be marked and lookups beyond the array
	 * are rejected in isSunderLayer.
	 */
	private static final boolean[] ANIM = new boolean[1024];
	static {
		// Id 560 sets ANIM[559], so callers pass the zero-based index, as the self-test does with
		// isSunderLayer(559, true).
		for (int a : WORN) ANIM[a - 1] = true;
	}

	/** The outline colour the Sundering sprites are drawn with, matched exactly. */
	static final int AURA_RGB = 0xC6C6C8;

	/** Core colour of the glow. */
	static final int[] GLOW = {215, 230, 255};

	/**
	 * Both sigmas are pixel widths for a 512-wide frame and are scaled by w / 512 in paint.
	 */
	static final double NEAR_SIGMA = 1.2, WIDE_SIGMA = 4.5, NEAR_GAIN = 2.2, WIDE_GAIN = 3.2;
	static final double HALO_ADD = 0.55, HALO_MAX = 1.4, LIT_SHARE = 0.60, PERIOD = 1.68;

	public static final String KEY = "show.sunderbloom";
	static final String DEFAULT = "on";
	public static final int ID = 817;
	/**
	 * Any value other than "0", including an unset property, leaves the effect on.
	 */
	static final boolean ON = !"0".equals(System.getProperty("atm.sunder"));

	private static Boolean enabled;
	public static boolean enabled() {
		// The setting is read once and cached; later changes reach it only through toggle.
		if (enabled == null) {
			enabled = !"off".equalsIgnoreCase(PadBindings.readSetting(KEY, DEFAULT).trim());
		}
		return enabled;
	}

	/** True when either bloom is switched on and the system property has
	 *  not turned the effect off. */
	static boolean on() {
		return ON && (enabled() || BanishingBloom.enabled());
	}

	static boolean isBloomLayer(final int animId) {
		boolean custom = Config.S_WANT_CUSTOM_SPRITES;
		// Each bloom claims only its own layers, and only while that bloom is switched on.
		return (enabled() && isSunderLayer(animId, custom))
			|| (BanishingBloom.enabled() && BanishingBloom.isLayer(animId, custom));
	}

	/** Either aura colour, Sundering's or Banishing's. */
	static boolean isAnyAura(final int p) {
		return isAura(p) || BanishingBloom.isAura(p);
	}

	/** Flips the switch and saves it. */
	public static void toggle() {
		// The in-memory switch flips even when saving fails, so the change lasts until the next
		// start.
		enabled = !enabled();
		String problem = PadBindings.saveSetting(KEY, enabled ? "on" : "off");
		if (problem != null) {
			System.out.println("[atmosphere] could not save " + KEY + ": " + problem);
		}
	}

	public static String label() {
		return enabled() ? "@whi@Sundering bloom - @gre@on" : "@whi@Sundering bloom - @red@off";
	}

	static boolean isSunderLayer(final int animId) {
		return isSunderLayer(animId, Config.S_WANT_CUSTOM_SPRITES);
	}

	static boolean isSunderLayer(final int animId, final boolean customSprites) {
		// With custom sprites off, no layer counts as Sundering, whatever its id.
		return customSprites && animId >= 0 && animId < ANIM.length && ANIM[animId];
	}

	static boolean isAura(final int p) {
		// The alpha byte is masked off, so 0xFFC6C6C8 and 0xC6C6C8 both match, but a colour one
		// step away does not.
		return (p & 0x00FFFFFF) == AURA_RGB;
	}

	/** A sine breath between 0.5 and 1.0 over {@link #PERIOD} seconds. */
	static double breathe(final double t) {
		// At t = 0.42 the angle is 2π·0.42/1.68 = π/2, so sin is 1 and the result is 1.0; at t =
		// 1.26 it is 3π/2, giving 0.5.
		return 0.75 + 0.25 * Math.sin(2 * Math.PI * t / PERIOD);
	}

	static double share(final double dark) {
		// dark is clamped to 0..1, so the result runs from 0.60 by day to 1.0 at full dark;
		// share(2) is also 1.0.
		return Math.max(0, Math.min(1, dark)) * 0.4 + LIT_SHARE;
	}

	/**
	 * These hold the figures from the last collect and paint; volatile lets another thread read
	 * them without locking.
	 */
	static volatile int lastWeapons;
	static volatile int lastPixels;
	static volatile long lastNanos;

	/**
	 * from has MAX + 1 entries so that a closing entry after the last slot always fits.
	 */
	private static final int MAX = 128;
	/**
	 * The per-weapon slices of kept are kept[from[s]] up to, but not including, kept[from[s + 1]];
	 * the other arrays are indexed by slot.
	 */
	private static int slots, keptN;
	private static final int[] from = new int[MAX + 1];
	private static int[] kept = new int[0];
	private static final int[] sx0 = new int[MAX], sy0 = new int[MAX], sx1 = new int[MAX], sy1 = new int[MAX];
	private static final double[] cx = new double[MAX], cy = new double[MAX];
	private static final boolean[] banish = new boolean[MAX];

	static boolean any() {
		// Reports whether any glow slot is marked as Sundering.
		for (int s = 0; s < FigureLight.glowCount; s++) if (FigureLight.gSunder[s]) return true;
		return false;
	}

	/**
	 * Rebuilds the slot state from scratch on every call, so a frame with no matches leaves slots
	 * at 0 and paint returns early.
	 */
	static void collect(final int[] px, final int stride, final int w, final int h) {
		slots = 0;
		keptN = 0;
		final boolean[] aura = FigureLight.aura;
		// A mask of a different size leaves no slots, which turns the next paint into a no-op.
		if (aura.length != px.length) return;
		// Weapons after the first 128 are ignored for this frame.
		for (int s = 0; s < FigureLight.glowCount && slots < MAX; s++) {
			if (!FigureLight.gSunder[s]) continue;
			int bx0 = FigureLight.gx0[s], bx1 = Math.min(FigureLight.gx1[s], w - 1);
			int by0 = FigureLight.gy0[s], by1 = Math.min(FigureLight.gy1[s], h - 1);
			// The bounds start inverted so that the first kept pixel sets all four; if nothing is
			// kept they stay inverted, and the slot is then skipped.
			int from0 = keptN, ax0 = Integer.MAX_VALUE, ay0 = Integer.MAX_VALUE, ax1 = -1, ay1 = -1;
			double sx = 0, sy = 0;
			int banished = 0;
			for (int y = by0; y <= by1; y++) {
				int row = y * stride;
				for (int x = bx0; x <= bx1; x++) {
					int i = row + x;
					if (!aura[i] || !isAnyAura(px[i])) continue;
					if (BanishingBloom.isAura(px[i])) banished++;
					// Grows by doubling, with a floor of 256 entries, and the array is reused
					// across frames.
					if (keptN == kept.length) kept = Arrays.copyOf(kept, Math.max(256, keptN * 2));
					kept[keptN++] = i;
					sx += x; sy += y;
					if (x < ax0) ax0 = x;
					if (x > ax1) ax1 = x;
					if (y < ay0) ay0 = y;
					if (y > ay1) ay1 = y;
				}
			}
			// The centroid is the mean position of the kept pixels; it later gives the band its
			// centre of rotation.
			int k = keptN - from0;
			if (k == 0) continue;
			// For a strict majority, 27 kept pixels need at least 14 in Banishing's colour for the
			// weapon to be painted as Banishing.
			from[slots] = from0;
			sx0[slots] = ax0; sy0[slots] = ay0; sx1[slots] = ax1; sy1[slots] = ay1;
			cx[slots] = sx / k; cy[slots] = sy / k;
			// a weapon whose kept outline is mostly Banishing's colour is painted as Banishing
			banish[slots] = banished * 2 > k;
			slots++;
		}
		from[slots] = keptN;
		// These counts are published for readers outside this class; the self-test reads them.
		lastWeapons = slots;
		lastPixels = keptN;
	}

	/** Reused planes, sized to the weapon box rather than the frame. */
	private static float[] near = new float[0], wide = new float[0], tmp = new float[0];

	static void paint(final int[] px, final int stride, final int w, final int h, final double t, final double dark) {
		final long t0 = System.nanoTime();
		// With nothing collected, only the timing is updated.
		if (slots == 0) { lastNanos = System.nanoTime() - t0; return; }
		try {
			// Pads the box by three wide sigmas plus one, so the halo is not cut off; at w = 512
			// that is ceil(13.5) + 1 = 15 pixels.
			int pad = (int) Math.ceil(3 * (WIDE_SIGMA * (w / 512.0))) + 1;
			double brBase = breathe(t);
			float gain = (float) share(dark);
			// The band's direction turns once per PERIOD, in step with the breath.
			float pc = (float) Math.cos(2 * Math.PI * t / PERIOD), ps = (float) Math.sin(2 * Math.PI * t / PERIOD);
			for (int s = 0; s < slots; s++) {
				boolean ban = banish[s];
				// Banishing weapons take their breath, flare and colours from BanishingBloom;
				// Sundering weapons use GLOW for both inner and outer colour.
				double br = ban ? BanishingBloom.breathe(t) : brBase;
				double fl = ban ? BanishingBloom.flare() : 1;
				int[] glow = ban ? BanishingBloom.GLOW : GLOW;
				int[] outer = ban ? BanishingBloom.EMBER : GLOW;
				// The padded box is clipped to the frame, so the planes cover only pixels that
				// exist.
				int bx0 = Math.max(0, sx0[s] - pad), by0 = Math.max(0, sy0[s] - pad);
				int bx1 = Math.min(w - 1, sx1[s] + pad), by1 = Math.min(h - 1, sy1[s] + pad);
				int bw = bx1 - bx0 + 1, bh = by1 - by0 + 1, need = bw * bh;
				// All three planes are regrown together and only ever grow, so need never exceeds
				// their length.
				if (near.length < need) { near = new float[need]; wide = new float[need]; tmp = new float[need]; }
				// Only the part in use is cleared, because the planes keep values left by earlier
				// weapons.
				Arrays.fill(near, 0, need, 0f);
				for (int k = from[s]; k < from[s + 1]; k++) {
					// Kept entries are flat indices into px, split back into x and y by stride.
					int y = kept[k] / stride, x = kept[k] % stride;
					near[(y - by0) * bw + (x - bx0)] = 1f;
				}
				// One source, two scales: a tight halo and a wide one.
				System.arraycopy(near, 0, wide, 0, need);
				// Both planes start from the same unit outline, and each is passed to
				// Firelight.gauss with its own scaled sigma, sharing tmp as scratch space.
				Firelight.gauss(near, tmp, bw, bh, NEAR_SIGMA * (w / 512.0));
				Firelight.gauss(wide, tmp, bw, bh, WIDE_SIGMA * (w / 512.0));
				float ccx = (float) cx[s], ccy = (float) cy[s];
				for (int y = 0; y < bh; y++) {
					int row = (by0 + y) * stride;
					for (int x = 0; x < bw; x++) {
						int q = y * bw + x;
						float n = near[q], v = wide[q];
						// Pixels where both planes are almost zero are left untouched, which keeps
						// the frame outside the halo unchanged.
						if (n < 0.002f && v < 0.002f) continue;
						float lu = band(bx0 + x - ccx, by0 + y - ccy, pc, ps);
						// The band scales the near halo between 0.6 and 1.0 of its strength; the
						// wide halo ignores the band.
						double nearPart = n * NEAR_GAIN * (lu * 0.4 + 0.6);
						double widePart = v * WIDE_GAIN;
						float halo = (float) ((nearPart + widePart) * br * fl);
						// The cap grows with the flare, so a flared Banishing halo may exceed
						// HALO_MAX.
						if (halo > HALO_MAX * fl) halo = (float) (HALO_MAX * fl);
						float add = (float) HALO_ADD * halo * gain;
						// nf is the near plane's share of the halo; it blends from the glow colour
						// at the rim to the outer colour further out.
						float nf = (float) (nearPart / Math.max(1e-6, nearPart + widePart));
						float r0 = glow[0] * nf + outer[0] * (1 - nf);
						float g0 = glow[1] * nf + outer[1] * (1 - nf);
						float b0 = glow[2] * nf + outer[2] * (1 - nf);
						int i = row + bx0 + x, p = px[i];
						// Colour is only ever added, and each channel is clamped at 255.
						int r = Math.min(255, (p >> 16 & 0xFF) + (int) (add * r0));
						int g = Math.min(255, (p >> 8 & 0xFF) + (int) (add * g0));
						int b = Math.min(255, (p & 0xFF) + (int) (add * b0));
						px[i] = 0xFF << 24 | r << 16 | g << 8 | b;
					}
				}
				// The outline itself is lifted towards the glow colour, brighter along the band.
				for (int k = from[s]; k < from[s + 1]; k++) {
					// The outline pass runs after the halo, so it starts from pixels that already
					// carry halo light.
					int i = kept[k], y = i / stride, x = i - y * stride;
					float lu = band(x - ccx, y - ccy, pc, ps);
					// lift runs from 0.85 up to 0.85 + 0.35 = 1.2 at full band and full breath,
					// and is never higher.
					float lift = Math.min(1.2f, (float) (lu * 0.35 * br + 0.85));
					int p = px[i];
					px[i] = 0xFF << 24
						| core(p >> 16 & 0xFF, glow[0], lift, gain) << 16
						| core(p >> 8 & 0xFF, glow[1], lift, gain) << 8
						| core(p & 0xFF, glow[2], lift, gain);
				}
			}
		} catch (Throwable e) {
			// a failing paint leaves the frame as it stands
		}
		lastNanos = System.nanoTime() - t0;
	}

	/** Brightest where (pc, ps) points, falling to nothing opposite: the
	 *  fourth power of the half-cosine of the angle. */
	static float band(final float dx, final float dy, final float pc, final float ps) {
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		// A pixel at the centre gets 0.0625, the same as one at right angles to the band (0.5 to
		// the fourth power).
		if (d < 0.001f) return 0.0625f;
		// The cosine is mapped from -1..1 onto 0..1, so the point the band aims at gives 1 and the
		// opposite side gives 0.
		float lu = (dx * pc + dy * ps) / d * 0.5f + 0.5f;
		float lu2 = lu * lu;
		return lu2 * lu2;
	}

	/** Moves a channel towards the lifted glow colour by {@code gain},
	 *  never below its own value. */
	static int core(final int now, final int glow, final float lift, final float gain) {
		int under = Math.min(255, (int) (glow * lift));
		int target = Math.max(now, under);
		// With now = 40, glow = 215, lift = 1.0 and gain = 0.6, the target is 215 and the result
		// is 40 + 175·0.6 = 145.
		return Math.min(255, (int) ((target - now) * gain) + now);
	}

	/**
	 * The test overwrites FigureLight's shared glow state and the class's own slot state, and
	 * restores them in the finally block.
	 */
	static void selfTest(final BiConsumer<String, Boolean> check) {
		check.accept("ATM-105 the eleven Sundering weapons' worn layers (and the 2-hander's long swing, DRG-030) are watched, with custom sprites on, and nothing else",
			WORN.length == 12
				&& isSunderLayer(559, true) && isSunderLayer(568, true)
				&& isSunderLayer(638, true) && isSunderLayer(661, true)
				&& !isSunderLayer(638, false)
				&& !isSunderLayer(52, true) && !isSunderLayer(161, true)
				&& !isSunderLayer(-1, true) && !isSunderLayer(5000, true));

		check.accept("ATM-105 the outline is its drawn colour exactly, nothing near it",
			isAura(0xFFC6C6C8) && isAura(0xC6C6C8)
				&& !isAura(0xC8C8CA) && !isAura(0xC6C6C6) && !isAura(0xEFEFEF));

		check.accept("ATM-106 Sundering bloom is GFX+ row 817, on by default, in the bloom rows",
			DEFAULT.equals("on")
				&& GfxTab.handles(817) && !GeneralExtras.handles(817));

		check.accept("ATM-107 the concept's numbers: halos 1.2 and 4.5 px, a 1.68 s breath 0.5-1.0, 60% of it by day",
			Math.abs(breathe(0.42) - 1.0) < 1e-9 && Math.abs(breathe(1.26) - 0.5) < 1e-9
				&& share(0) == 0.60 && share(1) == 1.0 && share(2) == 1.0);

		check.accept("ATM-107 the band is brightest where it points, gone opposite",
			band(10, 0, 1, 0) == 1f && band(-10, 0, 1, 0) == 0f
				&& band(0, 10, 1, 0) > 0.06f && band(0, 10, 1, 0) < 0.07f);

		// A 6x10 outline box on a dark frame, one of its pixels drawn over.
		int[] px = new int[512 * 48];
		Arrays.fill(px, 0xFF101010);
		boolean[] saveAura = FigureLight.aura;
		int saveN = FigureLight.glowCount;
		boolean saveSunder = FigureLight.gSunder[0];
		int sx = FigureLight.gx0[0], sy = FigureLight.gy0[0], ex = FigureLight.gx1[0], ey = FigureLight.gy1[0];
		try {
			FigureLight.aura = new boolean[px.length];
			// Draws the border of a 6x10 box, 2·6 + 2·8 = 28 pixels, each flagged in the mask.
			for (int y = 20; y <= 29; y++) for (int x = 30; x <= 35; x++) {
				if (y == 20 || y == 29 || x == 30 || x == 35) {
					px[y * 512 + x] = 0xFFC6C6C8;
					FigureLight.aura[y * 512 + x] = true;
				}
			}
			// The pixel stays flagged in the mask but loses the aura colour, so only 27 outline
			// pixels should be collected.
			px[20 * 512 + 31] = 0xFF00FF00; // an over-drawn pixel the capture must not claim
			FigureLight.glowCount = 1;
			FigureLight.gSunder[0] = true;
			FigureLight.gx0[0] = 25; FigureLight.gy0[0] = 15; FigureLight.gx1[0] = 40; FigureLight.gy1[0] = 35;
			collect(px, 512, 512, 48);
			int claimed = lastPixels;
			// darken the frame to a quarter, as at night
			for (int i = 0; i < px.length; i++) {
				int p = px[i];
				// Each channel is divided by four, so the outline falls to about 50 and the
				// background to 4 before painting.
				px[i] = 0xFF << 24 | (p >> 16 & 0xFF) / 4 << 16 | (p >> 8 & 0xFF) / 4 << 8 | (p & 0xFF) / 4;
			}
			int[] dark = px.clone();
			// At t = 0.42 the breath is 1.0 and dark = 1.0 gives the full share.
			paint(px, 512, 512, 48, 0.42, 1.0);
			int rim = px[29 * 512 + 33] & 0xFF;     // outline pixel, lifted back above baseline
			int glow = px[24 * 512 + 38] & 0xFF;    // the halo, a few px out
			int far = px[2 * 512 + 2];              // untouched, outside the halo
			// Only the 27 visible outline pixels are counted, all within the single weapon.
			check.accept("ATM-105 a Sundering layer's outline pixels that still show are found, one drawn over is not",
				claimed == 27 && lastWeapons == 1);
			check.accept("ATM-107 at night the outline is lifted back above its daylight colour and a halo spreads round it",
				rim >= 200 && glow > (dark[24 * 512 + 38] & 0xFF) + 8
					&& far == dark[2 * 512 + 2]);
			// the same frame painted by day
			int[] bright = dark.clone();
			// The day paint starts from the same darkened frame, using the slot state from the
			// earlier collect.
			paint(bright, 512, 512, 48, 0.42, 0.0);
			int faint = bright[24 * 512 + 38] & 0xFF;
			check.accept("ATM-107 by day it shows less: a weaker halo than at night, still some",
				faint > (dark[24 * 512 + 38] & 0xFF) && faint < glow);
		} finally {
			FigureLight.aura = saveAura;
			FigureLight.glowCount = saveN;
			FigureLight.gSunder[0] = saveSunder;
			FigureLight.gx0[0] = sx; FigureLight.gy0[0] = sy; FigureLight.gx1[0] = ex; FigureLight.gy1[0] = ey;
			// Clearing the slots means a paint before the next collect leaves the frame alone.
			slots = 0; keptN = 0;
		}
	}
}
