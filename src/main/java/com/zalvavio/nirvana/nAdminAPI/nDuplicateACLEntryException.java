package com.zalvavio.nirvana.nAdminAPI;

/**
 * nACL Entry already exists for the specified object<br><br>
 */
public class nDuplicateACLEntryException extends nBaseAdminException
{
	/**
	 * Overloaded constructor
	 */
	public nDuplicateACLEntryException()
	{
		// No-argument form with a fixed message when the object name is not known.
		super("ACL Entry already exists for the specified object");
	}      

	/**
	 * Overloaded constructor
	 * @param objectName the name of the object tied to this exception
	 */
	public nDuplicateACLEntryException(String objectName)
	{
		// Appends the object name to the fixed message so the duplicate entry can be identified.
		super("ACL Entry already exists for the specified object: " + objectName);
	}
    
}
