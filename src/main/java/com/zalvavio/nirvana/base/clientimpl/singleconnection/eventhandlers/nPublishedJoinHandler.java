package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublishedJoin;

/**
 * Takes events the realm forwards over a join between realms. A client session consumes events
 * through its subscriptions (nPublished), so a join event reaching it is only traced.
 */
class nPublishedJoinHandler extends ClientEventHandler
{
	nPublishedJoinHandler(ClientEventDispatcher clientEventDispatcher)
	{
		super(11, clientEventDispatcher);
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		// Join events are never delivered to listeners; their join info and hop count only appear
		// in the trace.
		nPublishedJoin join = (nPublishedJoin) evt;
		Constants.logger.trace("Join event from " + join.getJoinInfo() + " hop " + join.getHopCount() + " dropped");
	}
}
