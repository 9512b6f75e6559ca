package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A signature made by a JDK message digest algorithm (fMD5Digest, fSHA1Digest).
 */
abstract class fMessageDigest extends fDigest {
	private final MessageDigest myDigest;
	private final int myLength;

	/**
	 * @param aSalt the shared salt
	 * @param anAlgorithm the JDK name of the digest algorithm
	 * @param aLength the number of bytes the algorithm produces
	 * @throws NoSuchAlgorithmException if the JDK lacks the algorithm
	 */
	fMessageDigest(byte[] aSalt, String anAlgorithm, int aLength) throws NoSuchAlgorithmException {
		super(aSalt);
		myDigest = MessageDigest.getInstance(anAlgorithm);
		// aLength is not checked against the algorithm, yet getLength must equal what finish
		// returns or verify compares the wrong span.
		myLength = aLength;
	}

	@Override
	public int getLength() {
		return myLength;
	}

	@Override
	protected void reset() {
		myDigest.reset();
	}

	@Override
	protected void update(byte[] buf, int off, int len) {
		myDigest.update(buf, off, len);
	}

	@Override
	protected byte[] finish() {
		// digest() also resets the state for the next signature.
		return myDigest.digest();
	}
}
