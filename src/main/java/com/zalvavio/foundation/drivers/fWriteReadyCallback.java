package com.zalvavio.foundation.drivers;

/**
 * Told by an NIO output stream when it can take more data.
 */
public interface fWriteReadyCallback
{
	/**
	 * Called once the pending writes of the stream have been sent.
	 */
	public void writeReady();
}
