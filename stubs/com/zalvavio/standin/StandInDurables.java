// Stands in for the realm server (not in this repository): named objects and durables (named subscriptions) of the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nFlowControl;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurableViewerEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves the durables of a realm: managing them (nManageNamedSub add, delete, get, unbind,
 * add-or-fail, selector rebuild), binding sessions to them (nUserSubscribe carrying a durable id),
 * acknowledgements and rollbacks (nAckEvent), and the durable viewer and purges
 * (nIndexedDurableViewerEvent, nIndexedDurablePurgeEvent). Durables belong to the realm and outlive
 * the sessions bound to them.
 */
class StandInDurables implements StandInExtension
{
	/** The most events one viewer request returns. */
	private static final int sViewBatch = 100;

	private final RealmStandIn myRealm;
	private final Map<Long, StandInDurablesEntry> myDurables = new ConcurrentHashMap<Long, StandInDurablesEntry>();
	private final Map<StandInSession, Map<Long, StandInDurablesEntry.Consumer>> myConsumers = new ConcurrentHashMap<StandInSession, Map<Long, StandInDurablesEntry.Consumer>>();
	private final Map<StandInSession, Map<Long, StandInDurablesEntry.Consumer>> myReaders = new ConcurrentHashMap<StandInSession, Map<Long, StandInDurablesEntry.Consumer>>();
	private final AtomicLong myIds = new AtomicLong();

	StandInDurables(RealmStandIn realm)
	{
		myRealm = realm;
	}

	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		switch (event.getId())
		{
			case nEventFactory.MGR_NAMEDSUB:
				session.send(manage((nManageNamedSub) event));
				return true;
			case nEventFactory.ACK_NAMEDSUB:
				ack(session, (nAckEvent) event);
				return true;
			case nEventFactory.SHARED_DURABLE_ITERATE:
				session.send(view((nIndexedDurableViewerEvent) event));
				return true;
			case nEventFactory.INDEXED_DURABLE_PURGE:
				session.send(purge((nIndexedDurablePurgeEvent) event));
				return true;
			case nEventFactory.USER_SUBSCRIBE:
				if (((nUserSubscribe) event).getNameId() < 0)
				{
					return false;
				}
				nEvent failure = subscribe(session, (nUserSubscribe) event);
				if (failure != null)
				{
					session.send(failure);
				}
				return true;
			case nEventFactory.USER_UNSUBSCRIBE:
				StandInDurablesEntry.Consumer gone = consumers(session).remove(((nRemoveSub) event).getChannelAttributesId());
				if (gone == null)
				{
					return false;
				}
				gone.myDurable.unbind(gone);
				session.send(event);
				return true;
			case nEventFactory.CHANNEL_ITERATE:
				return iterate(session, (nChannelIterate) event);
			case nEventFactory.USER_FLOW_CONTROL:
				StandInDurablesEntry.Consumer consumer = consumers(session).get(((nFlowControl) event).getChannelId());
				if (consumer == null)
				{
					return false;
				}
				consumer.myDurable.setFlow(consumer, ((nFlowControl) event).getState() == nFlowControl.FLOW_ON);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void closed(StandInSession session)
	{
		for (Map<StandInSession, Map<Long, StandInDurablesEntry.Consumer>> all : List.of(myConsumers, myReaders))
		{
			Map<Long, StandInDurablesEntry.Consumer> bound = all.remove(session);
			if (bound != null)
			{
				for (StandInDurablesEntry.Consumer c : bound.values())
				{
					c.myDurable.unbind(c);
				}
			}
		}
	}

	private Map<Long, StandInDurablesEntry.Consumer> consumers(StandInSession session)
	{
		return myConsumers.computeIfAbsent(session, s -> new ConcurrentHashMap<Long, StandInDurablesEntry.Consumer>());
	}

	private static nExceptionEvent error(int requestId, int exceptionId, String message)
	{
		return new nExceptionEvent(requestId, message, exceptionId);
	}

	/**
	 * @return the durable of that id on that channel, null if there is none (or its channel was
	 *         deleted meanwhile, which drops it)
	 */
	private StandInDurablesEntry get(long id, long channelId)
	{
		StandInDurablesEntry durable = myDurables.get(id);
		if (durable != null && myRealm.getChannel(durable.myChannel.getId()) != durable.myChannel)
		{
			myDurables.remove(id);
			return null;
		}
		return durable == null || durable.myChannel.getId() != channelId ? null : durable;
	}

	/** @return the live durables of a channel, in creation order */
	private List<StandInDurablesEntry> list(StandInChannel channel)
	{
		List<StandInDurablesEntry> found = new ArrayList<StandInDurablesEntry>();
		for (long id : new ArrayList<Long>(myDurables.keySet()))
		{
			StandInDurablesEntry durable = get(id, channel.getId());
			if (durable != null)
			{
				found.add(durable);
			}
		}
		found.sort((a, b) -> Long.compare(a.myId, b.myId));
		return found;
	}

	private StandInDurablesEntry find(StandInChannel channel, String name)
	{
		for (StandInDurablesEntry durable : list(channel))
		{
			if (durable.myName.equals(name))
			{
				return durable;
			}
		}
		return null;
	}

	private static fFilter parse(String selector) throws Exception
	{
		return StandInChannel.parse(selector);
	}

	private nEvent manage(nManageNamedSub request)
	{
		int rid = request.getRequestId();
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributesId());
		if (channel == null)
		{
			return error(rid, nExceptionFactory.nChannelNotFound, "Channel id " + request.getChannelAttributesId() + " not found");
		}
		byte command = request.getCommand();
		if (command == nManageNamedSub.sAdd || command == nManageNamedSub.sAddOrFail)
		{
			return add(request, channel);
		}
		if (command == nManageNamedSub.sGet)
		{
			List<StandInDurablesEntry> found = list(channel);
			if (!request.getName().isEmpty())
			{
				StandInDurablesEntry durable = find(channel, request.getName());
				if (durable == null)
				{
					return error(rid, nExceptionFactory.nNameDoesNotExist, "Durable " + request.getName() + " does not exist on " + channel.getAttributes().getName());
				}
				found = List.of(durable);
			}
			nBaseNamedObject[] objects = new nBaseNamedObject[found.size()];
			for (int i = 0; i < objects.length; i++)
			{
				objects[i] = found.get(i).describe();
			}
			request.setList(objects);
			return request;
		}
		StandInDurablesEntry durable = get(request.getNameId(), channel.getId());
		if (durable == null)
		{
			return error(rid, nExceptionFactory.nNameDoesNotExist, "Durable id " + request.getNameId() + " does not exist on " + channel.getAttributes().getName());
		}
		switch (command)
		{
			case nManageNamedSub.sDel:
			case nManageNamedSub.sDelNoCallback:
				myDurables.remove(durable.myId);
				durable.stop();
				release(durable, command == nManageNamedSub.sDel ? nManageNamedSub.sDel : -1);
				StandInAdmin.of(myRealm).durable(channel, durable.describe(), false);
				return request;
			case nManageNamedSub.sUnbind:
				release(durable, nManageNamedSub.sUnbind);
				return request;
			case nManageNamedSub.sRebuild:
				String selector = request.getSelector() == null ? "" : request.getSelector().trim();
				try
				{
					durable.setSelector(selector, parse(selector));
				}
				catch (Throwable e)
				{
					return error(rid, nExceptionFactory.nIllegalArgument, "Invalid selector " + selector + ": " + e.getMessage());
				}
				return request;
			default:
				return error(rid, nExceptionFactory.nIllegalArgument, "Unknown durable command " + command);
		}
	}

	private synchronized nEvent add(nManageNamedSub request, StandInChannel channel)
	{
		int rid = request.getRequestId();
		if (request.getName().isEmpty())
		{
			return error(rid, nExceptionFactory.nIllegalArgument, "A durable needs a name");
		}
		if (channel.isQueue())
		{
			return error(rid, nExceptionFactory.nIllegalChanMode, "Durables are not supported on queue " + channel.getAttributes().getName());
		}
		StandInDurablesEntry durable = find(channel, request.getName());
		if (durable != null && (request.getCommand() == nManageNamedSub.sAddOrFail || !durable.sameKind(request)))
		{
			return error(rid, nExceptionFactory.nNamedBound, "Durable " + request.getName() + " already exists on " + channel.getAttributes().getName());
		}
		if (durable == null)
		{
			fFilter filter;
			try
			{
				filter = parse(request.getSelector());
			}
			catch (Throwable e)
			{
				return error(rid, nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector() + ": " + e.getMessage());
			}
			durable = new StandInDurablesEntry(myIds.incrementAndGet(), channel, new nManageNamedSub(request), filter);
			myDurables.put(durable.myId, durable);
			durable.start();
			StandInAdmin.of(myRealm).durable(channel, durable.describe(), true);
		}
		request.setList(new nBaseNamedObject[] {durable.describe()});
		return request;
	}

	/**
	 * Unbinds every session from a durable, telling each with a notice of the given command (none
	 * if negative).
	 */
	private void release(StandInDurablesEntry durable, int command)
	{
		for (StandInDurablesEntry.Consumer c : durable.getConsumers())
		{
			Map<Long, StandInDurablesEntry.Consumer> bound = myConsumers.get(c.mySession);
			if (bound != null)
			{
				bound.remove(durable.myChannel.getId(), c);
			}
			durable.unbind(c);
			if (command >= 0)
			{
				nManageNamedSub notice = new nManageNamedSub(durable.myChannel.getAttributes(), (byte) command, durable.myName);
				notice.setNameId(durable.myId);
				notice.setRequestId(-1);
				c.mySession.send(notice);
			}
		}
	}

	private nEvent subscribe(StandInSession session, nUserSubscribe request)
	{
		int rid = request.getRequestId();
		StandInChannel channel = myRealm.getChannel(request.getChannelAttributesId());
		if (channel == null)
		{
			return error(rid, nExceptionFactory.nChannelNotFound, "Channel id " + request.getChannelAttributesId() + " not found");
		}
		StandInDurablesEntry durable = get(request.getNameId(), channel.getId());
		if (durable == null)
		{
			return error(rid, nExceptionFactory.nNameDoesNotExist, "Durable id " + request.getNameId() + " does not exist on " + channel.getAttributes().getName());
		}
		fFilter filter;
		try
		{
			filter = parse(request.getSelector());
		}
		catch (Throwable e)
		{
			return error(rid, nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector() + ": " + e.getMessage());
		}
		Map<Long, StandInDurablesEntry.Consumer> bound = consumers(session);
		StandInDurablesEntry.Consumer consumer = new StandInDurablesEntry.Consumer(session, durable, durable.isShared() ? (int) request.getEID() : 0, filter);
		if (bound.putIfAbsent(channel.getId(), consumer) != null)
		{
			return error(rid, nExceptionFactory.nUserAlreadySubscribed, "Already subscribed to " + channel.getAttributes().getName());
		}
		if (!durable.bind(consumer, request))
		{
			bound.remove(channel.getId());
			return error(rid, nExceptionFactory.nNamedBound, "Durable " + durable.myName + " is bound to another session");
		}
		return null;
	}

	private void ack(StandInSession session, nAckEvent request)
	{
		StandInDurablesEntry durable = get(request.getNameId(), request.getChannelAttributesId());
		if (durable == null)
		{
			if (request.isSynchronous())
			{
				session.send(error(request.getRequestId(), nExceptionFactory.nNameDoesNotExist, "Durable id " + request.getNameId() + " does not exist"));
			}
			return;
		}
		long[] eids = request.getEIDs() != null ? request.getEIDs() : new long[] {request.getEID()};
		durable.ack(eids, request.isAckIndividual(), request.isCommit());
		if (request.isSynchronous())
		{
			session.send(request);
		}
	}

	/**
	 * Serves an iterator on a durable: it reads the durable's held events (from the last
	 * acknowledged one on) that its selector matches, and its rollbacks hand events back.
	 *
	 * @return false if the iterator is not on a durable of this realm
	 */
	private boolean iterate(final StandInSession session, final nChannelIterate request)
	{
		final StandInDurablesEntry durable = request.getNameId() < 0 ? null : get(request.getNameId(), request.getChannelAttributesId());
		if (durable == null)
		{
			return false;
		}
		Map<Long, StandInDurablesEntry.Consumer> readers = myReaders.computeIfAbsent(session, s -> new ConcurrentHashMap<Long, StandInDurablesEntry.Consumer>());
		if (!readers.containsKey(request.getSessionId()))
		{
			try
			{
				readers.put(request.getSessionId(), new StandInDurablesEntry.Consumer(session, durable, 0, parse(request.getSelector())));
			}
			catch (Throwable e)
			{
				session.send(error(request.getRequestId(), nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector() + ": " + e.getMessage()));
				return true;
			}
		}
		final StandInDurablesEntry.Consumer reader = readers.get(request.getSessionId());
		final int command = request.getCommand();
		if (command == nChannelIterate.sClose)
		{
			readers.remove(request.getSessionId());
			durable.unbind(reader);
		}
		else if (command == nChannelIterate.sRollback && request.getAckEvents() != null)
		{
			durable.ack(request.getAckEvents(), true, false);
		}
		if (command > nChannelIterate.sPrev)
		{
			session.send(request);
			return true;
		}
		Runnable answer = () -> {
			try
			{
				request.setEvent(durable.take(reader, command, request.getEID(), request.isAutoAck(), request.getTimeout()));
			}
			catch (InterruptedException e)
			{
				request.setEvent(null);
			}
			if (request.getEvent() != null)
			{
				request.setEID(request.getEvent().getEID());
			}
			session.send(request);
		};
		if (command == nChannelIterate.sNext && request.getTimeout() > 0)
		{
			myRealm.execute(StandInExtrasWaits.waiting(session, durable, answer));
		}
		else
		{
			answer.run();
		}
		return true;
	}

	private nEvent view(nIndexedDurableViewerEvent request)
	{
		StandInDurablesEntry durable = get(request.getDurableId(), request.getTopicId());
		if (durable == null)
		{
			return error(request.getRequestId(), nExceptionFactory.nNameDoesNotExist, "Durable id " + request.getDurableId() + " does not exist");
		}
		request.setEvents(durable.view(request.getCurrentEID(), sViewBatch));
		return request;
	}

	private nEvent purge(nIndexedDurablePurgeEvent request)
	{
		int rid = request.getRequestId();
		StandInDurablesEntry durable = get(request.getDurableId(), request.getTopicId());
		if (durable == null)
		{
			return error(rid, nExceptionFactory.nNameDoesNotExist, "Durable id " + request.getDurableId() + " does not exist");
		}
		switch (request.getCommand())
		{
			case nIndexedDurablePurgeEvent.sRemove:
				durable.remove(request.getCurrentEID(), request.getCurrentEID(), null);
				return request;
			case nIndexedDurablePurgeEvent.sRemoveRange:
				durable.remove(request.getCurrentEID(), request.getEndEID(), null);
				return request;
			case nIndexedDurablePurgeEvent.sRemoveAll:
				durable.remove(Long.MIN_VALUE, Long.MAX_VALUE, null);
				return request;
			case nIndexedDurablePurgeEvent.sRemoveFilter:
				try
				{
					durable.remove(request.getCurrentEID(), request.getEndEID(), parse(request.getSelector()));
				}
				catch (Throwable e)
				{
					return error(rid, nExceptionFactory.nSelectorParser, "Invalid selector " + request.getSelector() + ": " + e.getMessage());
				}
				return request;
			default:
				return error(rid, nExceptionFactory.nIllegalArgument, "Unknown durable purge command " + request.getCommand());
		}
	}
}
