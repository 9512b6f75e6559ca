package com.zalvavio.nirvana.base;

/**
 * A permission set to give a user or group on a store when it is created: the subject, the
 * permission bit mask and whether the subject names a group.
 */
public class nStorePermission
{
	private final String mySubject;

	private final long myPermissions;

	private final boolean isGroup;

	/**
	 * @param subject the user (user@host) or group name
	 * @param permissions the permission bit mask
	 * @param group true if the subject names a group
	 * @param validate true to check the values, false for values already checked (read from the
	 *            wire)
	 * @throws nIllegalArgumentException if validating and the subject is empty or the mask
	 *             negative
	 */
	public nStorePermission(String subject, long permissions, boolean group, boolean validate) throws nIllegalArgumentException
	{
		// The fields are set before the checks, but a failing check throws, so no unchecked object
		// is returned.
		this(subject, permissions, group);
		if (validate)
		{
			// A subject made only of spaces is refused as well as null or empty.
			if (subject == null || subject.trim().length() == 0)
			{
				throw new nIllegalArgumentException("Store permission subject must be supplied");
			}
			// Zero passes; only a negative mask, with the top bit set, is refused.
			if (permissions < 0)
			{
				throw new nIllegalArgumentException("Invalid store permission mask: " + permissions);
			}
		}
	}

	/**
	 * Without checks, for a subclass that checks the values itself.
	 *
	 * @param subject the user (user@host) or group name
	 * @param permissions the permission bit mask
	 * @param group true if the subject names a group
	 */
	protected nStorePermission(String subject, long permissions, boolean group)
	{
		// No checks here; a subclass using this constructor must check the values itself.
		mySubject = subject;
		myPermissions = permissions;
		isGroup = group;
	}

	/**
	 * @return the user or group name
	 */
	public String getSubject()
	{
		return mySubject;
	}

	/**
	 * @return the permission bit mask
	 */
	public long getPermissions()
	{
		return myPermissions;
	}

	/**
	 * @return true if the subject names a group
	 */
	public boolean isGroup()
	{
		return isGroup;
	}
}
