package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * A 20 byte SHA-1 signature.
 */
public class fSHA1Digest extends fMessageDigest {

	/**
	 * @param aSalt the shared salt
	 * @throws NoSuchAlgorithmException if the JDK lacks SHA-1
	 */
	public fSHA1Digest(byte[] aSalt) throws NoSuchAlgorithmException {
		// 20 must be SHA-1's output size, because verify reads exactly that many signature bytes.
		super(aSalt, "SHA-1", 20);
	}
}
