package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.events.nPublished;

import java.util.ArrayDeque;

/**
 * Moves the delivery of one resource (channel or data group) from the TCP session to a multicast
 * stream without losing or repeating events. Until the realm reports the stream in sync, TCP
 * events are delivered and multicast events are held back; once in sync, the held events are
 * released and from then on every event is delivered once, in event id order, whichever path
 * brings it first. Callers lock the manager while they call it.
 */
public class nMulticastStreamTransitionManager
{
	private final long myResourceId;

	private final String myName;

	private final nMulticastInSyncCallback myCallback;

	private final ArrayDeque<nPublished> myHeld = new ArrayDeque<nPublished>();

	private boolean isInSync;

	/**
	 * Highest event id delivered so far; starting at -1 lets an event with id 0 through.
	 */
	private long myLastEID = -1;

	private long myLastTCPEventIn;

	/**
	 * @param resourceId the unique id of the channel or data group
	 * @param name the name of the resource
	 * @param callback delivers the held events once in sync
	 */
	public nMulticastStreamTransitionManager(long resourceId, String name, nMulticastInSyncCallback callback)
	{
		myResourceId = resourceId;
		myName = name;
		myCallback = callback;
		// Set at construction so lastTCPEventIn has a time before any TCP event arrives.
		myLastTCPEventIn = fTimer.currentTimeMillis();
	}

	/**
	 * Decides whether an event is to be delivered now. A multicast event that arrives before the
	 * stream is in sync is held; an event whose id was already delivered is dropped.
	 *
	 * @param event the event from either path
	 * @return true if the caller is to deliver the event
	 */
	public boolean process(nPublished event)
	{
		if (event.isMulticastDelivered())
		{
			if (!isInSync)
			{
				// Ids at or below the last delivered one are not held, because TCP has already
				// delivered them.
				if (event.getEID() > myLastEID)
				{
					myHeld.add(event);
				}
				// A held event is released only through setInsync or getNext.
				return false;
			}
		}
		else
		{
			// Only TCP events refresh this time.
			myLastTCPEventIn = fTimer.currentTimeMillis();
		}
		// The id check drops whichever copy, TCP or multicast, arrives second.
		return accept(event.getEID());
	}

	/**
	 * Marks the stream in sync and delivers, through the callback, the held events not yet seen.
	 */
	public void setInsync()
	{
		isInSync = true;
		// size prunes first, so held events that TCP delivered in the meantime are skipped.
		while (size() != 0)
		{
			nPublished next = getNext();
			// With no callback the held events are still taken and marked delivered, so they are
			// dropped.
			if (next != null && myCallback != null)
			{
				myCallback.processEvent(next);
			}
		}
	}

	/**
	 * @return true once the realm reported the stream in sync
	 */
	public boolean inSync()
	{
		return isInSync;
	}

	/**
	 * @return the number of held events not yet delivered
	 */
	public int size()
	{
		prune();
		return myHeld.size();
	}

	/**
	 * Takes the next held event, to be delivered by the caller.
	 *
	 * @return the event, or null if none is held
	 */
	public nPublished getNext()
	{
		prune();
		nPublished next = myHeld.poll();
		if (next != null)
		{
			// Marks the id delivered so the same event arriving later over TCP is dropped.
			accept(next.getEID());
		}
		return next;
	}

	/**
	 * @return the time in milliseconds the last event came over TCP
	 */
	public long lastTCPEventIn()
	{
		return myLastTCPEventIn;
	}

	/**
	 * @return the unique id of the channel or data group
	 */
	public long getResourceID()
	{
		return myResourceId;
	}

	/**
	 * @return the name of the resource
	 */
	public String getName()
	{
		return myName;
	}

	private boolean accept(long eid)
	{
		// Ids must rise; an equal or lower id counts as already delivered.
		if (eid <= myLastEID)
		{
			return false;
		}
		myLastEID = eid;
		return true;
	}

	private void prune()
	{
		// Stops at the first id above the mark; a lower id queued behind it is dropped once it
		// reaches the head.
		while (!myHeld.isEmpty() && myHeld.peek().getEID() <= myLastEID)
		{
			myHeld.poll();
		}
	}
}
