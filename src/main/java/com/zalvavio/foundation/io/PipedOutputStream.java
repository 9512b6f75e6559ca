package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of a PipedInputStream: bytes written here are read from the pipe.
 */
public class PipedOutputStream extends OutputStream
{
	private final PipedInputStream myPipe;

	/**
	 * @param aPipe the pipe to write into
	 */
	public PipedOutputStream(PipedInputStream aPipe)
	{
		myPipe = aPipe;
	}

	@Override
	public void write(int aByte) throws IOException
	{
		// A single byte goes through the array path, so locking and the wakeup stay in one place.
		write(new byte[] { (byte) aByte }, 0, 1);
	}

	@Override
	public void write(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		// An empty write pushes nothing and wakes no reader.
		if (aLength == 0)
		{
			return;
		}
		// Data is pushed and readers are woken under the pipe's monitor, which the reader waits
		// on.
		synchronized (myPipe)
		{
			myPipe.pushData(aBuffer, anOffset, aLength);
			// Wakes a reader waiting on the pipe
			myPipe.notifyAll();
		}
	}

	@Override
	public void flush()
	{
		synchronized (myPipe)
		{
			myPipe.notifyAll();
		}
	}

	/**
	 * Marks the pipe closed by the writer; the reader then sees end of stream once it is empty
	 */
	@Override
	public void close()
	{
		synchronized (myPipe)
		{
			myPipe.isClosedByWriter = true;
			myPipe.notifyAll();
		}
	}
}
