package com.zalvavio.nirvana.base;

/**
 * Base-side exception raised when an invalid value is supplied, for example to nChannelAttributes.
 */
public class nIllegalArgumentException extends nException
{
	/**
	 * Creates the exception with the given message
	 *
	 * @param message describes the invalid argument
	 */
	public nIllegalArgumentException(String message)
	{
		// Checked, unlike java.lang.IllegalArgumentException, so callers must catch or declare it.
		super(message);
	}
}
