package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nClientHeartBeat;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Takes the reply to a client heart beat; the requester reads the server time from it. A heart
 * beat the realm sends on its own is only traced.
 */
class nClientHeartBeatHandler extends ClientEventHandler
{
	nClientHeartBeatHandler(ClientEventDispatcher clientEventDispatcher)
	{
		super(67, clientEventDispatcher);
	}

	/**
	 * Only a heart beat the realm starts on its own is handled here, and it is only traced with
	 * its server time.
	 */
	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		Constants.logger.trace("Client heart beat from the realm, server time " + ((nClientHeartBeat) evt).getServerTime());
	}
}
