package com.zalvavio.nirvana.base;

/**
 * Root of the base-side (wire level) exceptions. The client API catches these and rethrows its own
 * nirvana.client exceptions.
 */
public class nException extends Exception
{
	/**
	 * Creates an exception with the given message
	 *
	 * @param message the reason for the exception
	 */
	public nException(String message)
	{
		// Checked exception, so every thrower must declare it.
		super(message);
	}

	/**
	 * Creates an exception with the given message and cause
	 *
	 * @param message the reason for the exception
	 * @param cause the underlying exception
	 */
	public nException(String message, Throwable cause)
	{
		// Keeps the cause, so getCause still reaches the underlying failure.
		super(message, cause);
	}
}
