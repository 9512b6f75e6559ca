package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose collected bytes can be read back without copying.
 */
public class fByteArrayOutputStream extends ByteArrayOutputStream
{
	/**
	 * Creates the stream with the default initial size
	 */
	public fByteArrayOutputStream()
	{
		super();
	}

	/**
	 * @param aSize the initial buffer size
	 */
	public fByteArrayOutputStream(int aSize)
	{
		super(aSize);
	}

	/**
	 * @return the internal buffer; only the first size() bytes are valid
	 */
	public synchronized byte[] getBuffer()
	{
		return buf;
	}
}
