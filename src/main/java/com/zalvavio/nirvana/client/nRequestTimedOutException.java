package com.zalvavio.nirvana.client;

/**
 * Thrown when a synchronous request gets no reply within its time limit.
 */
public class nRequestTimedOutException extends nBaseClientException
{
	/** Creates the exception with its default message. */
	public nRequestTimedOutException()
	{
		// Delegates so the id and error code are set only in the one-argument constructor.
		this("The request timed out waiting for a response");
	}

	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nRequestTimedOutException(String msg)
	{
		// The id and error code come from this constructor alone, so both forms carry the same
		// pair.
		super(msg, 27, nBaseClientException.nRequestTimedOut);
	}
}
