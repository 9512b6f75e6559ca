package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;

/**
 * The byte array output stream of the project's drivers and messages (collect, size, toByteArray, reset).
 */
public class fByteArrayOutputStream extends ByteArrayOutputStream
{
	/**
	 * Creates the stream with the default initial size
	 */
	public fByteArrayOutputStream()
	{
		// Uses the ByteArrayOutputStream default size; the buffer grows as needed.
		super();
	}

	/**
	 * @param aSize the initial buffer size
	 */
	public fByteArrayOutputStream(int aSize)
	{
		super(aSize);
	}
}
