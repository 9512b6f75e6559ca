/*
 * Wires every event handler into one EventProcessor by constructing each handler, whose
 * constructor registers it under its event id and so replaces the no-operation handler the
 * processor placed there. The handler objects are not kept here, so the processor's table is what
 * holds them. Most handlers receive the shared store manager, the transactional ones share a
 * single TransactionalHandlerHelper, and a few need only the processor.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;

import java.util.List;

/**
 * Initializes a set of appropriate EventHandlers
 * 
 * 
 */
public class EventHandlerInitialiser
{
    /**
     * Must run after the EventProcessor is built, because its constructor fills every slot with
     * no-operation handlers that these registrations then overwrite; if two handlers used the same
     * id, the one constructed later would win.
     */
    public void initialiseEventHandlers(EventProcessor eventProcessor,
            List<ClientConnectionManager> clientConnectionsState, nStoreManagerImpl storeManager)
    {
        new nClientHeartBeatHandler(eventProcessor);
        new nUserFindHandler(eventProcessor, storeManager);
        new nUserSubscribeHandler(eventProcessor, storeManager);
        new nManageNamedSubHandler(eventProcessor, storeManager);
        new nAckEventHandler(eventProcessor, storeManager);
        new nServerDisconnectHandler(eventProcessor);
        new nQueueTransactionStatusHandler(eventProcessor, storeManager);
        new nMakeChannelHandler(eventProcessor, storeManager);
        new nMakeChannelsHandler(eventProcessor, storeManager);
        new nDeleteChannelHandler(eventProcessor, storeManager);
        new nDeleteChannelsHandler(eventProcessor, storeManager);
        new nGetLastEIDHandler(eventProcessor, storeManager);
        new nRemoveSubHandler(eventProcessor, storeManager);
        new nPopQueueHandler(eventProcessor, storeManager);
        new nChannelIterateHandler(eventProcessor, storeManager);
        new nPublishedHandler(eventProcessor, storeManager);
        // Transactions
        TransactionalHandlerHelper transactionalHandlerHelper = new TransactionalHandlerHelper(
                storeManager, clientConnectionsState);
        // One helper instance serves all five transactional handlers, so they all map transactions
        // against the same store manager and connection list.
        new nTXPublishCommitHandler(eventProcessor, transactionalHandlerHelper);
        new nTXAbortHandler(eventProcessor, transactionalHandlerHelper);
        new nTXCommitHandler(eventProcessor, transactionalHandlerHelper);
        new nTXIsCommittedHandler(eventProcessor, transactionalHandlerHelper);
        new nTXPublishRequestHandler(eventProcessor, transactionalHandlerHelper);
        new nCancelRequestsHandler(eventProcessor);
        new nGetChannelListHandler(eventProcessor, storeManager);
        new nQueueDetailsHandler(eventProcessor);
        new nPeekQueueHandler(eventProcessor, storeManager);
    }
}
