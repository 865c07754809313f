package fr.jalbenex.vitale.internal.output;

import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;

/**
 * A native buffer the library writes into, read up to its first NUL byte.
 */
public class ByteArray extends Memory {

	public ByteArray(int size) {
		super(size);
		// Zeroed first, so if the library writes nothing, getBytes() returns an empty array.
		clear();
	}

	public byte[] getBytes() {
		int length = 0;
		// With no NUL, the whole buffer is returned. For example, a size-8 buffer holding "AB", a
		// NUL and five more bytes gives 2 bytes.
		while (length < size() && getByte(length) != 0) {
			length++;
		}
		return getByteArray(0, length);
	}

	/**
	 * The library writes ISO-8859-1.
	 */
	public String getString() {
		return new String(getBytes(), StandardCharsets.ISO_8859_1);
	}
}
