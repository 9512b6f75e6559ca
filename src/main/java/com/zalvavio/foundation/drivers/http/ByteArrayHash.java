package com.zalvavio.foundation.drivers.http;

/**
 * A 64 bit FNV-1a hash of a byte range, used to turn a session cookie into the long key of
 * its HTTP session. Equal bytes give equal keys wherever they sit in a buffer.
 */
public final class ByteArrayHash {
	private static final long sOffsetBasis = 0xcbf29ce484222325L;
	private static final long sPrime = 0x100000001b3L;

	private ByteArrayHash() {
	}

	/**
	 * @param aBytes the bytes to hash
	 * @return the hash of the whole array
	 */
	public static long hash(byte[] aBytes) {
		return hash(aBytes, 0, aBytes.length);
	}

	/**
	 * @param aBytes the buffer
	 * @param anOffset the first byte to hash
	 * @param aLength how many bytes to hash
	 * @return the hash of the range
	 */
	public static long hash(byte[] aBytes, int anOffset, int aLength) {
		// The loop XORs each byte in before the multiply, the FNV-1a order. An empty range returns
		// the offset basis unchanged.
		long h = sOffsetBasis;
		for (int i = anOffset; i < anOffset + aLength; i++) {
			// The mask keeps byte -1 as 255 rather than sign-extending it. Changing the mask or
			// the order would change every session key.
			h ^= (aBytes[i] & 0xFF);
			h *= sPrime;
		}
		return h;
	}
}
