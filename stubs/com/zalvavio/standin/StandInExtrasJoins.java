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
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nJoinInformation;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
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
 * joins. A join to a channel of another realm (one added to this realm) forwards through a
 * {@link StandInExtrasLink}; that realm takes the event on (nPublishedJoin) with the hops left and
 * the stores already reached, so a loop of joins ends. Each join added or removed is pushed to the
 * realm's admin sessions.
 */
class StandInExtrasJoins
{
	private final RealmStandIn myRealm;
	private final Map<String, nRealm> myRealms = new TreeMap<String, nRealm>(String.CASE_INSENSITIVE_ORDER);
	private final List<Join> myJoins = new CopyOnWriteArrayList<Join>();

	/** One join: source and destination (a store here, or a link to another realm's), with its selector and hop count. */
	private static final class Join
	{
		final nAddJoin myRequest;
		final StandInChannel mySource;
		final StandInChannel myDestination;
		final StandInExtrasLink myLink;
		final String myTarget;
		final fFilter myFilter;

		Join(nAddJoin request, StandInChannel source, StandInChannel destination, StandInExtrasLink link, String target, fFilter filter)
		{
			myRequest = request;
			mySource = source;
			myDestination = destination;
			myLink = link;
			myTarget = target;
			myFilter = filter;
		}

		nJoinInformation info()
		{
			return new nJoinInformation(mySource.getAttributes(), myLink != null ? myRequest.getDestination() : myDestination.getAttributes(), myRequest.getHopCount(),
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
				// a join to another realm opens a session there: not on the session's reading thread
				myRealm.execute(() -> session.send(addJoin((nAddJoin) event)));
				return true;
			case nEventFactory.DEL_JOIN:
				myRealm.execute(() -> session.send(delJoin((nDelJoin) event)));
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
				forward(published, source, -1, new HashSet<String>());
				return true;
			case nEventFactory.PUBLISHED_JOIN:
				// an event a join of another realm forwards to a channel here
				nPublishedJoin joined = (nPublishedJoin) event;
				StandInChannel destination = myRealm.getChannel(joined.getChannelAttributesId());
				if (destination != null)
				{
					nPublished copy = new nPublished(joined);
					destination.publish(copy);
					forward(copy, destination, joined.getHopCount(), new HashSet<String>(Arrays.asList(joined.getJoinInfo().split("\n"))));
				}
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
	 * @param seen the stores (realm/channel) the event already reached, so a loop of joins ends
	 */
	private void forward(nPublished event, StandInChannel from, int hopsLeft, Set<String> seen)
	{
		seen.add(key(myRealm.getName(), from.getAttributes().getName()));
		for (Join join : myJoins)
		{
			int hops = hopsLeft < 0 ? join.myRequest.getHopCount() : Math.min(hopsLeft, join.myRequest.getHopCount());
			if (join.mySource != from || hops <= 0 || seen.contains(join.myTarget) || !StandInChannel.matches(join.myFilter, event))
			{
				continue;
			}
			if (join.myLink != null)
			{
				seen.add(join.myTarget);
				try
				{
					join.myLink.send(event, hops - 1, seen, join.myRequest.canRoute());
				}
				catch (Exception e)
				{
					nConstants.logger.warn("Realm stand-in: join to " + join.myTarget + " failed: " + e);
				}
				continue;
			}
			nPublished copy = (nPublished) event.getClone();
			join.myDestination.publish(copy);
			forward(copy, join.myDestination, hops - 1, seen);
		}
	}

	/** @return the key of a store of a realm, as joins and the stores an event reached name it */
	private static String key(String realm, String channel)
	{
		return (realm + "/" + RealmStandIn.normalise(channel)).toLowerCase();
	}

	/** @return the realms added to this one, as the admin area lists them */
	synchronized List<nSecureRealm> addedRealms()
	{
		List<nSecureRealm> added = new ArrayList<nSecureRealm>();
		for (nRealm realm : myRealms.values())
		{
			if (!realm.getName().equalsIgnoreCase(myRealm.getName()))
			{
				added.add(new nSecureRealm(realm.getName(), realm.getConnections()));
			}
		}
		return added;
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
		String realm = wanted.getRealm() == null ? myRealm.getName() : wanted.getRealm().getName();
		boolean remote = !realm.equalsIgnoreCase(myRealm.getName());
		StandInChannel destination = remote ? null : myRealm.getChannel(wanted.getName());
		if (!remote && destination == null)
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
		String target = key(realm, wanted.getName());
		synchronized (myJoins)
		{
			if (find(source, target) != null)
			{
				return error(request.getRequestId(), nExceptionFactory.nDuplicateJoin, "Join from " + source.getAttributes().getName() + " to " + wanted.getName() + " exists");
			}
			StandInExtrasLink link = null;
			if (remote)
			{
				nRealm known;
				synchronized (this)
				{
					known = myRealms.get(realm);
				}
				if (known == null)
				{
					return error(request.getRequestId(), nExceptionFactory.nRealmNotFound, "Realm " + realm + " not found");
				}
				try
				{
					link = StandInExtrasLink.open(known, wanted.getName());
				}
				catch (nChannelNotFoundException e)
				{
					return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "Store " + wanted.getName() + " not found on realm " + realm);
				}
				catch (Exception e)
				{
					return error(request.getRequestId(), nExceptionFactory.nRealmNotReachable, "Realm " + realm + " not reachable: " + e);
				}
			}
			myJoins.add(new Join(request, source, destination, link, target, filter));
		}
		StandInAdmin.of(myRealm).joined(request, source.getAttributes().getName(), wanted.getName());
		return request;
	}

	private Join find(StandInChannel source, String target)
	{
		for (Join join : myJoins)
		{
			if (join.mySource == source && join.myTarget.equals(target))
			{
				return join;
			}
		}
		return null;
	}

	private nEvent delJoin(nDelJoin request)
	{
		StandInChannel source = myRealm.getChannel(request.getChannelAttributesId());
		nChannelAttributes to = request.getDestinationAttributes();
		Join join = source == null || to == null ? null : find(source, key(to.getRealm() == null ? myRealm.getName() : to.getRealm().getName(), to.getName()));
		if (join == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nChannelNotFound, "No such join");
		}
		myJoins.remove(join);
		if (join.myLink != null)
		{
			join.myLink.closeLink();
		}
		StandInAdmin.of(myRealm).joined(request, source.getAttributes().getName(), to.getName());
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
