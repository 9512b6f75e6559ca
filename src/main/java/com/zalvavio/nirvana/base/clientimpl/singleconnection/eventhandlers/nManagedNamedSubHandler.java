package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * Takes the named subscription (durable) notices the realm sends on its own: when the realm
 * deletes a durable this session consumes, the store's subscriber is dropped. Replies to the
 * session's own durable requests are read by the requester.
 */
class nManagedNamedSubHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nManagedNamedSubHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(85, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		nManageNamedSub sub = (nManageNamedSub) evt;
		// Only a delete is acted on; other commands the realm sends on its own are ignored.
		if (sub.getCommand() != nManageNamedSub.sDel)
		{
			return;
		}
		// A durable on a store not in the cache has no subscriber here to drop.
		nChannelImpl chan = myStoreManager.getBaseChannelListFromCache(sub.getChannelAttributesId());
		if (chan != null)
		{
			Constants.logger.info("Durable " + sub.getName() + " was deleted by the realm, its subscription is closed");
			chan.getChannelList().deleteSub();
		}
	}
}
