/*
 * Writes frames to the connection's stream. sendRaw and flush are synchronized so that frames from
 * different threads don't interleave. A failed write clears connected instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends packets to the server.
 */
public class Sender {
	/** Is the connection up? */
	public boolean connected = true;

	/** The connection's stream. */
	private OutputStream out;

	/**
	 * Sends on the given stream.
	 * @param out The stream.
	 */
	public Sender(OutputStream out) {
		this.out = out;
	}

	/**
	 * Sends a packet.
	 * @param packet The packet.
	 * @param length The bytes to send, -1 for the whole frame.
	 * @return boolean true for success.
	 */
	public boolean send(Packet packet, int length) {
		// With -1, the length field gives the size: the login frame sends 8 + 20 = 28 bytes.
		return sendRaw(packet.data, 0, length == -1 ? 8 + packet.readInt(4) : length);
	}

	/** Sends length bytes from offset; returns true for success. */
	public synchronized boolean sendRaw(byte[] data, int offset, int length) {
		try {
			out.write(data, offset, length);
			out.flush();
			return true;
		} catch (IOException e) {
			connected = false;
			return false;
		}
	}

	/** Flushes the stream. */
	public synchronized void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			connected = false;
		}
	}

	/** Sends a ping, code 0. */
	public boolean ping() {
		// Eight zero bytes: code 0, body length 0.
		return send(new Packet(8), -1);
	}
}
