/*
 * Removes a subscription from every hidden connection's store and reports failure only when no
 * connection succeeded. Each connection either lacks a store, which counts as a failure with
 * exception 24, or is asked to remove its subscriber. On a successful removal, the store group's
 * async listener is dropped while it still has an active subscription. On a caught failure, the
 * local channel list still deletes the subscription. Event mappings are cleared in every case, and
 * a partial failure returns the caller's event.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

class nRemoveSubHandler extends EventHandler
{

	/**
	 * The helper is taken once from the store manager at construction and reused for every
	 * removal.
	 */
	private final nStoreManagerHelper storeManagerHelper;
	private final nStoreManagerImpl storeManager;

	/**
	 * @param eventProcessor
	 * @param storeManager
	 */
	nRemoveSubHandler(
			final EventProcessor eventProcessor, 
			final nStoreManagerImpl storeManager)
	{
		// 17 is the event id of subscriber removal events, and the handler casts its input to
		// nRemoveSub.
		super(17, eventProcessor);
		this.storeManager = storeManager;
		this.storeManagerHelper = storeManager.getStoreManagerHelper();
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		nRemoveSub originalEvent = (nRemoveSub) event;
		// No sub-requests are built here, because all removals run in processEventInbound.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), 
				originalEvent);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper outgoingEventMultiplexWrapper)
	{
		//iterate the hidden stores and remove the subscriber on each connection;
		//an exception event is only returned if every connection failed
		nRemoveSub originalEvent = (nRemoveSub) outgoingEventMultiplexWrapper.getOriginalEvent();
		final StoreGroup currentStoreGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());
		nExceptionEvent eventToReturn = null;
		int failureCount = 0;
		for(int i = 0; i < eventProcessor.getCountOfConnections();i++){
			final nAbstractChannel channelStore = currentStoreGroup.getHiddenStoreList()[i];
			if(channelStore == null){
				failureCount++;
				// A missing store counts as a failure. The message for error 24 is built from that
				// connection's session info.
				eventToReturn =  new nExceptionEvent( 24,
						nExceptionFactory.getErrorMessage(24,
						((ClientConnectionManager) eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo()),true);
				
				continue;
			}
			final nChannelImpl channelImpl = storeManagerHelper.getBaseChannel(channelStore);
			HSLogger.println(fLogLevel.TRACE, "Removing subscriber from store: " + channelImpl.getBaseChannelAttributes().getName() + " from connection: "
					+ ((ClientConnectionManager) this.eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo());
			//if the op fails send the exception
			try
			{
				channelImpl.removeSubscriber(false);
				//we want to remove the subscriber event listener
				if(currentStoreGroup.getAsyncEventListener().hasActiveSubscription()){
					currentStoreGroup.removeAsyncEventListener();
				}
			}
			catch (nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException e)
			{
				HSLogger.println(fLogLevel.WARN, "Exception while removing subscriber on channel: " + channelImpl.getBaseChannelAttributes().getName() 
						+ " on connection: " + ((ClientConnectionManager) this.eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo(),e);
				// eventToReturn is overwritten on each failure, so the last failing connection
				// determines what is returned.
				eventToReturn =  new nExceptionEvent( e.getID(),e.getMessage(),true);
				failureCount++;
				//remove listener from store
				HSLogger.println(fLogLevel.TRACE, "Removing event listener from client store : " + channelImpl.getBaseChannelAttributes().getName() 
						+ " from connection: " + ((ClientConnectionManager) this.eventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo());
				// Even when the remote removal throws, the subscription is deleted from the local
				// channel list, so the client stops tracking it.
				storeManagerHelper.getBaseChannel(channelStore).getChannelList().deleteSub();
			}
		}
		// Mappings are cleared whether or not any removal succeeded.
		currentStoreGroup.clearEventMappings();
		// Only a failure on every connection returns the exception event. Any success returns the
		// caller's event unchanged.
		if(failureCount == eventProcessor.getCountOfConnections()){
			return eventToReturn;
		}
		return originalEvent;
	}

}
