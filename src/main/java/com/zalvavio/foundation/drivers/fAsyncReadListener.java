package com.zalvavio.foundation.drivers;

import java.io.IOException;

/**
 * Receives the read notices of a driver that supports async reading.
 */
public interface fAsyncReadListener
{
	/**
	 * Called when data can be read from the driver's input stream.
	 * @throws IOException if reading the data fails
	 */
	public void dataReady() throws IOException;

	/**
	 * Called when the driver under this listener has closed.
	 */
	public void close();
}
