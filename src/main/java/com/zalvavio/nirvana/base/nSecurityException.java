package com.zalvavio.nirvana.base;

/**
 * Base-side exception raised when an operation is not permitted.
 */
public class nSecurityException extends nException
{
	/**
	 * Creates the exception with the given message
	 *
	 * @param message the reason for the refusal
	 */
	public nSecurityException(String message)
	{
		// Checked, like every nException, so callers must catch or declare it.
		super(message);
	}
}
