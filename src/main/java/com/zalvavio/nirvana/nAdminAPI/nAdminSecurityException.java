package com.zalvavio.nirvana.nAdminAPI;

/**
 * <p>nAdminSecurityException is thrown when an attempted admin operation
 * fails a security check.</p>
 */
public class nAdminSecurityException extends nBaseAdminException {

	/**
	 * Creates a new nAdmin security exception.
	 */
	public nAdminSecurityException()
	{
		// A fixed default message for a failed security check.
		super("Admin security exception generated for attempted operation");
	}

	/**
	 * Creates a new nAdmin security exception.
	 *
	 * @param aReason the reason for the exception
	 */
	public nAdminSecurityException(String aReason)
	{
		// The reason is prefixed with "Admin Security : ".
		super("Admin Security : "+aReason);
	}

	/**
	 * Instantiates a new nAdmin security exception.
	 *
	 * @param aCause the parent cause
	 */
	public nAdminSecurityException(Throwable aCause)
	{
		super(aCause);
	}
}
