package com.zalvavio.foundation.drivers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reports every byte read to its driver's bandwidth counters.
 */
public class MonitoredInputStream extends FilterInputStream
{
	private final fDriver myDriver;

	/**
	 * @param anIn the stream to read from
	 * @param aDriver the driver whose usage is updated
	 */
	public MonitoredInputStream(InputStream anIn, fDriver aDriver)
	{
		super(anIn);
		myDriver = aDriver;
	}

	@Override
	public int read() throws IOException
	{
		int b = in.read();
		// -1 marks the end of the stream and is not counted as a byte.
		if (b != -1) myDriver.updateReceived(1);
		return b;
	}

	@Override
	public int read(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		int read = in.read(aBuffer, anOffset, aLength);
		// Only positive counts are added; 0 and the -1 end marker add nothing.
		if (read > 0) myDriver.updateReceived(read);
		return read;
	}
}
