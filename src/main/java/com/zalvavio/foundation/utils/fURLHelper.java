package com.zalvavio.foundation.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte-level text helpers for the HTTP/JSON transport: escaping for JSON strings and in-place
 * decoding of %XX escapes from URLs.
 */
public final class fURLHelper {

	private static final byte[] HEX = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

	private fURLHelper() {
	}

	/**
	 * Escapes UTF-8 text for use inside a JSON string: quote, backslash and control characters are
	 * escaped, all other bytes are copied.
	 */
	public static byte[] escapeJSON(byte[] utf8) {
		// The 16 extra bytes leave room for a few escapes; the stream grows when more are needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(utf8.length + 16);
		for (byte b : utf8) {
			escape(out, b);
		}
		return out.toByteArray();
	}

	/** Returns the UTF-8 bytes of the character, escaped for use inside a JSON string. */
	public static byte[] escapeJSON(char c) {
		return escapeJSON(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
	}

	private static void escape(ByteArrayOutputStream out, byte b) {
		switch (b) {
			// Byte 0x7F is not a JSON control character and falls through to be copied.
			case '"': out.write('\\'); out.write('"'); return;
			case '\\': out.write('\\'); out.write('\\'); return;
			case '\n': out.write('\\'); out.write('n'); return;
			case '\r': out.write('\\'); out.write('r'); return;
			case '\t': out.write('\\'); out.write('t'); return;
			case '\b': out.write('\\'); out.write('b'); return;
			case '\f': out.write('\\'); out.write('f'); return;
			default:
				// Bytes of multi-byte UTF-8 sequences are negative in Java, so they fail b >= 0
				// and are copied unchanged.
				if (b >= 0 && b < 0x20) {
					out.write('\\'); out.write('u'); out.write('0'); out.write('0');
					out.write(HEX[b >> 4]); out.write(HEX[b & 0xF]);
				} else {
					out.write(b);
				}
		}
	}

	/**
	 * Decodes the %XX escapes of data[start..end) in place, moving the decoded bytes to the
	 * front of the range, and returns the decoded length. '+' is kept as is (encodeURIComponent
	 * style); a '%' not followed by two hex digits is copied unchanged.
	 */
	public static int decodeURLRewrite(byte[] data, int start, int end) {
		int out = start;
		for (int in = start; in < end; in++) {
			byte b = data[in];
			// The check in + 2 < end keeps both digits inside the range. A "%4" at the end of the
			// range is copied as is.
			if (b == '%' && in + 2 < end) {
				// Upper and lower case hex digits are both accepted. A non-ASCII byte widens to a
				// negative int and gives -1.
				int hi = Character.digit(data[in + 1], 16), lo = Character.digit(data[in + 2], 16);
				if (hi >= 0 && lo >= 0) {
					b = (byte) ((hi << 4) | lo);
					in += 2;
				}
			}
			// out never runs ahead of in, so writing in place never overwrites a byte not yet
			// read. "a%20b" becomes "a b" and 3 is returned.
			data[out++] = b;
		}
		return out - start;
	}
}
