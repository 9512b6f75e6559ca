package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * A 16 byte MD5 signature.
 */
public class fMD5Digest extends fMessageDigest {

	/**
	 * @param aSalt the shared salt
	 * @throws NoSuchAlgorithmException if the JDK lacks MD5
	 */
	public fMD5Digest(byte[] aSalt) throws NoSuchAlgorithmException {
		// 16 must be MD5's output size, because verify reads exactly that many signature bytes.
		super(aSalt, "MD5", 16);
	}
}
