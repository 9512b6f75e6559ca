package com.zalvavio.foundation.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public final class Base64 {

	private Base64() {
	}

	/** Encodes the bytes as a Base64 string. */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Encodes the bytes as the ASCII bytes of their Base64 form. */
	public static byte[] encodeBytes(byte[] data) {
		// Basic encoder: the output has no line breaks.
		return java.util.Base64.getEncoder().encode(data);
	}

	/** Decodes a Base64 string; line breaks and other non-alphabet characters are skipped. */
	public static byte[] decode(String data) {
		// The MIME decoder skips characters outside the alphabet, so line-wrapped input decodes.
		return java.util.Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
	}
}
