/*
 * Acts only on events the realm sends unprompted. The update's attribute id selects a cached
 * channel, and the update is pushed onto that channel's list object.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * Passes the realm's notices of connections joining or leaving a store to that store's
 * connection listeners.
 */
class nConnectionUpdateHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nConnectionUpdateHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(76, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		nConnectionUpdate update = (nConnectionUpdate) evt;
		nChannelImpl chan = myStoreManager.getBaseChannelListFromCache(update.getChannelAttributesId());
		// An update for a store not in the cache, such as one this session never opened or has
		// already dropped, is ignored.
		if (chan != null)
		{
			chan.getChannelList().push(update);
		}
	}
}
