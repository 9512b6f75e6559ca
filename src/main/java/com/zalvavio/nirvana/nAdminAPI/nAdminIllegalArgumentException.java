package com.zalvavio.nirvana.nAdminAPI;

/**
 * <p>nAdminIllegalArgumentException is thrown whenever one or more of the arguments
 * to a API call is invalid or null. In the case of nACLEntry and subject format,
 * the following format must be followed.</p>
 *
 * <PRE> user@host </PRE> <p>If either element of the subject is null or a zero
 * length string, this exception will be thrown.</p>
 *
 * @see nBaseAdminException
 */
public class nAdminIllegalArgumentException extends nBaseAdminException
{
	/**
	 * Constructor for the nAdminIllegalArgumentException object with no supplied message.
	 */
	public nAdminIllegalArgumentException()
	{
		// Every message from this class starts with "Illegal argument passed".
		super("Illegal argument passed");
	}

	/**
	 * Constructor for the nAdminIllegalArgumentException object with a supplied message.
	 *
	 * @param aReason The reason for the admin illegal arguement exception
	 * @see nBaseAdminException
	 */
	public nAdminIllegalArgumentException(String aReason)
	{
		super("Illegal argument passed: " + aReason);
	}
	

	/**
	 * This constructor is protected, so only the package or subclasses can wrap a cause without a
	 * message.
	 */
	protected nAdminIllegalArgumentException(Throwable aCause)
	{
		super(aCause);
	}

	public nAdminIllegalArgumentException(String aReason, Throwable aCause)
	{
		super("Illegal argument passed: " + aReason, aCause);
	}
}
