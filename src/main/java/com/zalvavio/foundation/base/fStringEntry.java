package com.zalvavio.foundation.base;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.Arrays;

/**
 * A dictionary string held as its UTF-8 bytes, the form it has on the wire; the text form is made
 * on first use. Equality, hash and ordering are those of the bytes, so an entry built from a
 * String equals one read from the stream.
 */
public final class fStringEntry {

	/**
	 * Not copied by either constructor; the bytes must not change once the entry is used as a key.
	 */
	private final byte[] myBytes;
	/**
	 * Computed once from the bytes, so equal text gives an equal hash whichever constructor built
	 * the entry.
	 */
	private final int myHash;
	private String myString;

	/** Creates an entry from text. */
	public fStringEntry(String value) {
		myString = value;
		// The text is kept, so getString needs no conversion for entries built from a String.
		myBytes = fStringByteConverter.convert(value);
		myHash = Arrays.hashCode(myBytes);
	}

	/** Creates an entry from UTF-8 bytes (the array is kept, not copied). */
	public fStringEntry(byte[] value) {
		myBytes = value;
		myHash = Arrays.hashCode(myBytes);
	}

	/** Returns the UTF-8 bytes of the entry. */
	public byte[] getBytes() {
		return myBytes;
	}

	/** Returns the text of the entry. */
	public String getString() {
		// Converted on the first call only and cached afterwards.
		String s = myString;
		if (s == null) {
			s = fStringByteConverter.convert(myBytes);
			myString = s;
		}
		return s;
	}

	/**
	 * Compares with another entry, a String or a byte[] by unsigned byte order (which is the
	 * code-point order of the text); negative, zero or positive as this is less, equal or greater.
	 */
	public int compare(Object other) {
		byte[] them;
		if (other instanceof fStringEntry) {
			them = ((fStringEntry) other).myBytes;
		} else if (other instanceof byte[]) {
			them = (byte[]) other;
		} else if (other instanceof String) {
			// A String is encoded again on every call.
			them = fStringByteConverter.convert((String) other);
		} else {
			throw new ClassCastException("Cannot compare fStringEntry with " + (other == null ? "null" : other.getClass().getName()));
		}
		// Unsigned, so bytes of 0x80 and above sort after ASCII, which matches code-point order
		// for UTF-8.
		return Arrays.compareUnsigned(myBytes, them);
	}

	/** Compares with another entry by unsigned byte order. */
	public int compare(fStringEntry other) {
		return Arrays.compareUnsigned(myBytes, other.myBytes);
	}

	@Override
	public boolean equals(Object other) {
		// The hash is compared first to reject most unequal entries before comparing bytes.
		return other instanceof fStringEntry && myHash == ((fStringEntry) other).myHash && Arrays.equals(myBytes, ((fStringEntry) other).myBytes);
	}

	@Override
	public int hashCode() {
		return myHash;
	}

	@Override
	public String toString() {
		return getString();
	}
}
