package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;

/**
 * All the events are held in a single store. Access is then handled by index.
 * The index for each event type : normal, reliable, etc., stores the event ids and this 
 * determines the viewpoint of that event type to the underlying storage.
 * 
 */
public abstract class fEventIndexManager implements Closeable,fExternalable
{
	/**
	 * Store this index is a view onto. Set once by the constructor; close and destroy both
	 * deregister from it.
	 */
	protected final fStore myStore;
    /* 
     * closes the index list and removes it from the underlying store
     */

    @Override
    public void close()
    {
        // Only deregisters from the store; the index's own entries are not cleared here.
        myStore.remove(this);
    }
    
    /**
     * Does exactly what close does in this class. If both are called, the store sees remove(this)
     * twice.
     */
    public void destroy()
    {
    	myStore.remove(this);
    }
    
    public abstract String getName();    
    /**
     * Allocate an event to a specified consumer
     * 
     * @param theConsumer Consumer the event is allocated to
     * @param theEvent ID of the event
     * @param isRedeliver true if this is a redelivery
     * @return the result : error or deliver
     */
    public abstract long allocateEvent(String theConsumer, long theEvent, boolean isRedeliver);

    /**
     * Acknowledge an event for a specified consumer
     * 
     * @param theConsumer Consumer the event is for
     * @param theEvent ID of the event
     * @return the result : error or delivered
     */
    public abstract int acknowledgeEvent(String theConsumer, long theEvent);
    
    /**
     * Acknowledge a collection of events 
     * 
     * @param theConsumer
     * @param theEvents
     * @return the result : error or delivered
     */
    public abstract int acknowledgeEvents(String theConsumer, long[] theEvents);
    
    /**
     * Tests is the window size for this consumer is reached
     * 
     * @param consumerName
     * @return true if the consumer has reached max pending
     */
    public abstract boolean atMaxPending(String consumerName);
    
    /**
     * Gets the depth of events on this index - range we have events for.
     */
    public abstract long getEventDepth();

    /**
     * Gets the number of unacknowledged events for all consumers
     * 
     * @return
     */
    public abstract long getUnAcknowledgeDepth();

    /**
     * Gets the number of unacknowledged events for a specified consumer
     * 
     * @param consumerName - consumer to get count on
     * @return 'undelivered' events for this consumer
     */
    public abstract long getUnAcknowledgeDepth(String consumerName);

    /**
     * Gets the highest event id acknowledged on this index
     * 
     * @return
     */
    public abstract long getLastAck();
    
    /**
     * Gets the event id for a specified consumer 
     * 
     * @param consumerName Consumer
     * @param itemId we want to find
     * @return
     */
    public abstract long get(String consumerName, long itemId);

    /**
     * Gets the next item id ready for delivery. This is not
     * just sequential, but is the lowest id that has not yet
     * been acknowledged.
     * 
     * @return next 'available' item for delivery
     */
    public abstract long getNextAvailable();
    
    /**
     * Roll back the consumer, and all events delivered since that last ack 
     * for this consumer 
     * 
     * @param consumer consumer that is rolled back
     * @return result of the rollback (successful/not)
     */
    public abstract int rollback(String consumer);

    /**
     * Roll back the single event for this consumer, if it has been delivered.
     * 
     * @param consumer that this event is delivered to/was delivered to
     * @param id of this event
     * @return result of the rollback (successful/not)
     */
	public abstract int rollbackEvent(String consumer, long id);

    /**
     * Roll back the collection of events for this consumer, if they have been delivered.
     * 
     * @param consumer that this event is delivered to/was delivered to
     * @param ids of the events
     * @return result of the rollback (successful/not)
     */
    public abstract int rollbackEvents(String consumer, long[] ids);

    /**
     * Roll back the all events that this consumer has been sent. Typically called
     * when the connection for the consumer disconnects.
     * 
     * @param consumerName of consumer to clear
     * @return all events that were waiting ack
     */
    public abstract long[] clearConsumer(String consumerName);

    public abstract long getLength();

    /**
     * Does this index have this event ID ? 
     * 
     * @param eventKey to test
     * @return true/false
     */
	public abstract boolean hasEvent(long eventKey);
	
    /**
     * Is the index empty ?
     * 
     * @return true if it is
     */
	public abstract boolean isEmpty();

	/**
	 * Gets the first issued event ID
	 * @return
	 */
	public abstract long getFirstKey();
	
	/**
	 * Gets the last issued event ID
	 * @return
	 */
	public abstract long getLastKey();
	
	/**
	 * Clears all events from the index
	 * 
	 */
	public abstract void clearAll();
	
	/**
	 * Remove this event from the index
	 * 
	 * @param eventId
	 * @return
	 */
	public abstract boolean remove(long eventId);
	 
	public abstract fStoreIndexStatus getStatus();
	
	/**
	 * The parameters match fStoreIndexStatus.addConnection(id, async, windowSize).
	 */
	public abstract void register(String name, boolean isAsync, boolean isPersistent, int windowSize);
	
	public abstract void eventAdded(long theEid);
	
	public abstract void eventDeleted(long theEid);
	
	public abstract int getFreeEventSize(String theName);
	
	/**
	 * Returns the id following theId, not a count.
	 */
	public abstract long getNextAfter(long theId);
	
	/**
	 * Clear the given range - used when removing a range from the store.
	 * @param start
	 * @param end
	 */
    public abstract void clear(long start, long end);
    
    /**
     * Create the index manager
     * @param theStore store we will management
     */
    protected fEventIndexManager(fStore theStore)
    {
    	// No null check. A null store makes close and destroy throw NullPointerException.
    	this.myStore = theStore;
    }

    /**
     * Returns a ConsumerDetails, whose ack and rollback report false when the event was not
     * outstanding.
     */
    public abstract ConsumerDetails getUnAcknowledged(String name);
    
    /**
     * Forms without a consumer name. Unlike the per-consumer acknowledgeEvent and rollbackEvent,
     * they return no result code.
     */
    public abstract void acknowledgeEvent(long eventId);
    public abstract void rollbackEvent(long eventId);
    public abstract fLongOrderedQueue getPendingIndex(String consumerName);

    public abstract void rollbackAllEvents();

	public abstract void setFilter(fFilter filter);

	public abstract long getRedeliveryCount(long eventId);

	/**
	 * Call this on reconnect of connection
	 */
	public abstract void rebuildVolatileList(String uniqueID);

	public abstract void pause();
	
	public abstract void resume();
}
