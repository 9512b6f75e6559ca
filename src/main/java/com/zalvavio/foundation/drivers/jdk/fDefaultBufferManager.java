package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.fNIOManager;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffer manager used when no JVM-specific one loads: buffers of fNIOManager.getBufferSize() are
 * made on demand, and up to getBufferCount() released ones are kept for reuse when reuse is allowed.
 */
public class fDefaultBufferManager implements fBufferManagement
{
	private final ConcurrentLinkedQueue<ByteBuffer> myPool = new ConcurrentLinkedQueue<ByteBuffer>();
	private final AtomicInteger myPoolSize = new AtomicInteger();

	public ByteBuffer allocate()
	{
		ByteBuffer buffer = myPool.poll();
		if (buffer != null)
		{
			// The count follows the queue so release can cap the pool without size(), which is not
			// constant time on a ConcurrentLinkedQueue.
			myPoolSize.decrementAndGet();
			return buffer;
		}
		int size = fNIOManager.getBufferSize();
		return fNIOManager.useDirectByteBuffers() ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
	}

	public void release(ByteBuffer aBuffer)
	{
		// Buffers of another size are dropped, so allocate only hands out buffers of the current
		// configured size.
		if (!fNIOManager.allowBufferReuse() || aBuffer.capacity() != fNIOManager.getBufferSize())
		{
			return;
		}
		// A slot is reserved first and given back if over the cap, so concurrent releases can't
		// push the pool past getBufferCount().
		if (myPoolSize.incrementAndGet() > fNIOManager.getBufferCount())
		{
			myPoolSize.decrementAndGet();
			return;
		}
		// The buffer is cleared here so allocate returns it ready to fill.
		aBuffer.clear();
		myPool.add(aBuffer);
	}
}
