package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 20 byte SHA-1 signature.
 */
public class fSHA1Digest extends fDigest {
	private final MessageDigest myDigest;

	/**
	 * @param aSalt the shared salt
	 * @throws NoSuchAlgorithmException if the JDK lacks SHA-1
	 */
	public fSHA1Digest(byte[] aSalt) throws NoSuchAlgorithmException {
		super(aSalt);
		myDigest = MessageDigest.getInstance("SHA-1");
	}

	@Override
	public int getLength() {
		return 20;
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
		return myDigest.digest();
	}
}
