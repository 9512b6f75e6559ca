package com.zalvavio.nirvana.client;

/**
 * Thrown when the realm has paused publishing; a kind of paused session.
 */
public class nPublishPausedException extends nSessionPausedException
{
	/**
	 * Creates the exception.
	 * @param msg the message describing the error
	 */
	public nPublishPausedException(String msg)
	{
		// Extends nSessionPausedException, so callers catching a paused session also catch this.
		// It passes its own code 39 and constant through that parent.
		super(msg, 39, nBaseClientException.nPublishPaused);
	}
}
