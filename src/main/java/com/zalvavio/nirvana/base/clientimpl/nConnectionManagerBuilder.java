/*
 * Collects everything a client connection manager needs through chained setters, each storing one
 * value and returning the builder, and then createConnectionManager builds the manager. The
 * implementation is chosen only by SessionAttributes.isHorizontalScalabilitySession: true selects
 * the multi-connection manager and false the single-connection one. Both constructors receive the
 * same collected values, except the admin API flag, which only the single-connection manager gets.
 * Setters may be called in any order, but setSessionAttributes must come before
 * createConnectionManager.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nSession;

public class nConnectionManagerBuilder
{
    private String myUniqueClientAllocatedID;
    private nSession session;
    private SessionAttributes sessionAttributes;
    private nThreadManager threadManager;
    private nQueueReaderManagerHelper queueReaderManagerHelper;
    private nDataGroupManagerHelper dataGroupManagerHelper;
    private nChannelIteratorHelper channelIteratorHelper;
    private nRedirectManagerHelper redirectManagerHelper;
    private nStoreManagerHelper storeManagerHelper;
    private nDurableHelper durableManagerHelper;
    private String username;
    private String password;
    /**
     * Stays false unless setAdminApiSession is called, and is ignored when a multi-connection
     * manager is built.
     */
    private boolean isAdminApi;
    
    public nConnectionManagerBuilder setUniqueClientAllocatedID(String uniqueClientAllocatedID)
    {
        this.myUniqueClientAllocatedID = uniqueClientAllocatedID;
        return this;
    }
    
    public nConnectionManagerBuilder setSession(nSession session)
    {
        this.session = session;
        return this;
    }
    
    public nConnectionManagerBuilder setSessionAttributes(SessionAttributes sessionAttributes)
    {
        this.sessionAttributes = sessionAttributes;
        return this;
    }
    
    public nConnectionManagerBuilder setThreadManager(nThreadManager threadManager)
    {
        this.threadManager = threadManager;
        return this;
    }
    
    public nConnectionManagerBuilder setQueueReaderManagerHelper(nQueueReaderManagerHelper queueReaderManagerHelper)
    {
        this.queueReaderManagerHelper = queueReaderManagerHelper;
        return this;
    }
    
    public nConnectionManagerBuilder setDataGroupManagerHelper(nDataGroupManagerHelper dataGroupManagerHelper)
    {
        this.dataGroupManagerHelper = dataGroupManagerHelper;
        return this;
    }
    
    public nConnectionManagerBuilder setChannelIteratorHelper(nChannelIteratorHelper channelIteratorHelper)
    {
        this.channelIteratorHelper = channelIteratorHelper;
        return this;
    }
    
    public nConnectionManagerBuilder setRedirectManagerHelper(nRedirectManagerHelper redirectManagerHelper)
    {
        this.redirectManagerHelper = redirectManagerHelper;
        return this;
    }
    
    public nConnectionManagerBuilder setStoreManagerHelper(nStoreManagerHelper storeManagerHelper)
    {
        this.storeManagerHelper = storeManagerHelper;
        return this;
    }
    
    public nConnectionManagerBuilder setDurableManagerHelper(nDurableHelper durableManagerHelper)
    {
        this.durableManagerHelper = durableManagerHelper;
        return this;
    }
    
    public nConnectionManagerBuilder setUsername(String username)
    {
        this.username = username;
        return this;
    }
    
    public nConnectionManagerBuilder setPassword(String password)
    {
        this.password = password;
        return this;
    }
    
    public nConnectionManagerBuilder setAdminApiSession(boolean isAdminApi)
    {
        this.isAdminApi = isAdminApi;
        return this;
    }

    /**
     * Builds a new manager on every call from the current field values, passing null for unset
     * references and false for an unset admin flag. If setSessionAttributes was never called, the
     * first line throws a NullPointerException.
     */
    public ClientConnectionManager createConnectionManager()
    {
        if (sessionAttributes.isHorizontalScalabilitySession())
        {
            // The multi-connection constructor takes no admin flag, so an admin session that is
            // horizontally scalable gets no admin-specific construction.
            return new com.zalvavio.nirvana.base.clientimpl.multiconnection.ClientConnectionManagerImpl(myUniqueClientAllocatedID, session, sessionAttributes, threadManager, queueReaderManagerHelper, dataGroupManagerHelper, channelIteratorHelper,
                    redirectManagerHelper, storeManagerHelper, durableManagerHelper, username, password);
        }
        else
        {
            // Receives the same twelve values as the multi-connection constructor, plus isAdminApi
            // as a final argument.
            return new com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl(myUniqueClientAllocatedID, session, sessionAttributes, threadManager, queueReaderManagerHelper, dataGroupManagerHelper, channelIteratorHelper,
                    redirectManagerHelper, storeManagerHelper, durableManagerHelper, username, password, isAdminApi);
        }
    }
}
