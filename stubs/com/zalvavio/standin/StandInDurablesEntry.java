// Stands in for the realm server (not in this repository): one durable (named subscription) of a channel on the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nBaseNamedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A durable of a channel: it holds the channel's events it has not had acknowledged, in event id
 * order, and hands them to the sessions bound to it. It lives in the realm, so it outlives its
 * consumers: a new binding gets what is still held, i.e. resumes after the last acknowledged event.
 * Exclusive and priority durables give every event to one consumer (the first bound); shared,
 * shared-queued and serial durables share the events among their consumers, each taking up to its
 * window of unacknowledged events, but a serial durable hands its next events to the consumer that
 * holds unacknowledged ones. A consumer is given only the events its own selector matches.
 */
class StandInDurablesEntry
{
	final String myName;
	final long myId;
	final StandInChannel myChannel;
	final nManageNamedSub myKind;
	private final Hook myHook;
	private final TreeMap<Long, nPublished> myEvents = new TreeMap<Long, nPublished>();
	private final Map<Long, Consumer> myInFlight = new HashMap<Long, Consumer>();
	private final List<Consumer> myConsumers = new ArrayList<Consumer>();
	private String mySelector;
	private fFilter myFilter;
	private long myLastAck;
	private int myNextConsumer;

	/** One session bound to the durable. */
	static final class Consumer
	{
		final StandInSession mySession;
		final StandInDurablesEntry myDurable;
		final int myWindow;
		final fFilter myFilter;
		boolean isFlowOff;
		int myOutstanding;

		Consumer(StandInSession session, StandInDurablesEntry durable, int window, fFilter filter)
		{
			mySession = session;
			myDurable = durable;
			myWindow = window;
			myFilter = filter;
		}
	}

	/** Takes the channel's events into the durable (it has no session of its own). */
	private final class Hook extends StandInChannel.Subscriber
	{
		Hook(StandInChannel channel)
		{
			channel.super(null, null, false);
		}

		@Override
		boolean push(nPublished event)
		{
			add(event);
			return true;
		}

		@Override
		public void setFlow(boolean on)
		{
		}
	}

	/**
	 * @param id the realm-wide id of the durable
	 * @param channel the channel the durable is on
	 * @param kind the add request, giving name, kind flags and selector
	 * @param filter the parsed selector, null for none
	 */
	StandInDurablesEntry(long id, StandInChannel channel, nManageNamedSub kind, fFilter filter)
	{
		myId = id;
		myName = kind.getName();
		myChannel = channel;
		myKind = kind;
		mySelector = kind.getSelector() == null ? "" : kind.getSelector();
		myFilter = filter;
		myHook = new Hook(channel);
	}

	/**
	 * Starts taking the channel's events: from the start event id of the add request, or only new
	 * ones when it is negative.
	 */
	void start()
	{
		long start = myKind.getEID();
		synchronized (myChannel)
		{
			myLastAck = start >= 0 ? start - 1 : myChannel.getLastEID();
			myChannel.subscribe(myHook, start);
		}
	}

	/** Stops taking the channel's events, when the durable is deleted. */
	void stop()
	{
		myChannel.unsubscribe(myHook);
	}

	/** @return true if the events are shared among several consumers */
	boolean isShared()
	{
		return myKind.isShared() || myKind.isQueued() || myKind.isSerial();
	}

	/** @return true if this durable has the same kind as the one an add request asks for */
	boolean sameKind(nManageNamedSub other)
	{
		return myKind.isShared() == other.isShared() && myKind.isQueued() == other.isQueued() && myKind.isSerial() == other.isSerial()
				&& myKind.isPriorityEnabled() == other.isPriorityEnabled();
	}

	/** @return the durable as the client reads it */
	synchronized nBaseNamedObject describe()
	{
		return new nBaseNamedObject(myName, myLastAck, myId, myEvents.size(), myKind.isPersistant(), myKind.isClusterWide(), myKind.isPriorityEnabled(),
				myKind.isShared(), myKind.isQueued(), -1, mySelector, myKind.isSerial());
	}

	synchronized void add(nPublished event)
	{
		if (StandInChannel.matches(myFilter, event) && event.getEID() > myLastAck)
		{
			myEvents.put(event.getEID(), event);
			dispatch();
		}
	}

	/**
	 * Binds a session and sends it the held events, after the reply to its subscribe request.
	 *
	 * @return false if an exclusive durable is bound already
	 */
	synchronized boolean bind(Consumer consumer, nUserSubscribe reply)
	{
		if (!myConsumers.isEmpty() && !isShared() && !myKind.isPriorityEnabled())
		{
			return false;
		}
		myConsumers.add(consumer);
		consumer.mySession.send(reply);
		if (myKind.isPriorityEnabled() && myConsumers.size() == 1)
		{
			tellPriority(consumer);
		}
		dispatch();
		return true;
	}

	private void tellPriority(Consumer consumer)
	{
		nUserSubscribe notice = new nUserSubscribe(myChannel.getAttributes(), -1, "", myId, consumer.mySession.getSessionId(), false);
		notice.setMaintainPriority(true);
		notice.setRequestId(-1);
		consumer.mySession.send(notice);
	}

	/** Unbinds a session; what it had not acknowledged goes to the other consumers or waits. */
	synchronized void unbind(Consumer consumer)
	{
		boolean wasFirst = !myConsumers.isEmpty() && myConsumers.get(0) == consumer;
		myConsumers.remove(consumer);
		myInFlight.values().removeIf(c -> c == consumer);
		if (wasFirst && myKind.isPriorityEnabled() && !myConsumers.isEmpty())
		{
			tellPriority(myConsumers.get(0));
		}
		dispatch();
	}

	/** @return the bound consumers, for unbinding them all */
	synchronized List<Consumer> getConsumers()
	{
		return new ArrayList<Consumer>(myConsumers);
	}

	synchronized void setFlow(Consumer consumer, boolean on)
	{
		consumer.isFlowOff = !on;
		dispatch();
	}

	/**
	 * Acknowledges or rolls back events. An acknowledged event leaves the durable; a rolled back one
	 * is handed out again.
	 *
	 * @param eids the event ids
	 * @param individual true for just these ids, false for a range: up to the highest id for an
	 *        acknowledgement, from the lowest id on for a rollback
	 * @param commit true to acknowledge, false to roll back
	 */
	synchronized void ack(long[] eids, boolean individual, boolean commit)
	{
		if (eids.length == 0)
		{
			return;
		}
		long low = Long.MAX_VALUE;
		long high = Long.MIN_VALUE;
		for (long eid : eids)
		{
			low = Math.min(low, eid);
			high = Math.max(high, eid);
			if (individual)
			{
				settle(eid, commit);
			}
		}
		if (!individual)
		{
			List<Long> range = new ArrayList<Long>(commit ? myEvents.headMap(high, true).keySet() : myEvents.tailMap(low, true).keySet());
			for (long eid : range)
			{
				settle(eid, commit);
			}
		}
		if (commit)
		{
			myLastAck = Math.max(myLastAck, high);
		}
		dispatch();
	}

	private void settle(long eid, boolean commit)
	{
		Consumer consumer = myInFlight.remove(eid);
		if (consumer != null)
		{
			consumer.myOutstanding--;
		}
		if (commit)
		{
			myEvents.remove(eid);
		}
	}

	/**
	 * Removes held events in an id range that match a filter.
	 *
	 * @return the number removed
	 */
	synchronized int remove(long from, long to, fFilter filter)
	{
		int count = 0;
		for (Iterator<nPublished> it = myEvents.subMap(from, true, to, true).values().iterator(); it.hasNext();)
		{
			nPublished event = it.next();
			if (StandInChannel.matches(filter, event))
			{
				it.remove();
				settle(event.getEID(), false);
				count++;
			}
		}
		return count;
	}

	/**
	 * Changes the selector: held events that no longer match leave the durable, later events are
	 * taken only if they match.
	 */
	synchronized void setSelector(String selector, fFilter filter)
	{
		mySelector = selector;
		myFilter = filter;
		for (nPublished event : new ArrayList<nPublished>(myEvents.values()))
		{
			if (!StandInChannel.matches(filter, event))
			{
				myEvents.remove(event.getEID());
				settle(event.getEID(), false);
			}
		}
		dispatch();
	}

	/**
	 * @param after the last event id the viewer has
	 * @param max the most events to return
	 * @return the held events after that id
	 */
	synchronized ArrayList<nPublished> view(long after, int max)
	{
		ArrayList<nPublished> events = new ArrayList<nPublished>();
		for (nPublished event : myEvents.tailMap(after, false).values())
		{
			if (events.size() == max)
			{
				break;
			}
			events.add(event);
		}
		return events;
	}

	/**
	 * Gives an iterator (a reader that pulls) a held event. A shared durable's event goes to one
	 * reader or consumer at a time, so it is taken by the reader; with auto-acknowledgement it
	 * leaves the durable at once.
	 *
	 * @param reader the iterator, never bound as a consumer
	 * @param command 0 first from the id, 1 last, 2 next after the id, 3 previous before the id
	 * @param eid the event id the command is relative to
	 * @param autoAck true to acknowledge the event as it is given
	 * @param timeout for the next command, the longest wait in milliseconds for an event
	 * @return the event, null if there is none
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	synchronized nPublished take(Consumer reader, int command, long eid, boolean autoAck, long timeout) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeout;
		nPublished found = find(reader, command, eid);
		for (long left = timeout; found == null && command == 2 && left > 0 && !StandInExtrasWaits.cancelled(); left = deadline - System.currentTimeMillis())
		{
			wait(left);
			found = find(reader, command, eid);
		}
		if (found != null && autoAck)
		{
			ack(new long[] {found.getEID()}, isShared(), true);
		}
		else if (found != null && isShared())
		{
			myInFlight.put(found.getEID(), reader);
		}
		return found;
	}

	private nPublished find(Consumer reader, int command, long eid)
	{
		List<nPublished> free = new ArrayList<nPublished>();
		Consumer holder = holder();
		for (nPublished event : myEvents.values())
		{
			Consumer owner = myInFlight.get(event.getEID());
			if ((!isShared() || owner == reader || owner == null && (holder == null || holder == reader)) && StandInChannel.matches(reader.myFilter, event))
			{
				free.add(event);
			}
		}
		nPublished found = null;
		for (nPublished event : free)
		{
			long id = event.getEID();
			if (command == 1 || (command == 3 && id < eid))
			{
				found = event;
			}
			else if ((command == 0 && id >= eid) || (command == 2 && id > eid))
			{
				return event;
			}
		}
		return found;
	}

	/** Hands each held event that no consumer has to a consumer that can take it. */
	private void dispatch()
	{
		notifyAll();
		for (nPublished event : myEvents.values())
		{
			if (myInFlight.containsKey(event.getEID()))
			{
				continue;
			}
			Consumer consumer = pick(event);
			if (consumer == null)
			{
				continue;
			}
			myInFlight.put(event.getEID(), consumer);
			consumer.myOutstanding++;
			consumer.mySession.send(event);
		}
	}

	private Consumer pick(nPublished event)
	{
		if (!isShared())
		{
			return myConsumers.isEmpty() || myConsumers.get(0).isFlowOff || !StandInChannel.matches(myConsumers.get(0).myFilter, event) ? null : myConsumers.get(0);
		}
		Consumer holder = holder();
		for (int i = 0; i < myConsumers.size(); i++)
		{
			Consumer c = myConsumers.get((myNextConsumer + i) % myConsumers.size());
			if (!c.isFlowOff && (c.myWindow <= 0 || c.myOutstanding < c.myWindow) && (holder == null || holder == c) && StandInChannel.matches(c.myFilter, event))
			{
				myNextConsumer = (myNextConsumer + i + 1) % myConsumers.size();
				return c;
			}
		}
		return null;
	}

	/**
	 * @return for a serial durable, the consumer or reader that holds its unacknowledged events (its
	 *         next events go to that one alone); null if none does or the durable is not serial
	 */
	private Consumer holder()
	{
		return !myKind.isSerial() || myInFlight.isEmpty() ? null : myInFlight.values().iterator().next();
	}
}
