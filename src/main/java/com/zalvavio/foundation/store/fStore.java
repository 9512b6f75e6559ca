package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;
import java.io.IOException;

/**
 * Simple interface for the store.
 * 
 */
public interface fStore extends Closeable {
    /**
     * remove the store, causes all data in the store to be removed, closes the
     * files etc
     * 
     * @throws IOException
     */
    public void destroy() throws IOException;

    /**
     * The returned manager deregisters itself through remove(fEventIndexManager) on close or
     * destroy.
     */
    public fEventIndexManager createIndex(String name, long baseId, fFilter filter, fStoreIndexStatus status,
            boolean isPersistent) throws IOException;

    boolean tasksRunning();

    void setupEventTasks(Object theOwner, fChangeNotifiable theTTLChaser, long theInterval);

    fStoreTaskManager getEventTasks();

    /**
     * Gets the event store used by this index store
     * 
     * @return
     */
    fEventManager getEventStore();

    /**
     * Gets an event from the store
     * 
     * @param theKey to get/lookup
     * @return the event
     */
    fBaseEvent getEvent(long theKey);

    int getEvents(long itemId, fBaseEvent[] events);

    fBaseEvent[] getEvents(fFilter fFilter);

    /**
     * Gets the first event id in the store
     * 
     * @return
     */
    long getFirstEventKey();

    /**
     * Sets the last event key in the store (After a rollback typically)
     * 
     * @param eid
     */
    void setLastEventKey(long eid) throws IOException;

    /**
     * Gets the last event key in the store. This is the highest event id that is
     * available
     * 
     * @return
     */
    long getLastEventAvailableKey();

    /**
     * Gets the last event key in the store. This is the highest event id that is
     * returned by allocateEventKey()
     * 
     * @return
     */
    long getLastEventKey();

    /**
     * Allocates the next event id in the sequence for this event store.
     * 
     * @return
     */
    long allocateEventKey();

    long getNumberOfEvents();

    /**
     * @param theEid
     * @return
     */
    boolean containsEvent(long theEid);

    /**
     * @return
     */
    float getPercentageFree();

    /**
     * Removes an event from the store
     * 
     * @param theEid
     * @return
     */
    int removeEvent(long theEid);

    /**
     * Removes a range of events from the store.
     * 
     * @param theStart
     * @param theEnd
     * @return
     */
    int removeEvents(long theStart, long theEnd);

    /**
     * Filtered form of removeEvents. It takes the same start and end range plus a filter to select
     * which events go.
     */
    int removeEvents(long startID, long to, fFilter filter);

    /**
     * Adds an event to the store
     * 
     * @param theEvent
     */
    void addEvent(fBaseEvent theEvent);

    /**
     * Replaces an event in the store
     * 
     * @param theEvent
     */
    void replaceEvent(fBaseEvent theEvent);

    /**
     * Performs maintenance on the store, this means that expired events will be
     * removed and their data removed from the cache etc.
     */
    void performMaintenance(fMaintenanceListener listener);

    /**
     * Renames the store
     * 
     * @param theNewName
     */
    void renameStore(String theNewName);

    /**
     * Is the store corrupt?
     * 
     * @return
     */
    boolean isCorrupt();

    /**
     * Set whether the disk is sync'ed to disk or not
     * 
     * @param theSync
     */
    void setSync(boolean theSync);

    void setSyncBatchSize(int size);

    void setSyncBatchTime(int time);

    void removeAll();

    void checkForTTLRemoval();

    void setAutoPurge(boolean b);

    fEventIterator getEventIterator();

    long usedSpace();

	/**
	 * Declared to throw IOException; callers must handle failure to persist the key.
	 */
	void forceEventKeyPersist() throws IOException;

	/**
	 * Throws fException rather than returning a sentinel when the time cannot be read.
	 */
	long getEventTimeStored(long eventKey) throws fException;

	float getCacheHitRatio();

	long getUsedMemory();

	/**
	 * Registration pair for index managers. fEventIndexManager.close and destroy both call
	 * remove(this), so remove must tolerate being called again for an index already removed.
	 */
	void add(fEventIndexManager im);
	void remove(fEventIndexManager im);


}
