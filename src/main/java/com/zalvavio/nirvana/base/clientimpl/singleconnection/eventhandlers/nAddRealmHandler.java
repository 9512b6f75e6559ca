package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Caches the realm once the realm has accepted an add realm request.
 */
class nAddRealmHandler extends ClientEventHandler
{
	private final nRealmManager myRealmManager;

	nAddRealmHandler(ClientEventDispatcher clientEventDispatcher, nRealmManager realmManager)
	{
		super(30, clientEventDispatcher);
		myRealmManager = realmManager;
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		nAddRealm added = (nAddRealm) response;
		if (added.getRealm() != null)
		{
			myRealmManager.put(added.getRealm().getName(), added.getRealm());
		}
	}
}
