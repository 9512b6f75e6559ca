package com.zalvavio.nirvana.client;

/**
 * Thrown when an event is larger than the maximum buffer size the realm accepts.
 */
public class nMaxBufferSizeExceededException extends nBaseClientException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nMaxBufferSizeExceededException(String msg)
	{
		// Passes code 36 with nMaxBufferSizeExceeded.
		super(msg, 36, nBaseClientException.nMaxBufferSizeExceeded);
	}
}
