/*
 * Reads unsigned 16- and 32-bit integers and fixed-width zero-terminated strings from a wrapped
 * stream. readBytes fetches the raw bytes and, for BIG_ENDIAN, reverses them so that index 0
 * always holds the least significant byte. The integer readers build their value from that array
 * and return -1 at end of stream.
 */
package de.seldelia.idm.remote.server.util.telit;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends FilterInputStream and adds methods for byte order dependent reading of integral data types
 */
public class ByteOrderInputStream extends FilterInputStream {
	/**
	 * Any value other than BIG_ENDIAN is read as little-endian.
	 */
	public static final int LITTLE_ENDIAN = 0;
	public static final int BIG_ENDIAN = 1;

	public ByteOrderInputStream(InputStream inputStream) {
		super(inputStream);
	}

	public long readUnsignedInt(int byteOrder) throws IOException {
		int[] bytes = readBytes(4, byteOrder);
		if (bytes == null) {
			return -1;
		}
		long value = 0;
		value = (long) bytes[3] << 24;
		value |= (long) bytes[2] << 16;
		value |= bytes[1] << 8;
		value |= bytes[0];
		return value;
	}

	public int readUnsignedWord(int byteOrder) throws IOException {
		int[] bytes = readBytes(2, byteOrder);
		if (bytes == null) {
			return -1;
		}
		int value = 0;
		// For input bytes 0x12, 0x34, little-endian gives 0x3412 and big-endian gives 0x1234.
		value = bytes[1] << 8;
		value |= bytes[0];
		return value;
	}

	public String readZeroTerminatedStringFixedLength(int maxSize) throws IOException {
		int i;
		byte b[] = new byte[maxSize];
		// All maxSize bytes are consumed, and everything after the first zero byte is dropped;
		// bytes are decoded with the platform default charset.
		int bytesRead = read(b);
		if (bytesRead != maxSize) {
			throw new IOException("EOF");
		}
		for (i = 0; i < maxSize; i++) {
			if (b[i] == 0) {
				break;
			}
		}
		return new String(b, 0, i);
	}

	protected int[] readBytes(int count, int byteOrder) throws IOException {
		int[] bytes = new int[count];
		for (int i = 0; i < count; i++) {
			bytes[i] = read();
			if (bytes[i] == -1) {
				return null;
			}
		}
		if (byteOrder == BIG_ENDIAN) {
			int swap[] = new int[count];
			for (int i = 0; i < count; i++) {
				swap[count - 1 - i] = bytes[i];
			}
			bytes = swap;
		}
		return bytes;

	}

}
