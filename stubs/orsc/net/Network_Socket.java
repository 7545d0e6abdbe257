/* Stand-in for the host client: Network_Socket is the client's own class, not part of this layer. */
package orsc.net;

/** The game connection; the stand-in prints each finished packet as "> packet OPCODE values...". */
public class Network_Socket {
	public final Buffer bufferBits = new Buffer();
	private int opcode = -1;

	/** The packet body being written. */
	public static class Buffer {
		private final StringBuilder values = new StringBuilder();

		public void putShort(int value) {
			values.append(' ').append(value & 0xFFFF);
		}
	}

	public void newPacket(int opcode) {
		this.opcode = opcode;
		bufferBits.values.setLength(0);
	}

	public void finishPacket() {
		System.out.println("> packet " + opcode + bufferBits.values);
	}
}
