package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 16 byte MD5 signature.
 */
public class fMD5Digest extends fDigest {
	private final MessageDigest myDigest;

	/**
	 * @param aSalt the shared salt
	 * @throws NoSuchAlgorithmException if the JDK lacks MD5
	 */
	public fMD5Digest(byte[] aSalt) throws NoSuchAlgorithmException {
		super(aSalt);
		myDigest = MessageDigest.getInstance("MD5");
	}

	@Override
	public int getLength() {
		return 16;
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
