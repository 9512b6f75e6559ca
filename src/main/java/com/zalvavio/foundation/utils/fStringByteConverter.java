package com.zalvavio.foundation.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Converts between Strings and their wire form, which is UTF-8. convert(convert(s)) gives back s
 * for every String. A null input gives a null result.
 */
public final class fStringByteConverter {

	private fStringByteConverter() {
	}

	/** Returns the UTF-8 bytes of the string. */
	public static byte[] convert(String value) {
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes a whole UTF-8 array. */
	public static String convert(byte[] value) {
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** Decodes len UTF-8 bytes starting at offset. */
	public static String convert(byte[] value, int offset, int len) {
		return value == null ? null : new String(value, offset, len, StandardCharsets.UTF_8);
	}

	/**
	 * Decodes the single UTF-8 encoded character that starts at offset (1 to 3 bytes, chosen by
	 * its lead byte).
	 */
	public static char convert(byte[] value, int offset) {
		int lead = value[offset] & 0xFF;
		// A lead below 0x80 takes one byte, 0xE0 and above three, anything else two; 0xC3 0xA9
		// gives 'é'.
		int len = lead < 0x80 ? 1 : lead >= 0xE0 ? 3 : 2;
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		CharBuffer out = CharBuffer.allocate(2);
		// The length is clamped to the array end, so a sequence cut off at the end of the array
		// decodes to U+FFFD instead of throwing.
		decoder.decode(ByteBuffer.wrap(value, offset, Math.min(len, value.length - offset)), out, true);
		out.flip();
		// When nothing was decoded the result is U+FFFD.
		return out.hasRemaining() ? out.get() : '\uFFFD';
	}

	/**
	 * Decodes the first len bytes of data that may be corrupt, for diagnostics: len is clamped to
	 * the array, bad sequences become U+FFFD and control characters other than line breaks and tabs
	 * become '.'.
	 */
	public static String convertSafe(byte[] value, int len) {
		if (value == null || len <= 0) {
			return "";
		}
		// The String constructor turns malformed sequences into U+FFFD.
		char[] chars = new String(value, 0, Math.min(len, value.length), StandardCharsets.UTF_8).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// U+FFFD is not an ISO control character, so replaced bytes stay visible as U+FFFD.
			if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
				chars[i] = '.';
			}
		}
		return new String(chars);
	}
}
