/*
 * Runs self-checks of the mixer, voices, resampler and sound bank, passing each result to the
 * caller's BiConsumer as a description and a pass flag. Helpers build clips of a constant level,
 * attach each one as a voice and mix a single block. Each check then reads sample values from the
 * interleaved stereo output. The master and channel volumes are set to known values first and
 * restored in the finally block, and Mixer.resetForTest is called before each case.
 */
package orsc.extras.sound;

import java.io.File;
import java.util.function.BiConsumer;

/**
 * Assertions with ticket codes, runnable where no window exists. The Mixer is global, so its
 * state is saved before the run and restored after it.
 */
public final class SoundSelfTest
{

	private SoundSelfTest()
	{
	}

	/**
	 * Every sample holds v scaled to the 16-bit range, so the clip plays a flat level v on each of
	 * its ch channels for the given number of frames.
	 */
	private static Clip constant(final float v, final int frames, final int ch, final int rate)
	{
		final short[] d = new short[frames * ch];
		for (int i = 0; i < d.length; i++)
		{
			d[i] = (short)(v * 32767);
		}
		return new Clip(d, ch, rate);
	}

	private static Voice voice(final Clip c, final int channel, final float vol,
		final boolean loop, final float fade)
	{
		// Builds a non-streaming voice named test and hands it the clip's cursor as its source
		// directly, without going through Mixer.play.
		final Voice v = new Voice("test", channel, loop, false, vol, fade);
		v.src = c.cursor();
		return v;
	}

	private static float[] mixOnce()
	{
		// The 2048 floats are read as 1024 interleaved stereo frames: even indices are left and
		// odd indices are right.
		final float[] mix = new float[2048];
		Mixer.mixBlock(mix, new float[2048]);
		return mix;
	}

	private static boolean near(final double a, final double b)
	{
		// A tolerance of 0.01 absorbs the 16-bit quantisation of the test levels.
		return Math.abs(a - b) < 0.01;
	}

	public static void run(final BiConsumer<String, Boolean> check)
	{
		final float keepMaster = Mixer.master;
		// Cloned so the finally block can restore the caller's channel volumes after the overrides
		// below.
		final float[] keepVol = Mixer.channelVolume.clone();
		try
		{
			Mixer.master = 1f;
			Mixer.channelVolume[Voice.EFFECTS] = 1f;
			// Music at half volume is what lets the channel-volume check expect 0.25 from a 0.5
			// clip.
			Mixer.channelVolume[Voice.MUSIC] = 0.5f;
			Mixer.channelVolume[Voice.AMBIENT] = 1f;

			// ATM-029: a centred mono voice reaches both ears at its volume
			Mixer.resetForTest();
			Voice v = voice(constant(0.5f, 5000, 1, 44100), Voice.EFFECTS, 1f, false, 0f);
			Mixer.addForTest(v);
			float[] m = mixOnce();
			check.accept("ATM-029 a mono voice plays centred at its volume",
				near(m[0], 0.5) && near(m[1], 0.5) && near(m[2000], 0.5));

			// a hard pan right silences the left ear
			v.pan(1f);
			m = mixOnce();
			// After pan(1f), even (left) samples must be silent and odd (right) samples at full
			// level.
			check.accept("ATM-029 pan right silences the left", near(m[100], 0) && near(m[101], 0.5));

			// a stopped voice is gone and counts as gone
			v.stop(0f);
			mixOnce();
			// stop(0f) asks for an immediate fade, so a single mix must finish the voice and leave
			// no live voices.
			check.accept("ATM-029 a stopped voice is gone", v.finished && Mixer.liveVoices() == 0);

			// the channel's volume multiplies in: music at 0.5 -> 0.25
			Mixer.resetForTest();
			v = voice(constant(0.5f, 5000, 1, 44100), Voice.MUSIC, 1f, false, 0f);
			Mixer.addForTest(v);
			m = mixOnce();
			check.accept("ATM-029 the music channel's volume applies", near(m[0], 0.25));

			// a fade-in ramps from silence up to its target
			Mixer.resetForTest();
			v = voice(constant(0.5f, 44100, 1, 44100), Voice.EFFECTS, 1f, false, 1f);
			Mixer.addForTest(v);
			m = mixOnce();
			// Expected level at index 2046 (frame 1023): 0.5 * 1024 / 44100, about 0.0116, which
			// matches a linear ramp lasting one second; the first sample must be near zero.
			check.accept("ATM-029 a 1 s fade-in ramps (" + m[2046] + ")",
				Math.abs(m[2046] - 0.5 * (2048.0 / 2 / 44100)) < 0.002 && m[0] < 0.001);

			// a one-shot really ends (and not on the block boundary)
			Mixer.resetForTest();
			v = voice(constant(0.5f, 1500, 1, 44100), Voice.EFFECTS, 1f, false, 0f);
			Mixer.addForTest(v);
			mixOnce(); // 1024 frames mixed, 476 left
			m = mixOnce(); // ends 476 frames in
			// Index 950 (frame 475) is the last frame that still has sound, and index 954 (frame
			// 477) must already be silent.
			check.accept("ATM-029 a one-shot ends by itself",
				v.finished && near(m[950], 0.5) && near(m[954], 0));

			// a loop keeps going past the end of the file
			Mixer.resetForTest();
			// 300 stereo frames is shorter than one 1024-frame block, so the clip wraps several
			// times within each mix.
			v = voice(constant(0.5f, 300, 2, 44100), Voice.AMBIENT, 1f, true, 0f);
			Mixer.addForTest(v);
			mixOnce();
			mixOnce(); // past one full pass
			m = mixOnce();
			check.accept("ATM-029 a loop keeps playing past its end",
				!v.finished && near(m[2047], 0.5) && near(m[600], 0.5));

			// ATM-043: muffling cuts the highs
			Mixer.resetForTest();
			final short[] alt = new short[8000]; // +-16000 alternating = Nyquist
			for (int i = 0; i < alt.length; i++)
			{
				alt[i] = (short)((i & 1) == 0 ? 16000 : -16000);
			}
			v = voice(new Clip(alt, 1, 44100), Voice.EFFECTS, 1f, false, 0f);
			Mixer.addForTest(v);
			// The magnitude of one left sample before muffling, used as the reference for the
			// reading taken afterwards.
			final float open = Math.abs(mixOnce()[1000]);
			v.muffle(1f);
			mixOnce(); // let the filter settle
			final float muffled = Math.abs(mixOnce()[1000]);
			check.accept("ATM-043 muffle cuts the highs (" + open + " -> " + muffled + ")",
				muffled < open * 0.2);

			// the master mutes everything
			Mixer.resetForTest();
			Mixer.master = 0f;
			Mixer.resetForTest();
			Mixer.addForTest(voice(constant(0.5f, 5000, 1, 44100), Voice.EFFECTS, 1f, false, 0f));
			check.accept("ATM-029 the master mute silences everything", near(mixOnce()[500], 0));
			Mixer.master = 1f;

			// the limiter: quiet ones pass untouched, loud ones are capped, and near full scale it softens
			check.accept("ATM-029 the limiter passes quiet and caps loud",
				Mixer.limit(0.5f) == 0.5f && Mixer.limit(5f) <= 1f && Mixer.limit(-5f) >= -1f
				&& Mixer.limit(1f) < 1f && Mixer.limit(0.9f) < 0.9f);

			// ATM-031: a 22 kHz source is resampled to 44100, same duration
			final Src r = new Resample(constant(0.5f, 22050, 1, 22050).cursor(), 44100);
			// One second of 22050 Hz audio should come out as about 44100 frames, within 10, at
			// the same 0.5 level.
			int total = 0;
			final float[] buf = new float[4096];
			// Reads until the source returns 0, which the Src contract uses to mean the source is
			// over, so buf ends up holding the last chunk that was read.
			for (int n; (n = r.read(buf, 4096)) > 0;)
			{
				total += n;
			}
			check.accept("ATM-031 a 22 kHz file is resampled to 44.1 kHz (" + total + " frames)",
				Math.abs(total - 44100) < 10 && near(buf[0], 0.5));

			// ATM-030: a missing file is not an error - it is play() -> null
			check.accept("ATM-030 a missing file is false, not an exception",
				!Mixer.exists("no/such/file.ogg")
				&& Mixer.play("no/such/file.ogg", Voice.EFFECTS, 1f, false, 0f) == null);

			// ATM-035: the real Enhanced Ogg pack is reachable, and its Oggs decode. The decode
			// checks are skipped when the pack is not found.
			File pack = null;
			// The paths are checked in order, so when several of them hold a sounds.txt the last
			// one found wins.
			for (final String p : new String[]{ "client/Cache/enhanced", "Cache/enhanced",
				"../client/Cache/enhanced" })
			{
				if (new File(p, "sounds.txt").isFile())
				{
					pack = new File(p);
				}
			}
			check.accept("ATM-035 the Enhanced pack is in the client (Cache/enhanced/sounds.txt)",
				pack != null);

			if (pack != null)
			{
				final SoundBank b = SoundBank.load(new File(pack, "sounds.txt"));
				// pick returns null when opendoor is unmapped or mapped to stock; in that case no
				// decode is tried and both following checks fail.
				final String f = b.pick("opendoor");
				Clip c = null;
				if (f != null)
				{
					try
					{
						c = Mixer.decodeForTest(pack, f);
					}
					catch (final Exception e)
					{
						// Any decode exception counts as a failed decode instead of aborting the
						// whole run.
						c = null;
					}
				}
				check.accept("ATM-029 an Ogg of the pack decodes" + " (" + f + ")",
					c != null && c.frames > 1000);
				check.accept("ATM-031 an effect is mono at 44.1 kHz",
					c != null && c.channels == 1 && c.rate == 44100);
			}
		}
		finally
		{
			// Runs even when a check throws, so the global mixer settings are put back either way.
			Mixer.master = keepMaster;
			System.arraycopy(keepVol, 0, Mixer.channelVolume, 0, Voice.CHANNELS - 1);
			Mixer.resetForTest();
		}
	}
}
