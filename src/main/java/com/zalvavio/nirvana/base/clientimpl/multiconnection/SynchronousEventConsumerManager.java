package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Maintains state for multiple connections and selects a consumable or timeout event
 */
public class SynchronousEventConsumerManager
{
    private final StoreGroup storeGroup;
    private final nStoreManagerHelper storeManagerHelper;
    private final nSynchronousConsumerEventCallbackWrapper[] eventCallbackWrappers;
    private final int numberOfConnections;
    /**
     * Slot where the next round-robin scan starts, so connections take turns being served.
     */
    private int connectionLocation = 0;
    private int latchCount;
    private final nChannelIteratorWrapper[] channelIterators;
    private final List<ClientConnectionManager> myClientConnectionManagers;
    private IteratorMetaData iteratorMetaData;
    private CountDownLatch countDownLatch;
    
    SynchronousEventConsumerManager(StoreGroup storeGroup, nStoreManagerHelper storeManagerHelper, List<ClientConnectionManager> myClientConnectionManagers)
    {
        this.storeGroup = storeGroup;
        this.storeManagerHelper = storeManagerHelper;
        numberOfConnections = storeGroup.getHiddenStoreList().length;
        // Both arrays are indexed by connection location, in the same order as the hidden store
        // list and the connection managers.
        eventCallbackWrappers = new nSynchronousConsumerEventCallbackWrapper[numberOfConnections];
        channelIterators = new nChannelIteratorWrapper[numberOfConnections];
        this.myClientConnectionManagers = myClientConnectionManagers;
    }
    
    /**
     * Sets the nChannelIteratorWrapper for the specific connection location
     * @param channelIterator to be used
     * @param connectionLocation to be used
     */
    public synchronized void setChannelIterator(nChannelIteratorWrapper channelIterator, int connectionLocation)
    {
        channelIterators[connectionLocation] = channelIterator;
        // A new iterator drops any pending callback for that slot, so the next request is issued
        // fresh through it.
        eventCallbackWrappers[connectionLocation] = null;
    }

    /**
     * Add an iterator to a particular connection if only if it is not present and there is atleast one other options
     * available with the iterator set and that connection is available
     * @param connectionLocation the connection to check
     * @return true if an iterator should be added for the connection
     */
    public synchronized boolean shouldAddIterator(int connectionLocation)
    {
        // A slot that already has an iterator never gets another one. The method returns true only
        // when some other connected slot already has an iterator.
        if (channelIterators[connectionLocation] != null)
        {
            return false;
        }
        boolean shouldAdd = false;
        for(int i = 0; i < channelIterators.length; i++)
        {
            if (connectionLocation == i)
            {
                continue;
            }
            if (channelIterators[i] != null && myClientConnectionManagers.get(i).isConnected())
            {
                shouldAdd = true;
            }
        }
        return shouldAdd;
    }
    
    /**
     * Returns the eventCallbackWrappers array 
     * @return the nSynchronousCallbackWrapper for all connections
     */
    public synchronized nSynchronousCallbackWrapper[] getEventCallbackWrappers()
    {
        return eventCallbackWrappers;
    }
    
    /**
     * Clears the event callback
     * @param connectionLocation the connection whose callback is cleared
     */
    public synchronized void clearWrapperEntry(int connectionLocation)
    {
        eventCallbackWrappers[connectionLocation] = null;
    }
    
    /**
     * Checks if there are any valid events available. Also returns true if every connection responded without events
     * @return boolean
     */
    public synchronized boolean hasEventReady()
    {
        // Scans from connectionLocation. noEvents counts only slots whose response has arrived but
        // holds nothing, so true is returned early only once every slot has answered empty.
        int noEvents = 0;
        for(int i = 0; i < numberOfConnections; i++)
        {
            // Example: with 3 connections and connectionLocation 2, the slots are checked in the
            // order 2, 0, 1.
            int futureLocation = (i + connectionLocation) % numberOfConnections;
            nSynchronousConsumerEventCallbackWrapper cb = eventCallbackWrappers[futureLocation];
            if (cb != null && cb.getInboundEvent() != null)
            {
                boolean foundValid = false;
                // 33 is a pop queue response, 89 a channel iterate response
                if (cb.getInboundEvent().getId() == 33)
                {
                    nPopQueue pqEvent = (nPopQueue) cb.getInboundEvent();
                    if (pqEvent.getEvents() != null || pqEvent.getEvent() != null)
                    {
                        foundValid = true;
                    }
                    else
                    {
                        noEvents++;
                    }
                }
                else if (cb.getInboundEvent().getId() == 89)
                {
                    nChannelIterate ciEvent = (nChannelIterate) cb.getInboundEvent();
                    // For iterate responses, an empty batch list counts the same as no events.
                    if ((ciEvent.getEvents() != null && !ciEvent.getEvents().isEmpty()) || ciEvent.getEvent() != null)
                    {
                        foundValid = true;
                    }
                    else
                    {
                        noEvents++;
                    }
                }
                else
                {
                    noEvents++;
                }
                if (foundValid)
                {
                    // Moves the start point so that getInboundEvent begins at this slot.
                    connectionLocation = futureLocation;
                    return true;
                }
                if (noEvents == numberOfConnections)
                {
                    // Really all connection have no events so who cares and return.
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns a valid event or null. Either a nChannelIterate event or nPopQueue event
     * @return nEvent
     */
    public synchronized nEvent getInboundEvent()
    {
        // Serves the first response with events, starting at connectionLocation. Empty responses
        // found on the way are cleared so the next request re-issues them. A served slot is
        // cleared so that a fresh request goes out for it.
        for(int i = 0; i < numberOfConnections; i++)
        {
            int futureLocation = (i + connectionLocation) % numberOfConnections;
            nSynchronousConsumerEventCallbackWrapper wrapper = eventCallbackWrappers[futureLocation];
            if (wrapper != null && wrapper.getInboundEvent() != null)
            {
                nEvent retVal = wrapper.getInboundEvent();
                if (retVal.getId() == 33)
                {
                    nPopQueue popQueueEvent = (nPopQueue) retVal;

                    if (!popQueueEvent.hasEvents())
                    {
                        // No available event we can clear out this connection so it requeues
                        eventCallbackWrappers[futureLocation] = null;
                        continue;
                    }

                    // Mappings are kept only for a positive window size. Otherwise the ids are
                    // rewritten but cannot be released later.
                    boolean keepMappings = popQueueEvent.getWindowSize() > 0;
                    eventCallbackWrappers[futureLocation] = null;

                    if (popQueueEvent.getEvent() != null)
                    {
                        // Queue events carry no durable, so -1 is passed.
                        storeGroup.allocateEvent(popQueueEvent.getEvent(), futureLocation, -1, keepMappings);
                    }
                    else if (popQueueEvent.getEvents() != null)
                    {
                        for(nPublished nioEvent : popQueueEvent.getEvents())
                        {
                            storeGroup.allocateEvent(nioEvent, futureLocation, -1, keepMappings);
                        }
                    }
                }
                else if (retVal.getId() == 89)
                {
                    nChannelIterate ciEvent = (nChannelIterate) retVal;
                    
                    if (!ciEvent.hasEvents())
                    {
                        // No available event we can clear out this connection so it requeues
                        eventCallbackWrappers[futureLocation] = null;
                        continue;
                    }
                    

                    nChannelIteratorWrapper channelIterator = (nChannelIteratorWrapper) channelIterators[futureLocation];
                    // The iterator processes the response before allocateEvent rewrites the ids,
                    // so it sees the hidden ids from its own connection.
                    channelIterator.processResponse(ciEvent);
                    eventCallbackWrappers[futureLocation] = null;

                    if (ciEvent.getEvents() != null)
                    {
                        for(nPublished nioEvent : ciEvent.getEvents())
                        {
                            storeGroup.allocateEvent(nioEvent, futureLocation, ((nChannelIterate) retVal).getNameId(), channelIterator.isStoreEventMappings());
                        }
                    } 
                    else
                    {
                        storeGroup.allocateEvent(ciEvent.getEvent(), futureLocation, ((nChannelIterate) retVal).getNameId(), channelIterator.isStoreEventMappings());
                    }
                }
                // The next scan starts after the served slot. The value may equal
                // numberOfConnections, which the modulo wraps: with 3 connections, serving slot 2
                // sets 3, and 3 % 3 gives 0.
                connectionLocation = futureLocation + 1;
                return retVal;
            }
        }
        return null;
    }
    
    /**
     * Generates the queue events for every reader active on the particular SynchronousEventConsumerManager
     * of every connection available to it
     * @param nioEvent event that is to be sent across
     * @param skipLatchUpdate if true the new latch is not applied to outstanding callbacks
     * @return the callback wrappers created for this request
     */
    public synchronized nSynchronousConsumerEventCallbackWrapper[] requestQueueEvents(nPopQueue nioEvent, boolean skipLatchUpdate)
    {
        nSynchronousConsumerEventCallbackWrapper[] eventCBW = new nSynchronousConsumerEventCallbackWrapper[numberOfConnections];
        // Counts only requests newly issued in this call. A pending request that has not been
        // answered is left out.
        latchCount = 0;
            
        for(int i = 0; i < numberOfConnections; i++)
        {
            // Clear disconnected connections. We dont allow requeuing for disconnected connections. Rather getInboundEvent will take care of this.
            if (!myClientConnectionManagers.get(i).isConnected())
            {
                if (eventCallbackWrappers[i] != null)
                {
                    eventCallbackWrappers[i] = null;
                }
                continue;
            }
            
            // A new request is issued only when the slot has none yet or its last response was an
            // empty pop. A request still awaiting a reply, or a reply that holds events, is left
            // alone.
            boolean clearCounter = false;
            if (eventCallbackWrappers[i] == null)
            {
                // Not set initially. Set for the first time
                clearCounter = true;
            }
            else
            {
                // set already. check whether it received a valid even. If not requeue.
                if (eventCallbackWrappers[i].getInboundEvent() != null)
                {
                    if (eventCallbackWrappers[i].getInboundEvent().getId() == 33 &&
                        !((nPopQueue)eventCallbackWrappers[i].getInboundEvent()).hasEvents())
                    {
                        clearCounter = true;
                    }
                }
            }
            if (!clearCounter)
            {
                continue;
            }
            
            nAbstractChannel store = storeGroup.getHiddenStoreList()[i];
            // A slot with no hidden store yet gets no request and adds nothing to the latch.
            if (store != null)
            {
                nPopQueue rrEvent = new nPopQueue(storeManagerHelper.getAttributes(store).getUniqueId(), nioEvent.getSelector(), nioEvent.getReaderUniqueID());
                rrEvent.setTimeout(nioEvent.getTimeout());
                rrEvent.setWindowSize(nioEvent.getWindowSize());
                rrEvent.setIsInfiniteWindow(nioEvent.isInfiniteWindow());
                rrEvent.setBatchSize(nioEvent.getBatchSize());
                nSynchronousConsumerEventCallbackWrapper cb = new nSynchronousConsumerEventCallbackWrapper(rrEvent, true);
                eventCBW[i] = cb;
                eventCallbackWrappers[i] = cb;
                latchCount++;
            }
        }
        
        // With a count of 0 the latch is already open, so a wait returns at once when nothing was
        // issued.
        countDownLatch = new CountDownLatch(latchCount);
        if (!skipLatchUpdate)
        {
            // Outstanding callbacks must count down the newest latch, or a waiter on it would not
            // be released by their responses.
            setCountDownLatchOnOutstanding(countDownLatch);
        }

        return eventCBW;
    }

    /**
     * Generates the iterate events for every iterator active on the particular SynchronousEventConsumerManager
     * of every connection available to it
     * @param nioIterateEvent event that is to be sent across
     * @param skipLatchUpdate if true the new latch is not applied to outstanding callbacks
     * @return the callback wrappers created for this request
     */
    public synchronized nSynchronousConsumerEventCallbackWrapper[] requestIterateEvent(nChannelIterate nioIterateEvent, boolean skipLatchUpdate)
    {
        nSynchronousConsumerEventCallbackWrapper[] eventCBW = new nSynchronousConsumerEventCallbackWrapper[numberOfConnections];
        latchCount = 0;
            
        for(int i = 0; i < numberOfConnections; i++)
        {
            // Clear disconnected connections. We dont allow requeuing for disconnected connections. Rather getInboundEvent will take care of this.
            if (!myClientConnectionManagers.get(i).isConnected())
            {
                if (eventCallbackWrappers[i] != null)
                {
                    eventCallbackWrappers[i] = null;
                }
                continue;
            }
            
            boolean clearCounter = false;
            if (eventCallbackWrappers[i] == null)
            {
                // Not set initially. Set for the first time
                clearCounter = true;
            }
            else
            {
                // set already. check whether it received a valid event. If not requeue.
                if (eventCallbackWrappers[i].getInboundEvent() != null)
                {
                    // Only an empty iterate response triggers a new iterate request for that slot.
                    if (eventCallbackWrappers[i].getInboundEvent().getId() == 89 &&
                        !((nChannelIterate)eventCallbackWrappers[i].getInboundEvent()).hasEvents())
                    {
                        clearCounter = true;
                    }
                }
            }
            if (!clearCounter)
            {
                continue;
            }
            
           if (channelIterators[i] != null)
           {
               // getNextWrapped may return null. That slot then gets no callback and adds nothing
               // to the latch.
               nChannelIterate ciEvent = channelIterators[i].getNextWrapped(nioIterateEvent.getTimeout());
               if (ciEvent != null)
               {
                   nSynchronousConsumerEventCallbackWrapper cb = new nSynchronousConsumerEventCallbackWrapper(ciEvent, false);
                   eventCBW[i] = cb;
                   eventCallbackWrappers[i] = cb;
                   latchCount++;
               }
           }
        }
        countDownLatch = new CountDownLatch(latchCount);
        if (!skipLatchUpdate)
        {
            setCountDownLatchOnOutstanding(countDownLatch);
        }
        return eventCBW;
    }
    
    public nChannelIteratorWrapper[] getChannelIterators()
    {
        return this.channelIterators;
    }
    
    public void setIteratorMetaData(IteratorMetaData metaData)
    {
        this.iteratorMetaData = metaData;
    }

    public IteratorMetaData getIteratorMetaData()
    {
        return this.iteratorMetaData;
    }

    public synchronized CountDownLatch getCountDownLatch()
    {
        return this.countDownLatch;
    }

    /**
     * Hands the latch to every outstanding callback. If any callback for which
     * checkEventAndSetCountDownLatch returns true holds an event other than an empty pop or
     * iterate response, the latch is drained.
     */
    private void setCountDownLatchOnOutstanding(CountDownLatch countDownLatch)
    {
        boolean haveEvents = false;
        for (nSynchronousCallbackWrapper cb : eventCallbackWrappers)
        {
            if (cb != null)
            {
                if (cb.checkEventAndSetCountDownLatch(countDownLatch))
                {
                    nEvent ev = cb.getInboundEvent();
                    if (ev.getId() == 89)
                    {
                        nChannelIterate ciEvent = (nChannelIterate) ev;
                        if (ciEvent.hasEvents())
                        {
                            // We may have multiple connections but are only interested in a single event
                            haveEvents = true;
                        }
                    }
                    else if (ev.getId() == 33)
                    {
                        nPopQueue pqEvent = (nPopQueue) ev;
                        if (pqEvent.hasEvents())
                        {
                            // We may have multiple connections but are only interested in a single event
                            haveEvents = true;
                        }
                    }
                    else
                    {
                        haveEvents = true;
                    }
                }
            }
        }
        
        if (haveEvents)
        {
            // We have events so make sure the latch is at 0 so we return immediatly
            while (countDownLatch.getCount() > 0)
            {
                countDownLatch.countDown();
            }
        }
    }
}
