/*
 * Keeps the client's stores (channels and queues) for a session spread over several inner
 * connections, keyed by unique id, together with a second map from the same id to a StoreGroup.
 * Each StoreGroup bundles the local store with the matching store from every inner connection's
 * own store manager. createAndPutChannel and createAndPutQueue first check that the per-connection
 * attributes agree, then build the store, replace any store already held under that id and record
 * the group. Removal can come from remove or from an inner session reporting a destroyed store
 * through the state listener. Either way it drops entries by name, marks the store deleted,
 * notifies exception listeners and can push a deletion event. Multiplexing and external state
 * listeners are rejected.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.StoreManagerStateListener;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nStoreDeletedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for manipulating the channels and queues managed by the client
 */
public class nStoreManagerImpl implements nStoreManager
{
    /**
     * Stores keyed by unique id; every read and write of this map, and of connectionChannelLookup
     * alongside it, is done while holding this map's monitor, except getStoreList.
     */
    private final Long2ObjectOpenAddressingHashMap<nAbstractChannel> myStoreList;
    private final nQueueReaderManager myQueueReaderManager;
    private final nThreadManager myThreadManager;
    private final nSession mySession;
    private final nStoreManagerHelper myHelper;
    private final nExceptionListenerManager myExceptionListenerManager;
    private final ClientConnectionManagerImpl myConnectionManager;
    /**
     * Position i in this list matches position i in the extraAttrs arrays handed to put, and is
     * the connection index passed to setChannelIterator.
     */
    private final List<ClientConnectionManager> myClientConnectionManagers;
    /**
     * Built over the same connection list; it records per-session exceptions by operation code and
     * store name, and is cleared by name whenever a store is removed here.
     */
    private final OperationExceptionValidator myOperationValidator;
    private final Long2ObjectOpenAddressingHashMap<StoreGroup> connectionChannelLookup;
    /**
     * Handed out by getStoreManagerStateListener so inner connections can report destroyed stores
     * back to this manager.
     */
    private final StoreManagerStateListenerImpl stateListenerForSingleConnections;

    /**
     * Constructor
     * @param session nSession the parent session of this store list
     * @param threadManagerImpl the thread manager for this session
     * @param connectionManager the connection manager for this session
     * @param queueReaderManager the queue reader manager for this session
     * @param myHelper the factory for creating and manipulating stores
     * @param myExceptionListenerManager the manager notified of store deletions
     * @param myClientConnectionManagers the connection managers of the inner sessions
     */
    nStoreManagerImpl(nSession session, nThreadManager threadManagerImpl, ClientConnectionManagerImpl connectionManager, nQueueReaderManager queueReaderManager, nStoreManagerHelper myHelper, nExceptionListenerManager myExceptionListenerManager, List<ClientConnectionManager> myClientConnectionManagers)
    {
        super();
        this.myExceptionListenerManager = myExceptionListenerManager;
        myStoreList = new Long2ObjectOpenAddressingHashMap<>();
        myQueueReaderManager = queueReaderManager;
        myThreadManager = threadManagerImpl;
        myConnectionManager = connectionManager;
        mySession = session;
        this.myHelper = myHelper;
        this.myClientConnectionManagers = myClientConnectionManagers;
        connectionChannelLookup = new Long2ObjectOpenAddressingHashMap<>();
        stateListenerForSingleConnections = new StoreManagerStateListenerImpl();
        myOperationValidator = new OperationExceptionValidator(myClientConnectionManagers);
    }

    @Override
    public void close()
    {
        // Only marks each channel list deleted; unlike completeStoreLifecycle, it raises no
        // store-deleted exception and pushes no event. It then empties both maps under one lock.
        synchronized (myStoreList)
        {
            Iterator<nAbstractChannel> chans = myStoreList.iterator();

            while (chans.hasNext())
            {
                nChannelImpl channel = myHelper.getBaseChannel(chans.next());
                channel.getChannelList().setDeleted();
            }
            myStoreList.clear();
            connectionChannelLookup.clear();
        }
    }

    @Override
    public nAbstractChannel get(long id)
    {
        synchronized (myStoreList)
        {
            return myStoreList.get(id);
        }
    }

    @Override
    public nAbstractChannel get(nChannelAttributes ch)
    {
        // A unique id of -1 means the id is not known, so the lookup falls back to a linear search
        // by name.
        if (ch.getUniqueId() != -1)
        {
            return get(ch.getUniqueId());
        }
        return findStore(ch.getName());
    }

    /**
     * Scans every store and returns the first one whose name matches, in map iteration order.
     * Returns null when nothing matches, so the cost grows with the number of stores held.
     */
    private nAbstractChannel findStore(String name)
    {
        synchronized (myStoreList)
        {
            Iterator<nAbstractChannel> i = myStoreList.iterator();
            while (i.hasNext())
            {
                nAbstractChannel channel = i.next();
                if (myHelper.getAttributes(channel).getName().equals(name))
                {
                    return channel;
                }
            }
        }
        return null;
    }

    @Override
    public void remove(nChannelAttributes channel)
    {
        // Every entry with this name leaves the map, but only the store removed last is returned
        // and so advised as deleted.
        nAbstractChannel store = removeStoreFromHSLayer(channel);
        completeStoreLifecycle(store);
        myOperationValidator.removeStoreEntries(channel.getName());
    }

    /**
     * Matching ids are collected first and removed afterwards, so the key-set iterator is not
     * disturbed by removal while it runs. The method returns null when no name matches.
     */
    private nAbstractChannel removeStoreFromHSLayer(nChannelAttributes channel)
    {
        nAbstractChannel chan = null;
        synchronized (myStoreList)
        {
            ArrayList<Long> removeList = new ArrayList<>();
            Iterator<Long> it = myStoreList.keySet().iterator();
            while (it.hasNext())
            {
                long id = it.next();
                nAbstractChannel nac = myStoreList.get(id);
                if (nac != null)
                {
                    if (myHelper.getAttributes(nac).getName().equals(channel.getName()))
                    {
                        removeList.add(id);
                    }
                }
            }

            for (Long lId : removeList)
            {
                chan = myStoreList.remove(lId);
            }
        }
        return chan;
    }

    private void validateInnerSessionChannelRemoval(nChannelAttributes removedChannelAttributes, String sessionId)
    {
        // 38 identifies a store removal request
        if (myOperationValidator.validateException(38, removedChannelAttributes.getName()))
        {
            nAbstractChannel removedChannel = removeStoreFromHSLayer(removedChannelAttributes);
            completeStoreLifecycle(removedChannel);
            myOperationValidator.removeStoreEntries(removedChannelAttributes.getName());
        }
        else
        {
            HSLogger.println(fLogLevel.DEBUG, "Deleting store " + removedChannelAttributes.getName() + " from inner session with id: " + sessionId + " ,as it has been removed from the server");
        }
    }

    /**
     * Reads the lookup without holding myStoreList's monitor and returns null for an id that has
     * no group.
     */
    public StoreGroup getStoreList(long storeID)
    {
        return connectionChannelLookup.get(storeID);
    }

    @Override
    public nChannel getChannel(nChannelAttributes ch) throws nIllegalChannelMode
    {
        // Returns null when no store is found, and throws nIllegalChannelMode when the store found
        // is a queue.
        if (ch.getUniqueId() != -1)
        {
            return validateChannel(get(ch.getUniqueId()));
        }
        return validateChannel(findStore(ch.getName()));
    }
    private nChannel validateChannel(nAbstractChannel channel) throws nIllegalChannelMode
    {
        if (channel != null)
        {
            if (!myHelper.isQueue(channel))
            {
                return (nChannel) channel;
            }
            throw new nIllegalChannelMode("Store is a nQueue");
        }
        return null;
    }

    @Override
    public nQueue getQueue(nChannelAttributes chan) throws nIllegalChannelMode
    {
        // Mirrors getChannel: null when nothing is found, and an exception when the store found is
        // a channel.
        if (chan.getUniqueId() != -1)
        {
            return validateQueue(get(chan.getUniqueId()));
        }
        return validateQueue(findStore(chan.getName()));
    }
    private nQueue validateQueue(nAbstractChannel channel) throws nIllegalChannelMode
    {
        if (channel != null)
        {
            if (myHelper.isQueue(channel))
            {
                return (nQueue) channel;
            }
            throw new nIllegalChannelMode("Store is a nChannel");
        }
        return null;
    }
    
    @Override
    public void setMultiplexStoreFlag(boolean val)
    {
        // Passing false is accepted and does nothing, so callers may still switch multiplexing
        // off.
        if (val)
        {
            throw new UnsupportedOperationException("Cannot use multiplex stores with horizontally scalable sessions");
        }
    }

    @Override
    public boolean isMultiplexStores()
    {
        return false;
    }

    public void createAndPutChannel(nChannelAttributes channel, nChannelAttributes[] extraAttrs)
    {
        // Runs before taking the lock and throws UnsupportedOperationException if any two non-null
        // per-connection attributes disagree.
        validateStoreEquality(extraAttrs);
        synchronized (myStoreList)
        {
            // The nested get takes the same monitor again, which Java allows because the lock is
            // re-entrant.
            nAbstractChannel chan = get(channel);
            // The method returns early only for an existing non-queue store with the same name and
            // id. A queue held under that id is replaced by the new channel.
            if (chan != null && !myHelper.isQueue(chan))
            {
                if (myHelper.getAttributes(chan).getName().equals(channel.getName()) && myHelper.getAttributes(chan).getUniqueId() == channel.getUniqueId())
                {
                    return;
                }
            }

            nChannel myChannel = null;

            try
            {
                // If creation throws, the warning is logged and myChannel stays null, yet put
                // still runs, so the id then maps to null.
                myChannel = myHelper.createChannel(channel, mySession, myThreadManager, myConnectionManager, isMultiplexStores());
            }
            catch (nIllegalArgumentException e)
            {
                HSLogger.println(fLogLevel.WARN, "Encountered an issue whilst creating a channel.", e);
            }
            this.put(channel.getUniqueId(), myChannel, extraAttrs);
        }
    }

    public void createAndPutQueue(nChannelAttributes channel, nChannelAttributes[] extraAttrs)
    {
        validateStoreEquality(extraAttrs);
        synchronized (myStoreList)
        {
            nAbstractChannel chan = get(channel);
            // Same early return as for channels, but only for an existing queue; a channel under
            // the same id gets replaced.
            if (chan != null && myHelper.isQueue(chan))
            {
                if (myHelper.getAttributes(chan).getName().equals(channel.getName()) && myHelper.getAttributes(chan).getUniqueId() == channel.getUniqueId())
                {
                    return;
                }
            }
            nQueue myChannel = null;

            try
            {
                myChannel = myHelper.createQueue(channel, mySession, myThreadManager, myQueueReaderManager, myConnectionManager);
            }
            catch (nIllegalArgumentException e)
            {
                HSLogger.println(fLogLevel.WARN, "Encountered an issue whilst creating a queue.", e);
            }
            this.put(channel.getUniqueId(), myChannel, extraAttrs);
        }
    }

    /**
     * Null entries are skipped, and the first non-null entry becomes the reference. Each later
     * non-null entry must pass areChannelAttributesValid against it. For [a, null, b], only b is
     * compared with a; an empty or all-null array passes.
     */
    private void validateStoreEquality(nChannelAttributes[] extraAttrs)
    {
        nChannelAttributes headAttributes = null;
        for (nChannelAttributes iterCA : extraAttrs)
        {
            if (headAttributes == null)
            {
                headAttributes = iterCA;
            }
            else
            {
                if (iterCA != null)
                {
                    if (!CompareChannelAttributes.areChannelAttributesValid(headAttributes, iterCA))
                    {
                        throw new UnsupportedOperationException("One of the stores does not contain a store equivalent to the others, cannot proceed");
                    }
                }
            }
        }
    }

    /**
     * Callers hold myStoreList's monitor, which covers both maps.
     */
    private void put(long uniqueID, nAbstractChannel channel, nChannelAttributes[] otherChannels)
    {
        // A store previously held under this id is displaced and advised as deleted before the new
        // group is built.
        nAbstractChannel chan = myStoreList.put(uniqueID, channel);
        completeStoreLifecycle(chan);
        // The array has one slot per attribute entry and is filled by position from the matching
        // connection's store manager. For three connections with attributes [a, null, c], slots 0
        // and 2 hold those connections' stores and slot 1 stays null. A longer attribute array
        // than the connection list would fail in myClientConnectionManagers.get.
        nAbstractChannel[] associatedChannels = new nAbstractChannel[otherChannels.length];

        for (int i = 0; i < otherChannels.length; ++i)
        {
            nChannelAttributes chanAttr = otherChannels[i];
            //connections without a matching store are left empty
            if (chanAttr != null)
            {
                nStoreManager manager = myClientConnectionManagers.get(i).getStoreManager();
                nAbstractChannel iterChan = manager.get(chanAttr);
                associatedChannels[i] = iterChan;
            }
        }
        StoreGroup sgroup = new StoreGroup(channel, associatedChannels, myHelper, myClientConnectionManagers);
        // The new group replaces any group already held under this id.
        connectionChannelLookup.put(uniqueID, sgroup);
    }

    /**
     * The store has gone and the client needs to be advised that it is deleted
     */
    private void completeStoreLifecycle(nAbstractChannel storeWhichDoNotLiveAnymore)
    {
        // A null store, for example when nothing was displaced or removed, makes this a no-op.
        if (storeWhichDoNotLiveAnymore != null)
        {
            nChannelImpl chan = myHelper.getBaseChannel(storeWhichDoNotLiveAnymore);
            // The channel list is marked deleted before listeners hear about it, so anything they
            // do next already sees the store as deleted.
            chan.getChannelList().setDeleted();
            HSLogger.println(fLogLevel.WARN, "Deleting store " + chan.getBaseChannelAttributes().getName() + " as it has been removed from the server");
            nStoreDeletedException storeEx = new nStoreDeletedException("The store \"" + chan.getBaseChannelAttributes().getName() + "\" has been deleted actions will need to be taken to recover from this serverside operation", storeWhichDoNotLiveAnymore);
            myExceptionListenerManager.processException(storeEx);
            // When the session attributes enable it, a synthetic consume event with id -2 is
            // pushed into the channel's own list, so asynchronous listeners receive the deletion
            // in their normal event stream.
            if (myConnectionManager.getSessionAttributes().isAdviseAsynchronousEventListenersOfStoreDelete())
            {
                nConsumeEvent removeEvent = new nConsumeEvent("CHANNEL DELETED", fStringByteConverter.convert("The channel has been deleted"));
                removeEvent.setEventID(-2l);
                chan.getChannelList().push(removeEvent, null);
            }
        }
    }

    @Override
    public void registerStateListener(StoreManagerStateListener listener)
    {
        // Always throws; inner connections report through getStoreManagerStateListener instead.
        throw new UnsupportedOperationException();
    }

    public StoreManagerStateListener getStoreManagerStateListener()
    {
        return stateListenerForSingleConnections;
    }

    public nStoreManagerHelper getStoreManagerHelper()
    {
        return myHelper;
    }

    @Override
    public List<nAbstractChannel> getStores()
    {
        synchronized (myStoreList)
        {
            // Returns a snapshot copied under the lock, so later additions or removals do not show
            // in the returned list.
            return new ArrayList<nAbstractChannel>(myStoreList.values());
        }
    }
    
    /**
     * On each report it first records exception code 38 for the reporting session. It then looks
     * up the local store by name. If one exists, it clears that session's iterator in every
     * consumer manager of the store's group, and finally lets the validator decide whether the
     * store is removed locally.
     */
    private class StoreManagerStateListenerImpl implements StoreManagerStateListener
    {
        @Override
        public void storeDestroyed(nAbstractChannel storeDestroyed, String clientSessionID)
        {
            myOperationValidator.addInnerSessionException(38, storeDestroyed.getStoreAttributes().getName(), clientSessionID);
            nAbstractChannel existingStore = findStore(storeDestroyed.getStoreAttributes().getName());
            if (existingStore != null)
            {
                removeInnerIterator(existingStore.getStoreAttributes().getUniqueId(), clientSessionID);
                validateInnerSessionChannelRemoval(myHelper.getAttributes(storeDestroyed), clientSessionID);
            }
        }
    }

    /**
     * Does nothing when no group is held for the id. For each consumer manager in the group it
     * sets the iterator at this session's connection index to null, and an unknown session yields
     * index -1.
     */
    private void removeInnerIterator(long uniqueID, String sessionID)
    {
        StoreGroup wacs = connectionChannelLookup.get(uniqueID);
        if (wacs != null)
        {
            for (Map.Entry<Long, SynchronousEventConsumerManager> iteratorWrapper : wacs.getIteratorManagers().entrySet())
            {
                SynchronousEventConsumerManager iterator = iteratorWrapper.getValue();
                iterator.setChannelIterator(null, getConnectionIndex(sessionID));
            }
        }
    }

    /**
     * Returns the position of the first manager whose allocated session id equals sessionID, or -1
     * if none does.
     */
    private int getConnectionIndex(String sessionID)
    {
        int index = -1;
        for (ClientConnectionManager connectionManager : myClientConnectionManagers)
        {
            if (connectionManager.getClientAllocatedSessionID().equals(sessionID))
            {
                index = myClientConnectionManagers.indexOf(connectionManager);
                break;
            }
        }
        return index;
    }

    public OperationExceptionValidator getExceptionValidator()
    {
        return myOperationValidator;
    }
    
    public nExceptionListenerManager getExceptionListener()
    {
        return myExceptionListenerManager;
    }
}
