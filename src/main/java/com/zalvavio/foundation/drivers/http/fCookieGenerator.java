package com.zalvavio.foundation.drivers.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Makes the session cookies of the HTTP server drivers. A cookie is its name followed by a
 * SHA-256 digest (hex) of the client's host and user, the time and 16 secure random bytes,
 * so it can't be guessed from the client's details.
 */
public final class fCookieGenerator {
	private static final SecureRandom sRandom = new SecureRandom();
	/**
	 * Clearing the sign bit leaves 63 bits. Leading zeros are dropped, so the id is at most 16 hex
	 * digits and may be shorter.
	 */
	private static final String sInterfaceId = Long.toHexString(sRandom.nextLong() & Long.MAX_VALUE);

	private fCookieGenerator() {
	}

	/**
	 * @return the identifier of this process's HTTP interfaces, used in the cookie name
	 */
	public static String getInterfaceIdentifier() {
		return sInterfaceId;
	}

	/**
	 * @param aCookieId the cookie name, for example "nirvana_1f2e=", put in front of the value
	 * @param aHost the client host
	 * @param aUser the client user
	 * @return the cookie: name followed by 64 hex digits
	 */
	public static String generateHardenedSessionId(String aCookieId, String aHost, String aUser) {
		// A fresh salt on every call means the same host, user and time still give different
		// cookies.
		byte[] salt = new byte[16];
		sRandom.nextBytes(salt);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The separators keep host "ab" with user "c" apart from host "a" with user "bc".
			md.update((aHost + "|" + aUser + "|" + System.nanoTime() + "|").getBytes(StandardCharsets.UTF_8));
			md.update(salt);
			StringBuilder sb = new StringBuilder(aCookieId);
			for (byte b : md.digest()) {
				// Each byte gives two lowercase hex digits, high nibble first, e.g. 0x3F gives
				// "3f". The 32 digest bytes give 64 digits.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256.
			throw new IllegalStateException("SHA-256 unavailable", e);
		}
	}
}
