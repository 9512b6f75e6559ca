package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.base.fException;

/**
 * Thrown when a login or credentials check fails. A numeric reason marks special outcomes
 * that callers act on (1 = the server wants a plain non-SASL login, 2 = authentication is
 * disabled on an HTTPD session); 0 is an ordinary failure.
 */
public class fAuthenticationException extends fException
{
	private static final long serialVersionUID = 1L;

	private final int myReason;

	/**
	 * @param message the failure text
	 */
	public fAuthenticationException(String message)
	{
		super(message);
		myReason = 0;
	}

	/**
	 * @param message the failure text
	 * @param cause the underlying failure
	 */
	public fAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
		myReason = 0;
	}

	/**
	 * @param cause the underlying failure
	 */
	public fAuthenticationException(Throwable cause)
	{
		// String.valueOf turns a null cause into the message "null".
		super(String.valueOf(cause), cause);
		// When wrapping another fAuthenticationException, its reason is carried over so the
		// wrapper reports it too.
		myReason = (cause instanceof fAuthenticationException) ? ((fAuthenticationException) cause).myReason : 0;
	}

	/**
	 * @param reason the numeric reason of the failure
	 */
	public fAuthenticationException(int reason)
	{
		super("Authentication failed - reason=" + reason);
		myReason = reason;
	}

	/**
	 * @return the numeric reason, 0 for an ordinary failure
	 */
	public int getReason()
	{
		return myReason;
	}

	/**
	 * Tells whether the throwable, or any cause in its chain, is an fAuthenticationException
	 * with the given reason.
	 *
	 * @param t the throwable to examine, may be null
	 * @param reason the reason looked for
	 * @return true if found
	 */
	public static boolean isReason(Throwable t, int reason)
	{
		// A null throwable gives false. The walk also stops if a cause is its own cause.
		for (Throwable c = t; c != null; c = (c.getCause() == c) ? null : c.getCause())
		{
			if (c instanceof fAuthenticationException && ((fAuthenticationException) c).myReason == reason)
			{
				return true;
			}
		}
		return false;
	}
}
