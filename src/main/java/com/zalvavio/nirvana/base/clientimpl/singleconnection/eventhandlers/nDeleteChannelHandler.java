/*
 * Both an unprompted delete notice and the reply to this session's own delete request end in the
 * same step: the channel attributes the event carries are passed to the store manager's remove.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Drops a store from the session once the realm has deleted it.
 */
class nDeleteChannelHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nDeleteChannelHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(2, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		myStoreManager.remove(((nDeleteChannel) evt).getChannelAttributes());
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		// The attributes come from the reply, not from the original request, so the removal
		// follows what the realm reports as deleted.
		myStoreManager.remove(((nDeleteChannel) response).getChannelAttributes());
	}
}
