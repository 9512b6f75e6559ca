package com.zalvavio.nirvana.base;

/**
 * Told when the membership of a data group delivered over multicast changes.
 */
public interface nMulticastStateListener
{
	/**
	 * A stream joined the group
	 *
	 * @param stream the stream
	 * @param userObject the stream's user object
	 */
	void addClient(nDataStream stream, Object userObject);

	/**
	 * A stream left the group
	 *
	 * @param userObject the stream's user object
	 */
	void delClient(Object userObject);

	/**
	 * The group was deleted or closed
	 */
	void resourceDeleted();
}
