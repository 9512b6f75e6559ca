package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Takes the realm's disconnect notice. The realm closes the link right after it, and the
 * connection manager's reconnect logic handles the loss; the notice is only logged.
 */
class nServerDisconnectHandler extends ClientEventHandler
{
	nServerDisconnectHandler(ClientEventDispatcher clientEventDispatcher)
	{
		super(41, clientEventDispatcher);
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		// Only logged; no state of the session is changed here.
		Constants.logger.info("The realm has asked this session to disconnect");
	}
}
