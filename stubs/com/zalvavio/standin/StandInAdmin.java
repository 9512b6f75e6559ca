// Stands in for the realm server (not in this repository): the administration requests of the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFindAndSubscribe;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;
import com.zalvavio.nirvana.nAdmin.events.nACLEntryRequests;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.nAdmin.events.nChannelMap;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nGroupEvent;
import com.zalvavio.nirvana.nAdmin.events.nRealmMap;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nServerMap;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;
import com.zalvavio.nirvana.nAdmin.nSecureChannel;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The realm stand-in's administration area: the realm, channel and queue ACLs (enforced on
 * publish and subscribe), security groups, the namespace updates pushed (in nAdminContainer) to
 * admin sessions, remote interest and zone; through {@link StandInAdminConfig} the configuration
 * groups, schedulers and interfaces, through {@link StandInAdminMonitor} the status, connection,
 * log and audit feeds, and through {@link StandInAdminCluster} the cluster membership. A session
 * counts as an admin session once it has asked for the realm's configuration.
 */
class StandInAdmin implements StandInExtension
{
	/** The channel the realm's status events are published on. */
	static final String sStatusChannel = "/RealmSpecific/NirvanaStatusChannel";

	final RealmStandIn myRealm;
	private final Set<StandInSession> myAdmins = ConcurrentHashMap.newKeySet();
	private final Map<String, fAclList> myChannelAcls = new ConcurrentHashMap<String, fAclList>();
	private final Map<String, fAclGroup> myGroups = new LinkedHashMap<String, fAclGroup>();
	private final List<nRemoteInterestEntry> myInterest = new ArrayList<nRemoteInterestEntry>();
	private final StandInAdminConfig myConfig;
	private final StandInAdminMonitor myMonitor;
	private final StandInAdminCluster myCluster = new StandInAdminCluster(this);
	private nSecureRealm mySecureRealm;
	private String myZone;
	private String myZoneId;

	StandInAdmin(RealmStandIn realm)
	{
		myRealm = realm;
		myConfig = new StandInAdminConfig(this);
		try
		{
			myRealm.createChannel(new nChannelAttributes(sStatusChannel, 100, 0, 1), -1);
		}
		catch (Exception e)
		{
			nConstants.logger.warn("Realm stand-in: no status channel: " + e);
		}
		myMonitor = new StandInAdminMonitor(this);
		myRealm.myStoreListeners.add((channel, created) -> {
			nChannelAttributes a = channel.getAttributes();
			if (!created)
			{
				myChannelAcls.remove(RealmStandIn.normalise(a.getName()));
			}
			push(created ? new nMakeChannel(a) : new nDeleteChannel(a));
			myMonitor.audit(null, a.getChannelMode() == StandInChannel.sQueueMode ? 2 : 1, created ? 0 : 1, a.getName(), 0, 0);
		});
	}

	/**
	 * @param realm a realm stand-in
	 * @return its administration area
	 */
	static StandInAdmin of(RealmStandIn realm)
	{
		for (StandInExtension area : StandInExtensions.of(realm))
		{
			if (area instanceof StandInAdmin)
			{
				return (StandInAdmin) area;
			}
		}
		throw new IllegalStateException("No admin area");
	}

	/** @return the realm as admin sessions see it, its ACL being the one checked at each handshake */
	synchronized nSecureRealm secureRealm()
	{
		if (mySecureRealm == null)
		{
			mySecureRealm = new nSecureRealm(myRealm.getName(), myRealm.getUrls().toArray(new String[0]));
			mySecureRealm.setACLReference(StandInSecurity.of(myRealm).getRealmAcl());
		}
		return mySecureRealm;
	}

	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		switch (event.getId())
		{
			case 9:
				myMonitor.published();
				return !allowed(session, ((nPublished) event).getChannelAttributesId(), nChannelList.CHANNEL_PUB, -1);
			case 12:
				nUserSubscribe sub = (nUserSubscribe) event;
				if (!allowed(session, sub.getChannelAttributesId(), nChannelList.CHANNEL_SUB, sub.getRequestId()))
				{
					return true;
				}
				myMonitor.subscribed(session, myRealm.getChannel(sub.getChannelAttributesId()));
				return false;
			case 72:
				nSubscriptionAttributes[] found = ((nFindAndSubscribe) event).getSubscriptionAttributes();
				for (int i = 0; found != null && i < found.length; i++)
				{
					myMonitor.subscribed(session, myRealm.getChannel(found[i].getChannelName()));
				}
				return false;
			case 1:
				// creating a store that exists with the same attributes succeeds with no change; an
				// admin node waits for the store's namespace update, so this session is sent it again
				nChannelAttributes wanted = ((nMakeChannel) event).getChannelAttributes();
				synchronized (myRealm)
				{
					StandInChannel existing = myRealm.getChannel(wanted.getName());
					if (existing != null && myAdmins.contains(session) && myRealm.createChannel(wanted, -1) == existing)
					{
						session.send(new nAdminContainer(new nMakeChannel(existing.getAttributes())));
					}
				}
				return false;
			case 52:
				myAdmins.add(session);
				((nConfiguration) event).setConfigObjects(myConfig.groups());
				session.send(event);
				return true;
			case 53:
				reply(session, event, myConfig.commit((nConfiguration) event));
				return true;
			case 55:
				nServerMap map = (nServerMap) event;
				map.setRealmName(myRealm.getName());
				map.setHostName(host());
				session.send(map);
				return true;
			case 56:
				nRealmMap realms = (nRealmMap) event;
				realms.addRealm(secureRealm());
				StandInExtras.addedRealms(myRealm).forEach(realms::addRealm);
				session.send(realms);
				return true;
			case 57:
				session.send(channelMap((nChannelMap) event));
				return true;
			case 49:
				reply(session, event, aclEntries(session, (nACLEntryRequests) event));
				return true;
			case 50:
			case 51:
				reply(session, event, setAcl((nSecurityEvent) event));
				return true;
			case 64:
				nGroupEvent groups = (nGroupEvent) event;
				int type = groups.getType();
				String[] names = groups.getGroupNames();
				nEvent failed = groups(groups);
				if (type == nGroupEvent.GET_GROUPS)
				{
					session.send(event);
					return true;
				}
				reply(session, event, failed);
				if (failed == null)
				{
					myMonitor.audit(session, type == nGroupEvent.ADD_GROUP || type == nGroupEvent.REMOVE_GROUP ? 20 : 21, type % 2 == 1 ? 6 : 7,
							names == null ? "" : String.join(",", names), 0, 0);
				}
				return true;
			case 102:
				return cluster(session, (nClusterRequest) event);
			case 111:
				session.send(interest((nRemoteInterestEvent) event));
				return true;
			case 112:
				session.send(zone((nZoneEvent) event));
				return true;
			default:
				return myConfig.handle(session, event) || myMonitor.handle(session, event);
		}
	}

	@Override
	public void closed(StandInSession session)
	{
		myAdmins.remove(session);
		myMonitor.closed(session);
	}

	/**
	 * Answers a request: with the request itself, pushed then to the other admin sessions, or with
	 * the error found.
	 */
	private void reply(StandInSession session, nEvent request, nEvent error)
	{
		if (error != null)
		{
			session.send(error);
			return;
		}
		session.send(request);
		((nSynchronous) request).setRequestId(-1);
		push(request);
	}

	static nExceptionEvent error(nEvent request, int exceptionId, String message)
	{
		return new nExceptionEvent(((nSynchronous) request).getRequestId(), message, exceptionId);
	}

	private String host() throws Exception
	{
		for (String url : myRealm.getUrls())
		{
			return new fConnectionDetails(url).getHost();
		}
		return "localhost";
	}

	/**
	 * Tells the admin sessions of a join the realm's join area has added or removed.
	 *
	 * @param join the add (nAddJoin) or delete (nDelJoin) request it served
	 */
	void joined(nEvent join, String source, String destination)
	{
		push(join);
		myMonitor.audit(null, 4, join.getId() == 25 ? 0 : 1, source + " -> " + destination, 0, 0);
	}

	/**
	 * Tells the admin sessions of a durable added to (command 0, with its details) or deleted from
	 * (command 1) a channel.
	 */
	void durable(StandInChannel channel, nBaseNamedObject durable, boolean added)
	{
		nManageNamedSub update = new nManageNamedSub(channel.getAttributes(), (byte) (added ? nManageNamedSub.sAdd : nManageNamedSub.sDel), durable.getName());
		update.setNameId(durable.getID());
		update.setList(new nBaseNamedObject[] {durable});
		update.setRequestId(-1);
		push(update);
	}

	/** @return the ACL of a channel or queue: everyone may use it (but not administer it) until an admin changes that */
	fAclList channelAcl(String name)
	{
		return myChannelAcls.computeIfAbsent(RealmStandIn.normalise(name), n -> {
			fAclList acl = new fAclList();
			acl.add(new fSubject("*", "*"), fDefaultSecureObject.ACL_ALL_PERMISSIONS & ~fDefaultSecureObject.ACL_ADMIN);
			return acl;
		});
	}

	/**
	 * Checks a client's right on a channel; refuses the request with nSecurity if its ACL doesn't
	 * give it.
	 */
	private boolean allowed(StandInSession session, long channelId, long perm, int requestId)
	{
		StandInChannel channel = myRealm.getChannel(channelId);
		fSubject subject = session.getSubject();
		if (channel == null || subject == null || channelAcl(channel.getAttributes().getName()).checkPerms(subject, perm))
		{
			return true;
		}
		session.send(new nSecurity(requestId, "User " + subject + " may not " + (perm == nChannelList.CHANNEL_PUB ? "publish to " : "subscribe to ")
				+ channel.getAttributes().getName()));
		return false;
	}

	private nChannelMap channelMap(nChannelMap request)
	{
		String wanted = request.getRequestChannel();
		for (StandInChannel channel : myRealm.getChannels())
		{
			String name = channel.getAttributes().getName();
			if (wanted == null || RealmStandIn.normalise(wanted).equals(RealmStandIn.normalise(name)))
			{
				request.addChannel(new nSecureChannel(channel.getAttributes(), channelAcl(name)));
			}
		}
		return request;
	}

	/** Adds, replaces (command 1) or removes entries on the realm ACL or on the named stores. */
	private nEvent aclEntries(StandInSession by, nACLEntryRequests request)
	{
		List<fAclList> targets = new ArrayList<fAclList>();
		if (request.setRealm())
		{
			targets.add(secureRealm().getACL());
		}
		else
		{
			for (String name : request.getNodes() == null ? new String[0] : request.getNodes())
			{
				StandInChannel channel = myRealm.getChannel(name);
				if (channel == null)
				{
					return error(request, nExceptionFactory.nChannelNotFound, "Store " + name + " not found");
				}
				targets.add(channelAcl(name));
			}
		}
		for (fAclList acl : targets)
		{
			synchronized (acl)
			{
				for (fAclEntry entry : request.getEntries())
				{
					fAclEntry old = acl.find(entry.getSubject());
					if (request.getCommand() == nACLEntryRequests.sDel && old == null)
					{
						return error(request, nExceptionFactory.nUnexpected, "No ACL entry for " + entry.getSubject());
					}
					if (old != null)
					{
						acl.remove(old);
					}
					if (request.getCommand() != nACLEntryRequests.sDel)
					{
						acl.add(new fAclEntry(group(entry.getSubject()), entry.getPriv()));
					}
					if (myConfig.flag("Audit Settings", request.setRealm() ? "RealmACL" : "ChannelACL"))
					{
						myMonitor.audit(by, request.setRealm() ? 5 : 7, request.getCommand() == nACLEntryRequests.sDel ? 7 : old == null ? 6 : 2,
								entry.getSubject().toString(), old == null ? 0 : old.getPriv(), request.getCommand() == nACLEntryRequests.sDel ? 0 : entry.getPriv());
					}
				}
			}
		}
		return null;
	}

	/** Replaces the whole ACL of a channel (50), the realm (51) or an interface (62). */
	private nEvent setAcl(nSecurityEvent request)
	{
		fAclList acl;
		if (request.getId() == 51)
		{
			acl = secureRealm().getACL();
		}
		else
		{
			StandInChannel channel = myRealm.getChannel(request.getChannelId());
			if (channel == null)
			{
				return error(request, nExceptionFactory.nChannelNotFound, "Store id " + request.getChannelId() + " not found");
			}
			acl = channelAcl(channel.getAttributes().getName());
		}
		replace(acl, request.getAcl());
		return null;
	}

	static void replace(fAclList acl, fAclList with)
	{
		synchronized (acl)
		{
			acl.clear();
			for (Iterator<fAclEntry> it = with.getIterator(); it.hasNext();)
			{
				fAclEntry e = it.next();
				acl.add(new fAclEntry(e.getSubject(), e.getPriv()));
			}
		}
	}

	/** Security groups: add (1), remove (2), list (3), add members (4), remove members (5). */
	private nEvent groups(nGroupEvent request)
	{
		synchronized (myGroups)
		{
			String[] names = request.getGroupNames() == null ? new String[0] : request.getGroupNames();
			switch (request.getType())
			{
				case nGroupEvent.ADD_GROUP:
					for (fAclGroup g : request.getGroups())
					{
						myGroups.put(g.getName(), g);
					}
					return null;
				case nGroupEvent.GET_GROUPS:
					request.setGroups(new ArrayList<fAclGroup>(myGroups.values()));
					return null;
				default:
			}
			for (String name : names)
			{
				fAclGroup group = myGroups.get(name);
				if (group == null)
				{
					return error(request, nExceptionFactory.nUnexpected, "No security group " + name);
				}
				if (request.getType() == nGroupEvent.REMOVE_GROUP)
				{
					myGroups.remove(name);
				}
				else if (request.getType() == nGroupEvent.ADD_GROUP_MEMBER)
				{
					request.getMembers().forEach(group::add);
				}
				else if (request.getType() == nGroupEvent.REMOVE_GROUP_MEMBER)
				{
					for (String member : request.getMemberNames())
					{
						group.remove(member);
					}
				}
			}
			return null;
		}
	}

	/** @return the realm's own security group of that name for a group subject, so member changes apply */
	private fSubject group(fSubject subject)
	{
		synchronized (myGroups)
		{
			return subject.isGroup() && myGroups.containsKey(subject.getName()) ? myGroups.get(subject.getName()) : subject;
		}
	}

	/** Answers a cluster request from the realm's membership; changes are pushed to the admin sessions. */
	private boolean cluster(StandInSession session, nClusterRequest request)
	{
		nEvent error = myCluster.handle(request);
		session.send(error != null ? error : request);
		if (error == null && request.getCommand() == nClusterRequest.sDestroy)
		{
			request.setRequestId(-1);
			push(request);
		}
		else if (error == null && request.getCommand() != nClusterRequest.sGetMembers
				&& request.getCommand() != nClusterRequest.sUpdate && myCluster.update() != null)
		{
			push(myCluster.update());
		}
		return true;
	}

	private nEvent interest(nRemoteInterestEvent request)
	{
		synchronized (myInterest)
		{
			if (request.getCommand() == nRemoteInterestEvent.REPLACE)
			{
				myInterest.clear();
			}
			if (request.getCommand() == nRemoteInterestEvent.DELETE)
			{
				myInterest.removeAll(request.getEntries());
			}
			else if (request.getCommand() != nRemoteInterestEvent.GET)
			{
				myInterest.addAll(request.getEntries());
			}
			request.clearEntries();
			request.addEntries(myInterest);
		}
		return request;
	}

	private synchronized nEvent zone(nZoneEvent request)
	{
		if (request.getCommand() == nZoneEvent.ZONE_SET || request.getCommand() == nZoneEvent.ZONE_REPLACE)
		{
			myZone = request.getZoneName();
			myZoneId = request.getUniqueIdentifier();
		}
		else if (request.getCommand() == nZoneEvent.ZONE_REMOVE)
		{
			myZone = null;
			myZoneId = null;
		}
		nZoneEvent reply = new nZoneEvent(request.getCommand(), myZone, myZoneId);
		reply.setRequestId(request.getRequestId());
		return reply;
	}

	/** Pushes an event to every admin session of the realm. */
	void push(nEvent event)
	{
		for (StandInSession admin : myAdmins)
		{
			admin.send(new nAdminContainer(event));
		}
	}

	StandInAdminConfig config()
	{
		return myConfig;
	}

	StandInAdminMonitor monitor()
	{
		return myMonitor;
	}

	StandInAdminCluster cluster()
	{
		return myCluster;
	}

	/** @return the admin sessions of the realm */
	Set<StandInSession> admins()
	{
		return myAdmins;
	}
}
