package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;

/**
 * A durable is a persistant marker on an event stream associated with a channel.
 * This object keeps the state for a persistent subscribers on a channel.
 * The {@link nDurable} class is at the heart of all the various persistant
 * end point types. Each {@link nDurable} is associated with a {@link nDurableViewer} which
 * is the consumption end point for the subscriber. A durable should be thought of
 * as an atomic event stream that is viewed separately to any other durable streams on
 * the same channel.
 * 
 * There are currently five main types of durables:
 * <ul>
 * <li> {@link nExclusiveDurable}
 * <li> {@link nPriorityDurable}
 * <li> {@link nSharedDurable}
 * <li> {@link nSharedDurableQueued}
 * <li> {@link nSerialDurable}
 * </ul>
 *
 */
public abstract class nDurable extends nNamedObject
{
    /**
     * Guarded by its own monitor because viewers can be added and removed from other threads while
     * the durable closes.
     */
    private final ArrayList<nDurableViewer> myViewers = new ArrayList<nDurableViewer>();

    /**
     * Creates a viewer on this durable. A viewer allows the blocking consumption
     * of events from a durable store. The viewer itself has a shared unacked 
     * event manager so ack(s) sent on one of the viewers it uses will ack all the other
     * viewers that it is using.
     * @return a viewer associated with this durable
     * @throws nBaseClientException
     * 
     * @see nDurableViewer
     * 
     */
    public abstract nDurableViewer createViewer() throws nBaseClientException;

    
    /**
     * Copies the viewers under the lock and closes them outside it, so a viewer's close can call
     * viewerDeleted without contending on the lock or altering the list being walked.
     */
    protected void close()
    {
        ArrayList<nDurableViewer> aList = new ArrayList<nDurableViewer>();
        synchronized (myViewers)
        {
            aList.addAll(myViewers);
        }
        while (aList.size() != 0)
        {
            nDurableViewer v = aList.remove(0);
            // A failing viewer must not stop the remaining viewers from closing, so exceptions are
            // swallowed.
            try
            {
                v.close();
            }
            catch (Exception e)
            {

            }
        }
    }

    
    nDurable(nChannel chnl, String name, long id, long eid, boolean pers, boolean cluster, long length, String selector)
    {
        super(chnl, name, id, eid, pers, cluster, length, selector);
    }

    
    void viewerAdded(nDurableViewer aViewer)
    {
        synchronized (myViewers)
        {
            myViewers.add(aViewer);
        }
    }

    
    /**
     * Returns false when the viewer was never registered or was already removed.
     */
    boolean viewerDeleted(nDurableViewer aViewer)
    {
        synchronized (myViewers)
        {
            return myViewers.remove(aViewer);
        }
    }

    /**
     * Durables pass the listener through unchanged, ignoring the unacked event manager.
     */
    @Override
    protected nEventListener wrapEventListener(nEventListener lsnr, nUnAckedEventManager uaMgr) {
        return lsnr;
    }

    /**
     * Deletes all events stored in the durable for the given channel with eid less than
     * or euqal to the given eid.
     * @param eid The EID to remove events up to
     * @throws nBaseClientException
     * 
     */
    public abstract void remove(long eid) throws nBaseClientException;
  
    /**
     * Deletes all events stored in the durable for the given channel with eid between
     * from and to
     * @param from from EID
     * @param to to EID
     * @throws nBaseClientException
     * 
     */
    public abstract void remove(long from, long to) throws nBaseClientException;

    /**
     * Removes all the events stored for the durable.
     * @throws nBaseClientException
     * 
     */
    public abstract void removeAll() throws nBaseClientException;
    
    /** 
     * Deletes all events stored in the durable before the given date
     * @param date
     * @throws nBaseClientException
     * 
     */
    public abstract void remove(String date) throws nBaseClientException;
    
}
