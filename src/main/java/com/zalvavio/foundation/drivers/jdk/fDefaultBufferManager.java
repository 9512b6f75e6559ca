package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.fNIOManager;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Buffer manager without a pool: every allocation makes a new buffer, released ones are left to
 * the garbage collector. Used when no JVM-specific manager loads.
 */
public class fDefaultBufferManager implements fBufferManagement
{
	private volatile int myBufferSize = fNIOManager.getBufferSize();
	private final AtomicLong myCreated = new AtomicLong();

	public ByteBuffer allocate()
	{
		myCreated.incrementAndGet();
		return fNIOManager.useDirectByteBuffers() ? ByteBuffer.allocateDirect(myBufferSize) : ByteBuffer.allocate(myBufferSize);
	}

	public void release(ByteBuffer aBuffer)
	{
	}

	public int getBufferSize()
	{
		return myBufferSize;
	}

	public void close()
	{
	}

	public long buffersCreated()
	{
		return myCreated.get();
	}

	public long buffersReused()
	{
		return 0;
	}

	public void setBufferCount(int aCount)
	{
	}

	public void setBufferSize(int aSize)
	{
		myBufferSize = aSize;
	}
}
