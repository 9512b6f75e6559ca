package com.zalvavio.foundation.utils;

import java.nio.charset.StandardCharsets;

/**
 * Reads numbers written as ASCII decimal text inside a byte array, without making a String for
 * the integral types. Leading spaces are skipped and parsing stops at the first byte that is not
 * a digit (such as a line end).
 */
public final class fAsciiByteArrayToPrimitiveType {

	private fAsciiByteArrayToPrimitiveType() {
	}

	/** Reads an int from len bytes at offset. */
	public static int convertToInt(byte[] data, int offset, int len) {
		long value = convertToLong(data, offset, len);
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new NumberFormatException("Value out of int range: " + value);
		}
		return (int) value;
	}

	/** Reads a long from len bytes at offset. */
	public static long convertToLong(byte[] data, int offset, int len) {
		int pos = offset, end = offset + len;
		while (pos < end && data[pos] == ' ') {
			pos++;
		}
		boolean negative = pos < end && data[pos] == '-';
		if (negative || (pos < end && data[pos] == '+')) {
			pos++;
		}
		int first = pos;
		long value = 0;
		// Parsing stops at the first non-digit, so "42\r\n" reads as 42.
		while (pos < end && data[pos] >= '0' && data[pos] <= '9') {
			// Digits are summed as a negative number because Long.MIN_VALUE has no positive
			// counterpart, so "-9223372036854775808" parses.
			value = value * 10 - (data[pos++] - '0');
			if (value > 0) {
				throw new NumberFormatException("Value out of long range");
			}
		}
		// Empty input, only spaces or a lone sign is rejected.
		if (pos == first) {
			throw new NumberFormatException("No digits in: " + new String(data, offset, len, StandardCharsets.US_ASCII));
		}
		// "9223372036854775808" without a minus sign reaches Long.MIN_VALUE, which cannot be
		// negated.
		if (!negative && value == Long.MIN_VALUE) {
			throw new NumberFormatException("Value out of long range");
		}
		return negative ? value : -value;
	}

	/** Reads a double from len bytes at offset. */
	public static double convertToDouble(byte[] data, int offset, int len) {
		// The floating types go through a String. trim drops the surrounding spaces and line ends.
		return Double.parseDouble(new String(data, offset, len, StandardCharsets.US_ASCII).trim());
	}

	/** Reads a float from len bytes at offset. */
	public static float convertToFloat(byte[] data, int offset, int len) {
		return Float.parseFloat(new String(data, offset, len, StandardCharsets.US_ASCII).trim());
	}
}
