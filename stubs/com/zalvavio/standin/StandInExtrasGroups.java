// Stands in for the realm server (not in this repository): the data groups and data streams of the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nDataStreamPublish;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nMappedStream;
import com.zalvavio.nirvana.base.nSecurityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The data groups of a realm stand-in, kept in the project's own data group model
 * ({@link nDataGroup}), and the data streams of its sessions: one stream per session, named by the
 * handshake's data stream id. Events published to a stream or a group are pushed to every member
 * stream's session as nPublished (channel id 1 for a stream, the group id for a group, after an
 * id to name mapping), and group listeners are told of changes with nStreamStatusUpdate.
 */
class StandInExtrasGroups
{
	/** Channel id the client takes as "published straight to the stream". */
	static final long sStreamChannelId = 1;

	private final StandInExtras myExtras;
	private final Map<String, nDataGroup> myGroups = new LinkedHashMap<String, nDataGroup>();
	private final Map<String, nDataStream> myStreams = new ConcurrentHashMap<String, nDataStream>();
	private final Map<Long, Set<StandInSession>> myListeners = new ConcurrentHashMap<Long, Set<StandInSession>>();
	private final Set<StandInSession> myGlobalListeners = ConcurrentHashMap.newKeySet();
	private final Map<StandInSession, Set<Long>> myMapped = new ConcurrentHashMap<StandInSession, Set<Long>>();
	private final Map<Long, AtomicLong> myEIDs = new ConcurrentHashMap<Long, AtomicLong>();
	private final Map<Long, Set<String>> myPublishers = new ConcurrentHashMap<Long, Set<String>>();

	StandInExtrasGroups(StandInExtras extras)
	{
		myExtras = extras;
	}

	/**
	 * @param session a session of the realm
	 * @param event a request
	 * @return true if it was a data group or data stream request, answered here
	 */
	boolean handle(StandInSession session, nEvent event)
	{
		if (event.getId() == nEventFactory.DATA_GROUP_ADMIN)
		{
			nDataGroupAdmin request = (nDataGroupAdmin) event;
			nEvent reply;
			synchronized (this)
			{
				reply = admin(session, request);
			}
			if (request.isSynchronous() || reply instanceof nExceptionEvent)
			{
				session.send(reply);
			}
			return true;
		}
		if (event.getId() == nEventFactory.DATA_STREAM_PUBLISH)
		{
			publish(session, (nDataStreamPublish) event);
			return true;
		}
		return false;
	}

	/**
	 * Tells the realm-wide group listeners of a new session's data stream, once the handshake gave
	 * the session its id (the handshake is answered after the areas saw it).
	 */
	void announce(StandInSession session)
	{
		String id = myExtras.streamId(session);
		for (int i = 0; id == null && i < 250; i++)
		{
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return;
			}
			id = myExtras.streamId(session);
		}
		nDataStream stream = id == null ? null : stream(id);
		if (stream != null)
		{
			notify(-1, new nStreamStatusUpdate(nStreamStatusUpdate.sStreamAdded, 0, id, stream.getSubject()), session);
		}
	}

	/** Drops a closed session's stream from every group and its listeners. */
	void closed(StandInSession session)
	{
		myGlobalListeners.remove(session);
		for (Set<StandInSession> listeners : myListeners.values())
		{
			listeners.remove(session);
		}
		myMapped.remove(session);
		String id = myExtras.streamId(session);
		nDataStream stream = id == null ? null : myStreams.remove(id);
		if (stream == null)
		{
			return;
		}
		List<nDataGroup> changed = new ArrayList<nDataGroup>();
		synchronized (this)
		{
			for (nDataGroup group : myGroups.values())
			{
				if (group.get(id) != null || group.getSnoop(id) != null)
				{
					group.delStream(id);
					group.delSnoopStream(id);
					changed.add(group);
				}
			}
		}
		for (nDataGroup group : changed)
		{
			notify(group.getID(), new nStreamStatusUpdate(nStreamStatusUpdate.sStreamDeleted, group.getID(), id, stream.getSubject(), true), null);
		}
		notify(-1, new nStreamStatusUpdate(nStreamStatusUpdate.sStreamDeleted, 0, id, stream.getSubject(), true), null);
	}

	/** @return the stream of a session of the realm by its id, null if no session has it */
	private nDataStream stream(String id)
	{
		nDataStream stream = myStreams.get(id);
		if (stream == null)
		{
			StandInSession session = myExtras.sessionOfStream(id);
			if (session != null)
			{
				stream = myStreams.computeIfAbsent(id, k -> new nDataStream(k, myExtras.subjectOf(session)));
			}
		}
		return stream;
	}

	private static nExceptionEvent error(nDataGroupAdmin request, int id, String message)
	{
		return new nExceptionEvent(request.getRequestId(), message, id);
	}

	private nDataGroup create(StandInSession session, nDataGroupAdmin request, String name)
	{
		nDataGroup group = myGroups.get(name);
		if (group == null)
		{
			group = new nDataGroup(name, myExtras.subjectOf(session));
			group.setEnableMulticast(request.isEnableMulticast());
			group.setPriority(request.getPriority());
			if (request.hasConflation())
			{
				group.setConflationInterval(request.getConflationInterval());
				group.setMergeEvents(request.getConflationMerge());
			}
			myGroups.put(name, group);
			nStreamStatusUpdate added = new nStreamStatusUpdate(nStreamStatusUpdate.sGroupAdded, group, group.getSubject());
			notify(-1, added, null);
		}
		return group;
	}

	/** @return a group "*" holding every stream of the realm's sessions, made for the session asking */
	private nDataGroup global(StandInSession session)
	{
		nDataGroup global = new nDataGroup("*", myExtras.subjectOf(session));
		for (String id : myExtras.streamIds())
		{
			nDataStream stream = stream(id);
			if (stream != null)
			{
				try
				{
					global.addStream(new nDataStream(stream));
				}
				catch (Exception e)
				{
					// a stream is never this group
				}
			}
		}
		return global;
	}

	private void listen(StandInSession session, long groupId)
	{
		myListeners.computeIfAbsent(groupId, k -> ConcurrentHashMap.newKeySet()).add(session);
	}

	private nEvent admin(StandInSession session, nDataGroupAdmin request)
	{
		String name = request.getName();
		String parentName = request.getGroupName();
		nDataGroup parent = parentName == null ? null : myGroups.get(parentName);
		if (parentName != null && parent == null && request.getCommand() != nDataGroupAdmin.sRecoverClient)
		{
			return error(request, nExceptionFactory.nDataGroupDeleted, "Data group " + parentName + " not found");
		}
		int command = request.getCommand();
		if (parent == null && command >= nDataGroupAdmin.sAddStream && command <= nDataGroupAdmin.sDelPublishers)
		{
			return error(request, nExceptionFactory.nIllegalArgument, "No data group given");
		}
		List<nDataGroup> groups = new ArrayList<nDataGroup>();
		switch (command)
		{
			case nDataGroupAdmin.sAddGroup:
				if (name == null || name.isEmpty())
				{
					return error(request, nExceptionFactory.nIllegalArgument, "No data group name given");
				}
				if (parent == null)
				{
					nDataGroup group = create(session, request, name);
					if (request.hasRegisterListener())
					{
						listen(session, group.getID());
					}
					request.setGroup(group);
					return request;
				}
				return insert(request, parent, myGroups.get(name));
			case nDataGroupAdmin.sDelGroup:
				if (parent == null)
				{
					nDataGroup group = myGroups.get(name);
					if (group == null)
					{
						return error(request, nExceptionFactory.nDataGroupDeleted, "Data group " + name + " not found");
					}
					delete(group);
					return request;
				}
				if (parent.get(name) == null)
				{
					return error(request, nExceptionFactory.nDataGroupDeleted, "Data group " + name + " is not in " + parentName);
				}
				nDataStream child = parent.delStream(name);
				notify(parent.getID(), new nStreamStatusUpdate(nStreamStatusUpdate.sGroupRemoved, parent.getID(), name, child.getSubject()), null);
				return request;
			case nDataGroupAdmin.sGetDefault:
				if (request.hasRegisterListener())
				{
					myGlobalListeners.add(session);
				}
				request.setGroup(global(session));
				return request;
			case nDataGroupAdmin.sAddGroups:
				for (String each : names(request))
				{
					groups.add(create(session, request, each));
				}
				request.setGroups(groups);
				return request;
			case nDataGroupAdmin.sGetAll:
				for (nDataGroup group : myGroups.values())
				{
					if (name == null || name.isEmpty() || group.getName().equals(name))
					{
						groups.add(group);
						if (request.hasRegisterListener() && name != null && !name.isEmpty())
						{
							listen(session, group.getID());
						}
					}
				}
				if (request.hasRegisterListener() && (name == null || name.isEmpty()))
				{
					myGlobalListeners.add(session);
				}
				request.setGroup(global(session));
				request.setGroups(groups);
				return request;
			case nDataGroupAdmin.sDelGroups:
				for (String each : names(request))
				{
					nDataGroup group = myGroups.get(each);
					if (group != null)
					{
						delete(group);
					}
				}
				return request;
			case nDataGroupAdmin.sRecoverClient:
				for (String each : names(request))
				{
					nDataGroup group = myGroups.get(each);
					if (group != null)
					{
						listen(session, group.getID());
						groups.add(group);
					}
				}
				if (request.hasRegisterListener() || request.hasGroupRegistration())
				{
					myGlobalListeners.add(session);
				}
				request.setGroups(groups);
				request.setGroup(global(session));
				session.send(request);
				return request;
			case nDataGroupAdmin.sAddStream:
				return addStreams(request, parent);
			case nDataGroupAdmin.sDelStream:
				nDataStream removed = request.isSnoopStream() ? parent.delSnoopStream(name) : parent.delStream(name);
				if (removed == null)
				{
					return error(request, nExceptionFactory.nIllegalArgument, "Data stream " + name + " is not in " + parentName);
				}
				int action = request.isSnoopStream() ? nStreamStatusUpdate.sSnoopStreamDeleted : nStreamStatusUpdate.sStreamDeleted;
				notify(parent.getID(), new nStreamStatusUpdate(action, parent.getID(), name, removed.getSubject()), null);
				StandInSession member = myExtras.sessionOfStream(name);
				if (parent.isEnableMulticast() && member != null)
				{
					myExtras.multicast().removed(parent, member);
				}
				return request;
			case nDataGroupAdmin.sAddPublishers:
				myPublishers.computeIfAbsent(parent.getID(), k -> ConcurrentHashMap.newKeySet()).add(name);
				return request;
			case nDataGroupAdmin.sDelPublishers:
				Set<String> publishers = myPublishers.get(parent.getID());
				if (publishers == null || !publishers.remove(name))
				{
					return error(request, nExceptionFactory.nIllegalArgument, name + " is not a publisher of " + parentName);
				}
				return request;
			case nDataGroupAdmin.sAddListener:
				nDataGroup group = myGroups.get(name);
				if (group == null)
				{
					return error(request, nExceptionFactory.nDataGroupDeleted, "Data group " + name + " not found");
				}
				listen(session, group.getID());
				request.setGroup(group);
				return request;
			default:
				return error(request, nExceptionFactory.nUnexpected, "The realm stand-in does not serve data group command " + request.getCommand());
		}
	}

	private static String[] names(nDataGroupAdmin request)
	{
		return request.getStreams() == null ? new String[0] : request.getStreams();
	}

	private nEvent insert(nDataGroupAdmin request, nDataGroup parent, nDataGroup child)
	{
		if (child == null)
		{
			return error(request, nExceptionFactory.nDataGroupDeleted, "Data group " + request.getName() + " not found");
		}
		try
		{
			parent.addStream(child);
		}
		catch (Exception e)
		{
			return error(request, e instanceof nSecurityException ? nExceptionFactory.nSecurity : nExceptionFactory.nIllegalArgument, e.getMessage());
		}
		notify(parent.getID(), new nStreamStatusUpdate(nStreamStatusUpdate.sGroupInserted, parent.getID(), child.getName(), child.getSubject()), null);
		request.setGroup(parent);
		return request;
	}

	private nEvent addStreams(nDataGroupAdmin request, nDataGroup parent)
	{
		List<nDataStream> streams = new ArrayList<nDataStream>();
		for (String id : names(request))
		{
			nDataStream stream = stream(id);
			if (stream == null)
			{
				return error(request, nExceptionFactory.nIllegalArgument, "No session has the data stream " + id);
			}
			streams.add(stream);
		}
		int action = request.isSnoopStream() ? nStreamStatusUpdate.sSnoopStreamAdded : nStreamStatusUpdate.sStreamAdded;
		for (nDataStream stream : streams)
		{
			try
			{
				if (request.isSnoopStream())
				{
					parent.addSnoopStream(stream);
				}
				else
				{
					parent.addStream(stream);
				}
			}
			catch (Exception e)
			{
				return error(request, nExceptionFactory.nIllegalArgument, e.getMessage());
			}
			notify(parent.getID(), new nStreamStatusUpdate(action, parent.getID(), stream.getName(), stream.getSubject()), null);
		}
		return request;
	}

	private void delete(nDataGroup group)
	{
		myGroups.remove(group.getName());
		myPublishers.remove(group.getID());
		for (nDataGroup other : myGroups.values())
		{
			if (other.get(group.getName()) != null)
			{
				other.delStream(group.getName());
			}
		}
		nStreamStatusUpdate deleted = new nStreamStatusUpdate(nStreamStatusUpdate.sGroupDeleted, group, group.getSubject());
		notify(group.getID(), deleted, null);
		Set<StandInSession> listeners = myListeners.remove(group.getID());
		notify(-1, deleted, listeners);
		if (group.isEnableMulticast())
		{
			myExtras.multicast().deleted(group);
		}
		group.close();
	}

	/**
	 * Sends an update to the listeners of a group (-1: to the realm-wide listeners).
	 *
	 * @param skip sessions not to send it to (already told), or null
	 */
	private void notify(long groupId, nStreamStatusUpdate update, Object skip)
	{
		Collection<StandInSession> to = groupId == -1 ? myGlobalListeners : myListeners.get(groupId);
		if (to == null)
		{
			return;
		}
		for (StandInSession session : new ArrayList<StandInSession>(to))
		{
			if (skip != session && !(skip instanceof Set && ((Set<?>) skip).contains(session)))
			{
				session.send(update);
			}
		}
	}

	/** @return the sessions of the streams an event for a group goes to */
	private Set<StandInSession> members(nDataGroup group)
	{
		Set<StandInSession> to = new LinkedHashSet<StandInSession>();
		for (nDataStream stream : group.getAllStreams())
		{
			nDataStream s = stream instanceof nMappedStream ? ((nMappedStream) stream).getStream() : stream;
			StandInSession member = s instanceof nDataGroup ? null : myExtras.sessionOfStream(s.getName());
			if (member != null)
			{
				to.add(member);
			}
		}
		return to;
	}

	private void publish(StandInSession session, nDataStreamPublish request)
	{
		nPublished[] events = request.getEvents() != null && request.getEvents().length > 0 ? request.getEvents() : new nPublished[] {request.getEvent()};
		int destinations = request.isStreams() ? request.getStreams().length : request.getGroups().length;
		boolean toAll = request.publishToAllGroups() || destinations == 1 || events.length == 1;
		for (int d = 0; d < destinations; d++)
		{
			for (int e = 0; e < events.length; e++)
			{
				if (toAll || d == e)
				{
					if (request.isStreams())
					{
						toStream(request.getStreams()[d], events[e]);
					}
					else
					{
						toGroup(session, request, request.getGroups()[d], events[e]);
					}
				}
			}
		}
		if (request.isSynchronous())
		{
			session.send(request);
		}
	}

	private void toStream(String id, nPublished event)
	{
		StandInSession member = myExtras.sessionOfStream(id);
		if (member != null)
		{
			synchronized (event)
			{
				event.setChannelAttributesId(sStreamChannelId);
				member.send(event);
			}
		}
	}

	private void toGroup(StandInSession publisher, nDataStreamPublish request, long groupId, nPublished event)
	{
		nDataGroup group = null;
		Set<StandInSession> to;
		synchronized (this)
		{
			for (nDataGroup g : myGroups.values())
			{
				if (g.getID() == groupId)
				{
					group = g;
				}
			}
			if (group == null)
			{
				return;
			}
			to = members(group);
		}
		Set<String> publishers = myPublishers.get(groupId);
		if (publishers != null && !publishers.isEmpty() && !publishers.contains(myExtras.subjectOf(publisher)))
		{
			publisher.send(new nExceptionEvent(request.isSynchronous() ? request.getRequestId() : -1,
					myExtras.subjectOf(publisher) + " may not publish to data group " + group.getName(), nExceptionFactory.nSecurity));
			return;
		}
		synchronized (group)
		{
			long eid = myEIDs.computeIfAbsent(groupId, k -> new AtomicLong()).getAndIncrement();
			event.setChannelAttributesId(groupId);
			event.setEID(eid);
			if (group.isEnableMulticast())
			{
				myExtras.multicast().publish(group, event, to);
			}
			for (StandInSession member : to)
			{
				map(member, group);
				member.send(event);
			}
		}
	}

	/** Tells a session the name of a group's id before it gets the first event of that group. */
	void map(StandInSession member, nDataGroup group)
	{
		if (myMapped.computeIfAbsent(member, k -> ConcurrentHashMap.newKeySet()).add(group.getID()))
		{
			member.send(new nStreamStatusUpdate(new long[] {group.getID()}, new String[] {group.getName()}));
		}
	}
}
