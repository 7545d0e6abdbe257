/*
 * Plays OGG files from a folder in place of the game's stock sounds, through one shared output
 * line. play and preload put Voice objects on toLoad. The loader thread attaches a Src to each
 * voice: a cursor over a cached Clip, or an open OggDecoder wrapped in Resample when needed.
 * Playable voices then pass through toMix to the mixer thread, which moves them into live. Each
 * block ramps the channel gains, pulls and filters every live voice, sums them on a float bus,
 * soft-limits the result and writes 16-bit stereo to the line. start must run before anything is
 * queued.
 */
package orsc.extras.sound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import orsc.android.sound.AudioFormat;
import orsc.android.sound.AudioSystem;
import orsc.android.sound.SourceDataLine;

/**
 * Plays OGG sound effects from a folder in place of the game's stock sounds.
 *
 * <p>Calls matching files in the folder are replaced; the rest fall through to stock audio.
 *
 * <h2>Playback</h2>
 *
 * <p>Three threads, so the game thread never does decode work itself:
 *
 * <ol>
 * <li><b>Game thread</b> – creates a {@link Voice} and enqueues it.</li>
 * <li><b>Loader</b> – opens ogg files; most are decoded fully into a shared, cached {@link
 * Clip}, while channel-1 sounds and large loops stay open as a {@link Src} stream. Loaded
 * voices are handed to the mixer.</li>
 * <li><b>Mixer</b> – pulls fixed-size 1024-frame blocks from every active voice, sums them,
 * and writes each block to the {@code SourceDataLine}; the blocking write paces the loop.</li>
 * </ol>
 */
public final class Mixer {
	public static final int RATE = 44100;

	/** Frames per bus block: the mixing granularity, and the line's write granularity. */
	static final int BLOCK = 1024;

	/** Line buffer in frames: four blocks. */
	static final int LINE_FRAMES = 4096;

	/** Cap on mixed voices; beyond it the quietest non-loop is dropped. */
	static final int MAX_VOICES = 48;

	/** Loops at least this large stream from disk instead of being decoded whole. */
	static final long STREAM_BYTES = 200 * 1024;

	/** Decoded-clip cache ceiling. */
	static final long CACHE_BYTES = 64 * 1024 * 1024;

	/**
	 * Volatile so that play and preload, running on other threads, see the flag that start sets
	 * under the class lock.
	 */
	private static volatile boolean started;
	private static File root;

	private static final LinkedBlockingQueue<Voice> toLoad = new LinkedBlockingQueue<>();
	private static final LinkedBlockingQueue<Voice> toMix = new LinkedBlockingQueue<>();
	private static Thread loadThread;
	private static Thread mixThread;

	/** Live voices. Locked to the mixer and the GUI's kill-all. */
	private static final ArrayList<Voice> live = new ArrayList<>();

	// Each names a problem we have warned about, so one bad file logs once, not every time it plays.
	private static final Set<String> warned = new HashSet<>();
	/**
	 * Access-ordered map, so iteration runs from least to most recently used, which is the
	 * eviction order clip relies on.
	 */
	private static final LinkedHashMap<String, Clip> cache = new LinkedHashMap<>(64, 0.75f, true);
	private static long cacheBytes;

	/** Levels owned by the GUI. {@code channelVolume} is indexed by the game's channel byte. */
	static volatile float master;

	/**
	 * Indices 0..3 match the four channelGain slots; mixBlock indexes both arrays directly with
	 * voice.channel.
	 */
	static final float[] channelVolume = { 0.7f, 0.5f, 0.6f, 0.7f };

	/** Voices mixed in the last block – read by the perf overlay. */
	static volatile int lastVoices;

	/** Whether the output line is open – read by the perf overlay. */
	static volatile boolean lineOpen;

	/** Per-channel fade state carried across blocks, so gain moves in steps rather than jumps. */
	private static final float[] channelGain = new float[Voice.CHANNELS];

	/**
	 * Sized for one stereo block; mixVoice asks for at most BLOCK frames per read.
	 */
	private static final float[] scratch = new float[BLOCK * 2];

	public static synchronized void start(File resourcesDir) {
		// root is updated even on a repeat call, so a later start can point at another folder
		// without starting new threads.
		root = resourcesDir;
		if (started)
			return;
		started = true;
		loadThread = new Thread(Mixer::loadLoop, "enhanced-sound-loader");
		loadThread.setDaemon(true);
		loadThread.setPriority(Thread.NORM_PRIORITY - 1);
		loadThread.start();
		mixThread = new Thread(Mixer::mixLoop, "enhanced-sound-mixer");
		mixThread.setDaemon(true);
		// The mixer runs at a higher priority than the loader so the line stays fed while decoding
		// is in progress.
		mixThread.setPriority(Thread.NORM_PRIORITY + 4);
		mixThread.start();
	}

	public static File root() {
		return root;
	}

	/** Whether {@code file} exists, warning once if not. The single existence gate. */
	public static boolean exists(String file) {
		if (root == null || file == null)
			return false;
		if (new File(root, file).isFile())
			return true;
		synchronized (warned) {
			if (warned.add(file))
				System.out.println("[sound] missing " + new File(root, file) + " - stock plays instead");
		}
		return false;
	}

	public static void channel(int index, float volume) {
		// Clamped to 0..1, so 1.3 stores 1 and -0.2 stores 0; master is not clamped.
		channelVolume[index] = volume < 0 ? 0 : volume > 1 ? 1 : volume;
	}

	public static void master(float volume) {
		master = volume;
	}

	// -- playback ----------------------------------------------------------

	/**
	 * Start a sound. Nothing here opens, decodes, or mixes; the voice is queued for the
	 * loader and becomes audible once decoded. Returns the queued voice, or null if nothing
	 * was queued.
	 *
	 * @param fadeIn fade-in time in seconds
	 */
	public static Voice play(String file, int channel, float volume, boolean loop, float fadeIn) {
		if (!started || !exists(file))
			return null;

		File f = new File(root, file);
		// Channel 1 sounds always stream. Other sounds stream only when looped and at least 200
		// KiB on disk, so a looped 150 KiB file is still decoded and cached.
		boolean stream = channel == 1 || (loop && f.length() >= STREAM_BYTES);

		Voice voice = new Voice(file, channel, loop, stream, volume, fadeIn);
		toLoad.offer(voice);
		return voice;
	}

	public static void stopAll(float fadeSeconds) {
		// This only starts each voice's fade; the mixer retires a voice once its gain reaches
		// zero.
		synchronized (live) {
			for (Voice v : live)
				v.stop(fadeSeconds);
		}
	}

	// -- loading -----------------------------------------------------------

	/** Open {@code file} as a mixer-rate source, resampling it if the rate differs. */
	static Src open(String file) throws IOException {
		OggDecoder decoder = new OggDecoder(
			new BufferedInputStream(new FileInputStream(new File(root, file)), 16384));
		// Files already at 44100 Hz are used as they are; any other rate goes through linear
		// resampling.
		return decoder.rate() == RATE ? decoder : new Resample(decoder, RATE);
	}

	/** Cached decoded clip for {@code file}. Loader-thread only. */
	private static Clip clip(String file) throws IOException {
		// get also marks the entry as most recent in the access-ordered map.
		Clip clip = cache.get(file);
		if (clip != null)
			return clip;

		Src src = open(file);
		try {
			clip = Clip.of(src);
		} finally {
			src.close();
		}

		cache.put(file, clip);
		cacheBytes += clip.bytes();
		Iterator<Map.Entry<String, Clip>> it = cache.entrySet().iterator();
		// Evicts least recently used clips until the total is under the ceiling. With 63 MiB
		// cached and a new 3 MiB clip, the total is 66 MiB, so the oldest entries go until it is
		// at most 64 MiB.
		while (cacheBytes > CACHE_BYTES && it.hasNext()) {
			Map.Entry<String, Clip> eldest = it.next();
			// The new clip is last in access order, so reaching it means every older entry is
			// gone; a single clip larger than the ceiling stays cached on its own.
			if (eldest.getValue() == clip) // never evict what we return
				break;
			cacheBytes -= eldest.getValue().bytes();
			it.remove();
		}
		return clip;
	}

	/** Decode {@code file} into the cache without playing it. Safe to call from the game thread. */
	public static void preload(String file) {
		if (!started || !exists(file))
			return;
		Voice v = new Voice(file, 0, false, false, 0, 0);
		v.stopping = true; // tells the loader to warm the cache and then drop the voice
		toLoad.offer(v);
	}

	private static void loadLoop() {
		while (true) {
			try {
				Voice voice = toLoad.take();
				try {
					// A streaming voice gets its own decoder. Any other voice gets a fresh cursor
					// over the shared cached clip, so one clip can back many voices.
					voice.src = voice.stream ? open(voice.file) : clip(voice.file).cursor();
					// A voice that is already stopping with a zero target is dropped here after
					// loading; this is how preload warms the cache.
					if (voice.stopping && voice.target == 0) {
						voice.finished = true; // a preload: decoded, never mixed
						continue;
					}
					toMix.offer(voice);
				} catch (Throwable t) {
					// Marking the voice finished lets a caller holding it see that it will never
					// play. The warning is keyed by file, so a broken file logs once.
					voice.finished = true;
					synchronized (warned) {
						if (warned.add(voice.file))
							System.out.println("[sound] cannot play " + voice.file + ": " + t);
					}
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				// One bad voice does not take the queue down: the worker must outlive any single
				// file or it freezes every sound until the client restarts.
			}
		}
	}

	// -- mixing ------------------------------------------------------------

	private static void mixLoop() {
		// One stereo block each: floats for the bus and for a voice's read, and 2 bytes per sample
		// for the line.
		float[] acc = new float[BLOCK * 2];
		float[] src = new float[BLOCK * 2];
		byte[] pcm = new byte[BLOCK * 2 * 2];

		SourceDataLine line = null;
		long idleSince = 0;

		while (true) {
			try {
				while (true) {
					// Every pending voice is admitted into live before mixing, so sounds queued
					// together start in the same block.
					Voice voice = toMix.poll();
					if (voice != null) {
						synchronized (live) {
							// When live is full, the quietest non-loop voice makes room; if every
							// live voice loops, none is dropped and the list grows past the cap.
							if (live.size() >= MAX_VOICES)
								dropQuietest();
							live.add(voice);
						}
						continue;
					}

					boolean active;
					synchronized (live) {
						active = !live.isEmpty();
					}
					if (!active) {
						lastVoices = 0;
						// Close the line after a quiet spell so a started client with no sound
						// playing doesn't hold the sound card open.
						if (line != null && System.currentTimeMillis() - idleSince > 3000) {
							line.drain();
							line.close();
							line = null;
							lineOpen = false;
						}
						// Wait for work without spinning. The block clock only runs while
						// voices are being mixed.
						Voice waiting = toMix.poll(200, TimeUnit.MILLISECONDS);
						// The voice caught by the timed wait goes back on the queue, so it is
						// admitted at the top of the loop, where the voice cap applies.
						if (waiting != null)
							toMix.offer(waiting);
						continue;
					}

					// Refreshed on every mixed block, so the line closes only after three seconds
					// with no live voices.
					idleSince = System.currentTimeMillis();
					if (line == null) {
						AudioFormat fmt = new AudioFormat(RATE, 16, 2, true, false);
						line = AudioSystem.getSourceDataLine(fmt);
						// Buffer size in bytes: 4096 frames times 2 channels times 2 bytes.
						line.open(fmt, LINE_FRAMES * 4);
						line.start();
						lineOpen = true;
					}

					long t0 = System.nanoTime();
					mixBlock(acc, src);
					for (int i = 0; i < acc.length; i++) {
						// limit keeps the magnitude below 1, so scaling by 32767 always fits a
						// signed 16-bit sample.
						int s = (int) (32767f * limit(acc[i]));
						// Low byte first, then high byte: little-endian output.
						pcm[i * 2] = (byte) s;
						pcm[i * 2 + 1] = (byte) (s >> 8);
					}
					mixNanos += System.nanoTime() - t0;
					mixBlocks++;

					// The write blocks while the line buffer is full, and that is what holds the
					// loop to real time.
					line.write(pcm, 0, pcm.length);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				// The output line should not take one bad block or a flaky audio stack down.
				if (line != null) {
					try {
						line.close();
					} catch (Throwable ignored) {
					}
					line = null;
					lineOpen = false;
				}
				synchronized (warned) {
					// Keyed by the exception text, so a failure that repeats logs once.
					if (warned.add("line:" + t))
						System.out.println("[sound] output: " + t);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private static void dropQuietest() {
		// Caller holds the lock on live.
		Voice quietest = null;
		for (Voice v : live) {
			// Looping voices are never candidates; on a tie the earliest voice in live is kept as
			// the choice.
			if (!v.loop && (quietest == null || v.gain < quietest.gain))
				quietest = v;
		}
		if (quietest != null) {
			live.remove(quietest);
			quietest.finished = true;
			// Closing releases the decoder and file behind a streamed voice.
			quietest.src.close();
		}
	}

	/** Soft knee: linear below 0.7, smooth saturation toward 1 above it. No audible seam. */
	static float limit(float x) {
		float a = Math.abs(x);
		if (a <= 0.7f)
			return x;
		// Example: 1.0 maps to 0.7 + 0.3·tanh(1) ≈ 0.928. The output approaches 1 but never
		// reaches it, and at 0.7 both pieces meet with value 0.7 and slope 1.
		float y = 0.7f + 0.3f * (float) Math.tanh((a - 0.7f) / 0.3f);
		return x < 0 ? -y : y;
	}

	/**
	 * Render one block into {@code out} (interleaved stereo). Runs on the mixer thread only.
	 * Package-visible for the tests; the caller owns both buffers.
	 */
	static void mixBlock(float[] out, float[] src) {
		// Voices are summed into out, so it must start each block at silence.
		Arrays.fill(out, 0);

		float m = master;
		for (int c = 0; c < Voice.CHANNELS; c++) {
			// Ease each channel toward its level so a slider drag is a ramp, not a step.
			float want = channelVolume[c] * m;
			// A channel's gain moves by at most 0.15479968 per block. From 0 toward 0.7 it goes
			// 0.155, 0.310, 0.464, 0.619, then reaches 0.7 on the fifth block.
			channelGain[c] += Math.max(-0.15479968f, Math.min(0.15479968f, want - channelGain[c]));
		}

		Voice[] active;
		synchronized (live) {
			// A snapshot lets voices retire during the loop and keeps the lock short, because
			// stopAll and the voice cap also take it.
			active = live.toArray(new Voice[0]);
		}
		lastVoices = active.length;

		for (Voice voice : active) {
			// Each voice uses its own channel's ramped gain, computed once per block.
			if (mixVoice(voice, out, src, channelGain[voice.channel]))
				retire(voice);
		}
	}

	private static boolean mixVoice(Voice voice, float[] out, float[] src, float chanVol) {
		int ch = voice.src.channels();
		int frames = 0;
		int stalls = 0;
		// Fills up to one block. A loop that reaches its end rewinds or reopens and keeps filling
		// the same block, so the seam has no gap.
		while (frames < BLOCK) {
			int n = voice.src.read(scratch, BLOCK - frames);
			if (n > 0) {
				System.arraycopy(scratch, 0, src, frames * ch, n * ch);
				frames += n;
				stalls = 0;
			} else if (voice.loop && ++stalls <= 1) {
				if (!voice.src.rewind()) { // streams cannot rewind: reopen the file
					try {
						voice.src.close();
						voice.src = open(voice.file);
					} catch (IOException e) {
						break;
					}
					// Frames already in src use the old channel layout, so a changed layout ends
					// the block here.
					if (voice.src.channels() != ch)
						break; // a reloaded file changed shape under a loop; play out short
				}
			} else {
				break;
			}
		}
		return mix(voice, ch, out, src, chanVol, frames);
	}

	/**
	 * Pan, fade and add {@code frames} of {@code src} into {@code out}. Returns whether the
	 * voice is finished and should be retired. No allocation and no blocking.
	 *
	 * <p>The fade is per-sample; the pan attenuates the far side linearly.
	 */
	private static boolean mix(Voice voice, int ch, float[] out, float[] src,
	                           float chanVol, int frames) {
		float target = voice.target;
		// Per-frame gain step: a 0.5 s fade gives 1/22050, so a full 0 to 1 ramp takes 22050
		// frames. A fade of zero or less jumps straight to the target.
		float step = voice.fade <= 0 ? 1f : 1f / (RATE * voice.fade);
		float pan = voice.pan;
		float gl = pan > 0 ? 1f - pan : 1f;
		// Pan attenuates only the far side: pan 0.5 gives gl 0.5 and gr 1, and pan -1 silences the
		// right.
		float gr = pan < 0 ? 1f + pan : 1f;

		// Muffle: first-order low-pass coefficient, 1 = open .. 0.15 = fully muffled.
		// Coefficient a in y += a*(x - y).
		float a = 1f - voice.muffle * 0.85f;

		float gain = voice.gain;
		// Filter state is stored back on the voice so the low-pass runs unbroken across blocks.
		float lpL = voice.lpL;
		float lpR = voice.lpR;
		for (int i = 0; i < frames; i++) {
			if (gain < target)
				gain = Math.min(target, gain + step);
			else if (gain > target)
				gain = Math.max(target, gain - step);
			float l, r;
			// A mono source feeds both sides equally.
			if (ch == 1)
				l = r = src[i];
			else {
				l = src[i * 2];
				r = src[i * 2 + 1];
			}
			lpL += (l - lpL) * a;
			lpR += (r - lpR) * a;
			// Voice gain * channel gain * pan side.
			float g = gain * chanVol;
			out[i * 2] += lpL * g * gl;
			out[i * 2 + 1] += lpR * g * gr;
		}
		voice.gain = gain;
		voice.lpL = lpL;
		voice.lpR = lpR;

		// A stopping voice is retired only once both its gain and its target are zero, so the
		// fade-out always completes.
		if (voice.stopping && gain <= 0 && target <= 0)
			return true;
		// A short read means the source ended with this block. Nothing more is owed.
		return frames < BLOCK && !voice.loop;
	}

	private static void retire(Voice voice) {
		synchronized (live) {
			live.remove(voice);
		}
		voice.finished = true;
		// Closing happens after removal from live, so the next block's snapshot no longer reads
		// this source.
		voice.src.close();
	}

	// -- perf line ---------------------------------------------------------

	static volatile long mixNanos;
	static volatile long mixBlocks;
	private static long lastNanos;
	private static long lastBlocks;

	/** The perf line: mixer load since the last call, measured not estimated. */
	public static String perfLine() {
		// Deltas since the previous call; the first call measures from startup.
		long dn = mixNanos - lastNanos;
		long db = mixBlocks - lastBlocks;
		lastNanos = mixNanos;
		lastBlocks = mixBlocks;
		double perBlock = db == 0 ? 0 : dn / 1e6 / db;
		// One block lasts 1024/44100 s ≈ 23.22 ms, so 2.3 ms of mixing per block reads as about
		// 9.9% of real time.
		double blockMs = BLOCK * 1000.0 / RATE;
		return String.format("mixer %.3f ms/block (%.1f%% of real time), %d voices, line %s",
			perBlock, perBlock / blockMs * 100, lastVoices, lineOpen ? "open" : "closed");
	}

	// -- test surface ------------------------------------------------------

	/** Decode one file to an in-memory clip, for the round-trip gate. */
	static Clip decodeForTest(File root, String file) throws IOException {
		File prev = Mixer.root;
		// Points open at another folder for the duration of the decode, and restores the previous
		// root even if decoding throws.
		Mixer.root = root;
		try {
			Src src = open(file);
			try {
				return Clip.of(src);
			} finally {
				src.close();
			}
		} finally {
			Mixer.root = prev;
		}
	}

	static void resetForTest() {
		synchronized (live) {
			live.clear();
		}
		toMix.clear();
		// Gains snap straight to their targets so a test's first block is not still ramping.
		for (int c = 0; c < Voice.CHANNELS; c++)
			channelGain[c] = channelVolume[c] * master;
	}

	static void addForTest(Voice voice) {
		synchronized (live) {
			live.add(voice);
		}
	}

	public static int liveVoices() {
		synchronized (live) {
			return live.size();
		}
	}
}
