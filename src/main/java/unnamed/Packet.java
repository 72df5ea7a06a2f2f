/*
 * Wraps one frame's bytes and reads or writes them at absolute positions: code at 0, body length
 * at 4, body from 8. Ints and shorts go through ByteBuffer.wrap, which is big-endian and keeps no
 * position between calls, so calls can come in any order.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A packet: an int code, an int length of the body, then the body; big-endian.
 */
public class Packet {
	/** The bytes. */
	public byte[] data;

	/**
	 * Creates an empty packet.
	 * @param size The size in bytes.
	 */
	public Packet(int size) {
		this.data = new byte[size];
	}

	/** Reads the int at pos. */
	public int readInt(int pos) {
		return ByteBuffer.wrap(data).getInt(pos);
	}

	/** Reads the short at pos. */
	public short readShort(int pos) {
		return ByteBuffer.wrap(data).getShort(pos);
	}

	/** Reads the byte at pos. */
	public byte readByte(int pos) {
		// Bytes are signed, so 200 reads as -56.
		return data[pos];
	}

	/** Copies length bytes from pos into bytes. */
	public void readBytes(int pos, byte[] bytes, int length) {
		System.arraycopy(data, pos, bytes, 0, length);
	}

	/** Reads the text at pos, up to length bytes or the first NUL. */
	public String readString(int pos, int length) {
		byte[] bytes = new byte[length];
		readBytes(pos, bytes, length);
		// A 20-byte field holding "p0" and zeros reads as "p0"; a field with no zero gives all 20
		// bytes.
		return Util.parseName(bytes, 0);
	}

	/** Writes an int at pos. */
	public void writeInt(int pos, int value) {
		ByteBuffer.wrap(data).putInt(pos, value);
	}

	/** Writes a byte at pos. */
	public void writeByte(int pos, int value) {
		data[pos] = (byte) value;
	}

	/** Copies length bytes into the packet at pos. */
	public void writeBytes(int pos, byte[] bytes, int length) {
		System.arraycopy(bytes, 0, data, pos, length);
	}
}
