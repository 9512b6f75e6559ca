/*
 * Sets up the admin client's event handlers on top of what the base initialiser installs. Each
 * handler is constructed with the dispatcher; all except the status handler also get the admin
 * push sink that they forward events to.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

public class EventHandlerInitialiserAdmin extends EventHandlerInitialiser
{
	private final nAdminPushInterface myAdminPush;

	public EventHandlerInitialiserAdmin(nAdminPushInterface aPush) {
		myAdminPush = aPush;
	}

	@Override
	public void initialiseEventHandlers(ClientEventDispatcher aED, ClientConnectionManagerImpl aCM) {
		super.initialiseEventHandlers(aED, aCM);
		// Without a push sink the five forwarding handlers are skipped. Status events are still
		// handled because they go to channel lists through the store manager.
		if (myAdminPush != null){
			new nAdminContainerHandler(aED, myAdminPush);
			new nLogEventHandler(aED, myAdminPush);
			new nAuditEventHandler(aED, myAdminPush);
			new nConfigurationHandler(aED, myAdminPush);		
			new nConnectionUpdateHandler(aED, myAdminPush);
		}
		new nStatusEventHandler(aED, aCM.getStoreManager());
	}
}
