package com.zalvavio.nirvana.nAdminAPI;

/**
 * Listen for when connection appear/disappear from the kernel
 */
public interface nConnectionListener
{
	/**
	 * A connection has been added
	 * 
	 * @param data
	 *            the new connection
	 */
	void add(nConnectionDetails data);

	/**
	 * A connection has been removed
	 * 
	 * @param data
	 *            the removed connection
	 */
	void del(nConnectionDetails data);
}
