package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

import java.util.Collection;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Class to keep track of outstanding events delivered but not yet committed to the server
 *
 */
public class nUnAckedEventManager
{
    /**
     * A sorted concurrent set, so the range operations below can take head and tail subsets by
     * event ID. Duplicate IDs collapse into one entry.
     */
    private final ConcurrentSkipListSet<Long> outstandingEvents = new ConcurrentSkipListSet<>();

    /**
     * Clear all unacked events
     */
    public void clear()
    {
        outstandingEvents.clear();
    }

    /**
     * Event received, add the event ID to the list of outstanding events to be committed or rolledback
     * @param anEvent
     */
    public void receivedEvent(nConsumeEvent anEvent)
    {
        if ( anEvent == null)
        {
            return;
        }
        // The manager is attached to every non-null event, even one with a negative ID that is not
        // tracked.
        anEvent.setUnAckedEventManager( this );
        // Negative event IDs are not tracked, so they never take part in commit or rollback.
        if (anEvent.getEventID() < 0)
        {
            return;
        }        
        outstandingEvents.add( anEvent.getEventID());
    }


    /**
     * Published event received, add the event ID to the list of outstanding events to be committed or rolledback
     * @param anEvent
     */
    public void receivedEvent(nPublished anEvent)
    {
        if ( anEvent == null)
        {
            return;
        }
 
        if (anEvent.getEID() < 0)
        {
            return;
        }        

        outstandingEvents.add( anEvent.getEID());
    }    

    /**
     * Checks if eid is contained in the outstanding events
     */
    public boolean contains(long eid) {
        return outstandingEvents.contains(eid);
    }


    /**
     * Commit the passed in outstanding eids explicitly rather than a range
     * @param eids - array of event ids to commit
     */
    public void commit(long[] eids)
    {
        for (long eid : eids)
        {
            outstandingEvents.remove(eid);
        }
    }


    /**
     * Commit event id as a range
     * @param eid
     */
    public void commit(long eid)
    {
        commit(eid, true);
    }
    /**
     * Commit either range or single eid
     * @param eid
     * @param range - whether or not we commit as a range
     */
    public void commit(long eid, boolean range)
    {
        // A range commit removes every ID from 0 up to and including eid. For example, with
        // {3,5,9}, commit(5) leaves {9}.
        if (!range)
        {
            outstandingEvents.remove(eid);
        }
        else
        {
            removeEvents(eid, false);
        }
    }

    /**
     * Rollback either range or single eid
     * @param eid
     * @param range - whether or not we rollback as a range
     */
    public void rollback(long eid, boolean range)
    {
        // A range rollback removes eid and every ID above it. For example, with {3,5,9},
        // rollback(5, true) leaves {3}.
        if (!range)
        {
            outstandingEvents.remove(eid);
        }
        else
        {
            removeEvents(eid, true);
        }
    }

    /**
     * Rollback the passed in outstanding eids explicitly rather than a range
     * @param eids - array of event ids to rollback
     */
    public void rollback(long[] eids)
    {
        for (long eid : eids)
        {
            outstandingEvents.remove(eid);
        }
    }

    /**
     * Remove a range of events from the outstandingEvents set
     * @param eid
     * @param rollback - if false just try to remove up to and including the eid. Otherwise remove all above the eid, including the eid.
     */
    private void removeEvents(long eid, boolean rollback)
    {
        // A negative eid in a range operation clears every outstanding event, for both commit and
        // rollback.
        if (eid < 0)
        {
            outstandingEvents.clear();
        }
        else
        {
            Collection<Long> eiDsCollection = getEIDsCollection(eid, rollback);
            if (eiDsCollection != null)
            {
                // The subset is a live view of the set, so it is passed to removeAll on the same
                // set.
                outstandingEvents.removeAll(eiDsCollection);
            }
        }
    }

    /**
     * Get an array of eids to send to server on commit
     * @param eid
     * @param range
     * @return Array of eids to commit on the server
     */
    public long[] getEIDs(long eid, boolean range)
    {
        return getEIDs(eid,range,false);
    }

    /**
     * Get an array of eids to send to server on rollback
     * @param eid
     * @param range
     * @return Array of eids to rollback on the server
     */
    public long[] getEIDsToRollback(long eid, boolean range)
    {
        return getEIDs(eid,range,true);
    }

    private long[] getEIDs(long eid, boolean range, boolean rollback)
    {
        // A single-event request returns eid even when it is not outstanding.
        if (!range)
        {
            return new long[]{eid};
        }
        else
        {
            // For a negative eid, commit gets null here and so an empty array, while rollback gets
            // every outstanding ID. removeEvents instead clears the set in both cases.
            Collection<Long> eiDsCollection = getEIDsCollection(eid, rollback);
            if (eiDsCollection != null)
            {
                return toArray(eiDsCollection);
            }
        }
        return new long[0];
    }

    /**
     * Gets the unacked events subset for the given parameters
     * @param eid
     * @param rollback rollback if true
     * @return collection of events
     */
    private Collection<Long> getEIDsCollection(long eid, boolean rollback)
    {
        // The result is a live view of the set, not a copy, so later adds and removes show
        // through.
        NavigableSet<Long> set = null;
        if (eid >= 0)
        {
            if (rollback)
            {
                set = outstandingEvents.subSet(eid, true, Long.MAX_VALUE, true);
            }
            else
            {
                set = outstandingEvents.subSet(0L, true, eid, true);
            }
        }
        else
        {
            if (rollback)
            {
                set = outstandingEvents;
            }
        }
        return set;
    }

    private long[] toArray(Collection<Long> collection)
    {
        // The view is copied once before the array is sized, so adds or removes made meanwhile
        // by another thread cannot change its length.
        Long[] snapshot = collection.toArray(new Long[0]);
        long[] eids = new long[snapshot.length];
        int i =0;
        for (Long eid : snapshot)
        {
            eids[i++] = eid;
        }
        return eids;
    }

}
