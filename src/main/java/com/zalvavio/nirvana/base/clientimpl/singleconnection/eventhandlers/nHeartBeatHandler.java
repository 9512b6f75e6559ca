package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Takes the keep-alive heart beats of the realm. Their arrival is what keeps the connection
 * alive, which the connection itself records, so nothing more is done here.
 */
class nHeartBeatHandler extends ClientEventHandler
{
	nHeartBeatHandler(ClientEventDispatcher clientEventDispatcher)
	{
		super(65, clientEventDispatcher);
	}

	/**
	 * The event needs no further action here.
	 */
	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		// The read itself reset the connection's idle timer.
	}
}
