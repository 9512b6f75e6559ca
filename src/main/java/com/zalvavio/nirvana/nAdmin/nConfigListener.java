package com.zalvavio.nirvana.nAdmin;

import java.util.Vector;

/***
 * nConfigListener is provided by the user to get updates on the status of the
 * broker configuration.
 *
 */
public interface nConfigListener
{
	/**
	 * Provides a collection of configs - one for each realm in a cluster.
	 * Can also be used for a single realm
	 * @param someConfig a collection of nConfig entries
	 */
	public void go(Vector someConfig);
}
