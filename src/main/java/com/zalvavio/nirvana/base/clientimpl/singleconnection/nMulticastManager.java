package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.base.nThreadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the multicast streams of a session: one receiver per stream id, and one transition
 * manager per resource (channel or data group) while it moves from TCP to multicast delivery.
 * Events read from a stream are processed as if they came over the connection. Built without an
 * event processor, multicast is disabled and nothing is registered.
 */
public class nMulticastManager
{
	private final nEventProcessorImpl myEventProcessor;
	private final nThreadManager myThreadManager;
	private final ConcurrentHashMap<Short, nMulticastReceiver> myReceivers = new ConcurrentHashMap<Short, nMulticastReceiver>();
	private final ConcurrentHashMap<Long, nMulticastStreamTransitionManager> myTransitions = new ConcurrentHashMap<Long, nMulticastStreamTransitionManager>();

	/** Creates a disabled manager. */
	nMulticastManager()
	{
		this(null, null);
	}

	nMulticastManager(nEventProcessorImpl eventProcessor, nThreadManager threadManager)
	{
		myEventProcessor = eventProcessor;
		myThreadManager = threadManager;
	}

	/** @return true if the session accepts multicast delivery */
	public boolean isEnabled()
	{
		return myEventProcessor != null;
	}

	/**
	 * Starts receiving a multicast stream the realm announced.
	 * @param details the announcement of the stream
	 * @param transitionManager the transition manager of the resource, may be null
	 * @param connectionManager the connection the stream belongs to
	 */
	public void put(nMulticastDetails details, nMulticastStreamTransitionManager transitionManager, ClientConnectionManagerImpl connectionManager)
	{
		// A disabled manager registers nothing, so no receiver is ever built for it.
		if (!isEnabled())
		{
			return;
		}
		if (transitionManager != null)
		{
			// Transitions are keyed by resource id and receivers by stream id, so one announcement
			// fills both maps under different keys.
			myTransitions.put(transitionManager.getResourceID(), transitionManager);
		}
		nMulticastReceiver old = myReceivers.put(details.getStreamId(),
				new nMulticastReceiver(this, details, transitionManager, myThreadManager, connectionManager));
		// A stream id announced again replaces its receiver, and the old receiver is closed so two
		// receivers never serve one stream id.
		if (old != null)
		{
			old.close();
		}
	}

	/**
	 * Stops tracking the stream of the announcement.
	 * @return its receiver, to be closed by the caller, or null
	 */
	public nMulticastReceiver remove(nMulticastDetails details)
	{
		// The transition is dropped here, but the receiver is only removed from the map and
		// returned; closing it is left to the caller.
		myTransitions.remove(details.getResourceId());
		return myReceivers.remove(details.getStreamId());
	}

	/** @return the transition manager of the resource, or null */
	public nMulticastStreamTransitionManager getTransitionManager(long resourceId)
	{
		return myTransitions.get(resourceId);
	}

	void removeTransition(long resourceId)
	{
		myTransitions.remove(resourceId);
	}

	void removeReceiver(short streamId)
	{
		myReceivers.remove(streamId);
	}

	void processEvent(nEvent evt)
	{
		// Events of a disabled manager are dropped.
		if (myEventProcessor != null)
		{
			myEventProcessor.processEvent(evt);
		}
	}

	/** Closes every receiver and forgets every transition, e.g. when the connection drops. */
	public void clear()
	{
		// The receivers are copied out and both maps emptied first, so each receiver is closed
		// after it can no longer be looked up.
		List<nMulticastReceiver> receivers = new ArrayList<nMulticastReceiver>(myReceivers.values());
		myReceivers.clear();
		myTransitions.clear();
		for (nMulticastReceiver receiver : receivers)
		{
			receiver.close();
		}
	}
}
