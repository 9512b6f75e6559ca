package com.zalvavio.foundation.drivers;

/**
 * An output stream that sends its data asynchronously through an NIO channel.
 */
public interface fNIOOutputStream
{
	/**
	 * Registers the callback told when the stream can take more data; null removes it.
	 * @param aCallback the callback
	 */
	public void registerCallback(fWriteReadyCallback aCallback);

	/**
	 * Waits until the pending data has been sent or the timeout passes.
	 * @param aTimeout the longest wait in milliseconds
	 */
	public void waitForFlush(long aTimeout);

	/**
	 * @return true while data is being sent
	 */
	public boolean isWriting();

	/**
	 * @return the number of buffers waiting to be sent
	 */
	public int getBufferSize();
}
