/*
 * Applies timing and flow-control limits pushed by the server. Each incoming event is cast to
 * nTimeOutUpdate, and its values are copied into static settings held by the client and base
 * nConstants, fConnection and fConnectionSettings. The keep-alive value is then also applied to
 * the live connection through the connection manager.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.client.nConstants;

/**
 * Server response dispatcher when a nTimeOutUpdate has been sent by the server.
 *
 */
class nTimeOutUpdateHandler extends ClientEventHandler {

	private final ClientConnectionManagerImpl myConnectionManager;
	/**
	 * Constructor - creates a new handler.
	 * @param d the dispatcher for all ClientEventHandlers
	 * @param connectionManager the ConnectionManagerImplementation object 
	 */
	nTimeOutUpdateHandler(ClientEventDispatcher d,ClientConnectionManagerImpl connectionManager) {
		super(58,d);
		myConnectionManager=connectionManager;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler#handleServerOriginatingEvent(com.zalvavio.nirvana.base.events.nEvent)
	 */
	@Override
	public void handleServerOriginatingEvent(nEvent e) {
		// The cast throws ClassCastException if any other event type reaches this handler.
		nTimeOutUpdate update=(nTimeOutUpdate) e;
		
		// These setters are static, so the new values apply process-wide rather than to this
		// connection alone.
		nConstants.setEVENTWAIT(update.getEventWait());
		com.zalvavio.nirvana.base.nConstants.setTXPUBWAIT(update.getTxPubWait());
		nConstants.setSubLowWater(update.getLowWater());
		nConstants.setSubHighWater(update.getHighWater());
		
		// nBaseEventFactory.getKeepAliveTime reads this static keep-alive value back.
		fConnection.setKeepAlive(update.getKaWait());
		fConnectionSettings.setAccessWaitLimit(update.getAccessWaitLimit());
		fConnectionSettings.setPushWaitLimit(update.getPushWaitLimit());
		fConnectionSettings.setBlockLimit(update.getBlockLimit());
		// The same keep-alive value is pushed to the current connection as well as to the static
		// default set above.
		myConnectionManager.setKeepAliveTimeOnCurrentConnection(update.getKaWait());
				
	}
	
}
