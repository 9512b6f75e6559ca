package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps, for a channel using the merge engine, the latest full properties of each registered
 * event, keyed by the value of the channel's publish key. A delta (its header allows merge) is
 * merged over the kept properties; any other registered event replaces them.
 */
public class nRegisteredEventManager
{
	private final String myKeyName;

	private final Map<Object, State> myStates = new HashMap<Object, State>();

	/**
	 * @param keyName the name of the channel's publish key
	 */
	public nRegisteredEventManager(String keyName)
	{
		myKeyName = keyName;
	}

	/**
	 * Records an event and gives its full state.
	 *
	 * @param evt the received event
	 * @return a new event with the merged properties, or null if the event has no key value
	 */
	public synchronized nConsumeEvent update(nConsumeEvent evt)
	{
		nEventProperties props = evt.getProperties();
		// Events with no properties or no value for the key are not tracked.
		Object keyValue = (props == null) ? null : props.get(myKeyName);
		if (keyValue == null)
		{
			return null;
		}
		State state = myStates.get(keyValue);
		nEventProperties merged;
		// A delta merges only over an existing state; the first delta for a key is kept as the
		// full state.
		if (state != null && evt.getHeader() != null && evt.getHeader().isAllowedMerge())
		{
			merged = new nEventProperties(state.myProperties, true);
			merged.merge(props, true, true);
		}
		else
		{
			merged = new nEventProperties(props, true);
		}
		// The state keeps this event's id so purge can tell which keys lie in a purged range.
		myStates.put(keyValue, new State(merged, evt.getEventID()));
		// The result keeps the tag, data, header, id and signature of the received event; only the
		// properties are the merged ones.
		nConsumeEvent result = new nConsumeEvent(evt.getEventTag(), new nEventProperties(merged, true), evt.getEventData());
		result.setHeader(evt.getHeader());
		result.setEventID(evt.getEventID());
		result.setSignature(evt.getSignature());
		return result;
	}

	/**
	 * Forgets the state of the keys whose last event lies in the purged range.
	 *
	 * @param evt the purge of the channel
	 */
	public synchronized void purge(nPurge evt)
	{
		long start = evt.getStartEID();
		// A negative end means no upper bound. Example: start 10, end -1 forgets every key whose
		// last id is 10 or more.
		long end = (evt.getEndEID() < 0) ? Long.MAX_VALUE : evt.getEndEID();
		for (Iterator<State> it = myStates.values().iterator(); it.hasNext();)
		{
			long eid = it.next().myEID;
			// Only the key's latest id counts, so a key updated after the range stays.
			if (eid >= start && eid <= end)
			{
				// Removal goes through the iterator; removing from the map inside the loop would
				// throw ConcurrentModificationException.
				it.remove();
			}
		}
	}

	private static final class State
	{
		private final nEventProperties myProperties;

		private final long myEID;

		private State(nEventProperties properties, long eid)
		{
			myProperties = properties;
			myEID = eid;
		}
	}
}
