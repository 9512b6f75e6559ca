/*
 * Handles user subscribe events across several server connections at once. Outbound, the event is
 * wrapped together with the calling thread. Inbound, the store group for the subscribe's channel
 * attributes id is fetched, and a listener multiplexer is built with one hidden listener per
 * connection. The subscribe is then added on each connection's hidden store, through a durable
 * when the subscribe carries a name id and as a plain subscriber otherwise. Failures on single
 * connections are logged and counted, and an exception event is returned only when every
 * connection fails; otherwise the original subscribe is returned.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.EventListenerMultiplexer;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

/**
 * nUserSubscribe handler class
 *
 */
class nUserSubscribeHandler extends EventHandler
{
    /**
     * Supplies the store groups and the exception listener that is told when a subscribe fails on
     * every connection.
     */
    private final nStoreManagerImpl storeManager;
	/**
	 * Cached at construction; used to unwrap each hidden store into its base channel and to test
	 * whether the public store is a queue.
	 */
	private final nStoreManagerHelper storeManagerHelper;


	/**
	 * Create a new handler for this event type
	 *
	 * @param eventProcessor Multi Connection event processor
	 * @param storeManager store manager being handled
	 */
	nUserSubscribeHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
	{
		super(12, eventProcessor);
		
		this.storeManager  = storeManager;
		this.storeManagerHelper = storeManager.getStoreManagerHelper();
	}

	/**
	 * Wrap a user subscribe
	 *
	 * @param event user subscribe to wrap
	 * @return wrapper for the specified user subscribe
	 */
	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		// The cast assumes only nUserSubscribe events are routed to this handler; any other event
		// type fails here with a ClassCastException.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nUserSubscribe) event);
	}


	/**
	 * Process inbound event
	 *
	 * @param wrapper event wrapper
	 */
	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		nUserSubscribe subscribe = (nUserSubscribe) wrapper.getOriginalEvent();
		// The group's hidden store list, the multiplexer's hidden listener list and the
		// processor's client connection list are all indexed by connection position.
		StoreGroup storeGroup = storeManager.getStoreList(subscribe.getChannelAttributesId());
		
		// A name id other than -1 selects the durable path, whose multiplexer always gets true as
		// its last flag. The plain path passes true only for a queue public store with a non-zero
		// EID, so a queue subscribe with EID 0, or any non-queue store, gets false.
		if(subscribe.getNameId() != -1)
		{
			//Create a event listener multiplexer for all the stores in the group
			EventListenerMultiplexer eventListenerMultiplexer = new EventListenerMultiplexer(storeGroup, 
																											 storeManagerHelper, 
									eventProcessor.getCountOfConnections(), true);

			return processDurableSubscription(storeGroup, eventListenerMultiplexer, subscribe);
		}else
		{			
			//Create a event listener multiplexer for all the stores in the group
			EventListenerMultiplexer eventListenerMultiplexer = new EventListenerMultiplexer(storeGroup, 
	storeManagerHelper, eventProcessor.getCountOfConnections(), 
	(storeManagerHelper.isQueue(storeGroup.getPublicStore()) && subscribe.getEID() != 0));

			return processSubscription(storeGroup, eventListenerMultiplexer, subscribe);
		}
	}

	/**
	 * Adds a plain subscriber on each connection's hidden store, using the subscribe's selector,
	 * EID, priority and window settings, with the listener at the same index as the connection.
	 */
	private nEvent processSubscription(StoreGroup storeGroup, EventListenerMultiplexer eventListenerMultiplexer, nUserSubscribe subscribe)
	{
		//Subscribe on all the streams
		nBaseClientException sessionNotConnectedException = null;
		int errorCount=0;
		
		for(int i=0; i < eventProcessor.getCountOfConnections(); i++)
		{			
			nAbstractChannel abstractChannel = storeGroup.getHiddenStoreList()[i];
			// A missing store is not skipped: the else branch counts it as a failure and records a
			// session-not-connected exception for that connection.
			if(abstractChannel != null)
			{
                nChannelImpl channel = storeManagerHelper.getBaseChannel(abstractChannel);

                try
                {
                    HSLogger.println(fLogLevel.TRACE,"Adding subscription store: "+channel.getBaseChannelAttributes().getName()+
                                   " from connection: "+eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());


                    //Now subscribe the stores
                    channel.addSubscriber((nEventListener) eventListenerMultiplexer.getHiddenEventListeners().get(i),
                                  subscribe.getSelector(), subscribe.getEID(),
                                  null /*String */, false, subscribe.isMaintainPriority(), subscribe.isInfiniteWindow());                    


				//If the async subscription does not exist then set it
				if(!storeGroup.getAsyncEventListener().hasActiveSubscription())
				{
					// The group's async listener is set only while it reports no active
					// subscription, and only after addSubscriber has succeeded on this connection.
					storeGroup.addAsyncEventListener(subscribe,eventListenerMultiplexer);
				}
				
                }catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException | nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException | nSelectorParserException e1)
                {
                	// Only the latest failure is kept, so the exception reported later comes from
                	// the highest failing connection index.
                	errorCount++;
                	sessionNotConnectedException = e1;
                    HSLogger.println(fLogLevel.WARN, "Exception while adding subscription on connection: "+eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo()+" "+e1.getMessage(),e1);
                }				
			}
			else
			{
            	errorCount++;
            	sessionNotConnectedException = new nSessionNotConnectedException("User Subscribe for: "+eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
			}
		}
		
		// With 3 connections where 2 fail, errorCount is 2 and the subscribe is returned as a
		// success. If all 3 fail, errorCount is 3, the last failure goes to the exception
		// listener, and its ID and message become an exception event.
		if (errorCount == eventProcessor.getCountOfConnections())
		{
			storeManager.getExceptionListener().processException(sessionNotConnectedException);
			return new nExceptionEvent(sessionNotConnectedException.getID(), sessionNotConnectedException.getMessage(), true);
		}
		
		// At least one connection accepted the subscription, so the original event is passed back
		// unchanged.
		return subscribe;
	}

	/**
	 * Durable variant. As in the plain path, a null store counts as an error for that connection.
	 * Unlike the plain path, a null durable entry skips that connection without counting an error.
	 * An exception event is returned only if every connection failed.
	 */
	private nEvent processDurableSubscription(StoreGroup storeGroup, EventListenerMultiplexer eventListenerMultiplexer, nUserSubscribe subscribe)
	{
		//Subscribe on all the streams
		nBaseClientException sessionNotConnectedException = null;
		int errorCount=0;
		
		//Generate a durable group
		DurableGroup durableGroup = storeGroup.getDurableManager().getDurableGroup(subscribe.getNameId());
		
		for(int i=0; i < eventProcessor.getCountOfConnections(); i++)
		{			
			nAbstractChannel abstractChannel = storeGroup.getHiddenStoreList()[i];
			if(abstractChannel != null)
			{
                nChannelImpl channel = storeManagerHelper.getBaseChannel(abstractChannel);
                // This check sits outside the try, and the multi-catch does not list
                // UnsupportedOperationException. It therefore propagates out of
                // processEventInbound and abandons the remaining connections.
                if(channel.getChannelList().getNamedPriorityListener() != null)
                {
                    // no support for named event priority - so throw exception
                    throw new UnsupportedOperationException();
                }

				try {
					// The durable group is indexed by connection like the store list. It was
					// looked up once before the loop, from the subscribe's name id.
					if(durableGroup.getHiddenDurableList()[i] != null)
					{
						HSLogger.println(fLogLevel.TRACE,"Adding durable subscription from store: "+channel.getBaseChannelAttributes().getName()+" from connection: "+eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
												
						// Because of the check above, the named priority listener passed last is
						// null here. This overload takes the EID as an int, so it is cast.
						channel.addSubscriber((nEventListener) eventListenerMultiplexer.getHiddenEventListeners().get(i),
								durableGroup.getHiddenDurableList()[i], subscribe.getSelector() /*String */, null /*String */,
								false, (int) subscribe.getEID(), channel.getChannelList().getNamedPriorityListener());

						//If the async subscription does not exist then set it
						if(!storeGroup.getAsyncEventListener().hasActiveSubscription())
						{
							storeGroup.addAsyncEventListener(subscribe,eventListenerMultiplexer);
						}
					}
				}
				catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException | nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException | nSelectorParserException | nNameDoesNotExistException | nNameAlreadyBoundException | nIllegalArgumentException e1)
				{
					// Besides the plain path's exceptions, durable name lookup, binding and
					// argument errors are caught and counted the same way.
					HSLogger.println(fLogLevel.WARN,"Exception adding durable subscription on connection: "+eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo()+" "+e1.getMessage(), e1);
                	errorCount++;
                	sessionNotConnectedException = e1;
				}				
			}
			else
			{
            	errorCount++;
            	sessionNotConnectedException = new nSessionNotConnectedException("User Subscribe for: "+eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
			}
		}
		
		// This uses the same all-failed rule as the plain path. Connections skipped for a null
		// durable entry never add to errorCount, so a single skip keeps this branch from firing.
		if (errorCount == eventProcessor.getCountOfConnections())
		{
			storeManager.getExceptionListener().processException(sessionNotConnectedException);
			return new nExceptionEvent(sessionNotConnectedException.getID(), sessionNotConnectedException.getMessage(), true);
		}
		
		return subscribe;
	}
}
