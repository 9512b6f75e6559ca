package com.zalvavio.nirvana.nAdminAPI;

/**
 * Holds a thread's name and the execution time recorded for it at construction.
 */
public class nThreadEntry
{

    private String myName;
    private long myExecutionTime;

    /**
     * Returns the thread entry name
     * 
     * @return the thread entry name
     */
    public String getName()
    {
        return myName;
    }

    /**
     * Returns the execution time this thread has spent doing work for an event
     * 
     * @return the execution time
     */
    public long getExecutionTime()
    {
        return myExecutionTime;
    }

    /**
     * The value is stored exactly as passed in; this class does not convert its units.
     */
    protected nThreadEntry(String aName, long anExector)
    {
        myName = aName;
        myExecutionTime = anExector;
    }

}
