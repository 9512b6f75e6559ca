/*
 * Caches realms by name in a concurrent map, and every operation treats a null name as absent.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.nRealm;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The realm cache of a session (the multi connection session uses it too).
 */
public class nRealmManagerImpl implements nRealmManager
{
	private final ConcurrentHashMap<String, nRealm> myRealms = new ConcurrentHashMap<String, nRealm>();

	@Override
	public nRealm get(String name)
	{
		// A null name returns null directly, because ConcurrentHashMap.get throws on a null key.
		return (name == null) ? null : myRealms.get(name);
	}

	@Override
	public void put(String name, nRealm realm)
	{
		// A null name or realm is dropped silently, since the map would throw on either. Putting a
		// name that is already cached replaces the stored realm.
		if (name != null && realm != null)
		{
			myRealms.put(name, realm);
		}
	}

	@Override
	public void remove(String name)
	{
		if (name != null)
		{
			myRealms.remove(name);
		}
	}
}
