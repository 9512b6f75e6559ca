/*
 * Builds the client event handlers against one dispatcher, wiring each to the managers it needs
 * from the connection manager. Each constructor registers its handler with the dispatcher itself,
 * so the new objects are not stored here and the dispatcher's slots keep them in use. Calling this
 * twice on the same dispatcher would make each handler of the second round wrap the one from the
 * first round at its id.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;

public class EventHandlerInitialiser
{
    /**
     * Precondition: the dispatcher must have enough slots for every id these handlers use. The ids
     * visible in this package go as high as 98, so a smaller count fails with an index error
     * during registration.
     */
    public void initialiseEventHandlers(ClientEventDispatcher clientEventDispatcher, ClientConnectionManagerImpl clientConnectionManagerImpl)
    {
        // These checks run only with assertions enabled; without them, nothing here rejects a null
        // manager before it reaches a handler constructor.
        assert clientEventDispatcher != null && clientConnectionManagerImpl != null;
        assert clientConnectionManagerImpl.getRealmManager() != null;
        assert clientConnectionManagerImpl.getStoreManager() != null;
        assert clientConnectionManagerImpl.getExceptionListenerManager() != null;
        assert clientConnectionManagerImpl.getDataGroupManager() != null;
        assert clientConnectionManagerImpl.getEventProcessor() != null;
        assert clientConnectionManagerImpl.getMulticastManager() != null;
        assert clientConnectionManagerImpl.getQueueReaderManager() != null;
        assert clientConnectionManagerImpl.getAttributes() != null;
        // Creation order matters only where two handlers share an id: the later one becomes the
        // dispatched handler and the earlier one becomes its original.
        new nAddRealmHandler(clientEventDispatcher, clientConnectionManagerImpl.getRealmManager());
        new nChannelNotFoundExceptionHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager(),
                clientConnectionManagerImpl.getExceptionListenerManager(), clientConnectionManagerImpl.getStoreManagerHelper());
        new nClientHeartBeatHandler(clientEventDispatcher);
        new nConnectionUpdateHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nDataGroupAdminHandler(clientEventDispatcher, clientConnectionManagerImpl.getDataGroupManager());
        new nDeleteChannelHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nDelRealmHandler(clientEventDispatcher, clientConnectionManagerImpl.getRealmManager());
        new nExceptionHandler(clientEventDispatcher, clientConnectionManagerImpl.getExceptionListenerManager());
        new nFindAndSubscribeHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nFlowControlHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager(), clientConnectionManagerImpl.getEventProcessor());
        new nManagedNamedSubHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nMulticastDetailsHandler(clientEventDispatcher, clientConnectionManagerImpl.getDataGroupManager(), clientConnectionManagerImpl.getStoreManager(),
                clientConnectionManagerImpl.getMulticastManager(), clientConnectionManagerImpl);
        new nPublishedHandler(clientEventDispatcher, clientConnectionManagerImpl.getDataGroupManager(), clientConnectionManagerImpl.getStoreManager(),
                clientConnectionManagerImpl.getMulticastManager());
        new nPublishedJoinHandler(clientEventDispatcher);
        new nPurgeHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nQueueTransactionStatusHandler(clientEventDispatcher, clientConnectionManagerImpl.getQueueReaderManager());
        new nRemoveSubHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nSecurityHandler(clientEventDispatcher, clientConnectionManagerImpl.getExceptionListenerManager());
        new nServerDisconnectHandler(clientEventDispatcher);
        // The follow-the-master flag is read once here and copied into the handler as a boolean,
        // so later changes to the attributes do not alter redirect behaviour.
        new nServerRedirectHandler(clientEventDispatcher, clientConnectionManagerImpl.getAttributes().isFollowTheMaster(), clientConnectionManagerImpl);
        new nStreamStatusUpdateHandler(clientEventDispatcher, clientConnectionManagerImpl.getDataGroupManager());
        new nTimeOutUpdateHandler(clientEventDispatcher, clientConnectionManagerImpl);
        new nUserSubscribeHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nHeartBeatHandler(clientEventDispatcher);
        new nUserFindHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nGetChannelListHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nMakeChannelHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nMakeChannelsHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
        new nDeleteChannelsHandler(clientEventDispatcher, clientConnectionManagerImpl.getStoreManager());
    }
}
