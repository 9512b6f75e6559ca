/*
 * Groups one public store with one hidden store per connection and maps events from the hidden
 * stores onto a single increasing sequence of public IDs. allocateEvent overwrites each consumed
 * event's ID with the next public ID. When mappings are kept, it also records an EventGrouping, so
 * a later lookup by public ID through getAndReleaseEvent or getAndReleaseEventEqualAndLesser can
 * recover the hidden event ID, channel, durable ID and connection. A connection location indexes
 * both hiddenStoreList and myClientConnectionManagers. The group also owns per-name synchronous
 * consumer managers for iterators and readers, created lazily, plus one asynchronous listener.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nConsumeEventHelper;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class StoreGroup
{

    private final nAbstractChannel publicStore;
    
    /**
     * One slot per connection, where slot i belongs to myClientConnectionManagers.get(i); a slot
     * may be null until addHiddenStore fills it.
     */
    private final nAbstractChannel[] hiddenStoreList;
    
    private final nDurableManagerImpl durableManager;
    
    /**
     * Starts at -1 so the first public ID handed out is 0.
     */
    private final AtomicLong eventIdentifier;
    
    /**
     * Maps a public event ID to its hidden event details; every access locks this map itself, not
     * the StoreGroup monitor.
     */
    private final Long2ObjectOpenAddressingHashMap<EventGrouping> outStandingEvents;

    private final nStoreManagerHelper storeManagerHelper;

    /**
     * Keyed by name ID; this class does no locking when reading or writing this map or the reader
     * map below.
     */
    private final HashMap<Long, SynchronousEventConsumerManager> synchronousIteratorEventConsumerManagers;

    private final HashMap<Long, SynchronousEventConsumerManager> synchronousReaderEventConsumerManagers;

    private final Map<Integer, Map<Long, int[]>> readerIndexesMap;

    private final List<ClientConnectionManager> myClientConnectionManagers;

    private final AsynchronousEventListener myAsyncEventListener;

    /**
     * Last location handed out; guarded by this object's monitor through the synchronized
     * allocator.
     */
    private int nextPublishRequestLocation;
    
 
    StoreGroup(nAbstractChannel publicStore, nAbstractChannel[] hiddenStoreList, nStoreManagerHelper storeManagerHelper, List<ClientConnectionManager> myClientConnectionManagers)
    {
        this.publicStore = publicStore;
        this.hiddenStoreList = hiddenStoreList;
        this.durableManager = new nDurableManagerImpl();
        this.eventIdentifier = new AtomicLong(-1);
        this.outStandingEvents = new Long2ObjectOpenAddressingHashMap<EventGrouping>();
        this.storeManagerHelper = storeManagerHelper;
        this.synchronousIteratorEventConsumerManagers = new HashMap<Long, SynchronousEventConsumerManager>();
        this.synchronousReaderEventConsumerManagers  = new HashMap<Long, SynchronousEventConsumerManager>();
        this.nextPublishRequestLocation = 0;
        this.readerIndexesMap = new HashMap<Integer, Map<Long, int[]>>();
        this.myClientConnectionManagers = myClientConnectionManagers;
        this.myAsyncEventListener = new AsynchronousEventListener();
    }
    
    public nAbstractChannel getPublicStore()
    {
        return publicStore;
    }

    public nAbstractChannel[] getHiddenStoreList()
    {
        return hiddenStoreList;
    }
    
    /**
     * Finds the connection's position with indexOf and fills that slot only if it is empty, so a
     * second registration for the same connection is ignored; a manager not in the list gives
     * index -1 and the array access throws ArrayIndexOutOfBoundsException.
     */
    public void addHiddenStore(nAbstractChannel channel, ClientConnectionManager cnxnManager)
    {
        int index = myClientConnectionManagers.indexOf(cnxnManager);

        if (hiddenStoreList[index] == null)
        {
            hiddenStoreList[index] = channel;
        }
    }
    
    public nDurableManagerImpl getDurableManager()
    {
        return durableManager;
    }

    public Map<Integer, Map<Long, int[]>> getReaderIndexesMap()
    {
        return readerIndexesMap;
    }
    
    /**
     * Allocates the next publish request location, cycling through the hidden stores
     * @return int
     */
    public synchronized int allocateNextPublishRequestLocation()
    {
        // Increments before returning, so with 3 hidden stores successive calls return 1, 2, 0, 1,
        // and location 0 is not the first one used.
        nextPublishRequestLocation = (nextPublishRequestLocation + 1) % hiddenStoreList.length;
        return nextPublishRequestLocation;
    }
    
    private long allocateEventIdentifier()
    {
        return eventIdentifier.incrementAndGet();
    }
    
    /**
     * The channel and durable ID of the mapping come from the event through nConsumeEventHelper,
     * and the hidden ID is read before setEventID replaces it, so the overwrite must stay the last
     * step.
     */
    public void allocateEvent(nConsumeEvent event, int connectionLocation, boolean keepMappings)
    {
        long publicEventIdentifier = allocateEventIdentifier();

        // Trace logging reads hiddenStoreList[connectionLocation] and calls methods on it, so that
        // slot must be non-null whenever trace is enabled.
        if (HSLogger.canLog(fLogLevel.TRACE))
        {
            logEventInfo(event.getEventID(), publicEventIdentifier, hiddenStoreList[connectionLocation], myClientConnectionManagers.get(connectionLocation));
        }
        
        if (keepMappings)
        {
            // keepMappings false still consumes a public ID but leaves nothing to release later.
            EventGrouping group = new EventGrouping(publicEventIdentifier, event.getEventID(), nConsumeEventHelper.getEventChannel(event),
                    nConsumeEventHelper.getDurableIdentifier(event), connectionLocation);
            
            synchronized (outStandingEvents)
            {
                outStandingEvents.put(publicEventIdentifier, group);
            }
        }
        event.setEventID(publicEventIdentifier);
    }

    /**
     * A null event returns early without consuming a public ID; here the channel is resolved from
     * the hidden store at connectionLocation, and the durable identifier is taken from the
     * parameter instead of the event.
     */
    public void allocateEvent(nPublished nEvent, int connectionLocation, long durableIdentifier, boolean keepMappings)
    {
        if (nEvent == null)
        {
            return;
        }
        long publicEventIdentifier = allocateEventIdentifier();
        
        if (HSLogger.canLog(fLogLevel.TRACE))
        {
            logEventInfo(nEvent.getEID(), publicEventIdentifier, hiddenStoreList[connectionLocation], myClientConnectionManagers.get(connectionLocation));
        }
        
        if (keepMappings)
        {           
            EventGrouping group = new EventGrouping(publicEventIdentifier, nEvent.getEID(), storeManagerHelper.getBaseChannel(hiddenStoreList[connectionLocation]),
                    durableIdentifier, connectionLocation);
            
            synchronized (outStandingEvents)
            {
                outStandingEvents.put(publicEventIdentifier, group);
            }
        }
        nEvent.setEID(publicEventIdentifier);
    }
    
    public void clearEventMappings()
    {
        synchronized (outStandingEvents)
        {
            outStandingEvents.clear();
        }
    }
    
    /**
     * Removes and returns the mapping for one public ID, or null if none was kept or it was
     * already released.
     */
    public EventGrouping getAndReleaseEvent(long publicEventIdentifier)
    {
        HSLogger.println(fLogLevel.TRACE, "Releasing event: " + publicEventIdentifier);
        EventGrouping eventInfo = null;
        synchronized (outStandingEvents)
        {
            eventInfo = outStandingEvents.remove(publicEventIdentifier);
        }
        return eventInfo;
    }
    
    /**
     * Removes every mapping whose public ID is at or below the given one and returns, per
     * connection location, the removed entry with the highest hidden ID; locations with no match
     * stay null. Example: public 4 (location 0, hidden 10), public 5 (location 0, hidden 12) and
     * public 6 (location 1, hidden 3), called with 5, gives result[0] as hidden 12 and result[1]
     * as null, and public 6 stays mapped.
     */
    public EventGrouping[] getAndReleaseEventEqualAndLesser(long publicEventIdentifier)
    {
        HSLogger.println(fLogLevel.TRACE, "Releasing equal and less than: " + publicEventIdentifier);
        EventGrouping eventList[] = new EventGrouping[hiddenStoreList.length];
        synchronized (outStandingEvents)
        {
            Iterator<EventGrouping> eventIterator = outStandingEvents.iterator();
            while(eventIterator.hasNext())
            {
                EventGrouping eventInfo = eventIterator.next();
                if (eventInfo.getPublicEventIdentifier() <= publicEventIdentifier)
                {
                    // The result array is sized from hiddenStoreList.length, so connectionLocation
                    // must be below that length.
                    EventGrouping eg = eventList[eventInfo.connectionLocation];
                    if (eg == null)
                    {
                        eventList[eventInfo.connectionLocation] = eventInfo;
                    }
                    else if (eg.getHiddenEventIdentifier() < eventInfo.getHiddenEventIdentifier())
                    {
                        eventList[eventInfo.connectionLocation] = eventInfo;   
                    }
                    // Every matching entry is removed, including those not kept in the array, so
                    // lower entries for a location are discarded.
                    eventIterator.remove();
                }
            }
        }
        return eventList;
    }

    /**
     * Last public ID allocated, or -1 before the first allocation.
     */
    public long getCurrentEventIdentifier()
    {
        return eventIdentifier.get();
    }

    /**
     * Creates and stores a manager on the first request for a name ID; each new manager sizes its
     * arrays from hiddenStoreList.length at that moment.
     */
    public SynchronousEventConsumerManager getIteratorEventConsumerManager(long nameId)
    {
        SynchronousEventConsumerManager eventConsumerManager = synchronousIteratorEventConsumerManagers.get(nameId);
        if (eventConsumerManager == null)
        {
            eventConsumerManager = new SynchronousEventConsumerManager(this, storeManagerHelper, this.myClientConnectionManagers);
            synchronousIteratorEventConsumerManagers.put(nameId, eventConsumerManager);
        }
        return eventConsumerManager;
    }

    /**
     * A name ID that is not present is a no-op.
     */
    public void removeIteratorEventManager(long nameId)
    {
        if (synchronousIteratorEventConsumerManagers.containsKey(nameId))
        {
            synchronousIteratorEventConsumerManagers.remove(nameId);
        }
    }

    public HashMap<Long, SynchronousEventConsumerManager> getIteratorManagers()
    {
        return this.synchronousIteratorEventConsumerManagers;
    }

    /**
     * A separate map from the iterator managers, so one name ID can have both an iterator manager
     * and a reader manager.
     */
    public SynchronousEventConsumerManager getReaderEventConsumerManager(long nameId)
    {
        SynchronousEventConsumerManager eventConsumerManager = synchronousReaderEventConsumerManagers.get(nameId);
        if (eventConsumerManager == null)
        {
            eventConsumerManager = new SynchronousEventConsumerManager(this, storeManagerHelper, this.myClientConnectionManagers);
            synchronousReaderEventConsumerManagers.put(nameId, eventConsumerManager);
        }
        return eventConsumerManager;
    }

    public void removeReaderEventManager(long nameId)
    {
        if (synchronousReaderEventConsumerManagers.containsKey(nameId))
        {
            synchronousReaderEventConsumerManagers.remove(nameId);
        }
    }

    public AsynchronousEventListener getAsyncEventListener()
    {
        return myAsyncEventListener;
    }

    public void removeAsyncEventListener()
    {
        this.myAsyncEventListener.removeSubscriptionDetails();
    }

    public void addAsyncEventListener(nUserSubscribe subDetails, EventListenerMultiplexer eventHandler)
    {
        this.myAsyncEventListener.addSubscriptionDetails(subDetails, eventHandler);
    }

    /**
     * Immutable record tying a public ID to the hidden event ID, its channel, durable ID and
     * connection location; the private constructor means only StoreGroup creates instances.
     */
    public static class EventGrouping
    {
        private final long publicEventIdentifier;
        private final long hiddenEventIdentifier;
        private final nChannelImpl eventChannel;
        private final long durableIdentifier;
        private final int connectionLocation;
        
        private EventGrouping(long publicEventIdentifier, long hiddenEventIdentifier, nChannelImpl eventChannel, long durableIdentifier, int connectionLocation)
        {
            this.publicEventIdentifier = publicEventIdentifier;
            this.hiddenEventIdentifier = hiddenEventIdentifier;
            this.eventChannel = eventChannel;
            this.durableIdentifier = durableIdentifier;
            this.connectionLocation = connectionLocation;
        }
        
        long getPublicEventIdentifier()
        {
            return publicEventIdentifier;
        }
        
        public long getHiddenEventIdentifier()
        {
            return hiddenEventIdentifier;
        }
        
        public nChannelImpl getEventChannel()
        {
            return this.eventChannel;
        }

        public long getDurableIdentifier()
        {
            return this.durableIdentifier;
        }
    }
    
    /**
     * The value printed as the HS ID is the newly allocated public ID that both allocateEvent
     * overloads pass in.
     */
    private void logEventInfo(long originalIdentifier, long hiddenIdentifier, nAbstractChannel storeChannel, ClientConnectionManager cnxnManager)
    {
        HSLogger.println(fLogLevel.TRACE, "Allocating event with original ID: " + originalIdentifier + " HS ID: " + hiddenIdentifier +
                " from connection: " + cnxnManager.getSessionInfo() + " on channel: " + storeChannel.getStoreAttributes().getName());
    }
}
