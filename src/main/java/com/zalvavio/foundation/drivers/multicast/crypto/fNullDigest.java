package com.zalvavio.foundation.drivers.multicast.crypto;

/**
 * The empty signature: packets carry no signature bytes and always verify.
 */
public class fNullDigest extends fDigest {
	private static final byte[] sEmpty = new byte[0];

	/**
	 * @param aSalt the shared salt (unused)
	 */
	public fNullDigest(byte[] aSalt) {
		super(aSalt);
	}

	@Override
	public int getLength() {
		// With zero length, verify compares no bytes and is true whenever off + len fits in the
		// buffer.
		return 0;
	}

	@Override
	protected void reset() {
	}

	@Override
	protected void update(byte[] buf, int off, int len) {
	}

	@Override
	protected byte[] finish() {
		return sEmpty;
	}
}
