/*
 * Forwards each server-originating event handled under type 77, which nAdminEventFactory builds as
 * nLogEvent, onto the admin push sink unchanged, the same pattern the audit handler uses for 78.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nLogEventHandler extends ClientEventHandler
{
	private final nAdminPushInterface myQueue;
	
	nLogEventHandler(ClientEventDispatcher aDispatcher, nAdminPushInterface aQueue){
		super(77, aDispatcher );
		myQueue = aQueue;
	}
	
	protected void handleServerOriginatingEvent(nEvent e){
		myQueue.push(e);
	}
}
