/*
 * Converts between Java numbers and raw bytes in big-endian order, which is the default byte order
 * of every ByteBuffer made here. Each reader wraps the caller's array and reads at an absolute
 * byte offset.
 */
package service;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between bytes and numbers.
 */
public class BytesUtils {

	public static byte[] intsToBytes(int[] src) {
		ByteBuffer buffer = ByteBuffer.allocate(src.length * 4);
		// The int view shares the buffer's content, so putting into it fills the array returned
		// below, for example {1} gives 00 00 00 01.
		buffer.asIntBuffer().put(src);
		return buffer.array();
	}

	public static byte[] shortsToBytes(short[] src) {
		ByteBuffer buffer = ByteBuffer.allocate(src.length * 2);
		buffer.asShortBuffer().put(src);
		return buffer.array();
	}

	/**
	 * The index is a byte offset, not a count of shorts; the read throws when fewer than 2 bytes
	 * remain there.
	 */
	public static short getShort(byte[] src, int index) {
		return ByteBuffer.wrap(src).getShort(index);
	}

	public static int getInt(byte[] src, int index) {
		return ByteBuffer.wrap(src).getInt(index);
	}

	/**
	 * Reads the first 8 bytes.
	 */
	public static long getLong(byte[] src) {
		return getLong(src, 0);
	}

	public static long getLong(byte[] src, int index) {
		return ByteBuffer.wrap(src).getLong(index);
	}

	public static float getFloat(byte[] src, int index) {
		return ByteBuffer.wrap(src).getFloat(index);
	}

	public static double getDouble(byte[] src, int index) {
		return ByteBuffer.wrap(src).getDouble(index);
	}
}
