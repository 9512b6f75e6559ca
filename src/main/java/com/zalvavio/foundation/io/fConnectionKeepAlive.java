package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;

/**
 * All fConnection's have a keep alive task which takes care of sending keep alive
 * packets to prevent the connection from going down in the event of a long period
 * of inactivity.
 */
public class fConnectionKeepAlive extends fScheduledTask
{
    /**
     * The scheduler is fetched once by the first constructor and shared by every keep alive task.
     */
    private static fThreadScheduler sMyKeepAliveManager = null;
    static long sKeepAliveTimer = 60000;//1minute
    protected long myKeepAlive;
    /**
     * Thread pool that keep alive tasks are executed on
     */
    public static fThreadPool sMyThreadPool = null;
    
    private transient long myNextHeartBeat = 0;
    private fConnection myConnection;
    
    /**
     * Creates a threadpool to handle keep alive tasks
     */
    public static void setupKeepAliveThreadPool()
    {
        sMyThreadPool = new fThreadPool("KeepAlive", 2);
    }

    /**
     * Creates the keep alive task for the connection and schedules the first check
     * @param aParentConnection the {@link fConnection} to check on
     */
    public fConnectionKeepAlive(fConnection aParentConnection)
    {
        // setupKeepAliveThreadPool must run before the first task is built, otherwise the pool
        // passed here is null.
        super(sMyThreadPool);
        if (sMyKeepAliveManager == null)
        {
            sMyKeepAliveManager = fThreadScheduler.getInstance();
        }
        myConnection = aParentConnection;
        // IPC connections override the factory value just below, so the factory setting only
        // applies to other drivers.
        myKeepAlive = myConnection.getFactory().getKeepAliveTime();
        
        if (myConnection.getDriver().isIPC()) //If this is an IPC connection only check every 10 seconds
        {
            myKeepAlive = 10000;
        }
        // The first check runs one full keep alive period after construction; later delays come
        // from reSchedule.
        sMyKeepAliveManager.addTask(this,myKeepAlive); 
        if (fConstants.logger.isInfoEnabled())
        {
            fConstants.logger.info("IO : ["+myConnection.id+"] KeepAlive> Scheduling initial keep alive in " + myKeepAlive + " ms");
        }
    }
    
    public String getID()
    {
        return myConnection.getID();
    }
    
    /**
     * Sets the time period between keep alives in milliseconds
     * @param aKATime time in ms, IPC connections always use 10 seconds
     */
    public void setKeepAliveTime(long aKATime)
    {
        myKeepAlive = aKATime;
        if (myConnection.getDriver().isIPC()) //If this is an IPC connection only check every 10 seconds
        {
            myKeepAlive = 10000;
        }
        // Removing before adding keeps a single scheduled entry per connection when the period
        // changes.
        sMyKeepAliveManager.delTask(this);
        sMyKeepAliveManager.addTask(this,myKeepAlive);
    }
    
    /**
     * Gets the keep alive time
     * @return the time between keep alive in milliseconds
     */
    public long getKeepAliveTime()
    {
        return myKeepAlive;
    }
    
    public String getName()
    {
        return "I/O Keep Alive for " + myConnection.getID(); 
    }
    
    /**
     * Checks that data has been received from the server within the permitted number of missed
     * keep alive periods. After allowing an additional 5 seconds with no data received the
     * connection is closed.
     * @return if still receiving events (or not checking) else will return false as the connection has been closed.
     */
    public boolean checkStillReceivingEvents()
    {
        if (fConnectionSettings.sPermittedMissedKeepAlives <=0)
        {
            return true;
        }
        // The extra 1000 ms makes a check that lands just before the deadline count as due, for
        // example 59500 ms idle against a 60000 ms period counts as 60500.
        long time = fTimer.getTicks() - myConnection.myLastRxTime + 1000;
        // With 3 permitted misses and a 60000 ms period, a warning starts at 180000 ms of silence
        // and the close at 185000 ms.
        long time2 = fConnectionSettings.sPermittedMissedKeepAlives * myKeepAlive;
        if (time >= time2)
        {
            if (time >= (time2+5000)) //If no data received yet allow an additional 5 seconds
            {
                if (fConstants.logger.isWarningEnabled())
                {
                    fConstants.logger.warn("IO : ["+myConnection.id+"] KeepAlive> Still not received any events from the server after allowing time for drift. Closing connection.");
                }
                myConnection.close();
                return false;
            }
            else
            {
                if (fConstants.logger.isWarningEnabled())
                {
                    fConstants.logger.warn("IO : ["+myConnection.id+"] KeepAlive> No longer receiving any events from the server checking again in 5000ms");
                }
                // Shortens the next wait so the close decision is made about 5 seconds later
                // instead of a full period.
                myNextHeartBeat = 5000;
            }
        }
        return true;
    }
    
    /**
     * Removes the connection for the keep alive scheduler
     */
    public void close()
    {
       sMyKeepAliveManager.delTask(this);
    }

    /**
     * Returns the delay in ms before the next keep alive check, or -1 once the
     * connection has been closed.
     */
    public long reSchedule()
    {
        if (myConnection.isAlive())
        {
            if (myNextHeartBeat == 0)
            {
                // A zero sKeepAliveTimer falls back to one minute, so the returned delay is never
                // 0 while the connection lives.
                if (sKeepAliveTimer != 0)
                {
                    myNextHeartBeat = sKeepAliveTimer;
                }
                else
                {
                    myNextHeartBeat = 60000; // 1 minute
                }
            }
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("IO : ["+myConnection.id+"] KeepAlive> Scheduling keep alive in " + myNextHeartBeat + " ms");
            }
            return myNextHeartBeat;
        }
        else
        {
            if (fConstants.logger.isInfoEnabled())
            {
                fConstants.logger.info("IO : ["+myConnection.id+"] KeepAlive> Terminating KeepAlive task connection has been closed");
            }
            // -1 tells the scheduler to drop the task once the connection is no longer alive.
            return -1;
        }
    }
    
    /**
     * This method works out if the connection has been inactive and needs to send
     * a keep alive message. If so it will queue one up.
     */
    public void execute()
    {
        if (myConnection.isAlive())
        {
            // A non-empty queue or a write in progress means traffic is already flowing, so no
            // keep alive is needed.
            if(myConnection.getQueueSize() == 0 && !myConnection.inWrite)
            {
            	// Same 1000 ms allowance as the receive check, so a send due within the next
            	// second goes now.
            	long time = (fTimer.getTicks() - myConnection.myLastTxTime) + 1000;
                if (time >= myKeepAlive)
                {
                	myNextHeartBeat = myKeepAlive;
                    if (fConstants.logger.isDebugEnabled())
                    {
                        fConstants.logger.debug("IO : ["+myConnection.id+"] KeepAlive> Sending keep alive packet");
                    }
                    fBaseEvent event = myConnection.myFactory.getKeepAlive(myConnection);
                    try
                    {
                        myConnection.write(event);
                    } catch (Exception ex)
                    {
                        // A failed write is only logged; a dead connection is caught by isAlive or
                        // the receive check on a later run.
                        fConstants.logger.warn(ex);
                    }
                }
                else
                {
                    // Waits only the remaining idle time, for example 60000 ms period and 45000 ms
                    // idle gives 15000 ms.
                    long  nextHeartBeat = myKeepAlive - time;
                    
                    // Gaps of 120000 ms or more leave the previous delay unchanged.
                    if (nextHeartBeat < 0)
                        myNextHeartBeat = 1000;
                    else if (nextHeartBeat < 120000)
                        myNextHeartBeat = nextHeartBeat;
                }
            }
            else
            {
            	myNextHeartBeat = myKeepAlive;
                
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("IO : ["+myConnection.id+"] KeepAlive> Not required, setting next heart beat time to be " + myNextHeartBeat + " ms");
                }
            }
            // Runs after the delay is set so its 5000 ms retry overrides the value chosen above.
            checkStillReceivingEvents();
        }
    }
}
