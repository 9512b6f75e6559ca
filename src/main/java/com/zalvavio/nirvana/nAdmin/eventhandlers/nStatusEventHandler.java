/*
 * Routes type-59 status events to the matching channel's own list instead of the admin push sink.
 * The channel is looked up in the store manager's cache by the event's channel attributes id.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.nAdmin.events.nStatusEvent;

class nStatusEventHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;
	
	nStatusEventHandler(ClientEventDispatcher aDispatcher, nStoreManagerImpl aSM){
		super(59, aDispatcher );
		myStoreManager = aSM;
	}
	
	protected void handleServerOriginatingEvent(nEvent e){
		nStatusEvent cse = (nStatusEvent) e;
		
		nChannelImpl cp = myStoreManager.getBaseChannelListFromCache(cse.getChannelAttributesId());
		// When the cache lookup returns null the event is dropped without any error.
		if(cp != null) cp.getChannelList().push(cse);
	}
}
