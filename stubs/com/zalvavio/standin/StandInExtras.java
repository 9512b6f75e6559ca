// Stands in for the realm server (not in this repository): session extras, data groups, realms and joins of the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nConnectionSubscribe;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.events.nHasQuorum;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nServerExtensionEvent;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;
import com.zalvavio.nirvana.nAdmin.nLatticeMember;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session extras of a realm stand-in: channel connection listeners (nConnectionSubscribe,
 * pushed nConnectionUpdate as sessions subscribe to and leave a channel), server time
 * (nClientHeartBeat), quorum (nHasQuorum), cancelling a session's requests (nCancelRequests) and
 * server extension events, relayed to the realm's other sessions. Data groups and streams are
 * served by {@link StandInExtrasGroups}, realms and joins by {@link StandInExtrasJoins}.
 */
class StandInExtras implements StandInExtension
{
	private final RealmStandIn myRealm;
	private final Map<StandInSession, nServerHandshake> mySessions = new ConcurrentHashMap<StandInSession, nServerHandshake>();
	private final Map<Long, Map<StandInSession, String>> myConnections = new ConcurrentHashMap<Long, Map<StandInSession, String>>();
	private final Map<Long, Set<StandInSession>> myConnectionListeners = new ConcurrentHashMap<Long, Set<StandInSession>>();
	private final StandInExtrasGroups myGroups = new StandInExtrasGroups(this);
	private final StandInExtrasJoins myJoins;
	private StandInExtrasMulticast myMulticast;

	StandInExtras(RealmStandIn realm)
	{
		myRealm = realm;
		myJoins = new StandInExtrasJoins(realm);
	}

	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		int rid = event instanceof nSynchronous ? ((nSynchronous) event).getRequestId() : -1;
		switch (event.getId())
		{
			case nEventFactory.SERVER_HANDSHAKE:
				nServerHandshake hs = (nServerHandshake) event;
				if (mySessions.put(session, hs) == null && hs.isEnableDataStream())
				{
					myRealm.execute(() -> myGroups.announce(session));
				}
				return false;
			case nEventFactory.USER_SUBSCRIBE:
				nUserSubscribe sub = (nUserSubscribe) event;
				connected(session, myRealm.getChannel(sub.getChannelAttributesId()), sub.getSelector());
				return false;
			case nEventFactory.FIND_SUBSCRIBE:
				fExternalable[] wanted = ((nFindAndSubscribe) event).getRequestAttributes();
				for (int i = 0; wanted != null && i < wanted.length; i++)
				{
					nSubscriptionAttributes attr = (nSubscriptionAttributes) wanted[i];
					connected(session, myRealm.getChannel(attr.getChannelName()), attr.getSelector());
				}
				return false;
			case nEventFactory.USER_UNSUBSCRIBE:
				left(session, ((nRemoveSub) event).getChannelAttributesId(), false);
				return false;
			case nEventFactory.USER_CONNECTION_REQUEST:
				connectionSubscribe(session, (nConnectionSubscribe) event);
				return true;
			case nEventFactory.CLIENTHEARTBEAT:
				session.send(new nClientHeartBeat(rid, System.currentTimeMillis()));
				return true;
			case nEventFactory.HASQUORUM:
				// a realm in no cluster is a cluster of one; in a cluster, more than half its members must be online
				nHasQuorum quorum = (nHasQuorum) event;
				nLatticeMember cluster = StandInAdminCluster.status(myRealm);
				quorum.setQuorum(cluster == null || cluster.getNoOnline() * 2 > cluster.getEntries().size());
				session.send(quorum);
				return true;
			case nEventFactory.CLIENT_CANCEL_REQUESTS:
				nConstants.logger.info("Realm stand-in: session " + Long.toHexString(session.getSessionId()) + " cancelled its outstanding requests");
				StandInExtrasWaits.cancel(session);
				if (((nSynchronous) event).isSynchronous())
				{
					session.send(event);
				}
				return true;
			case nEventFactory.SERVER_EXTENSION:
				extension(session, (nServerExtensionEvent) event);
				return true;
			default:
				return myGroups.handle(session, event) || myJoins.handle(session, event);
		}
	}

	@Override
	public void closed(StandInSession session)
	{
		StandInExtrasWaits.cancel(session);
		myGroups.closed(session);
		if (myMulticast != null)
		{
			myMulticast.closed(session);
		}
		for (Long channel : new ArrayList<Long>(myConnections.keySet()))
		{
			left(session, channel, true);
		}
		for (Set<StandInSession> listeners : myConnectionListeners.values())
		{
			listeners.remove(session);
		}
		mySessions.remove(session);
	}

	/** @return the data stream id of a session: the one it asked for, else its session id */
	String streamId(StandInSession session)
	{
		nServerHandshake hs = mySessions.get(session);
		if (hs == null || session.getSessionId() == 0)
		{
			return null;
		}
		return hs.getDataStreamId() != null ? hs.getDataStreamId() : Long.toHexString(session.getSessionId());
	}

	/** @return the ids of the streams of the sessions that enabled their data stream */
	List<String> streamIds()
	{
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<StandInSession, nServerHandshake> e : mySessions.entrySet())
		{
			String id = e.getValue().isEnableDataStream() ? streamId(e.getKey()) : null;
			if (id != null)
			{
				ids.add(id);
			}
		}
		return ids;
	}

	/** @return the session whose data stream has this id, null if none */
	StandInSession sessionOfStream(String id)
	{
		for (StandInSession session : mySessions.keySet())
		{
			if (id.equals(streamId(session)))
			{
				return session;
			}
		}
		return null;
	}

	/** @return the subject of a session as the client names its stream's subject */
	String subjectOf(StandInSession session)
	{
		fSubject subject = session.getSubject();
		nServerHandshake hs = mySessions.get(session);
		return subject != null ? subject.toString() : hs.getClientUser() + "@" + hs.getClientHostName();
	}

	/** @return the handshake a session made, null if it made none */
	nServerHandshake handshakeOf(StandInSession session)
	{
		return mySessions.get(session);
	}

	/** @return the realm stand-in */
	RealmStandIn getRealm()
	{
		return myRealm;
	}

	/**
	 * @param realm a realm stand-in
	 * @return the realms added to it (not itself), as the admin area lists them
	 */
	static List<nSecureRealm> addedRealms(RealmStandIn realm)
	{
		for (StandInExtension area : StandInExtensions.of(realm))
		{
			if (area instanceof StandInExtras)
			{
				return ((StandInExtras) area).myJoins.addedRealms();
			}
		}
		return new ArrayList<nSecureRealm>();
	}

	/** @return the data groups of the realm */
	StandInExtrasGroups groups()
	{
		return myGroups;
	}

	/** @return the multicast sender of multicast-enabled data groups, made on first use */
	synchronized StandInExtrasMulticast multicast()
	{
		if (myMulticast == null)
		{
			myMulticast = new StandInExtrasMulticast(this);
		}
		return myMulticast;
	}

	private nConnectionUpdate added(StandInChannel channel, StandInSession session, String selector)
	{
		nServerHandshake hs = mySessions.get(session);
		fSubject subject = session.getSubject() != null ? session.getSubject() : new fSubject();
		String url = session.getUrl();
		String protocol = url != null && url.indexOf(':') > 0 ? url.substring(0, url.indexOf(':')) : url;
		return new nConnectionUpdate(channel.getAttributes(), protocol, Long.toHexString(session.getSessionId()), subject, selector == null ? "" : selector,
				hs == null ? "" : hs.getRealmName(), hs == null ? "" : hs.getJavaVersion(), hs == null ? "" : hs.getOSVersion(),
				hs == null ? "" : hs.getOSName(), hs == null ? "" : hs.getBuildName(), hs == null ? "" : hs.getBuildDate(),
				hs != null && hs.isMulticastSupport(), false);
	}

	private void connected(StandInSession session, StandInChannel channel, String selector)
	{
		if (channel == null)
		{
			return;
		}
		Map<StandInSession, String> connections = myConnections.computeIfAbsent(channel.getId(), k -> new ConcurrentHashMap<StandInSession, String>());
		if (connections.putIfAbsent(session, selector == null ? "" : selector) != null)
		{
			return;
		}
		Set<StandInSession> listeners = myConnectionListeners.get(channel.getId());
		if (listeners != null)
		{
			nConnectionUpdate update = added(channel, session, selector);
			for (StandInSession listener : listeners)
			{
				listener.send(update);
			}
		}
	}

	private void left(StandInSession session, long channelId, boolean closed)
	{
		Map<StandInSession, String> connections = myConnections.get(channelId);
		StandInChannel channel = myRealm.getChannel(channelId);
		if (connections == null || connections.remove(session) == null || channel == null)
		{
			return;
		}
		Set<StandInSession> listeners = myConnectionListeners.get(channelId);
		if (listeners != null)
		{
			nConnectionUpdate update = new nConnectionUpdate(channel.getAttributes(), Long.toHexString(session.getSessionId()), closed);
			for (StandInSession listener : listeners)
			{
				listener.send(update);
			}
		}
	}

	/** Adds or removes a session's connection listener on a channel; a new one is told of the current connections. */
	private void connectionSubscribe(StandInSession session, nConnectionSubscribe request)
	{
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributes().getName());
		if (channel == null)
		{
			if (request.isSynchronous())
			{
				session.send(new nExceptionEvent(request.getRequestId(), "Store " + request.getChannelAttributes().getName() + " not found", nExceptionFactory.nChannelNotFound));
			}
			return;
		}
		Set<StandInSession> listeners = myConnectionListeners.computeIfAbsent(channel.getId(), k -> ConcurrentHashMap.newKeySet());
		if (!request.isSubscribe())
		{
			listeners.remove(session);
		}
		else if (listeners.add(session))
		{
			Map<StandInSession, String> connections = myConnections.get(channel.getId());
			for (Map.Entry<StandInSession, String> c : connections == null ? new ArrayList<Map.Entry<StandInSession, String>>() : connections.entrySet())
			{
				session.send(added(channel, c.getKey(), c.getValue()));
			}
		}
		if (request.isSynchronous())
		{
			session.send(request);
		}
	}

	/** Relays a server extension event to the realm's other sessions and answers the sender. */
	private void extension(StandInSession session, nServerExtensionEvent request)
	{
		nServerExtensionEvent relayed = new nServerExtensionEvent(request.getUserType(), request.getExtensionKey(), request.getDictionary());
		relayed.setSynchronous(false);
		relayed.setRequestId(-1);
		myRealm.broadcast(relayed, session);
		if (request.isSynchronous())
		{
			session.send(request);
		}
	}
}
