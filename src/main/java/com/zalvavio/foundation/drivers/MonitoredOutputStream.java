package com.zalvavio.foundation.drivers;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that reports every byte written to its driver's bandwidth counters.
 */
public class MonitoredOutputStream extends FilterOutputStream
{
	private final fDriver myDriver;

	/**
	 * @param anOut the stream to write to
	 * @param aDriver the driver whose usage is updated
	 */
	public MonitoredOutputStream(OutputStream anOut, fDriver aDriver)
	{
		super(anOut);
		myDriver = aDriver;
	}

	/**
	 * @return the stream this one writes to
	 */
	public OutputStream getBaseOutputStream()
	{
		// Writes made to it directly are not counted.
		return out;
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		myDriver.updateSent(1);
	}

	@Override
	public void write(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		// Passes the whole range on instead of using FilterOutputStream's byte-by-byte default.
		// Bytes are counted only after the write returns without throwing.
		out.write(aBuffer, anOffset, aLength);
		myDriver.updateSent(aLength);
	}
}
