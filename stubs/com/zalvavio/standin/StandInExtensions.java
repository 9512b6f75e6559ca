// Stands in for the realm server (not in this repository): the list of request areas of each realm stand-in.
package com.zalvavio.standin;

import com.zalvavio.nirvana.base.events.nEvent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes and keeps the request areas ({@link StandInExtension}) of each realm stand-in.
 */
final class StandInExtensions
{
	private static final Map<RealmStandIn, StandInExtension[]> sAreas = new WeakHashMap<RealmStandIn, StandInExtension[]>();

	private StandInExtensions()
	{
	}

	static synchronized StandInExtension[] of(RealmStandIn realm)
	{
		StandInExtension[] areas = sAreas.get(realm);
		if (areas == null)
		{
			// Security first: a session its realm ACL refused gets nothing answered and isn't counted.
			// Then admin: it enforces store ACLs on publish and subscribe, and takes the realm-wide
			// connection listener (unique id -1), before the other areas see those requests.
			areas = new StandInExtension[] { new StandInSecurity(realm), new StandInAdmin(realm), new StandInQueues(realm), new StandInDurables(realm),
					new StandInExtras(realm), new StandInStore(realm) };
			sAreas.put(realm, areas);
		}
		return areas;
	}

	/** Offers a request to each area of the session's realm; true if one answered it. */
	static boolean handle(StandInSession session, nEvent event) throws Exception
	{
		for (StandInExtension area : of(session.getRealm()))
		{
			if (area.handle(session, event))
			{
				return true;
			}
		}
		return false;
	}

	/** Tells each area of the session's realm that the session closed. */
	static void closed(StandInSession session)
	{
		for (StandInExtension area : of(session.getRealm()))
		{
			area.closed(session);
		}
	}
}
