/*
 * Handles only replies to a realm delete. It takes the realm name from the reply and removes that
 * entry from the realm manager.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Drops the realm from the cache once the realm has deleted it.
 */
class nDelRealmHandler extends ClientEventHandler
{
	private final nRealmManager myRealmManager;

	nDelRealmHandler(ClientEventDispatcher clientEventDispatcher, nRealmManager realmManager)
	{
		super(31, clientEventDispatcher);
		myRealmManager = realmManager;
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		String name = ((nDelRealm) response).getRealmName();
		// When the reply has no name, the name of the original request is used if that request is
		// a plain realm delete. Otherwise remove gets null, which nRealmManagerImpl ignores.
		if (name == null && originalRequest instanceof nDelRealm)
		{
			name = ((nDelRealm) originalRequest).getRealmName();
		}
		myRealmManager.remove(name);
	}
}
