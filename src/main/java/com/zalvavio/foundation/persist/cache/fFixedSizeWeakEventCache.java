/*
 * Caches events by key in a sorted map whose values hold each event only weakly, so an event that
 * has been collected reads as a miss. Each put adds the event's size to a running memory total
 * and, once the map reaches the maximum size, evicts the entry with the lowest key. Removals and
 * evictions subtract a size only when the event is still reachable. get updates the hit and miss
 * counters, and every public method except getCacheHits synchronizes on the cache instance.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.io.fBaseEvent;

import java.lang.ref.WeakReference;
import java.util.TreeMap;

/**
 * Bounded cache keyed by event key; entries hold events only through weak references, so an event
 * that nothing else holds can vanish and later read as a miss.
 */
public class fFixedSizeWeakEventCache implements fEventCache {
    private final TreeMap<Long, WeakObjectReference> myCache;
    private final int myMaxSize;

    private CacheLinePadAtomicLong myCacheHits;
    private CacheLinePadAtomicLong myCacheMiss;
    private CacheLinePadAtomicLong myMemoryUsage;

    /**
     * Package-private, so instances are only built from this package, as the factory does; maxSize
     * is the map size at which put evicts.
     */
    fFixedSizeWeakEventCache(int maxSize) {
        myMaxSize = maxSize;
        myCache = new TreeMap<>();
        myCacheHits = new CacheLinePadAtomicLong(0L);
        myCacheMiss = new CacheLinePadAtomicLong(0L);
        myMemoryUsage = new CacheLinePadAtomicLong(0L);
    }

    public long getCacheHits() {
        return myCacheHits.longValue();
    }

    public synchronized long getCacheMiss() {
        return myCacheMiss.longValue();
    }

    public synchronized long getMemoryUsage() {
        return myMemoryUsage.longValue();
    }

    public synchronized int size() {
        return myCache.size();
    }

    public synchronized boolean isEmpty() {
        return myCache.isEmpty();
    }

    public synchronized boolean containsKey(long key) {
        return myCache.containsKey(key);
    }

    public synchronized fBaseEvent get(long key) {
        // lookup turns both an absent key and a collected event into null, so both count as
        // misses.
        fBaseEvent entry = lookup(myCache.get(key));
        if (entry != null) {
            myCacheHits.incrementAndGet();
        }
        else{
            myCacheMiss.incrementAndGet();
        }
        return entry;
    }

    public synchronized fBaseEvent put(final fBaseEvent event) {

        myCache.put(event.getKey(), new WeakObjectReference(event));
        myMemoryUsage.addAndGet(event.getSize());

        // Checked after insertion and only for equality, so each put of a new key at the limit
        // evicts one entry; e.g. with maxSize 3, the third distinct put brings the size to 3, one
        // entry is removed, and the map holds 2.
        if (myCache.size() == myMaxSize) {
            // TreeMap keeps keys ascending, so firstEntry is the lowest key; its size is
            // subtracted only if its event has not been collected.
            fBaseEvent e = lookup(myCache.remove(myCache.firstEntry().getKey()));
            if(e != null){
                myMemoryUsage.addAndGet(-e.getSize());
            }
        }
        return event;

    }

    public synchronized fBaseEvent remove(final long key) {
        fBaseEvent e = null;
        WeakObjectReference ref = myCache.remove(key);
        if (ref != null) {
            // Marks the wrapper so its finalize calls remove for the same key again.
            ref.isRemoved = true;
            e = ref.myEvent.get();
            if(e != null){
                myMemoryUsage.addAndGet(-e.getSize());
            }
        }
        return e;
    }

    public synchronized void clear() {
        myCache.clear();
        // Resets the total outright instead of subtracting each entry's size.
        myMemoryUsage.set(0L);
    }

    /**
     * Returns null both for a missing wrapper and for a cleared weak reference.
     */
    private fBaseEvent lookup(WeakObjectReference ref) {
        fBaseEvent e = null;
        if (ref != null) {
            e = ref.myEvent.get();
        }
        return e;
    }

    /**
     * Wrapper held by the map; it holds its event only weakly, so the event stays cached while
     * something else holds it.
     */
    private class WeakObjectReference {
        private final WeakReference<fBaseEvent> myEvent;
        /**
         * Key copied at construction so finalize can still name the entry after the event is gone.
         */
        private final long myKey;
        private boolean isRemoved;

        WeakObjectReference(fBaseEvent theEvent) {
            myEvent = new WeakReference<fBaseEvent>(theEvent);
            myKey = theEvent.getKey();
            isRemoved = false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void finalize() throws Throwable {
            // Only wrappers taken out through remove act here; wrappers dropped by put eviction or
            // by clear keep isRemoved false.
            if (isRemoved) {
                fFixedSizeWeakEventCache.this.remove(myKey);
            }
            super.finalize();
        }
    }
}
