/*
 * Owns an optional event-processing thread pool for one session, named with the session ID and
 * created by initialise or enableThreading. hasThreadPool records whether the pool exists. The
 * create and close methods are synchronized and check this flag, so repeated calls do nothing.
 * addTask returns false rather than queuing when there is no pool.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

public class nThreadManager
{
    private final String myUniqueSessionID;
    private fThreadPool myThreadPool;
    private int         myThreadPoolSize;  
    private volatile boolean hasThreadPool;    
    private boolean isThreadPoolEnabled;    
    
    public nThreadManager( String aUniqueSessionID )
    {
        myUniqueSessionID = aUniqueSessionID;
        myThreadPoolSize = 4;      
        hasThreadPool = false;
        isThreadPoolEnabled = true;
    }

    public void initialise()
    {
        if (isThreadPoolEnabled)
        {
            createThreadPool();
        }
    }

    private synchronized void createThreadPool()
    {
        if (!hasThreadPool)
        {            
            // Passes 1 and myThreadPoolSize as the size arguments; myThreadPoolSize is 4 unless
            // setThreadPoolSize ran first.
            myThreadPool = new fThreadPool( "UM-Event-Processing-Pool: " + myUniqueSessionID, 1, myThreadPoolSize );
            hasThreadPool = true;
        }
    }

    private synchronized void closeThreadPool()
    {
        if (hasThreadPool)
        {
            hasThreadPool = false;
            myThreadPool.close();
            myThreadPool = null;
        }
    }

    public void enableThreading( boolean anEnabled )
    {
        isThreadPoolEnabled = anEnabled;
        if (anEnabled == false)
        {
            closeThreadPool();
        }
        else
        {
            createThreadPool();
        }
    }
    public void enableThreading( )
    {
        // Checks the field outside the lock, but createThreadPool rechecks hasThreadPool under the
        // lock, so concurrent callers still create at most one pool.
        if ( myThreadPool == null)
        {
            createThreadPool();
        }
    }

    public void setThreadPoolSize( int aSize )
    {
        if ( aSize < 1 )
        {
            // Sizes below 1 become 2, not 1. For example, setThreadPoolSize(0) stores 2 and
            // applies 2 to any existing pool.
            aSize = 2;
        }
        if ( myThreadPool != null )
        {
            myThreadPool.setMaxSize( aSize );
        }
        myThreadPoolSize = aSize;
    }

    public int getThreadPoolSize()
    {
        return myThreadPoolSize;
    }

    public void close()
    {
        closeThreadPool();
    }


    public synchronized boolean addTask(fTask aTask)
    {
        if (!hasThreadPool)
        {
            return false;
        }
        
        myThreadPool.addTask(aTask);
        return true;
    }

    public void setMinimumPoolSize( int minSize )
    {
        // Calls the pool directly, so a pool must already exist.
        myThreadPool.setMinimumSize(  minSize );
    }

}
