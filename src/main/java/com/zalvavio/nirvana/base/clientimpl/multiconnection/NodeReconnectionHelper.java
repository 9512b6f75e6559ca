/*
 * Brings a reconnected connection back in line with the other connections it is grouped with, and
 * clears a dead connection's iterators. refreshStoreManager runs four steps in a fixed order:
 * stores, then durables, then asynchronous subscriptions, then synchronous iterators. Each later
 * step reads per-connection slots, the hidden store and hidden durable arrays, that the earlier
 * steps fill. A connection's slot in every such array is its position in the shared manager list.
 * Almost all failures are logged and skipped rather than thrown.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nUserFind;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.List;
import java.util.Map;

public class NodeReconnectionHelper
{
    /**
     * The connection managers in the group; a manager's position in this list is the index used
     * into every per-connection array read here (hidden stores, durables, iterators, listeners),
     * so the code relies on this order matching those arrays.
     */
    private final List<ClientConnectionManager>     myClientConnectionManagers;
    /**
     * Store manager for the whole group, holding one StoreGroup per store id; it is separate from
     * each connection's own store manager reached through getStoreManager().
     */
    private final nStoreManagerImpl                 myStoreManager;

    /**
     * Base constructor.
     */
    public NodeReconnectionHelper(List<ClientConnectionManager> someClientConnectionManagers, nStoreManagerImpl someStoreManager)
    {
        // The list is held by reference, not copied, so later changes to the caller's list change
        // the indices this helper computes.
        myClientConnectionManagers = someClientConnectionManagers;
        myStoreManager = someStoreManager;
    }

    /**
     * Refresh store manager after a connection re-establishes. All stores are
     * re-added to all connections as well as durables, subscriptions and iterators
     */
    void refreshStoreManager(ClientConnectionManager someClientConnectionManager)
    {
        //Sync first
        refreshStores(someClientConnectionManager);

        // Must run after refreshStores, because it looks each store up in the reconnected
        // connection's store manager, which refreshStores fills.
        refreshDurableObjects(someClientConnectionManager);

        // Subscriptions are re-added through the hidden store slot set by refreshStores, and
        // durable ones also need the hidden durable slot set by the previous step.
        handleSubscriptions(someClientConnectionManager);

        // Runs last, since each rebuilt iterator is built from the hidden store and hidden durable
        // slots filled by the first two steps.
        handleSyncSubscriptions(someClientConnectionManager);
    }

    /**
     * A connection that we lost from the pool has died so clear out any
     * iterators that use the dead connection
     */
    void cleanUpOnDisconnect(ClientConnectionManager someClientConnectionManager)
    {
        // Slot to clear in each iterator manager; every other connection's iterators stay in
        // place.
        int myDeadConnectionIndex = myClientConnectionManagers.indexOf(someClientConnectionManager);

        // Iterate over all stores to ensure an iterator that uses the dead connection is removed on the other stores
        for (nAbstractChannel myAbstractChannel : myStoreManager.getStores())
        {
            // Walks the iterator managers of every store's group, keyed by a Long id, and clears
            // only the dead connection's entry in each.
            for (Map.Entry<Long, SynchronousEventConsumerManager> myIterator : myStoreManager.getStoreList(myAbstractChannel.getStoreAttributes().getUniqueId()).getIteratorManagers().entrySet())
            {
                myIterator.getValue().clearWrapperEntry(myDeadConnectionIndex);
            }
        }
    }

    private void refreshStores(ClientConnectionManager someClientConnectionManager)
    {
        // Used only for the identity check below; the stores actually offered come from the other
        // connections.
        List<nAbstractChannel> myStoresToSyncFrom = someClientConnectionManager.getStoreManager().getStores();

        // Need to add all stores on all other connections to the connection that has just came back
        for (ClientConnectionManager myClientConnectionManager : myClientConnectionManagers)
        {
            List<nAbstractChannel> myStoresToAddToFresh = myClientConnectionManager.getStoreManager().getStores();

            // Skip the reconnected connection and any connection sharing its store list
            if (myClientConnectionManager != someClientConnectionManager && myStoresToAddToFresh != myStoresToSyncFrom)
            {
                // Example: with three connections where the second reconnects, the stores of the
                // first and third are each offered to the second; a store id the second already
                // knows takes the else branch of addLocalStoreToHSSession, which only fills the
                // group slot.
                for (nAbstractChannel myStore : myStoresToAddToFresh)
                {
                    addLocalStoreToHSSession(myStore, someClientConnectionManager);
                }
            }
        }
    }

    private void handleSyncSubscriptions(ClientConnectionManager someClientConnectionManager)
    {
        // Slot of the reconnected connection in each iterator manager's array.
        int myConnectionIndex = myClientConnectionManagers.indexOf(someClientConnectionManager);

        for (nAbstractChannel myAbstractChannel : myStoreManager.getStores())
        {
            long myStoreId = myAbstractChannel.getStoreAttributes().getUniqueId();
            StoreGroup myStoreList = myStoreManager.getStoreList(myStoreId);

            for (Map.Entry<Long, SynchronousEventConsumerManager> myIterator : myStoreList.getIteratorManagers().entrySet())
            {
                SynchronousEventConsumerManager myIteratorManager = myIterator.getValue();
                // Create the missing iterator under the hood if it is still required
                if (myIteratorManager.getChannelIterators()[myConnectionIndex] == null && myIteratorManager.shouldAddIterator(myConnectionIndex))
                {
                    IteratorMetaData myIteratorMetaData = myIteratorManager.getIteratorMetaData();
                    // If no durable group matches the stored durable id, the iterator is built
                    // with a null durable.
                    DurableGroup myDurableGroup = myStoreList.getDurableManager().getDurableGroup(myIteratorMetaData.durableID);
                    nDurable myDurable = ((myDurableGroup == null) ? null : myDurableGroup.getHiddenDurableList()[myConnectionIndex]);
                    // Rebuilt from the saved metadata (start EID, selector, ack mode, unacked
                    // limit, event mappings) on the hidden store at this connection's slot, cast
                    // to nChannel.
                    nChannelIteratorWrapper myIter = new nChannelIteratorWrapper(myStoreManager, (nChannel) myStoreList.getHiddenStoreList()[myConnectionIndex],
                                                                                 myIteratorMetaData.startEID, myIteratorMetaData.selector, myDurable,
                                                                                 myIteratorMetaData.autoAck, myIteratorMetaData.maxUnackedEvents,
                                                                                 myIteratorMetaData.storeEventMappings);
                    myIteratorManager.setChannelIterator(myIter, myConnectionIndex);
                }
            }
        }
    }

    private void addLocalStoreToHSSession(nAbstractChannel fromStore, ClientConnectionManager toSession)
    {
        long myId = fromStore.getStoreAttributes().getUniqueId();
        // Asks the server only when the reconnected connection lacks the store; otherwise the else
        // branch just links the existing local store into the group.
        if (toSession.getStoreManager().get(myId) == null)
        {
            // The request carries the store's attributes as known to the group; the connection's
            // event processor sends it and returns the reply event.
            nUserFind puf = new nUserFind(myStoreManager.getStoreManagerHelper().getAttributes(fromStore));
            try
            {
                nEvent myResponse = toSession.getEventProcessor().writeEvent(puf);
                // An nUserFind reply carries the server's attributes, while
                // nChannelNotFoundExceptionEvent only leads to a log line; any other reply type is
                // ignored.
                if (myResponse instanceof nUserFind)
                {
                    nChannelAttributes myNewStore = ((nUserFind) myResponse).getChannelAttributes();
                    // Mode 100 creates a channel on the connection's store manager and any other
                    // mode a queue; the cast requires that store manager to be the
                    // single-connection implementation.
                    if (myNewStore.getChannelMode() == 100)
                    {
                        ((com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl) toSession.getStoreManager()).createAndPutChannel(myNewStore);
                        HSLogger.println(fLogLevel.DEBUG, "Successfully obtained channel " + myNewStore.getName() + " on : " + toSession.getSessionInfo());
                    }
                    else
                    {
                        ((com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl) toSession.getStoreManager()).createAndPutQueue(myNewStore);
                        HSLogger.println(fLogLevel.DEBUG, "Successfully obtained queue " + myNewStore.getName() + " on : " + toSession.getSessionInfo());
                    }
                    // The new store is put into the group's slot for this connection only if that
                    // slot is empty, so an existing hidden store is never replaced.
                    if (myStoreManager.getStoreList(myId) != null)
                    {
                        if (myStoreManager.getStoreList(myId).getHiddenStoreList()[myClientConnectionManagers.indexOf(toSession)] == null)
                        {
                            myStoreManager.getStoreList(myId).addHiddenStore(toSession.getStoreManager().get(myId), toSession);
                        }
                    }
                }
                else if (myResponse instanceof nChannelNotFoundExceptionEvent)
                {
                    // Only logs; the group's slot for this connection stays empty.
                    if (fromStore instanceof nChannel)
                    {
                        HSLogger.println(fLogLevel.DEBUG, "Unable to find channel " + ((nChannel) fromStore).getName() + " on : " + toSession.getSessionInfo());
                    }
                    else if (fromStore instanceof nQueue)
                    {
                        HSLogger.println(fLogLevel.DEBUG, "Unable to find queue " + ((nQueue) fromStore).getName() + " on : " + toSession.getSessionInfo());
                    }
                }
            }
            catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException e)
            {
                // Connection-state and timeout failures are logged at TRACE and this store is
                // skipped; the caller goes on with the next store.
                HSLogger.println(fLogLevel.TRACE, "Failed to send event: " + puf.getClass().getSimpleName() + " to connection : " + toSession.getSessionInfo(), e);
            }
            catch (nIllegalArgumentException e)
            {
                // An illegal argument from the request is also logged and skipped rather than
                // thrown.
                HSLogger.println(fLogLevel.TRACE, "Failed to obtain channel " + fromStore.getStoreAttributes().getName() + " on : " + toSession.getSessionInfo(), e);
            }
        }
        else
        {
            // Same slot filling as above, for a store the connection already holds.
            if (myStoreManager.getStoreList(myId) != null)
            {
                if (myStoreManager.getStoreList(myId).getHiddenStoreList()[myClientConnectionManagers.indexOf(toSession)] == null)
                {
                    myStoreManager.getStoreList(myId).addHiddenStore(toSession.getStoreManager().get(myId), toSession);
                }
            }
        }
    }

    /**
     * Unlike refreshStores, only the reconnected manager itself is skipped; a manager sharing its
     * store list is still walked.
     */
    private void refreshDurableObjects(ClientConnectionManager someClientConnectionManager)
    {
        // Need to add all durables on all other connections to the connection that has just came back
        for (ClientConnectionManager myClientConnectionManager : myClientConnectionManagers)
        {
            List<nAbstractChannel> myStoresToAddToFresh = myClientConnectionManager.getStoreManager().getStores();
            if (myClientConnectionManager != someClientConnectionManager)
            {
                for (nAbstractChannel myStore : myStoresToAddToFresh)
                {
                    // One call per store per other connection, so a store can be handled several
                    // times; once its slot is filled, repeats add nothing.
                    addLocalDurableToHSSession(myStore, someClientConnectionManager);
                }
            }
        }
    }

    private void addLocalDurableToHSSession(nAbstractChannel someStore, ClientConnectionManager someClientConnectionManager)
    {
        long myStoreId = someStore.getStoreAttributes().getUniqueId();
        StoreGroup myStoreGroup = myStoreManager.getStoreList(myStoreId);
        nAbstractChannel newStore = someClientConnectionManager.getStoreManager().get(myStoreId);
        // Only channels carry durables: this goes on only when the group exists, its public store
        // is an nChannel and the reconnected connection's copy is an nChannel; otherwise the store
        // is skipped.
        if (myStoreManager.getStoreList(myStoreId) != null &&
           (myStoreManager.getStoreList(myStoreId).getPublicStore() instanceof nChannel) &&
           (newStore instanceof nChannel))
        {
            List<DurableGroup> myDurableGroup = myStoreGroup.getDurableManager().getDurableGroups();
            for (DurableGroup myDGroup : myDurableGroup)
            {
                // Durables are matched across connections by the name of the group's base object.
                String durableName = myDGroup.getBaseNamedObject().getName();
                try
                {
                    int myIndex = myClientConnectionManagers.indexOf(someClientConnectionManager);
                    // Looks the durable up by that name on the reconnected connection's own
                    // channel.
                    nDurable myDurable = ((nChannel) newStore).getDurableManager().get(durableName);
                    if (myDurable != null)
                    {
                        // An existing slot entry is kept, and only an empty slot is filled.
                        if (myDGroup.getHiddenDurableList()[myIndex] == null)
                        {
                            myDGroup.addHiddenDurable(myDurable, myIndex);
                            HSLogger.println(fLogLevel.DEBUG, "Successfully obtained durable " + myDurable.getName() + " on : " + someClientConnectionManager.getSessionInfo());
                        }
                    }
                    else
                    {
                        // A durable missing on this connection is logged at DEBUG, and the loop
                        // goes on with the next group.
                        HSLogger.println(fLogLevel.DEBUG, "Failed to obtain durable " + durableName + " on channel " + ((nChannel) newStore).getName() + " from connection : " +someClientConnectionManager.getSessionInfo());
                    }
                }
                catch (Exception e)
                {
                    HSLogger.println(fLogLevel.WARN, "Error while trying to obtain durable " + durableName + " on channel " + ((nChannel) newStore).getName() + " from connection " + someClientConnectionManager.getSessionInfo(), e);
                    // Any exception ends the method, so the remaining durable groups of this store
                    // are not tried in this call; the caller still goes on to other stores.
                    return;
                }
            }
        }

    }
    private void handleSubscriptions(ClientConnectionManager someClientConnectionManager)
    {
        for (nAbstractChannel myStore : myStoreManager.getStores())
        {
            long myStoreId = myStore.getStoreAttributes().getUniqueId();
            // Each group has one asynchronous listener that records the subscription to rebuild.
            AsynchronousEventListener myAsyncEventListener = myStoreManager.getStoreList(myStoreId).getAsyncEventListener();
            // Stores with no active subscription need nothing re-added.
            if (myAsyncEventListener.hasActiveSubscription())
            {
                // Re-add the subscription if the store on the reconnected connection has none
                nAbstractChannel newStore = someClientConnectionManager.getStoreManager().get(myStoreId);
                // A store that is not present on the reconnected connection is skipped.
                if (newStore != null)
                {
                    nChannelImpl myChannel = myStoreManager.getStoreManagerHelper().getBaseChannel(newStore);
                    // A non-null subscriber on the connection's base channel means it is already
                    // subscribed; subscribing only when none exists keeps a refresh from adding a
                    // second subscriber.
                    if (myChannel.getChannelList().getSubscriber() == null)
                    {
                        addSubscription(someClientConnectionManager, myStoreId);
                    }
                }
            }
        }
    }

    private void addSubscription(ClientConnectionManager someClientConnectionManager, long someStoreId)
    {
        // Resolves the channel through the group's hidden store at this connection's slot, not
        // through the connection's own store manager.
        nChannelImpl myChannel = getStoreToUse(someClientConnectionManager, someStoreId);
        if (myChannel == null)
        {
            HSLogger.println(fLogLevel.WARN, "Unable to find channel " + someStoreId + " on connection " + someClientConnectionManager.getSessionInfo() + ". Therefore subscription cannot be re-established");
            return;
        }
        AsynchronousEventListener myAsyncEventListener = myStoreManager.getStoreList(someStoreId).getAsyncEventListener();
        // The multiplexer holds one hidden listener per connection at the same index, and it is
        // that listener which gets subscribed for this connection.
        nEventListener myAsyncListener = (nEventListener) myAsyncEventListener.getEventListenerMultiplexer().getHiddenEventListeners().get(myClientConnectionManagers.indexOf(someClientConnectionManager));
        // The listener's durable flag decides whether a plain or a durable subscription is
        // re-added.
        if (myAsyncEventListener.isDurableSubscription())
        {
            addDurableSubscriber(someClientConnectionManager, myAsyncListener, myChannel, myAsyncEventListener, someStoreId);
        }
        else
        {
            addSubscriber(someClientConnectionManager, myAsyncListener, myChannel, myAsyncEventListener);
        }
    }

    private void addSubscriber(ClientConnectionManager someClientConnectionManager, nEventListener someAsyncListener, nChannelImpl someChannel, AsynchronousEventListener someAsyncEventListener)
    {
        try
        {
        HSLogger.println(fLogLevel.DEBUG, "Adding subscription to " + someChannel.getBaseChannelAttributes().getName() + " from connection: "+someClientConnectionManager.getSessionInfo());
        // Re-subscribes with the selector, EID, priority and window settings saved on the
        // asynchronous listener; null and false fill the fourth and fifth arguments.
        someChannel.addSubscriber(someAsyncListener, someAsyncEventListener.getSelector(), someAsyncEventListener.getEID(), null, false,
                                    someAsyncEventListener.isMaintainPriority(), someAsyncEventListener.isInfiniteWindow());
        }
        catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException | nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException | nSelectorParserException e)
        {
            // Every listed failure is logged at WARN and not rethrown, so refreshStoreManager goes
            // on to its remaining steps.
            HSLogger.println(fLogLevel.WARN, "Exception while adding subscription on connection: "+ someClientConnectionManager.getSessionInfo() + " " + e.getMessage(), e);
        }
    }

    private void addDurableSubscriber(ClientConnectionManager someClientConnectionManager, nEventListener someAsyncListener, nChannelImpl someChannel, AsynchronousEventListener someAsyncEventListener, long someStoreId)
    {
        int myIndex = myClientConnectionManagers.indexOf(someClientConnectionManager);
        // Takes this connection's slot in the durable group for the listener's durable id, filled
        // by refreshDurableObjects; a null there means the durable was not found on this
        // connection.
        nDurable myDurable = myStoreManager.getStoreList(someStoreId).getDurableManager().getDurableGroup(someAsyncEventListener.getDurableID()).getHiddenDurableList()[myIndex];
        if (myDurable == null)
        {
            HSLogger.println(fLogLevel.WARN, "Unable to find durable on channel " + someChannel.getBaseChannelAttributes().getName() + ". Therefore subscription to this object cannot be re-established");
            return;
        }
        // The exception below is unchecked and not caught on the way up, so it leaves
        // refreshStoreManager and the synchronous iterator step does not run.
        if (someChannel.getChannelList().getNamedPriorityListener() != null)
        {
            // Named priority listeners are not supported when re-establishing a durable subscription
            throw new UnsupportedOperationException();
        }
        else
        {
            try
            {
                HSLogger.println(fLogLevel.DEBUG, "Adding durable subscription to " + someChannel.getBaseChannelAttributes().getName() + " for durable " + myDurable.getName() + " from connection: " + someClientConnectionManager.getSessionInfo());
                // In this branch getNamedPriorityListener() returned null, so null is passed as
                // the last argument; the EID is narrowed to int for this overload.
                someChannel.addSubscriber(someAsyncListener, myDurable, someAsyncEventListener.getSelector(), null, false, (int) someAsyncEventListener.getEID(), someChannel.getChannelList().getNamedPriorityListener());
            }
            catch (nSecurityException | nChannelNotFoundException | nChannelAlreadySubscribedException | nSessionPausedException | nRequestTimedOutException | nSessionNotConnectedException | nUnexpectedResponseException | nSelectorParserException | nNameDoesNotExistException | nNameAlreadyBoundException | nIllegalArgumentException e)
            {
                // As with plain subscriptions, every listed failure is logged at WARN and the
                // refresh continues.
                HSLogger.println(fLogLevel.WARN, "Exception while adding subscription on connection: " + someClientConnectionManager.getSessionInfo() + " " + e.getMessage(), e);
            }
        }
    }

    private nChannelImpl getStoreToUse(ClientConnectionManager someClientConnectionManager, long someStoreId)
    {
        // The caller, addSubscription, treats a null result as "channel not found" and stops with
        // a warning.
        int index = myClientConnectionManagers.indexOf(someClientConnectionManager);
        nAbstractChannel channel = myStoreManager.getStoreList(someStoreId).getHiddenStoreList()[index];
        return myStoreManager.getStoreManagerHelper().getBaseChannel(channel);
    }

}
