package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * Server response dispatcher when a NUserSubscribe event has been sent by the server.
 *
 * This event is sent by the server to indicate that the client may start subscribers on 
 * the channel or portion of the channel
 */
class nUserSubscribeHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;
	/**
	 * Creates a new nUserSubscribeHandler.
	 * @param d the dispatcher for all ClientEventHandlers
	 * @param storeManager the StoreManagerImplementation object
	 */
	nUserSubscribeHandler(ClientEventDispatcher d, nStoreManagerImpl storeManager)
	{
		// Event id 12 routes user subscribe events, both pushed by the server and returned as
		// responses, to this handler.
		super(12,d);
		myStoreManager=storeManager;
	}
	
	/**
	 * Delegates handling to the StoreManagerImpl to activate the subscriber
	 *  (via the nChannelImpl listening).
	 * @param e the event with channel details in it
	 */
	@Override
	protected void handleServerOriginatingEvent(nEvent e)
	{
		nUserSubscribe sub=(nUserSubscribe)e;
		// A null result means no listener is registered for that channel attributes id, and the
		// event is then ignored.
		nChannelImpl realImpl=myStoreManager.findAndUpdateListener(sub.getChannelAttributesId());
		
		if (realImpl != null) {
    		// Priority is handed to the named priority listener only when the server asks to keep
    		// it and the channel mode is 100; the listener may be absent, hence the null check.
    		if (sub.isMaintainPriority() && realImpl.getChannelList().getAttributes().getChannelMode()==100) {
                if (realImpl.getChannelList().getNamedPriorityListener() != null) {
    	            realImpl.getChannelList().getNamedPriorityListener().havePriority();
                }
    		}
		}
	}
	
	@Override
	void handleClientResponseEvent(nEvent request,nEvent response) {
       nUserSubscribe respSub = (nUserSubscribe)response;
        nUserSubscribe reqSub = (nUserSubscribe)request;
        
        //If this is for a shared channel we need to start the subscribers relevant to this named subscriber channel
        if (myStoreManager.getPrimaryOrSharedQueue(respSub.getChannelAttributesId(), reqSub.getChannelAttributesId()) != null) {
            nChannelImpl realChannelList = myStoreManager.getBaseChannelListFromCache(reqSub.getChannelAttributesId());
            if (realChannelList != null) {
                realChannelList.startSubscribers();
            }
        }
	}
}
