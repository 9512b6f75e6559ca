package com.zalvavio.foundation.drivers.jdk;

import java.nio.ByteBuffer;

/**
 * Hands out and takes back the ByteBuffers used by the NIO drivers.
 */
public interface fBufferManagement
{
	/** @return a cleared buffer, ready to be filled */
	public ByteBuffer allocate();

	/** @param aBuffer a buffer no longer in use, which may be handed out again */
	public void release(ByteBuffer aBuffer);
}
