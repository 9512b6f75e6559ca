package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nRealm;

/**
 * Caches the remote realms a session has learnt of, by name.
 */
public interface nRealmManager
{
	/** @return the cached realm of that name, or null */
	nRealm get(String name);

	/** Caches a realm under a name, replacing any earlier entry. */
	void put(String name, nRealm realm);

	/** Drops the realm of that name from the cache. */
	void remove(String name);
}
