/*
 * Resolves stores and realm mounts that a server has redirected to another realm, by opening and
 * reusing one session per target realm and caching the stores found there. Each store call first
 * checks a cache key made of the store name as given and the target realm's name. On a miss it
 * gets the realm session through handleRedirect, swaps the attributes' name for the redirection's
 * normalized name, and asks that session for the store. A newly opened session's own redirect
 * manager is seeded with this manager's whole channel cache before the session is initialised.
 * Neither map is locked in this class.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

import java.util.LinkedHashMap;
import java.util.Map;

public class nRedirectManagerImpl
implements nRedirectManager
{
	/**
	 * Realm name to the session opened for it; insertion order sets the order in which close shuts
	 * the sessions.
	 */
	private final LinkedHashMap<String, nSession> mySessionMap;
	/**
	 * Cache key "storeName@realmName" to the channel or queue found or created; channels and
	 * queues share this key space, so a key cached as one kind makes the cast in the other kind's
	 * getter throw ClassCastException.
	 */
	private final LinkedHashMap<String, nAbstractChannel> myChannelMap;
	/**
	 * May be null, in which case sessions are created without a user name.
	 */
	private final String myUsername;

	/**
	 * Maps a newly created session to its redirect manager so the channel cache can be handed on.
	 */
	private final nRedirectManagerHelper myRedirectManagerHelper;

	protected nRedirectManagerImpl(String aUsername, nRedirectManagerHelper aRedirectManagerHelper)
	{
		myChannelMap = new LinkedHashMap<String, nAbstractChannel>();
		mySessionMap = new LinkedHashMap<String, nSession>();
		myUsername = aUsername;
		myRedirectManagerHelper = aRedirectManagerHelper;
	}

	@Override
	public nChannel getChannel(nChannelAttributes aAtt, nRedirection aRedirection, long aTimeout) throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException,  nUnexpectedResponseException
	{
		// The key uses the name from before the normalized name is set below, e.g. store "orders"
		// redirected to realm "east" is cached as "orders@east" whatever the normalized name is.
		String aCacheKey = aAtt.getName()+"@"+aRedirection.getRealm().getName();
		if(myChannelMap.containsKey(aCacheKey))
		{
			return (nChannel) myChannelMap.get(aCacheKey);
		}

		// Any failure here surfaces as nIllegalArgumentException, and the channel cache is left
		// unchanged.
		nSession tmp = handleRedirect( aRedirection.getRealm());

		try
		{
			// A rejected normalized name is swallowed and the request goes ahead with the
			// attributes as they are.
			aAtt.setName(aRedirection.getNormalizedName());
		}catch (nIllegalArgumentException ignore){}

		// handleRedirect throws nIllegalArgumentException when the session cannot be created,
		// so the session here is never null.
		nChannel c = tmp.createChannel(aAtt, aTimeout+1);

		// createChannel above receives the caller's timeout plus one. Only an absent key is
		// stored, so an entry already under this key is kept while the new channel is still
		// returned.
		if(!myChannelMap.containsKey(aCacheKey)) myChannelMap.put(aCacheKey, c);
		return c;
	}

	@Override
	public nChannel getChannel(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode, nUnexpectedResponseException, nChannelNotFoundException, nSecurityException
	{
		String aCacheKey = aAtt.getName()+"@"+aRedirection.getRealm().getName();
		if(myChannelMap.containsKey(aCacheKey))
		{
			return (nChannel) myChannelMap.get(aCacheKey);
		}

		nSession tmp = handleRedirect( aRedirection.getRealm());

		try
		{
			aAtt.setName(aRedirection.getNormalizedName());
		}catch (nIllegalArgumentException ignore){}

		nChannel c = (nChannel) tmp.findChannel(aAtt);

		// Stored without a presence check, so it replaces any entry already under this key.
		myChannelMap.put(aCacheKey, c);
		return c;
	}

	@Override
	public nQueue getOrCreateQueue(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException, nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException
	{
		String aCacheKey = aAtt.getName()+"@"+aRedirection.getRealm().getName();
		if(myChannelMap.containsKey(aCacheKey))
		{
			return (nQueue) myChannelMap.get(aCacheKey);
		}

		nSession tmp = handleRedirect( aRedirection.getRealm());

		try
		{
			aAtt.setName(aRedirection.getNormalizedName());
		}catch (nIllegalArgumentException ignore){}

		// Created without a timeout argument, unlike the timed channel variant.
		nQueue c = tmp.createQueue(aAtt);

		myChannelMap.put(aCacheKey, c);
		return c;
	}

	@Override
	public nQueue getQueue(nChannelAttributes aAtt, nRedirection aRedirection) throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException, nChannelNotFoundException, nIllegalChannelMode
	{
		String aCacheKey = aAtt.getName()+"@"+aRedirection.getRealm().getName();
		if(myChannelMap.containsKey(aCacheKey))
		{
			return (nQueue) myChannelMap.get(aCacheKey);
		}

		nSession tmp = handleRedirect( aRedirection.getRealm());

		try
		{
			aAtt.setName(aRedirection.getNormalizedName());
		}catch (nIllegalArgumentException ignore){}

		nQueue c = tmp.findQueue(aAtt);

		if(!myChannelMap.containsKey(aCacheKey)) myChannelMap.put(aCacheKey, c);
		return c;
	}

	/**
	 * Returns one session per realm name and reuses it while it is still connected. A session that
	 * has disconnected is evicted and a new one is created. Any exception while creating the
	 * session is thrown as nIllegalArgumentException, and nothing is cached.
	 */
	private nSession handleRedirect(nRealm aRealm) throws nIllegalArgumentException
	{
		nSession nRealmSession = null;
		// A missing entry and a disconnected one both lead to a new session; the disconnected one
		// is removed first so the map never keeps it.
		if( mySessionMap.get( aRealm.getName() ) != null )
		{
			nSession tmpSession = (nSession) mySessionMap.get(aRealm.getName());
			if (tmpSession.isConnected())
			{
				nRealmSession = tmpSession;
			}
			else
			{
				mySessionMap.remove(aRealm.getName());
			}
		}

		if( nRealmSession == null )
		{
			// Each connection of the realm becomes a URL string through toString, keeping the
			// realm's order.
			Vector realmNodes = aRealm.getConnections();
			String[] urls = new String[realmNodes.size()];
			for( int i = 0; i < realmNodes.size(); i++ )
			{
				urls[ i ] = ( String )realmNodes.elementAt( i ).toString();
			}

			try
			{
				if(myUsername != null )
				{
					nRealmSession = nSessionFactory.create(new nSessionAttributes(urls), myUsername);
				}
				else
				{
					nRealmSession = nSessionFactory.create(new nSessionAttributes(urls));
				}

				// The new session's redirect manager inherits the whole channel cache. Only
				// nRedirectManagerImpl can accept it, so any other type is rejected, and that
				// rejection is thrown to the caller.
				nRedirectManager aManager = myRedirectManagerHelper.getRedirectManager(nRealmSession);
				if( aManager instanceof nRedirectManagerImpl )
				{
					((nRedirectManagerImpl)aManager).put(myChannelMap);
				}
				else
				{
					nIllegalArgumentException nIllegalArgumentException = new nIllegalArgumentException("Illegal redirection manager, unknwon state for the redirect");
					Constants.logger.log(nIllegalArgumentException);
					throw nIllegalArgumentException;
				}

				// init runs after the cache handoff, and the session is cached only once init
				// returns, so a failed init leaves no entry for this realm.
				nRealmSession.init();
				mySessionMap.put(aRealm.getName(), nRealmSession);
			}
			catch (nIllegalArgumentException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// Other failures are wrapped, keeping only the cause's message.
				throw new nIllegalArgumentException("Unable to create session for redirect: " + e.getMessage());
			}
		}
		return nRealmSession;
	}

	/**
	 * Copies another manager's entries in; keys already present here are overwritten by putAll.
	 */
	private void put(Map<String,nAbstractChannel> aChannelMap)
	{
		myChannelMap.putAll(aChannelMap);
	}

	@Override
	public void processRealmRedirect(nRedirection aRedirection, com.zalvavio.nirvana.client.nRealm aRealm) throws nIllegalArgumentException, nRealmNotFoundException, nRealmUnreachableException, nSessionPausedException, nNameSpaceConflictException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nRealmAlreadyBoundException, nSecurityException
	{
		nSession aSession = handleRedirect(aRedirection.getRealm());

		// The mount point is set to the normalized name before the realm is added through the
		// target session.
		aRealm.setMountPoint(aRedirection.getNormalizedName());
		// handleRedirect throws nIllegalArgumentException if the redirect failed, so the
		// session here is never null.
		aSession.addRealm(aRealm);
	}

	@Override
	public void deleteStore(nChannelAttributes aAtt, nRedirection aTo) throws nChannelNotFoundException, nUnknownRemoteRealmException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nUnexpectedResponseException
	{
		String aCacheKey = aAtt.getName()+"@"+aTo.getRealm().getName();
		// The cache entry is dropped before the redirect, so it is gone even if the session or the
		// delete then fails.
		if(myChannelMap.containsKey(aCacheKey))
		{
			myChannelMap.remove(aCacheKey);
		}

		nSession tmp = handleRedirect( aTo.getRealm());

		try
		{
			aAtt.setName(aTo.getNormalizedName());
		}catch (nIllegalArgumentException ignore){}

		tmp.deleteChannel(aAtt);
	}


	@Override
	public void close()
	{
		// Sessions are closed in insertion order; the map itself is not cleared.
		for (nSession s : mySessionMap.values())
		{
			s.close();
		}
	}
}
