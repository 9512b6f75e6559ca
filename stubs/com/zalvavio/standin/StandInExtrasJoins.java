// Stands in for the realm server (not in this repository): the realms and channel joins of the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetJoin;
import com.zalvavio.nirvana.base.events.nGetRealm;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nJoinInformation;
import com.zalvavio.nirvana.base.nRealm;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The realms a realm stand-in knows (itself, with a public key of its own, and those added to it)
 * and the joins between its channels: an event published to a joined channel is published again to
 * the join's destination if it matches the join's selector, for at most the join's hop count of
 * joins. Joins to a channel of another realm are refused: they would need links between realms.
 */
class StandInExtrasJoins
{
	private final RealmStandIn myRealm;
	private final Map<String, nRealm> myRealms = new TreeMap<String, nRealm>(String.CASE_INSENSITIVE_ORDER);
	private final List<Join> myJoins = new CopyOnWriteArrayList<Join>();

	/** One join: source and destination stores, with its selector and hop count. */
	private static final class Join
	{
		final nAddJoin myRequest;
		final StandInChannel mySource;
		final StandInChannel myDestination;
		final fFilter myFilter;

		Join(nAddJoin request, StandInChannel source, StandInChannel destination, fFilter filter)
		{
			myRequest = request;
			mySource = source;
			myDestination = destination;
			myFilter = filter;
		}

		nJoinInformation info()
		{
			return new nJoinInformation(mySource.getAttributes(), myDestination.getAttributes(), myRequest.getHopCount(),
					myRequest.getSelector() == null ? "" : myRequest.getSelector(), myRequest.allowPurge(), myRequest.isArchival());
		}
	}

	StandInExtrasJoins(RealmStandIn realm)
	{
		myRealm = realm;
	}

	/** @return this realm as its clients see it, with the URLs it listens on and its public key */
	private synchronized nRealm self() throws Exception
	{
		nRealm self = myRealms.get(myRealm.getName());
		if (self == null)
		{
			self = new nRealm(myRealm.getName(), myRealm.getUrls().toArray(new String[0]));
			KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
			keys.initialize(1024);
			self.setPublicKey(keys.generateKeyPair().getPublic().getEncoded());
			myRealms.put(self.getName(), self);
		}
		return self;
	}

	/**
	 * @param session a session of the realm
	 * @param event a request
	 * @return true if it was a realm or join request, or a publish to a joined channel, served here
	 * @throws Exception if the realm's own key can't be made
	 */
	boolean handle(StandInSession session, nEvent event) throws Exception
	{
		switch (event.getId())
		{
			case nEventFactory.GET_REALM:
				session.send(getRealm((nGetRealm) event));
				return true;
			case nEventFactory.ADD_REALM:
				session.send(addRealm((nAddRealm) event));
				return true;
			case nEventFactory.DEL_REALM:
				session.send(delRealm((nDelRealm) event));
				return true;
			case nEventFactory.ADD_JOIN:
				session.send(addJoin((nAddJoin) event));
				return true;
			case nEventFactory.DEL_JOIN:
				session.send(delJoin((nDelJoin) event));
				return true;
			case nEventFactory.USER_GET_JOIN:
				session.send(getJoin((nGetJoin) event));
				return true;
			case nEventFactory.PUBLISH_REQUEST:
				nPublished published = (nPublished) event;
				StandInChannel source = myRealm.getChannel(published.getChannelAttributesId());
				if (source == null || !hasJoins(source))
				{
					return false;
				}
				source.publish(published);
				forward(published, source, -1, new HashSet<StandInChannel>());
				return true;
			default:
				return false;
		}
	}

	private boolean hasJoins(StandInChannel source)
	{
		for (Join join : myJoins)
		{
			if (join.mySource == source)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Publishes an event on along the joins of a store.
	 *
	 * @param hopsLeft the joins the event may still cross, -1 when it has crossed none
	 * @param seen the stores the event already reached, so a loop of joins ends
	 */
	private void forward(nPublished event, StandInChannel from, int hopsLeft, Set<StandInChannel> seen)
	{
		seen.add(from);
		for (Join join : myJoins)
		{
			int hops = hopsLeft < 0 ? join.myRequest.getHopCount() : Math.min(hopsLeft, join.myRequest.getHopCount());
			if (join.mySource != from || hops <= 0 || seen.contains(join.myDestination) || !StandInChannel.matches(join.myFilter, event))
			{
				continue;
			}
			nPublished copy = (nPublished) event.getClone();
			join.myDestination.publish(copy);
			forward(copy, join.myDestination, hops - 1, seen);
		}
	}

	private static nExceptionEvent error(int requestId, int id, String message)
	{
		return new nExceptionEvent(requestId, message, id);
	}

	private synchronized nEvent getRealm(nGetRealm request) throws Exception
	{
		self();
		if (request.getAll())
		{
			request.setRealms(new Vector<nRealm>(new java.util.Vector<nRealm>(myRealms.values())));
			return request;
		}
		nRealm realm = request.getName() == null ? null : myRealms.get(request.getName());
		if (realm == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nRealmNotFound, "Realm " + request.getName() + " not found");
		}
		request.setRealm(realm);
		return request;
	}

	private synchronized nEvent addRealm(nAddRealm request) throws Exception
	{
		self();
		nRealm realm = request.getRealm();
		if (myRealms.containsKey(realm.getName()))
		{
			return error(request.getRequestId(), nExceptionFactory.nRealmAlreadyBound, "Realm " + realm.getName() + " is already bound");
		}
		for (nRealm known : myRealms.values())
		{
			if (realm.getMountPoint() != null && realm.getMountPoint().equals(known.getMountPoint()))
			{
				return error(request.getRequestId(), nExceptionFactory.nNameSpaceConflict, "Mount point " + realm.getMountPoint() + " is used by " + known.getName());
			}
		}
		myRealms.put(realm.getName(), realm);
		return request;
	}

	private synchronized nEvent delRealm(nDelRealm request) throws Exception
	{
		String name = request.getRealmName();
		if (name == null || !myRealms.containsKey(name))
		{
			return error(request.getRequestId(), nExceptionFactory.nRealmNotFound, "Realm " + name + " not found");
		}
		if (name.equalsIgnoreCase(self().getName()))
		{
			return error(request.getRequestId(), nExceptionFactory.nRealmInUse, "A realm can't remove itself");
		}
		myRealms.remove(name);
		return request;
	}

	private nEvent addJoin(nAddJoin request)
	{
		StandInChannel source = myRealm.getChannel(request.getChannelAttributesId());
		nChannelAttributes wanted = request.getDestination();
		if (source == null || wanted == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Join source or destination not found");
		}
		if (wanted.getRealm() != null && !wanted.getRealm().getName().equalsIgnoreCase(myRealm.getName()))
		{
			return error(request.getRequestId(), nExceptionFactory.nRealmNotReachable, "The realm stand-in does not join to realm " + wanted.getRealm().getName());
		}
		StandInChannel destination = myRealm.getChannel(wanted.getName());
		if (destination == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Store " + wanted.getName() + " not found");
		}
		fFilter filter;
		try
		{
			filter = StandInChannel.parse(request.getSelector());
		}
		catch (Throwable e)
		{
			return error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector());
		}
		synchronized (myJoins)
		{
			if (find(source, destination) != null)
			{
				return error(request.getRequestId(), nExceptionFactory.nDuplicateJoin, "Join from " + source.getAttributes().getName() + " to " + wanted.getName() + " exists");
			}
			myJoins.add(new Join(request, source, destination, filter));
		}
		return request;
	}

	private Join find(StandInChannel source, StandInChannel destination)
	{
		for (Join join : myJoins)
		{
			if (join.mySource == source && join.myDestination == destination)
			{
				return join;
			}
		}
		return null;
	}

	private nEvent delJoin(nDelJoin request)
	{
		StandInChannel source = myRealm.getChannel(request.getChannelAttributesId());
		StandInChannel destination = request.getDestinationAttributes() == null ? null : myRealm.getChannel(request.getDestinationAttributes().getName());
		Join join = source == null || destination == null ? null : find(source, destination);
		if (join == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "No such join");
		}
		myJoins.remove(join);
		return request;
	}

	private nEvent getJoin(nGetJoin request)
	{
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributes().getName());
		if (channel == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Store " + request.getChannelAttributes().getName() + " not found");
		}
		List<nJoinInformation> info = new ArrayList<nJoinInformation>();
		for (Join join : myJoins)
		{
			if (join.mySource == channel || join.myDestination == channel)
			{
				info.add(join.info());
			}
		}
		request.setInfo(info.toArray(new nJoinInformation[0]));
		return request;
	}
}
