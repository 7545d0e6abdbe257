/*
 * Appends hairstyle head animations to the client's animation list, starting at index FIRST, and
 * converts between those animation indices and a single wire byte. The 16 plain cuts come first,
 * followed by every split cut crossed with each kind and each accent colour, which gives 64
 * entries. append checks the list length against FIRST before adding them, and headOf, encode and
 * decode all rely on that fixed placement.
 */
package orsc.extras;

import com.openrsc.client.entityhandling.EntityHandler;
import com.openrsc.client.entityhandling.defs.extras.AnimationDef;

import java.util.List;

/**
 * Hairstyles, appended to the animation list as heads of their own.
 */
public final class HairStyles {
	private HairStyles() {
	}

	/** Index of the first hairstyle in the animation list. */
	public static final int FIRST = 573;

	/** Part value given to every hairstyle's AnimationDef. */
	private static final int HAIR = 1;

	/** Gender value given to every hairstyle's AnimationDef. */
	private static final int BOTH_GENDERS = 13;

	/**
	 * The plain hairstyles. The order is the wire order.
	 */
	static final String[] PLAIN = {
		"crew", "spiky", "mohawk", "bowl", "swept", "mullet",
		"ponytail", "topknot", "long", "pigtails", "braid", "afro",
		"sidewave", "lob", "fringelong", "sidetail"
	};

	/** Cuts that also come with accent tips and streaks. */
	static final String[] SPLIT_CUTS = {
		"sidewave", "lob", "fringelong", "sidetail"
	};

	/**
	 * Each split cut is produced once per kind, and each of those once per accent.
	 */
	static final String[] SPLIT_KINDS = {"tips", "streaks"};

	/** Accent colours (0xRRGGBB) for the split cuts. */
	static final int[] ACCENTS = {
		0xE02030,
		0x3080FF,
		0xFF60B0,
		0x9040E0,
		0x30C050,
		0xFEFEFE,
	};

	/** How many hairstyles the list holds. */
	public static final int COUNT = PLAIN.length
			+ SPLIT_CUTS.length * SPLIT_KINDS.length * ACCENTS.length;

	/**
	 * @return the animations to append to the client's list, in wire order
	 */
	public static AnimationDef[] defs() {
		// The layout is plain cuts at 0 to 15, then 16 + (cut * 2 + kind) * 6 + accent; for
		// example lob (cut 1) with streaks (kind 1) and accent 2 lands at 16 + 18 + 2 = 36. All
		// six accents of a cut and kind share one name and differ only in rgb.
		AnimationDef[] out = new AnimationDef[COUNT];
		int n = 0;
		for (String cut : PLAIN) {
			out[n++] = new AnimationDef("hair_" + cut, "player", HAIR, 0, BOTH_GENDERS,
				true, false, 0);
		}
		for (String cut : SPLIT_CUTS) {
			for (String kind : SPLIT_KINDS) {
				for (int rgb : ACCENTS) {
					out[n++] = new AnimationDef("hair_" + cut + "_" + kind, "player", HAIR, rgb, BOTH_GENDERS,
						true, false, 0);
				}
			}
		}
		return out;
	}

	/**
	 * Appends the hairstyles to the tail of the client's animation list.
	 */
	public static void append(List<AnimationDef> animations) {
		// The hairstyles must start at FIRST, or their indices are wrong.
		if (animations.size() != FIRST) {
			// A mismatch is only logged; the hairstyles are appended anyway.
			System.err.println("HairStyles: the animation list is " + animations.size()
					+ " long before the hairstyles, expected " + FIRST
					+ " - new heads are on the wrong indices");
		}
		for (AnimationDef def : defs()) {
			animations.add(def);
		}
	}

	/**
	 * The 0-based hairstyle index an animation number stands for, or -1 for
	 * anything else.
	 */
	public static int headOf(int animation) {
		// With COUNT at 64, 573 gives 0, 636 gives 63, and 637 gives -1.
		return animation >= FIRST && animation < FIRST + COUNT ? animation - FIRST : -1;
	}

	/**
	 * The blue mask of a hairstyle animation, or 0 for anything else.
	 */
	public static int blueMask(int animation) {
		// Anything that is not a hairstyle returns 0 without looking up a definition.
		return headOf(animation) < 0
				? 0
				: EntityHandler.getAnimationDef(animation).getBlueMask();
	}

	// --- wire codec ---
	//
	// A hairstyle goes on the wire as its 0-based index with the high bit
	// set, so a negative byte decodes back to a hairstyle.

	/**
	 * @return the 0-based hairstyle index | 0x80 for a hairstyle; anything
	 * else rides through untouched.
	 */
	public static int encode(int animation) {
		int head = headOf(animation);
		// Head indices run from 0 to 63, so they fit in 7 bits below the flag; for example,
		// animation 578 becomes head 5, which encodes as 0x85 (133).
		return head < 0 ? animation : head | 0x80;
	}

	/**
	 * Undoes {@link #encode}.
	 */
	public static int decode(byte wire) {
		// The byte 0x85 reads as -123, and -123 & 0x7F is 5, which gives 578; a non-negative byte
		// comes back unchanged.
		if (wire < 0) {
			return FIRST + (wire & 0x7F);
		}
		return wire;
	}
}
