/*
 * Handles type-100 server events by unwrapping the admin container and pushing the event it
 * carries onto the admin push sink, rather than pushing the container itself.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nAdminContainerHandler extends ClientEventHandler
{
	private final nAdminPushInterface myQueue;

	nAdminContainerHandler(ClientEventDispatcher aDispatcher, nAdminPushInterface aQueue){
		super(100, aDispatcher );
		myQueue = aQueue;
	}
	
	protected void handleServerOriginatingEvent(nEvent e){
		// The cast throws ClassCastException for anything but an nAdminContainer. 100 is the
		// number nAdminContainer passes to its superclass and the one the factory builds it for.
		nAdminContainer c = (nAdminContainer) e;
		myQueue.push(c.getEvent());
	}
}
