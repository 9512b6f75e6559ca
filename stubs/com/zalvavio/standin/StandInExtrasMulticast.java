// Stands in for the realm server (not in this repository): multicast delivery of data groups by the realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nDataGroup;

import java.util.Set;

/**
 * Sends the events of multicast-enabled data groups over multicast.
 */
class StandInExtrasMulticast
{
	private final StandInExtras myExtras;

	StandInExtrasMulticast(StandInExtras extras)
	{
		myExtras = extras;
	}

	boolean handle(StandInSession session, nEvent event)
	{
		return false;
	}

	void closed(StandInSession session)
	{
	}

	boolean publish(nDataGroup group, nPublished event, Set<StandInSession> to)
	{
		return false;
	}
}
