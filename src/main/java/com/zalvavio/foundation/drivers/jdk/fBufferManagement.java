package com.zalvavio.foundation.drivers.jdk;

import java.nio.ByteBuffer;

/**
 * Hands out and takes back the ByteBuffers used by the NIO drivers.
 */
public interface fBufferManagement
{
	/** @return a cleared buffer of getBufferSize() bytes */
	public ByteBuffer allocate();
	/** @param aBuffer a buffer no longer in use */
	public void release(ByteBuffer aBuffer);
	/** @return the size of the buffers handed out */
	public int getBufferSize();
	/** Drops the pooled buffers. */
	public void close();
	/** @return the number of buffers created for the pool */
	public long buffersCreated();
	/** @return the number of allocations served from the pool */
	public long buffersReused();
	/** @param aCount the number of buffers to keep */
	public void setBufferCount(int aCount);
	/** @param aSize the size of new buffers */
	public void setBufferSize(int aSize);
}
