package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;

/**
 * Thrown when a connection's outbound queue stays blocked and no events are being sent.
 */
public class fConnectionQueueException extends fException
{
	/**
	 * @param aMessage the reason
	 */
	public fConnectionQueueException(String aMessage)
	{
		// The message is the only detail this exception carries.
		super(aMessage);
	}
}
