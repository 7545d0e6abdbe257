/*
 * Maps sound event names to candidate file names read from a text file, and chooses one candidate
 * each time an event plays. load sends every line through parseLine, which fills the event map.
 * has, isStock and files look events up without regard to case. pick chooses a file and records it
 * per event in a second map, so the next pick for that event can avoid repeating it. The bank is
 * filled once by load and only read after that.
 */
package orsc.extras.sound;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * SoundEvent -> candidate files. Built from a Cache/enhanced/sounds.txt:
 * <code>event = file1.ogg ; file2.ogg</code>, with <code>#</code> comments.
 *
 * <p>Several candidates means a random pick, never playing the same one twice running
 * (with only one candidate this is a no-op). The {@code stock} marker tells the bank to
 * play the classic stock sound instead.
 */
public final class SoundBank
{

	/** The marker a mapping uses to fall back to the classic stock sound. */
	public static final String STOCK = "stock";

	/**
	 * Maps each lower-cased event name to its non-empty candidate array; a later line for the same
	 * event replaces the earlier one, because put overwrites.
	 */
	private final Map<String, String[]> map = new HashMap<String, String[]>();
	/**
	 * Maps each event to the file pick last returned for it, keyed by the event string exactly as
	 * it was passed to pick.
	 */
	private final Map<String, String> last = new HashMap<String, String>();
	private final Random random = new Random();

	/** Load a sounds.txt; a missing file yields an empty bank (= stock playback), never an error. */
	public static SoundBank load(final File file)
	{
		final SoundBank b = new SoundBank();

		// A null path, or one that is not a regular file (missing, or a directory), gives the
		// empty bank, so every lookup misses.
		if (file == null || !file.isFile())
		{
			System.out.println("[sound] no " + file + " - Enhanced plays stock sounds");
			return b;
		}

		try (final BufferedReader r = new BufferedReader(new InputStreamReader(
			new FileInputStream(file), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				b.parseLine(line);
			}
		}
		catch (final IOException e)
		{
			// If reading fails partway, the lines parsed before the failure stay in the bank.
			System.out.println("[sound] cannot read " + file + ": " + e);
		}

		return b;
	}

	/** Parse one line. Public so the rules are testable without touching the disk. */
	public void parseLine(final String raw)
	{
		final String line = raw.trim();

		// blank lines and '#' comments carry no mapping
		if (line.isEmpty() || line.startsWith("#"))
		{
			return;
		}

		final int eq = line.indexOf('=');
		// eq <= 0 skips lines with no '=' and lines that begin with '=', which would have an empty
		// event name.
		if (eq <= 0)
		{
			return; // no mapping on this line
		}

		// Event names are lower-cased here and in every lookup, so OpenDoor and opendoor are the
		// same key.
		final String event = line.substring(0, eq).trim().toLowerCase();
		final List<String> files = new ArrayList<String>();
		// Example: 'hit = a.ogg ; ; b.ogg' splits into ' a.ogg ', ' ' and ' b.ogg'; the blank
		// middle piece is dropped, leaving [a.ogg, b.ogg].
		for (final String f : line.substring(eq + 1).split(";"))
		{
			final String t = f.trim();
			if (!t.isEmpty())
			{
				files.add(t);
			}
		}

		if (!files.isEmpty())
		{
			map.put(event, files.toArray(new String[0]));
		}
		// a mapping with no file at all is not kept
	}

	public boolean has(final String event)
	{
		return event != null && map.containsKey(event.toLowerCase());
	}

	public boolean isStock(final String event)
	{
		final String[] f = event == null ? null : map.get(event.toLowerCase());
		// Only a mapping whose sole candidate is the stock marker counts as stock.
		return f != null && f.length == 1 && STOCK.equals(f[0]);
	}

	/** <code>null</code> when the event isn't mapped. */
	public String[] files(final String event)
	{
		return event == null ? null : map.get(event.toLowerCase());
	}

	public int size()
	{
		return map.size();
	}

	/** The mapped events, for diagnostics and the tests. */
	public Iterable<String> keys()
	{
		return map.keySet();
	}

	/**
	 * Pick the file for this event's next play. null when the event is unmapped or mapped to
	 * stock, i.e. "play the stock sound".
	 *
	 * <p>With several candidates the pick is random but never the previous one — with two
	 * candidates that means strict alternation, with one it is that one.
	 */
	public String pick(final String event)
	{
		final String[] f = files(event);
		// If the first candidate is the stock marker, the result is null (play stock) even when
		// other files follow it.
		if (f == null || f.length == 0 || STOCK.equals(f[0]))
		{
			return null;
		}
		if (f.length == 1)
		{
			return f[0];
		}

		// prev is null on the first play, and may also name a file that is no longer a candidate;
		// in both cases skip stays -1 and the draw covers every candidate.
		final String prev = last.get(event);
		int skip = -1;
		for (int i = 0; i < f.length; i++)
		{
			if (f[i].equals(prev))
			{
				skip = i;
				break;
			}
		}

		final String p;
		if (skip < 0)
		{
			p = f[random.nextInt(f.length)];
		}
		else
		{
			// draw from the other candidates: index r in [0, n-2], shifted past the skipped one
			final int r = random.nextInt(f.length - 1);
			// Example with four candidates and skip = 1: r is drawn from 0..2, and r = 0 maps to
			// 0, r = 1 to 2, r = 2 to 3, so index 1 is never chosen and the other three are
			// equally likely.
			p = f[r >= skip ? r + 1 : r];
		}
		last.put(event, p);
		return p;
	}
}
