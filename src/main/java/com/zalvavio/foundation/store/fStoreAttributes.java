package com.zalvavio.foundation.store;

import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.fIndexManagement;

/**
 * This is used to describe the packaging for all the store characteristics
 * 
 */
public class fStoreAttributes {
    /****************
     *  TYPE FIELDS * 
     ****************/

    /** Type of store, this drives the factory */
    private final fStoreType type;

    /** Name of the storage file */
    private String fileName;

    /**
     * First id for the Event store.
     */
    private long initialID;

    /**
     * Stays null until setIndexManagement is called.
     */
    private fIndexManagement indexManagement;

    /** Event Factory. */
    private fBaseEventFactory eventFactory;

    /** Time to live, how long this realm should live for. */
    private long ttl;

    /** Size of the realm before it starts deleting events */
    private long capacity;

    /**
     * Events per spindle. When the realms needs to be padded out with "spindles"
     * or chunks. This is the number of events in each chunk.
     */
    private int eventsPerSpindle;

    /**
     * Should the cache be synchronized on any updates...
     */
    private boolean syncWrites;

    private boolean allowCaching;

    private boolean cacheOnReload;

    private int bufSize;

    /**
     * Starts from the Constants default, not 0; setPageSize overwrites it without any range check.
     */
    private int pageSize = Constants.INITIAL_PAGE_SIZE;

    /**
     * Starts from the Constants default, not 0.
     */
    private int initialAllocation = Constants.INITIAL_PAGE_ALLOCATION;

    /**
     * Both batch settings default to 0 and are stored whether or not syncWrites is on.
     */
    private int syncBatchSize;
    private int syncBatchTime;
    
    /**
     * Defaults to false.
     */
    private boolean honorCapacity;
    
    private fEventCacheFactory.CACHE_TYPE eventCache;
    
    /**
     * Only the type is fixed at construction. Other fields keep Java defaults until set: fileName
     * and factories null, numbers 0, flags false. The exceptions are pageSize, initialAllocation
     * and eventCache.
     */
    public fStoreAttributes(fStoreType aType) {
        type = aType;
    	// Defaulting to NULL means getEventCache returns a non-null value unless
    	// setEventCache(null) is called.
    	eventCache = fEventCacheFactory.CACHE_TYPE.NULL;
    }

    /**
     * Gets the type of the realm
     * 
     * @return
     */
    public fStoreType getType() {
        return type;
    }

    /**
     * Gets the name of the storage file
     * 
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String aFilename) {
        fileName = aFilename;
    }

    /**
     * @return Returns the initialID.
     */
    public long getInitialID() {
        return initialID;
    }

    /**
     * @param aInitialID
     *            The initialID to set.
     */
    public void setInitialID(long aInitialID) {
        initialID = aInitialID;
    }

    /**
     * @return Returns the indexManagement.
     */
    public fIndexManagement getIndexManagement() {
        return indexManagement;
    }

    /**
     * @param aIndexManagement
     *            The indexManagement to set.
     */
    public void setIndexManagement(fIndexManagement aIndexManagement) {
        indexManagement = aIndexManagement;
    }

    /**
     * Gets the event factory for the realm
     * 
     * @return
     */
    public fBaseEventFactory getEventFactory() {
        return eventFactory;
    }

    /**
     * Sets the event factory that is to be used
     * 
     * @param theEventFactory
     */
    public void setEventFactory(fBaseEventFactory theEventFactory) {
        eventFactory = theEventFactory;
    }

    /**
     * Gets the ttl for the realm. If greater than 0, this is when the events in
     * this store will expire.
     * 
     * @return
     */
    public long getTtl() {
        return ttl;
    }

    /**
     * Sets the ttl for the realm. If greater than 0, this is when the events in
     * this store will expire
     * 
     * @param theTtl
     */
    public void setTtl(long theTtl) {
        // No range check. Per the field's doc, values of 0 or less mean events do not expire.
        ttl = theTtl;
    }

    /**
     * Gets the maximum size of this realm, before events will be removed
     * 
     * @return
     */
    public long getCapacity() {
        return capacity;
    }

    /**
     * Sets the maximum size of this realm, before events will be removed
     * 
     * @param theCapacity
     */
    public void setCapacity(long theCapacity) {
        // Accepts any value, including 0 or negative; no validation here.
        capacity = theCapacity;
    }

    /**
     * Gets the number of events per spindle. This is how many events there will
     * be per chunk when the store is padded out.
     * 
     * @return
     */
    public int getEventsPerSpindle() {
        return eventsPerSpindle;
    }

    /**
     * Sets the number of events per spindle.
     * 
     * @param theEventsPerSpindle
     */
    public void setEventsPerSpindle(int theEventsPerSpindle) {
        // Stored as given; 0 is accepted.
        eventsPerSpindle = theEventsPerSpindle;
    }

    /**
     * @return Returns the syncWrites.
     */
    public boolean isSyncWrites() {
        return syncWrites;
    }

    /**
     * @param aSyncWrites
     *            The syncWrites to set.
     */
    public void setSyncWrites(boolean aSyncWrites) {
        syncWrites = aSyncWrites;
    }

    /**
     * @return Returns the allowCaching.
     */
    public boolean isAllowCaching() {
        return allowCaching;
    }

    /**
     * @param aAllowCaching
     *            The allowCaching to set.
     */
    public void setAllowCaching(boolean aAllowCaching) {
        allowCaching = aAllowCaching;
    }

    /**
     * @return Returns the cacheOnReload.
     */
    public boolean isCacheOnReload() {
        return cacheOnReload;
    }

    /**
     * @param aCacheOnReload
     *            The cacheOnReload to set.
     */
    public void setCacheOnReload(boolean aCacheOnReload) {
        cacheOnReload = aCacheOnReload;
    }

    /**
     * @return Returns the bufSize.
     */
    public int getBufSize() {
        return bufSize;
    }

    /**
     * @param aBufSize
     *            The bufSize to set.
     */
    public void setBufSize(int aBufSize) {
        bufSize = aBufSize;
    }

    /**
     * @return Returns the pageSize.
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * @param aPageSize
     *            The pageSize to set.
     */
    public void setPageSize(int aPageSize) {
        // Overwrites the Constants default; no check that the value is positive.
        pageSize = aPageSize;
    }

    /**
     * @return Returns the initialAllocation.
     */
    public int getInitialAllocation() {
        return initialAllocation;
    }

    /**
     * @param aInitialAllocation
     *            The initialAllocation to set.
     */
    public void setInitialAllocation(int aInitialAllocation) {
        initialAllocation = aInitialAllocation;
    }

    public int getSyncBatchSize() {
        return syncBatchSize;
    }

    public int getSyncBatchTime() {
        return syncBatchTime;
    }

    public void setSyncBatchSize(int i) {
        syncBatchSize = i;
    }

    public void setSyncBatchTime(int i) {
        syncBatchTime = i;
    }

	public void setHonorCapacity(boolean b) {
		honorCapacity = b;
	}

	public boolean isHonorCapacity()
	{
		return honorCapacity;
	}

	public fEventCacheFactory.CACHE_TYPE getEventCache() {
		return eventCache;
	}

	public void setEventCache(fEventCacheFactory.CACHE_TYPE eventCache) {
		this.eventCache = eventCache;
	}
    
    @Override
    public String toString() {
        // A null fileName prints as "null". Only sizing, caching and sync fields are listed; type,
        // factories, indexManagement, honorCapacity and eventCache are left out.
        StringBuffer b = new StringBuffer("Name:").append(fileName);
        b.append(" Initial EID:").append(initialID);
        b.append(" TTL:").append(ttl);
        b.append(" Capacity:").append(capacity);
        b.append(" Buffer Size:").append(bufSize);
        b.append(" Page Size:").append(pageSize);
        b.append(" Initial Allocation:").append(initialAllocation);
        b.append(" Events per Spindle:").append(eventsPerSpindle);
        b.append(" AllowCaching:").append(allowCaching);
        b.append(" CacheOnReload:").append(cacheOnReload);
        b.append(" SyncWrites:").append(syncWrites);
        // Batch size and time appear only when syncWrites is true, although they are held either
        // way.
        if (syncWrites) {
            b.append("\t\tBatch Size:").append(syncBatchSize);
            b.append("\t\tBatch Time:").append(syncBatchTime);
        }
        return b.toString();
    }
}
