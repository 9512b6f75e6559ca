/*
 * Bundles the scheduler's current settings, help tables, task names and trigger names as one
 * value. The constructor stores all four collections by reference and the getters return those
 * same objects, so a change made by any holder is seen by all.
 */
package com.zalvavio.nirvana.nAdmin;

import java.util.Hashtable;
import java.util.Vector;

/** 
 *         class with the scheduler configuration on the server
 */
public class nSchedulerConfiguration
{
    /**
     * Maps an outer key to a table of string pairs; the contents are not interpreted here.
     */
    private Hashtable<String, Hashtable<String, String>> myHelp;
    private Hashtable<String, String[]> myCurrent;
    private Vector<String> myTasks;
    private Vector<String> myTriggers;

    public nSchedulerConfiguration(Hashtable<String, String[]> aCurrent, Hashtable<String, Hashtable<String, String>> aHelp, Vector<String> aTasks,
            Vector<String> aTriggers)
    {
        myTasks = aTasks;
        myTriggers = aTriggers;
        myHelp = aHelp;
        myCurrent = aCurrent;
    }

    public Vector<String> getTasks()
    {
        return myTasks;
    }
    
    public Vector<String> getTriggers()
    {
        return myTriggers;
    }
    
    public Hashtable<String, Hashtable<String, String>> getHelp()
    {
        return myHelp;
    }      
    
    public Hashtable<String, String[]> getCurrent()
    {
        return myCurrent;
    }          
    
}
