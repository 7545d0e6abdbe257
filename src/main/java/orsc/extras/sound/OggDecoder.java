/*
 * Decodes Ogg Vorbis incrementally from an input stream into interleaved floats. The constructor
 * consumes the three Vorbis header packets, so rate and channels are known before the first read.
 * read serves frames from the pending buffer and calls decodeMore when it runs dry. decodeMore
 * feeds bytes to the Ogg sync layer, pulls pages and packets, and hands each batch of synthesized
 * PCM to append, up to the end-of-stream page's granule position. Decoding only moves forward;
 * rewind always refuses.
 */
package orsc.extras.sound;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;

/** Streaming Ogg Vorbis decoder over JOrbis. */
final class OggDecoder implements Src {
	private static final int CHUNK = 4096;

	private final SyncState oy = new SyncState();
	private final StreamState os = new StreamState();
	private final Page og = new Page();
	private final Packet op = new Packet();

	private final Info vi = new Info();
	private final Comment vc = new Comment();
	private final DspState vd = new DspState();
	private final Block vb = new Block(vd);
	/**
	 * One-element holder that synthesis_pcmout fills with per-channel sample arrays; index gives
	 * each channel's start offset within them.
	 */
	private final float[][][] pcm = new float[1][][];
	private final int[] index;

	/** Decoded, interleaved, not yet delivered. */
	private float[] pending = new float[CHUNK * 2];
	private int pendingLen;
	private int pendingPos;

	private final InputStream in;
	private boolean eos;
	/** Frames handed on so far, against which the last page's granule position is measured. */
	private long decoded;

	OggDecoder(InputStream in) throws IOException {
		this.in = in;
		oy.init();
		// Reads the first chunk; the first page must carry the identification header.
		if (!feed())
			throw new IOException("empty stream");
		if (oy.pageout(og) != 1)
			throw new IOException("not an Ogg stream");

		// os is bound to the first page's serial number.
		os.init(og.serialno());
		vi.init();
		vc.init();
		if (os.pagein(og) < 0 || os.packetout(op) != 1 || vi.synthesis_headerin(vc, op) < 0)
			throw new IOException("not Vorbis");

		// Two more headers follow: comments, then the codebooks.
		for (int header = 1; header < 3;) {
			// A result of -1 (bytes skipped while resyncing) is ignored; only a complete page is
			// fed in.
			int r = oy.pageout(og);
			if (r == 0) {
				if (!feed())
					throw new IOException("truncated header");
				continue;
			}
			if (r != 1)
				continue;
			os.pagein(og);
			// One page may hold both remaining headers, so packets are drained until the page runs
			// out or both are read.
			while (header < 3) {
				int p = os.packetout(op);
				if (p == 0)
					break;
				if (p == -1)
					throw new IOException("corrupt header");
				vi.synthesis_headerin(vc, op);
				header++;
			}
		}

		vd.synthesis_init(vi);
		vb.init(vd);
		index = new int[vi.channels];
	}

	private boolean feed() throws IOException {
		int at = oy.buffer(CHUNK);
		// buffer returns the write offset inside oy.data with room for CHUNK bytes; wrote then
		// commits what was actually read.
		int n = in.read(oy.data, at, CHUNK);
		if (n <= 0) {
			oy.wrote(0);
			return false;
		}
		oy.wrote(n);
		return true;
	}

	public int channels() {
		return vi.channels;
	}

	public int rate() {
		return vi.rate;
	}

	/** Decode one more page into {@link #pending}. False once the stream is exhausted. */
	private boolean decodeMore() throws IOException {
		while (!eos) {
			int r = oy.pageout(og);
			if (r == 0) {
				if (!feed())
					eos = true; // a truncated file plays what it has
				continue;
			}
			// -1 means the sync layer skipped bytes to resync, so scanning continues.
			if (r == -1)
				continue;

			os.pagein(og);
			// The end-of-stream page's granule position is the stream's length in frames; what the
			// decoder synthesises past it is padding of the last block and is dropped.
			long end = og.eos() != 0 ? og.granulepos() : Long.MAX_VALUE;
			boolean produced = false;
			while (true) {
				int p = os.packetout(op);
				if (p == 0)
					break;
				if (p == -1)
					continue; // corrupt packet: skip it
				// Only a packet that synthesizes cleanly enters the DSP state; any other packet is
				// dropped.
				if (vb.synthesis(op) == 0)
					vd.synthesis_blockin(vb);
				int samples;
				// Drains all ready PCM; synthesis_read marks it consumed so the next call returns
				// new samples.
				while ((samples = vd.synthesis_pcmout(pcm, index)) > 0) {
					int keep = (int) Math.max(0, Math.min(samples, end - decoded));
					if (keep > 0) {
						append(pcm[0], keep);
						decoded += keep;
						produced = true;
					}
					vd.synthesis_read(samples);
				}
			}
			if (og.eos() != 0)
				eos = true;
			// Returning after the first page that yields audio keeps pending small; pages that
			// yield nothing keep the loop going.
			if (produced)
				return true;
		}
		// At end of stream, this reports whether undelivered samples remain.
		return pendingPos < pendingLen;
	}

	private void append(float[][] pcm, int samples) {
		int ch = vi.channels;
		// Moving undelivered samples to the front reuses consumed space before the buffer is
		// grown.
		if (pendingPos > 0) { // compact before growing
			System.arraycopy(pending, pendingPos, pending, 0, pendingLen - pendingPos);
			pendingLen -= pendingPos;
			pendingPos = 0;
		}
		int need = pendingLen + samples * ch;
		if (need > pending.length) {
			float[] grown = new float[Math.max(need, pending.length * 2)];
			System.arraycopy(pending, 0, grown, 0, pendingLen);
			pending = grown;
		}
		for (int c = 0; c < ch; c++) {
			float[] src = pcm[c];
			int off = index[c];
			// Writes channel c into every ch-th slot starting at offset c, interleaving the
			// decoder's planar output.
			for (int i = 0, o = pendingLen + c; i < samples; i++, o += ch) {
				// Vorbis has no ceiling, so a hot file can hand back more than full scale.
				// One file must not wrap samples and pop, let alone outswing the mix bus.
				float v = src[off + i];
				pending[o] = v > 1f ? 1f : v < -1f ? -1f : v;
			}
		}
		pendingLen = need;
	}

	public int read(float[] dst, int frames) {
		int ch = vi.channels;
		int done = 0;
		while (done < frames) {
			int avail = pendingLen - pendingPos;
			if (avail >= ch) {
				int n = Math.min(avail / ch, frames - done);
				System.arraycopy(pending, pendingPos, dst, done * ch, n * ch);
				pendingPos += n * ch;
				done += n;
			} else {
				// Resets the buffer before decoding, so decodeMore appends from index 0 with
				// nothing to compact.
				pendingLen = pendingPos = 0;
				try {
					if (!decodeMore())
						break;
				} catch (IOException e) {
					// A read error ends the stream; frames already copied are still returned.
					eos = true;
					break;
				}
			}
		}
		return done;
	}

	public boolean rewind() {
		return false;
	}

	public void close() {
		try {
			os.clear();
			vb.clear();
			vd.clear();
			vi.clear();
			oy.clear();
			in.close();
		} catch (Throwable ignored) {
		}
	}
}
