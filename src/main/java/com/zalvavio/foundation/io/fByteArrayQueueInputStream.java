package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/**
 * An input stream fed with byte arrays by push(). Reads block until data is pushed; once closed,
 * the remaining data is still read and then end of stream is reported.
 */
public class fByteArrayQueueInputStream extends InputStream
{
	private final ArrayDeque<byte[]> myQueue = new ArrayDeque<byte[]>();
	private byte[] myCurrent = null;
	private int myPos = 0;
	private int myAvailable = 0;
	private boolean isClosed = false;

	/**
	 * Queues data to be read; ignored once the stream is closed
	 * @param aData the bytes to add
	 */
	public synchronized void push(byte[] aData)
	{
		// Empty arrays are dropped. An empty array in the queue could become myCurrent with
		// nothing in it, and read() would index past its end.
		if (isClosed || aData == null || aData.length == 0)
		{
			return;
		}
		myQueue.add(aData);
		myAvailable += aData.length;
		notifyAll();
	}

	@Override
	public synchronized int available()
	{
		return myAvailable;
	}

	/**
	 * Waits for data
	 * @return false if the stream is closed and drained
	 */
	private boolean waitForData() throws IOException
	{
		// Loops because wait() can wake on close or spuriously. A closed stream with data still
		// queued keeps reading.
		while (myAvailable == 0)
		{
			if (isClosed)
			{
				return false;
			}
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				throw new InterruptedIOException();
			}
		}
		// Moves to the next array only when the current one is used up. myAvailable > 0 means one
		// is queued.
		if (myCurrent == null || myPos == myCurrent.length)
		{
			myCurrent = myQueue.poll();
			myPos = 0;
		}
		return true;
	}

	@Override
	public synchronized int read() throws IOException
	{
		if (!waitForData())
		{
			return -1;
		}
		myAvailable--;
		return myCurrent[myPos++] & 0xFF;
	}

	@Override
	public synchronized int read(byte[] aBuffer, int anOffset, int aLength) throws IOException
	{
		if (aLength == 0)
		{
			return 0;
		}
		if (!waitForData())
		{
			return -1;
		}
		int total = 0;
		// Copies across queued arrays but never waits again. It returns at least one byte, then
		// whatever is already buffered.
		while (total < aLength && myAvailable > 0)
		{
			if (myPos == myCurrent.length)
			{
				myCurrent = myQueue.poll();
				myPos = 0;
			}
			int len = Math.min(aLength - total, myCurrent.length - myPos);
			System.arraycopy(myCurrent, myPos, aBuffer, anOffset + total, len);
			myPos += len;
			total += len;
			myAvailable -= len;
		}
		return total;
	}

	@Override
	public synchronized void close()
	{
		// Waiting readers wake, drain what is left, then get -1.
		isClosed = true;
		notifyAll();
	}
}
