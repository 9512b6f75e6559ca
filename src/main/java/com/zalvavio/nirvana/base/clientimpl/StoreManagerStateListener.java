package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nAbstractChannel;

/**
 * Told by a store manager when one of its stores is destroyed, so a manager of several
 * connections can decide whether the store is gone on all of them.
 */
public interface StoreManagerStateListener
{
	/**
	 * @param store the store that was destroyed
	 * @param clientSessionID the client id of the session that lost it
	 */
	void storeDestroyed(nAbstractChannel store, String clientSessionID);
}
