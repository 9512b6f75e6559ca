package com.zalvavio.foundation.security;

/**
 * The update an fAclGroup sends its observers when the group is removed, so that ACL lists
 * and group stores drop it.
 */
public class fDeregisterGroupUpdate
{
	private final fAclGroup myGroup;

	/**
	 * @param group the group being removed
	 */
	public fDeregisterGroupUpdate(fAclGroup group)
	{
		// Sent as the notify argument so observers can tell a removal from a membership change,
		// which passes the group itself.
		myGroup = group;
	}

	/**
	 * @return the group being removed
	 */
	public fAclGroup getfAclGroup()
	{
		return myGroup;
	}
}
