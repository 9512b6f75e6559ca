package com.zalvavio.nirvana.nAdminAPI;

/**
 * The Insufficient Privileges exception is thrown when the underlying nirvana realm denies
 * a requested operation carried out by a configuration API call
 */
public class nInsufficientPrivilegesException extends nBaseAdminException
{

	/**
	 * Creates a new exception
	 */
	public nInsufficientPrivilegesException()
	{
		// The default message is used when the realm gives no reason.
		super("Insufficient privileges for attempted operation");
	}

	/**
	 * Creates a new exception
	 */
	public nInsufficientPrivilegesException(String message)
	{
		super(message);
	}
}
