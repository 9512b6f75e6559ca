package com.zalvavio.nirvana.nAdminAPI;

/**
 * Holds one reading of a thread pool's size, idle count, queue length and total. The values do not
 * change after construction.
 */
public class nThreadPool
{
    private String myName;
    private int mySize;
    private int myIdle;
    private int myQueue;
    private long myTotal;

    /**
     * Returns the thread pool name
     * 
     * @return the thread pool name
     */
    public String getName()
    {
        return myName;
    }

    /**
     * Returns the allocated thread pool size
     * 
     * @return the allocated thread pool size
     */
    public int getSize()
    {
        return mySize;
    }

    /**
     * Returns the current number of idle threads
     * 
     * @return the current number of idle threads
     */
    public int getIdle()
    {
        return myIdle;
    }

    /**
     * Returns the current size of the processing queue
     * 
     * @return the current size of the processing queue
     */
    public int getQueue()
    {
        return myQueue;
    }

    /**
     * Returns the total count for this thread pool
     * 
     * @return the total count
     */
    public long getTotal()
    {
        return myTotal;
    }

    protected nThreadPool(String aName, int aSize, int aIdleCount, int aQueueCount, long aTotal)
    {
        myName = aName;
        mySize = aSize;
        myIdle = aIdleCount;
        myQueue = aQueueCount;
        myTotal = aTotal;
    }

}
