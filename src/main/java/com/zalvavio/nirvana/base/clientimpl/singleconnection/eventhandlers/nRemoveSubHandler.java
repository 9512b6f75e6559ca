package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * The realm ended this session's subscription to a store (e.g. its durable was deleted): the
 * store's subscriber is dropped.
 */
class nRemoveSubHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nRemoveSubHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(17, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		// A store not in the cache has no subscriber here, so the notice is ignored.
		nChannelImpl chan = myStoreManager.getBaseChannelListFromCache(((nRemoveSub) evt).getChannelAttributesId());
		if (chan != null)
		{
			chan.getChannelList().deleteSub();
		}
	}
}
