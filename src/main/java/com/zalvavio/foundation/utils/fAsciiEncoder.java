package com.zalvavio.foundation.utils;

import java.nio.charset.StandardCharsets;

/**
 * Writes numbers as ASCII decimal text bytes.
 */
public final class fAsciiEncoder {

	private fAsciiEncoder() {
	}

	/** Returns the decimal text of the value. */
	public static byte[] encodeInt(int value) {
		// 11 bytes hold the longest int text, "-2147483648" for Integer.MIN_VALUE.
		byte[] buffer = new byte[11];
		int start = encodeLong(value, buffer);
		byte[] result = new byte[buffer.length - start];
		System.arraycopy(buffer, start, result, 0, result.length);
		return result;
	}

	/**
	 * Writes the decimal text of the value at the end of the buffer (20 bytes hold any long) and
	 * returns the index of its first byte.
	 */
	public static int encodeLong(long value, byte[] buffer) {
		int pos = buffer.length;
		long rest = value;
		// A do-while so that zero still writes one digit, "0".
		do {
			// For a negative value the remainder is zero or negative, so its absolute value gives
			// the digit. The value itself is never negated, which keeps Long.MIN_VALUE from
			// overflowing.
			buffer[--pos] = (byte) ('0' + Math.abs(rest % 10));
			rest /= 10;
		} while (rest != 0);
		if (value < 0) {
			buffer[--pos] = '-';
		}
		return pos;
	}

	/** Returns the text of the value as Double.toString writes it. */
	public static byte[] encodeDouble(double value) {
		return Double.toString(value).getBytes(StandardCharsets.US_ASCII);
	}

	/** Returns the text of the value as Float.toString writes it. */
	public static byte[] encodeFloat(float value) {
		return Float.toString(value).getBytes(StandardCharsets.US_ASCII);
	}
}
