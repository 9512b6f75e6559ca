package com.zalvavio.foundation.io;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream that can be pointed at a new array, so one instance can be pooled and reused.
 */
public class fByteArrayInputStream extends ByteArrayInputStream
{
	private static final byte[] sEmpty = new byte[0];

	/**
	 * @param aBuffer the bytes to read
	 */
	public fByteArrayInputStream(byte[] aBuffer)
	{
		// A null buffer becomes a shared empty array, so reads report end of stream at once.
		super(aBuffer == null ? sEmpty : aBuffer);
	}

	/**
	 * Starts reading aBuffer from its beginning; null leaves the stream empty
	 * @param aBuffer the new bytes to read
	 */
	public synchronized void reset(byte[] aBuffer)
	{
		buf = (aBuffer == null) ? sEmpty : aBuffer;
		pos = 0;
		// The mark is cleared too, so a later reset() goes back to the start of the new array.
		mark = 0;
		count = buf.length;
	}
}
