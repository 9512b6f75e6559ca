/*
 * Groups subjects into time buckets by the tick at which they should lapse from myGroup. When a
 * bucket's time has passed, each of its subjects is reported through fGroupTimeout.timeoutGroup.
 * add and remove turn a ttl into a bucket id by rounding ttl divided by the bucket size to the
 * nearest integer. maintainStore, called from execute, empties every bucket whose id is below the
 * current tick's bucket and returns the wait until the earliest bucket left. The inner
 * fMixedBucket objects reach back into the manager for the group, the timeout handler and the
 * bucket map.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.threads.fScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;

public class fGroupTTLManager extends fScheduledTask
{
    private fAclGroup myGroup;
    private final Long2ObjectOpenAddressingHashMap<fMixedBucket> myEventList;
    private int myBucketSize;
    private fGroupTimeout manager;
    
    public fGroupTTLManager(fAclGroup aParent)
    {
        // Default bucket width 5000 and no timeout handler, so expired buckets are emptied without
        // any timeoutGroup call.
        this(aParent,5000, null);
    }

    public fGroupTTLManager(fAclGroup aParent, int bucketSize, fGroupTimeout manager)
    {
        this.myGroup  = aParent;
        this.myBucketSize = bucketSize;
        this.myEventList = new Long2ObjectOpenAddressingHashMap<fMixedBucket>();
        this.manager = manager;
    }

    public void add(fSubject mixed, long ttl)
    {
        // A ttl of 0 is never bucketed, so that subject never times out here; remove skips it the
        // same way.
        if( ttl == 0) return;
        
        // Rounds to the nearest bucket: with width 5000, ttl 12400 gives 14900/5000 = 2 and ttl
        // 12600 gives 15100/5000 = 3.
        long bucket = (ttl +(myBucketSize / 2))/myBucketSize;
        fMixedBucket b = myEventList.get(bucket);
        if( b == null )
        {
            b = new fMixedBucket(bucket);
            try
            {
                myEventList.put(bucket, b);        
            }
            catch(Exception e2){/* ignore */}
            
        }
        b.add(mixed);        
    }
    
    public void remove(fSubject mixed, long ttl)
    {
        if( ttl == 0) return;
        
        // Only the same ttl that was given to add leads back to the subject's bucket.
        long bucket = (ttl +(myBucketSize / 2))/myBucketSize;
        fMixedBucket b = myEventList.get(bucket);
        if( b != null )
        {
            try
            {
                b.remove(mixed);
                if( b.empty())
                {
                    myEventList.remove(bucket);
                }
            }
            catch(Exception e){/* ignore */}            
        }
    }
    
    public long maintainStore()
    {
        // Returns -1 when nothing is stored.
        if( myEventList.size() == 0 ) return -1;
        
        fMixedBucket smallest = null;
        
        long tick = (fTimer.getTicks() +(myBucketSize / 2))/myBucketSize;
        Iterator<fMixedBucket> it = myEventList.iterator();
        // Expired buckets are collected first and emptied after the loop, because removeAll
        // deletes from myEventList, which the iterator is walking.
        ArrayList<fMixedBucket> expired = new ArrayList<fMixedBucket>();
        while(it.hasNext())
        {
            fMixedBucket b = it.next();
            if (b.myBucketId < tick)
            {
                    expired.add(b);
            }
            else
            {
                if( smallest == null)
                    smallest = b;
                else if( smallest.myBucketId > b.myBucketId)
                {
                    smallest = b;
                }
                
            }
        }
        for( fMixedBucket b : expired )
        {
            b.removeAll();
        }
        if( smallest != null )
        {
            // Time from now to the start of the earliest remaining bucket. With width 5000 and
            // tick 12000, bucket 2 is not expired but 2*5000 - 12000 is -2000, so half a width,
            // 2500, is returned.
            long t = (smallest.myBucketId * myBucketSize) - fTimer.getTicks();
            if( t < 0 ) t = myBucketSize/2;
            return t;
        }
        return -1;
    }
   
    public long reSchedule()
    {
        return 10000;            
    }

    public void execute()
    {
        maintainStore();
    }

    
    public class fMixedBucket
    {

        /**
         * Keyed by subject name, so a second subject with the same name in one bucket replaces the
         * first.
         */
        private final String2ObjectOpenAddressingHashMap<fSubject> myList;
        private long myBucketId;

        public fMixedBucket(long bucket)
        {
            this.myList = new String2ObjectOpenAddressingHashMap<fSubject>();
            this.myBucketId = bucket;            
        }

       
        public void add(fSubject mixed)
        {            
            try
            {
                myList.put(mixed.getName(), mixed);
            }
            catch(Exception e){/* ignore */}
        }
        
        public void remove(fSubject mixed)
        {
            // Entries are keyed by subject name
            myList.remove(mixed.getName());
        }

        public void removeAll()
        {
            for( fSubject m : myList.values())
            {
                // Without a handler the subjects are simply dropped.
                if( manager != null )
                    manager.timeoutGroup(myGroup,m);
            }
            myList.clear();
            // Once cleared, the bucket removes itself from the manager's map.
            if( empty())
            {
                myEventList.remove(myBucketId);
            }
            
        }

        public boolean empty()
        {
            return myList.size() == 0;
        }      
    }
}
