package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nChannelIterator;

/**
 * Interface specification for previous/next 
 * iterators operating on a channel
 *
 */
public interface nChannelIteratorManager 
{
    /**
     * This closes the manager along with the iterators it manages.
     */
    void close();
    
    /**
     * Add the supplied iterator to the managed iterators collection
     * @param anIterator
     */
    void put(nChannelIterator anIterator);
    
    /**
     * Remove the supplied iterator from the managed iterators collection
     * @param anIterator
     */
    void remove(nChannelIterator anIterator);
}
