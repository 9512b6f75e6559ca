package com.zalvavio.nirvana.nAdminAPI;

/**
 * The Class nAdminIllegalStateException.
 */
public class nAdminIllegalStateException extends nBaseAdminException {
	
	/**
	 * Instantiates a new nadmin illegal state exception.
	 */
	public nAdminIllegalStateException()
	{
		// A fixed default message, used when no reason is given.
		super("Admin illegal state exception generated for attempted operation");
	}
	
	/**
	 * Instantiates a new nadmin illegal state exception.
	 *
	 * @param aReason the reason
	 */
	public nAdminIllegalStateException(String aReason)
	{
		// The reason is prefixed with "Admin Illegal State : ".
		super("Admin Illegal State : "+aReason);
	}

	/**
	 * Instantiates a new nadmin illegal state exception.
	 *
	 * @param aCause the parent cause
	 */
	public nAdminIllegalStateException(Throwable aCause)
	{
		super(aCause);
	}
}
