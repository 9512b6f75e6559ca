/*
 * Shares one channel subscription among many event listeners. addSubscriber and deleteSubscriber
 * update an insertion-ordered map under the object's lock and then call scanForChanges. That
 * method makes the first subscription, drops it when no listener is left, or resets it with a
 * filter that joins every listener's filter with OR. Each change also rebuilds an array of the
 * listeners, which go and purge read without taking the lock; go tests each listener's own
 * selector before handing it the event.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nChannelWatcher;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class nSubscriberMultiplexer extends nBaseMultiplexer implements nEventListener
{
    private final nThreadManager myThreadManager;
    /**
     * Keyed by listener, so each listener is registered at most once. LinkedHashMap keeps
     * registration order, which sets both the array order and the order in which filters are
     * joined.
     */
    private final LinkedHashMap<nEventListener,SubscriberInfo> myList;
    private final nChannelImpl myChannelList;
    private boolean hasSubscribed;
    private String myCurrentFilter;
    /**
     * Array of the map's values that go and purge read without the lock; it is null when there are
     * no listeners.
     */
    private SubscriberInfo[] myListeners;
    public nSubscriberMultiplexer(nChannelImpl chanList, nThreadManager tm)
    {
        myChannelList = chanList;
        this.hasSubscribed = false;
        myList = new LinkedHashMap<nEventListener,SubscriberInfo>();
        myCurrentFilter=null;
        myThreadManager = tm;
    }
   
    public synchronized void addSubscriber(nEventListener listener, String filter, long startEID) throws nRequestTimedOutException,
            nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException,
            nSelectorParserException, com.zalvavio.nirvana.client.nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException
    {
        // requestPurge() is checked before the watcher count rises. A false result forces
        // scanForChanges to resubscribe even when the joined filter has not changed.
        boolean requestReset = false;
        if(listener instanceof nChannelWatcher)
        {
            if(!requestPurge())
            {
                requestReset=true;
            }
            purgeListeners++;
        }
        // A listener equal to the new one is removed and closed first, so adding it again replaces
        // its filter and start id instead of creating a second entry.
        Iterator<nEventListener> iter = myList.keySet().iterator();
        while (iter.hasNext())
        {
            nEventListener existing = iter.next();
            if (!existing.equals(listener)) continue;
            myList.remove(existing).close();
            break;
        }
        // If that removal emptied the map, scanForChanges takes its first-subscription path and
        // subscribes again with this listener's filter and startEID.
        if (myList.size() == 0)
            hasSubscribed = false;
        SubscriberInfo si = new SubscriberInfo(listener,filter,startEID);
        myList.put(si.getListener(),si);
        scanForChanges(si,requestReset);
    }

    
    /**
     * Returns false and changes nothing when the listener was not registered. For a watcher the
     * count drops before requestPurge() is checked, the reverse of the order in addSubscriber.
     */
    public synchronized boolean deleteSubscriber(nEventListener listener) throws nSelectorParserException,
                        com.zalvavio.nirvana.client.nSecurityException, nRequestTimedOutException, nSessionPausedException,
                        nChannelAlreadySubscribedException, nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException
    {
        boolean requestReset=false;
        SubscriberInfo si = myList.remove(listener);
        if (si != null)
        {
            if(listener instanceof nChannelWatcher)
            {
                purgeListeners--;
                if(!requestPurge())
                {
                    requestReset=true;
                }
            }
            si.close();
            scanForChanges(si,requestReset);
        }
        return si != null;
    }
    
    
    private synchronized void scanForChanges(SubscriberInfo info, boolean forceReset) throws nRequestTimedOutException, 
    nSessionPausedException, nSessionNotConnectedException, nUnexpectedResponseException, nSelectorParserException, 
    com.zalvavio.nirvana.client.nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException
    {
        if(hasSubscribed)
        {
            if(myList.size() == 0)
            {
                myChannelList.removeSubscriber();
                hasSubscribed = false;
                myListeners = null;
            }
            else
            {
                // Joins every non-null filter with OR in registration order, so the filters "a >
                // 1" and "b < 2" give "a > 1 OR b < 2".
                boolean nullFilterPresent=false;
                Collection<SubscriberInfo> col = myList.values();
                Iterator<SubscriberInfo> it = col.iterator();
                String newFilter = null;
                while (it.hasNext())
                {
                    SubscriberInfo si = it.next();
                    if(si.getFilter()==null)
                    {
                        nullFilterPresent=true;
                    }
                    else
                    {
                        if (newFilter == null) //first iteration
                            newFilter = si.getFilter();
                        else
                            newFilter += " OR " + si.getFilter();
                    }
                }
                //We had a null filter
                if(nullFilterPresent)
                {
                    //Is the current filter also null
                    if(myCurrentFilter==null && !forceReset)
                    {
                        //Refresh the snapshot for added or replaced listeners
                        rebuildArray();
                    }
                    else //current filter is not null we must resubscribe
                    {
                        // A listener without a filter needs every event, so the subscription is
                        // reset with no filter; the per-listener selectors in go still narrow what
                        // each listener receives.
                        rebuildArray();
                        myCurrentFilter=null;
                        myChannelList.resetSubscriber(this, null, -9);
                    }
                }
                else if(myCurrentFilter==null||!myCurrentFilter.equalsIgnoreCase(newFilter)||forceReset)
                {
                    // Reached only when every listener has a filter. The subscription is reset
                    // when the joined filter differs from the current one (ignoring case), when
                    // there is no current filter, or when a reset is forced.
                    rebuildArray();
                    myCurrentFilter = newFilter;
                    myChannelList.resetSubscriber(this, myCurrentFilter, -9);
                }
            }
        }
        else
        {
            // First-subscription path, and the only place startEID is used.
            rebuildArray();
            hasSubscribed=true;
            myCurrentFilter = info.getFilter();
            // Removes any subscription the channel already holds before this one is added.
            if(myChannelList.isSubscribed())
            {
                myChannelList.removeSubscriber();
            }
            myChannelList.addSubscriber(this, info.getFilter(), info.getStartEID());
        }
    }

    public void rebuildArray()
    {
        if(myList.size()==0)
        {
            myListeners=null;
        }
        else
        {
            myListeners = new SubscriberInfo[myList.size()];
            Collection<SubscriberInfo> col = myList.values();
            Iterator<SubscriberInfo> it = col.iterator();
            int index=0;
            while (it.hasNext())
            {
                SubscriberInfo si = it.next();
                myListeners[index]=si;
                index++;
            }
        }
    }
    
    public void purge(long from, long to, String filter)
    {
    	// Reads the field once, so a later replacement or clearing of it is not seen partway
    	// through the loop; only nChannelWatcher listeners receive the purge.
    	SubscriberInfo[] tempList = myListeners;
        if( tempList == null )
        {
            return;
        }    	
        
        for(int i=0; i<tempList.length; i++)
        {
        	SubscriberInfo si = tempList[i]; 
            if(si.getListener() instanceof nChannelWatcher)
            {
                ((nChannelWatcher)si.getListener()).purge(from, to, filter);
            }
        }

    }

    public void go(com.zalvavio.nirvana.client.nConsumeEvent event)
    {
        SubscriberInfo[] tempList = myListeners;
        if( tempList == null )
        {
            return;
        }

        for(int i=0; i<tempList.length; i++)
        {
            // Selectors are checked only when there is more than one listener and the event has
            // properties. A single listener's filter is the one the channel subscription already
            // uses, so its events pass unchecked.
            boolean filterMatch = true;
            SubscriberInfo si = tempList[i];
            if(si.getSelector()!=null && tempList.length>1 && event.getProperties()!=null)
            {
                filterMatch=si.getSelector().isMatch(myChannelList.getBaseDictionary(event.getProperties()));
            }
            if(filterMatch)
            {
                // Listeners closed after the array was read are skipped.
                if(!si.isClosed())
                {
                    si.processEvent(event,myThreadManager);
                }
            }
        }
    }
}
