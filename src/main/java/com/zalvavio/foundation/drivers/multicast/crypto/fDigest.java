package com.zalvavio.foundation.drivers.multicast.crypto;

/**
 * A salted signature over a multicast packet: the digest of the salt followed by the bytes.
 * A receiver recomputes it to reject corrupt or foreign packets.
 */
public abstract class fDigest {
	private final byte[] mySalt;

	/**
	 * @param aSalt the shared salt (may be null)
	 */
	protected fDigest(byte[] aSalt) {
		// The salt is cloned, so later changes to the caller's array do not alter signatures. Null
		// becomes an empty salt that adds nothing.
		mySalt = aSalt == null ? new byte[0] : aSalt.clone();
	}

	/** @return the number of bytes a signature takes */
	public abstract int getLength();

	/**
	 * @param buf the buffer
	 * @param off the first byte signed
	 * @param len how many bytes are signed
	 * @return the signature, getLength() bytes
	 */
	public synchronized byte[] digest(byte[] buf, int off, int len) {
		// The method is synchronized because reset, update and finish share one digest state per
		// instance.
		reset();
		update(mySalt, 0, mySalt.length);
		update(buf, off, len);
		return finish();
	}

	/**
	 * @param buf the buffer holding the bytes and, right after them, their signature
	 * @param off the first byte signed
	 * @param len how many bytes are signed
	 * @return true if the signature that follows the bytes is theirs
	 */
	public boolean verify(byte[] buf, int off, int len) {
		byte[] d = digest(buf, off, len);
		if (off + len + d.length > buf.length) {
			return false;
		}
		// Every byte is compared before answering, so the time taken does not show where a
		// mismatch lies. With a 0 byte signature the result is true whenever the bytes fit.
		int diff = 0;
		for (int i = 0; i < d.length; i++) {
			diff |= d[i] ^ buf[off + len + i];
		}
		return diff == 0;
	}

	/** Starts a new signature. */
	protected abstract void reset();

	/** Adds bytes to the signature. */
	protected abstract void update(byte[] buf, int off, int len);

	/** @return the finished signature */
	protected abstract byte[] finish();
}
