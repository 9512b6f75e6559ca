/*
 * Forwards server-originating events handled under type 76 onto the admin push sink after casting
 * them to nConnectionUpdate.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nConnectionUpdateHandler extends ClientEventHandler
{
	private final nAdminPushInterface myQueue;

	nConnectionUpdateHandler(ClientEventDispatcher aDispatcher, nAdminPushInterface aQueue){
		super(76, aDispatcher );
		myQueue = aQueue;
	}
	
	protected void handleServerOriginatingEvent(nEvent e){
		nConnectionUpdate upd;
		// 76 has no case of its own in nAdminEventFactory and falls through to super.getObject
		// there. The cast throws ClassCastException if the event is not an nConnectionUpdate.
		upd = (nConnectionUpdate) e;
		myQueue.push(upd);
	}
}
