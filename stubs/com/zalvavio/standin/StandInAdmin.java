// Stands in for the realm server (not in this repository). PLACEHOLDER: being written.
package com.zalvavio.standin;

import com.zalvavio.nirvana.base.events.nEvent;

class StandInAdmin implements StandInExtension
{
	private final RealmStandIn myRealm;

	StandInAdmin(RealmStandIn realm)
	{
		myRealm = realm;
	}

	@Override
	public boolean handle(StandInSession session, nEvent event) throws Exception
	{
		return false;
	}
}
