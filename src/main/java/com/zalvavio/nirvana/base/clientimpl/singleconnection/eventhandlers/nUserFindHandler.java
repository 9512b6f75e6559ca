package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nUserFind;

/**
 * Adds the store a find located to the session, as a channel or a queue by its mode.
 */
class nUserFindHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nUserFindHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(5, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		// The request is passed only when it is a plain nUserFind, so a wrapped request skips the
		// mode check in putStore.
		nMakeChannelHandler.putStore(myStoreManager, (originalRequest instanceof nUserFind) ? (nUserFind) originalRequest : null,
				(nUserFind) response);
	}
}
