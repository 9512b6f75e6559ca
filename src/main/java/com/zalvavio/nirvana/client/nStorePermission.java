package com.zalvavio.nirvana.client;

import java.util.Collection;

/**
 * A permission to set on a store when it is created: a subject (user@host, or a group name) and
 * the permission bits granted to it.
 */
public class nStorePermission extends com.zalvavio.nirvana.base.nStorePermission
{
	/**
	 * @param subject the user (user@host) or group the permission is for
	 * @param permissions the permission bits granted
	 * @param group true if the subject names a group
	 * @throws nIllegalArgumentException if the subject is null or empty
	 */
	public nStorePermission(String subject, long permissions, boolean group) throws nIllegalArgumentException
	{
		// Java requires super first, so the base constructor has already run when a null or blank
		// subject throws.
		super(subject, permissions, group);
		// A subject of only spaces counts as empty.
		if (subject == null || subject.trim().isEmpty())
		{
			throw new nIllegalArgumentException("Must supply a valid subject");
		}
	}

	/**
	 * Checks client permissions and gives them as the base permissions sent with a create request.
	 * @param permissions the client permissions
	 * @param channelMode the mode of the store they are for (channel or queue), named in errors
	 * @return the base permissions, in the same order
	 * @throws nIllegalArgumentException if a permission is not valid for the store
	 */
	static com.zalvavio.nirvana.base.nStorePermission[] getBaseStorePermissions(Collection<nStorePermission> permissions,
			int channelMode) throws nIllegalArgumentException
	{
		// Sized from the collection, so the collection must not change while it is copied.
		com.zalvavio.nirvana.base.nStorePermission[] result = new com.zalvavio.nirvana.base.nStorePermission[permissions.size()];
		int i = 0;
		for (nStorePermission p : permissions)
		{
			// Only negative masks are refused here. Any non-negative value passes, whatever bits
			// it sets.
			if (p.getPermissions() < 0)
			{
				// The message says queue or channel from the mode alone, e.g. "Invalid queue
				// permission mask for bob@host: -1".
				throw new nIllegalArgumentException("Invalid " + ((channelMode == nChannelAttributes.QUEUE_MODE) ? "queue" : "channel")
						+ " permission mask for " + p.getSubject() + ": " + p.getPermissions());
			}
			// A client permission is already a base permission, so it goes in as it is, in
			// collection order.
			result[i++] = p;
		}
		return result;
	}
}
