/*
 * Puts the realm from an accepted add realm request into the realm cache under its name. The realm
 * comes from the reply, or from the original request when the reply carries none. If neither
 * carries one, nothing is cached.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nRealm;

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
		// The response is cast without a check, so it must be an nAddRealm. The request is
		// type-checked before its cast.
		nRealm realm = ((nAddRealm) response).getRealm();
		if (realm == null && originalRequest instanceof nAddRealm)
		{
			realm = ((nAddRealm) originalRequest).getRealm();
		}
		if (realm != null)
		{
			// A realm already cached under the same name is replaced.
			myRealmManager.put(realm.getName(), realm);
		}
	}
}
