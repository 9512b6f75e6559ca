// Stands in for the realm server (not in this repository): the state of one channel or queue on the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A channel (mode 100) or queue (mode 101) held in memory by the realm stand-in: its attributes,
 * its events with the event ids it assigned, and the sessions subscribed to it.
 */
public class StandInChannel
{
	/** Channel mode of a queue. */
	public static final int sQueueMode = 101;

	private final nChannelAttributes myAttributes;
	private final List<nPublished> myEvents = new ArrayList<nPublished>();
	private final List<Subscriber> mySubscribers = new ArrayList<Subscriber>();
	private long myNextEID;
	private final Map<nPublished, Long> myExpiry = new IdentityHashMap<nPublished, Long>();
	private int myNextQueueReader;
	private final AtomicLong myConsumed = new AtomicLong();

	/**
	 * @param attributes the attributes the channel was created with, unique id already assigned
	 * @param startEID the last event id before the first one this channel assigns, -1 to start at 0
	 */
	public StandInChannel(nChannelAttributes attributes, long startEID)
	{
		myAttributes = attributes;
		myNextEID = Math.max(startEID + 1, 0);
	}

	/** @return the attributes of this channel */
	public nChannelAttributes getAttributes()
	{
		return myAttributes;
	}

	/** @return the realm-wide unique id of this channel */
	public long getId()
	{
		return myAttributes.getUniqueId();
	}

	/** @return true if this store is a queue */
	public boolean isQueue()
	{
		return myAttributes.getChannelMode() == sQueueMode;
	}

	/** @return the last event id assigned, -1 if none */
	public synchronized long getLastEID()
	{
		return myNextEID - 1;
	}

	/** @return the id of the last event still held, -1 if none */
	public synchronized long getLastStoredEID()
	{
		expire();
		return myEvents.isEmpty() ? -1 : myEvents.get(myEvents.size() - 1).getEID();
	}

	/** @return the number of events held */
	public synchronized int getEventCount()
	{
		expire();
		return myEvents.size();
	}

	/** @return a copy of the held events, oldest first (queues: used by pop, peek and details) */
	public synchronized List<nPublished> held()
	{
		expire();
		return new ArrayList<nPublished>(myEvents);
	}

	/**
	 * @param event a held event
	 * @return true if it was held and is now taken off this store
	 */
	public synchronized boolean remove(nPublished event)
	{
		boolean taken = myEvents.remove(event);
		if (taken)
		{
			myConsumed.incrementAndGet();
		}
		return taken;
	}

	/** @return the events this store has handed to its subscribers and readers */
	long getConsumed()
	{
		return myConsumed.get();
	}

	/**
	 * Holds an event taken off this queue again, in event id order (a rolled back queue event).
	 *
	 * @param event the event given back
	 */
	public synchronized void restore(nPublished event)
	{
		int i = 0;
		while (i < myEvents.size() && myEvents.get(i).getEID() < event.getEID())
		{
			i++;
		}
		myEvents.add(i, event);
		notifyAll();
	}

	/** Offers the held events of this queue to its readers again, each taken event leaving the queue. */
	public synchronized void offerHeld()
	{
		for (nPublished event : held())
		{
			if (deliverToQueueReader(event))
			{
				myEvents.remove(event);
			}
		}
	}

	/** Drops the held events whose time to live (their own, else the channel's) has passed. */
	private void expire()
	{
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<nPublished, Long>> it = myExpiry.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<nPublished, Long> e = it.next();
			if (e.getValue() <= now)
			{
				myEvents.remove(e.getKey());
				it.remove();
			}
		}
	}

	/**
	 * Parses a selector.
	 *
	 * @param selector the selector, null or empty for none
	 * @return the filter, null for none
	 * @throws Exception if the selector does not parse
	 */
	public static fFilter parse(String selector) throws Exception
	{
		if (selector == null || selector.trim().isEmpty())
		{
			return null;
		}
		return new MessageFilter(selector).createFilter();
	}

	static boolean matches(fFilter filter, nPublished event)
	{
		return filter == null || filter.isMatch(event);
	}

	/**
	 * Stores a published event under the next event id and pushes it to the matching subscribers
	 * (one of them for a queue, which then does not keep it).
	 *
	 * @param event the event read from a publish request
	 * @return the event id assigned
	 */
	public synchronized long publish(nPublished event)
	{
		event.setId(10);
		event.setChannelAttributesId(getId());
		long eid = myNextEID++;
		event.setEID(eid);
		if (isQueue() && deliverToQueueReader(event))
		{
			notifyAll();
			return eid;
		}
		myEvents.add(event);
		StandInStore.kept(this, event);
		long ttl = event.getTTL() > 0 ? event.getTTL() : myAttributes.getTTL();
		if (ttl > 0)
		{
			myExpiry.put(event, System.currentTimeMillis() + ttl);
		}
		int max = myAttributes.getMaxEvents();
		while (max > 0 && myEvents.size() > max)
		{
			myEvents.remove(0);
		}
		if (!isQueue())
		{
			for (Subscriber sub : new ArrayList<Subscriber>(mySubscribers))
			{
				sub.push(event);
			}
		}
		notifyAll();
		return eid;
	}

	private boolean deliverToQueueReader(nPublished event)
	{
		for (int i = 0; i < mySubscribers.size(); i++)
		{
			Subscriber sub = mySubscribers.get((myNextQueueReader + i) % mySubscribers.size());
			if (!sub.isFlowOff && matches(sub.myFilter, event) && sub.push(event))
			{
				myNextQueueReader = (myNextQueueReader + i + 1) % mySubscribers.size();
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a subscriber and sends it the held events from its start event id on (for a queue: all
	 * held events it matches, which leave the queue).
	 *
	 * @param sub the subscriber
	 * @param startEID the first event id wanted, -1 for new events only
	 */
	public synchronized void subscribe(Subscriber sub, long startEID)
	{
		expire();
		mySubscribers.add(sub);
		if (isQueue())
		{
			for (Iterator<nPublished> it = myEvents.iterator(); it.hasNext();)
			{
				nPublished event = it.next();
				if (matches(sub.myFilter, event) && sub.push(event))
				{
					it.remove();
				}
			}
		}
		else if (startEID >= 0)
		{
			sub.catchUp(startEID - 1);
		}
	}

	/**
	 * @param sub the subscriber to remove
	 */
	public synchronized void unsubscribe(Subscriber sub)
	{
		mySubscribers.remove(sub);
	}

	/** Drops every subscriber, when the channel is deleted. */
	public synchronized void clear()
	{
		for (Subscriber sub : mySubscribers)
		{
			// A durable's hook has no session of its own.
			if (sub.mySession != null)
			{
				sub.mySession.dropped(sub);
			}
		}
		mySubscribers.clear();
		myEvents.clear();
		notifyAll();
	}

	/**
	 * Removes the held events in an event id range that match a selector and tells the subscribers
	 * that asked for purges.
	 *
	 * @param request the purge request
	 * @param filter the parsed selector, null for all
	 * @return the number of events removed
	 */
	public synchronized int purge(nPurge request, fFilter filter)
	{
		expire();
		long end = request.getEndEID() < 0 ? Long.MAX_VALUE : request.getEndEID();
		int count = 0;
		for (Iterator<nPublished> it = myEvents.iterator(); it.hasNext();)
		{
			nPublished event = it.next();
			if (event.getEID() >= request.getStartEID() && event.getEID() <= end && matches(filter, event))
			{
				it.remove();
				count++;
			}
		}
		if (count > 0)
		{
			nPurge notice = new nPurge(myAttributes, request.getStartEID(), request.getEndEID(), request.getSelector(), false);
			notice.setRequestId(-1);
			for (Subscriber sub : mySubscribers)
			{
				if (sub.isSendPurge)
				{
					sub.mySession.send(notice);
				}
			}
		}
		return count;
	}

	/**
	 * Finds a held event for an iterator.
	 *
	 * @param command 0 first from the given id, 1 last, 2 next after the id, 3 previous before the id
	 * @param eid the event id the command is relative to
	 * @param filter the parsed selector, null for all
	 * @return the event, null if there is none
	 */
	public synchronized nPublished find(int command, long eid, fFilter filter)
	{
		expire();
		if (command == 1 || command == 3)
		{
			for (int i = myEvents.size() - 1; i >= 0; i--)
			{
				nPublished event = myEvents.get(i);
				if ((command == 1 || event.getEID() < eid) && matches(filter, event))
				{
					return event;
				}
			}
			return null;
		}
		long from = command == 0 ? Math.max(eid, 0) : eid + 1;
		for (nPublished event : myEvents)
		{
			if (event.getEID() >= from && matches(filter, event))
			{
				return event;
			}
		}
		return null;
	}

	/**
	 * Waits for an event after the given id, up to a timeout.
	 *
	 * @param eid the last event id the iterator has
	 * @param filter the parsed selector, null for all
	 * @param timeout the longest wait in milliseconds
	 * @return the event, null if none came in time
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public synchronized nPublished waitForNext(long eid, fFilter filter, long timeout) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeout;
		nPublished event = find(2, eid, filter);
		for (long left = timeout; event == null && left > 0 && !StandInExtrasWaits.cancelled(); left = deadline - System.currentTimeMillis())
		{
			wait(left);
			event = find(2, eid, filter);
		}
		return event;
	}

	/**
	 * One session's subscription to this channel, with its selector and flow state.
	 */
	public class Subscriber
	{
		final StandInSession mySession;
		final fFilter myFilter;
		final boolean isSendPurge;
		volatile boolean isFlowOff;
		long myLastSent = -1;

		/**
		 * @param session the subscribing session
		 * @param filter the parsed selector, null for all events
		 * @param sendPurge true if the session wants purge notices
		 */
		public Subscriber(StandInSession session, fFilter filter, boolean sendPurge)
		{
			mySession = session;
			myFilter = filter;
			isSendPurge = sendPurge;
		}

		/** @return the channel this subscriber is on */
		public StandInChannel getChannel()
		{
			return StandInChannel.this;
		}

		boolean push(nPublished event)
		{
			if (isFlowOff || !matches(myFilter, event))
			{
				return false;
			}
			myLastSent = event.getEID();
			boolean sent = mySession.send(event);
			if (sent)
			{
				myConsumed.incrementAndGet();
			}
			return sent;
		}

		/**
		 * Sends the held matching events after an event id.
		 *
		 * @param after the last event id the subscriber has
		 */
		public void catchUp(long after)
		{
			synchronized (StandInChannel.this)
			{
				for (nPublished event : new ArrayList<nPublished>(myEvents))
				{
					if (event.getEID() > after)
					{
						push(event);
					}
				}
			}
		}

		/**
		 * Stops or restarts the flow of events; a restart sends what was held back meanwhile.
		 *
		 * @param on true to restart
		 */
		public void setFlow(boolean on)
		{
			synchronized (StandInChannel.this)
			{
				isFlowOff = !on;
				if (on && !isQueue())
				{
					catchUp(myLastSent);
				}
			}
		}
	}
}
