package com.zalvavio.foundation.drivers.multicast.crypto;

import java.util.zip.CRC32;

/**
 * A 4 byte CRC-32 signature (big-endian), for catching corruption rather than tampering.
 */
public class fCrc32Digest extends fDigest {
	private final CRC32 myCrc = new CRC32();

	/**
	 * @param aSalt the shared salt
	 */
	public fCrc32Digest(byte[] aSalt) {
		super(aSalt);
	}

	@Override
	public int getLength() {
		return 4;
	}

	@Override
	protected void reset() {
		myCrc.reset();
	}

	@Override
	protected void update(byte[] buf, int off, int len) {
		myCrc.update(buf, off, len);
	}

	@Override
	protected byte[] finish() {
		long v = myCrc.getValue();
		// getValue holds the unsigned 32 bits in the low half of the long. The highest byte goes
		// first, so 0x1A2B3C4D gives 1A 2B 3C 4D.
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}
}
