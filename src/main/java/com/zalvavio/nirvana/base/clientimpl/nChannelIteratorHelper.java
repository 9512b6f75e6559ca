package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nNamedObject;

/**
 * Interface specification for calls into the session 
 * used by channel iterator manager impl. 
 *
 */
public interface nChannelIteratorHelper
{
    
    /**
     * Create an iterator on the given channel
     * @param aChannel
     * @param aStartingEid
     * @param aSelector
     * @param aName
     * @param allowTransactions
     * @param aBufferSize
     */
    nChannelIterator createIterator(nChannel aChannel, long aStartingEid, String aSelector, nNamedObject aName, boolean allowTransactions,  int aBufferSize);
    
    
    /*
     * re-instantiate an iterator which was closed after a disconnection
     */
    void reconnect(nChannelIterator aChannelIterator);

}
