package com.zalvavio.foundation.collections;

import java.util.Arrays;

/**
 * Wraps a byte array so it can be used as a map key: equality and hash follow the array content.
 * The array is kept, not copied, and must not change while used as a key.
 */
public final class ByteArrayWrapper {

	private final byte[] myBytes;
	private final int myHash;

	/** Wraps the array. */
	public ByteArrayWrapper(byte[] bytes) {
		myBytes = bytes;
		// The hash is computed once; changing the array afterwards leaves the key under a stale
		// hash.
		myHash = Arrays.hashCode(bytes);
	}

	@Override
	public boolean equals(Object other) {
		// The hash is compared first to reject most unequal keys cheaply.
		return other instanceof ByteArrayWrapper && myHash == ((ByteArrayWrapper) other).myHash
				&& Arrays.equals(myBytes, ((ByteArrayWrapper) other).myBytes);
	}

	@Override
	public int hashCode() {
		return myHash;
	}
}
