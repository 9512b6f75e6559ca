/*
 * Forwards each server-originating event handled under type 78, which nAdminEventFactory builds as
 * nAuditEvent, onto the admin push sink unchanged, with no cast or filtering.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nAuditEventHandler extends ClientEventHandler
{
	private final nAdminPushInterface myQueue;
	
	nAuditEventHandler(ClientEventDispatcher aDispatcher, nAdminPushInterface aQueue){
		super(78, aDispatcher );
		myQueue = aQueue;
	}
	
	protected void handleServerOriginatingEvent(nEvent e){
		myQueue.push(e);
	}
}
