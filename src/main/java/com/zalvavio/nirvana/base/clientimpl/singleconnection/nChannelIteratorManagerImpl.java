package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.client.nChannelIterator;

import java.util.ArrayList;
import java.util.List;

/**
 *  Class to handle the management and distribution of channel iterators
 */
public class nChannelIteratorManagerImpl implements nChannelIteratorManager
{
    //List to hold iterators
    private final List<nChannelIterator> myChannelIterators = new ArrayList<nChannelIterator>();
    //Channel iterator helper
    private final nChannelIteratorHelper myIteratorHelper;
    
    /**
     * Constructor 
     * @param myIteratorHelper helper used to reconnect the iterators
     */
    protected nChannelIteratorManagerImpl(nChannelIteratorHelper myIteratorHelper)
    {
        this.myIteratorHelper = myIteratorHelper;
    }
    
    /**
     * Method to close the iterator
     */
    @Override
    public void close()
    {
        myChannelIterators.clear();
    }

    /**
     * Method to add the iterator to the list
     */
    @Override
    public void put(nChannelIterator iterator)
    {
        // All put, remove and reconnect access goes through the list's own monitor.
        synchronized (myChannelIterators)
        {
            // Duplicates are kept, and remove drops one occurrence.
            myChannelIterators.add(iterator);
        }
    }

    /**
     * Method to remove an iterator from the list
     */
    @Override
    public void remove(nChannelIterator iterator)
    {
        synchronized (myChannelIterators)
        {
            myChannelIterators.remove(iterator);
        }
    }

    /**
     * Method to handle reconnecting the iterator manager
     */
    void reconnect()
    {
        // The lock is held for the whole pass, so put and remove from other threads wait until
        // every iterator has been reconnected.
        synchronized (myChannelIterators)
        {
            for(nChannelIterator iterator : myChannelIterators)
            {
                myIteratorHelper.reconnect(iterator);
            }
        }
    }
}
