/*
 * Holds the controls and mixer-side state of one playing sound. The public methods clamp their
 * inputs and write only the volatile fields target, fade, pan, muffle and stopping, so other
 * threads can call them safely. The mixer thread reads those fields, owns src, gain, lpL and lpR,
 * and marks the voice finished.
 */
package orsc.extras.sound;

/**
 * One sound being played. A voice is mixed by the audio thread; the fields other threads set
 * are volatile.
 */
public final class Voice
{

	/**
	 * The channels. Each channel's volume multiplies into the gain of the voices on it, so a
	 * music fade never touches an effect.
	 */
	public static final int EFFECTS = 0, MUSIC = 1, AMBIENT = 2, COMBAT = 3;
	/**
	 * The number of channels, one more than the highest channel index, COMBAT = 3.
	 */
	public static final int CHANNELS = 4;

	/** Where it is in its stereo field, -1 (left) .. +1 (right). */
	volatile float pan;
	/** The gain the fade is moving towards. */
	volatile float target;
	/** Seconds to reach it; 0 = at once. */
	volatile float fade;
	/** Set by stop(): the voice fades out and then finishes. */
	volatile boolean stopping;
	/** Set once the voice is done. */
	volatile boolean finished;
	/** 0 = open, 1 = fully muffled. */
	volatile float muffle;

	final String file;
	final int channel;
	final boolean loop, stream;

	// mixer-thread only below this line
	Src src;
	/** The fade's current gain. */
	float gain;
	float lpL, lpR;

	Voice(final String file, final int channel, final boolean loop, final boolean stream,
		final float volume, final float fade)
	{
		this.file = file;
		this.channel = channel;
		this.loop = loop;
		this.stream = stream;
		target = volume;
		this.fade = fade;
		// With no fade the voice starts at its full volume; with a fade it starts silent and ramps
		// up to target.
		gain = fade <= 0 ? volume : 0;
	}

	/** Fade this voice towards a volume, over the given seconds; negative volumes become 0. */
	public void volume(final float volume, final float seconds)
	{
		fade = seconds;
		target = volume < 0 ? 0 : volume;
	}

	public void pan(final float p)
	{
		// Values outside -1..1 are clamped, so 3 becomes 1 and -2 becomes -1.
		pan = p < -1 ? -1 : p > 1 ? 1 : p;
	}

	public void muffle(final float m)
	{
		muffle = m < 0 ? 0 : m > 1 ? 1 : m;
	}

	/** Fade out and stop, so it is not cut dead. */
	public void stop(final float seconds)
	{
		fade = seconds;
		target = 0;
		// target is set to 0 so the fade runs down to silence before stopping takes effect;
		// seconds of 0 ends the voice at once.
		stopping = true;
	}

	/** True once the voice has finished, whether it ended on its own or was stopped. */
	public boolean finished()
	{
		return finished;
	}

	/** The file this voice was started with. */
	public String file()
	{
		return file;
	}

	/** The gain it is fading towards. */
	public float target()
	{
		return target;
	}
}
