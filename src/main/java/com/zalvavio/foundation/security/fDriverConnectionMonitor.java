/*
 * Tracks, per remote host name, the driver connections that have been added but not yet removed.
 * It refuses new entries once a host's list is past a limit, and closes any entry that stays
 * longer than a timeout. An fDriverMonitorEntry enters through add and leaves through remove. The
 * scheduled execute sweeps every host: HostConnections.validate aborts and closes entries older
 * than myTimeout and decays that host's exceed count. All access to the host map goes through
 * synchronized blocks on myTimeOutList. Each monitor registers with the thread scheduler and the
 * static sMyMonitors list when constructed, and close takes it off that list and shuts every
 * tracked driver.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class fDriverConnectionMonitor extends fScheduledTask
{
    /**
     * Read once at class load from the CheckForDOS system property, true unless set to another
     * value; when false, over-limit adds are counted but still accepted.
     */
    private static final boolean sCheckDos = Boolean.parseBoolean(System.getProperty("CheckForDOS", "true"));
    
    /**
     * Every live monitor, guarded by its own lock in the constructor and close; getMonitors hands
     * out this same list, so callers iterating it should hold that lock too.
     */
    private static final Vector<fDriverConnectionMonitor> sMyMonitors = new Vector<fDriverConnectionMonitor>();
    /**
     * Host name to its open entries; a HostConnections is created on the first add for a host and
     * dropped once it empties.
     */
    private final String2ObjectOpenAddressingHashMap<HostConnections> myTimeOutList = new String2ObjectOpenAddressingHashMap<HostConnections>();
    private final String myName;
    /**
     * Time an entry may stay before validate closes its driver; HostConnections reads it through
     * myMonitor.
     */
    private long myTimeout;
    private int myMaxCount;
    private int myLevel;
    private boolean close;

    public static Vector<fDriverConnectionMonitor> getMonitors()
    {
        return sMyMonitors;
    }

    public fDriverConnectionMonitor(String aName, int MaxCount, long Timeout,
            int level)
    {
        this.myMaxCount = MaxCount;
        this.myTimeout = Timeout;
        this.myLevel = level;
        this.myName = aName;
        close = false;
        // Scheduled with 2000 as the delay argument; later runs depend on what reSchedule returns.
        fThreadScheduler.getInstance().addTask(this, 2000L);
        synchronized (sMyMonitors)
        {
            sMyMonitors.add(this);
        }
    }

    public void close()
    {
        synchronized (sMyMonitors)
        {
            sMyMonitors.remove(this);
        }
        // The flag is set before the drivers are closed, so add calls made from here on return
        // without adding.
        this.close = true;
        synchronized (myTimeOutList)
        {
            // Drivers are closed while the map lock is held, so add, remove and execute wait until
            // every host list is drained; the emptied HostConnections objects stay in the map.
            for (HostConnections hc : myTimeOutList.values())
            {
                hc.closeAll();
            }
        }
    }

    public int getMaxCount()
    {
        return myMaxCount;
    }

    public void setMaxCount(int aCount)
    {
        this.myMaxCount = aCount;
    }

    public void setTimeOut(long aTimeOut)
    {
        this.myTimeout = aTimeOut;
    }

    public void add(fDriverMonitorEntry aEntry) throws IOException
    {
        // A closed monitor accepts nothing and does not throw.
        if (close)
        {
            return;
        }
        if (fConnectionDetails.sEnableConnectionDebug)
            fDriver.log(myName + "> Adding " + aEntry.toString()
                    + " into monitor pool");
        
        synchronized (myTimeOutList)
        {
            HostConnections hc = myTimeOutList.get(aEntry.getHostName());
            if (hc == null)
            {
                hc = new HostConnections(this);
                myTimeOutList.put(aEntry.getHostName(), hc);
            }
            // The check runs before adding, so with myMaxCount 2 the sizes 0, 1 and 2 are accepted
            // and the fourth entry for a host is the first refused; every refused attempt raises
            // the exceed count.
            if (hc.size() > myMaxCount)
            {
                hc.incrementExceedCount();
                // With the check disabled the entry falls through to hc.add despite exceeding the
                // limit.
                if (sCheckDos)
                {
                    throw new IOException(
                            myName
                                    + "> Exceeded unauthorised connection count for "
                                    + aEntry.getHostName()
                                    + ", possible denial of service attack at level "
                                    + myLevel);
                }
            }
            hc.add(aEntry);
        }
    }

    public void remove(fDriverMonitorEntry aEntry)
    {
        if (fConnectionDetails.sEnableConnectionDebug)
            fDriver.log(myName + "> Removing " + aEntry
                    + " from monitor pool");

        synchronized (myTimeOutList)
        {
            HostConnections hc = myTimeOutList.get(aEntry.getHostName());
            if (hc != null)
            {
                hc.remove(aEntry);
                // Dropping the emptied host keeps the map from holding stale hosts; removing an
                // entry that is not in the list leaves the list unchanged.
                if (hc.size() == 0)
                {
                    myTimeOutList.remove(aEntry.getHostName());
                }
            }
        }

    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(myName).append(" level: ").append(myLevel)
                .append(" Max Count: ").append(myMaxCount).append(" Timeout: ")
                .append(myTimeout).append("\n");
        // Lists each host with its entry count, followed by the per-entry lines from
        // HostConnections.toString, while holding the map lock.
        synchronized (myTimeOutList)
        {
            for (String key : myTimeOutList.keySet())
            {
                HostConnections hc = myTimeOutList.get(key);
                if (hc != null)
                {
                    sb.append("\tHost : ").append(key).append(" has ")
                            .append(hc.size()).append(" connections\n");
                    sb.append(hc.toString());
                }
            }
        }
        return sb.toString();
    }

    @Override
    public String getName()
    {
        return "Connection Security Monitor";
    }

    @Override
    public long reSchedule()
    {
        if (close)
        {
            return -1;
        }
        return 1000;
    }

    @Override
    public void execute()
    {
        if (close)
        {
            return;
        }

        synchronized (myTimeOutList)
        {
            if (myTimeOutList.size() == 0)
            {
                return;
            }

            Iterator<HostConnections> it = myTimeOutList.values().iterator();
            while (it.hasNext())
            {
                HostConnections hc = it.next();
                // Hosts whose lists have emptied are removed through the iterator; non-empty hosts
                // are swept by validate.
                if (hc.size() != 0)
                {
                    hc.validate();
                }
                else
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Entries for one host in arrival order plus a count of refused adds; in this file every call
     * to it is made under the myTimeOutList lock.
     */
    public static final class HostConnections
    {
        /**
         * Back reference used to read the monitor's myTimeout and myName.
         */
        private final fDriverConnectionMonitor myMonitor;
        private final ArrayList<fDriverMonitorEntry> myList;
        /**
         * Raised on each refused add and cut by a sixth on each validate.
         */
        private long myExceedCount;

        public HostConnections(fDriverConnectionMonitor monitor)
        {
            this.myMonitor = monitor;
            this.myList = new ArrayList<fDriverMonitorEntry>();
            this.myExceedCount = 0;
        }

        public boolean remove(fDriverMonitorEntry aEntry)
        {
            return this.myList.remove(aEntry);
        }

        public void add(fDriverMonitorEntry aEntry)
        {
            this.myList.add(aEntry);
        }

        public int size()
        {
            return this.myList.size();
        }

        public void incrementExceedCount()
        {
            this.myExceedCount++;
        }

        public long getExceedCount()
        {
            return this.myExceedCount;
        }

        public void closeAll()
        {
            // Takes entries from the front until the list is empty. abortAllIO and close share one
            // try, so if abortAllIO throws, close is skipped for that driver. The exception is
            // swallowed so the remaining drivers are still handled.
            while (myList.size() != 0)
            {
                fDriver d = this.myList.remove(0).getDriver();
                try
                {
                    d.abortAllIO();
                    d.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        public void validate()
        {
            // One tick reading serves the whole sweep, so every entry is judged against the same
            // instant.
            long tick = fTimer.getTicks();

            for (int i = 0; i < this.myList.size();)
            {
                // An entry expires once getTime() plus myTimeout is below the tick; with time 1000
                // and timeout 5000 it goes when the tick passes 6000.
                fDriverMonitorEntry entry = this.myList.get(i);
                // If we have passed the timeout period disconnect the driver.
                if ((entry.getTime() + myMonitor.myTimeout) < tick)
                {
                    if(entry.getDriver().isClosed())
					{
						fConstants.logger.error(myMonitor.myName+" : Authentication: Failed to authenticate, within timeout period "+entry.getDriver().toString()+"["+entry.getDriver().getId()+"] Driver Connection Open State : "+entry.getDriver().isClosed());
					}
                    // Removing at index i without advancing it lets the next entry, which shifts
                    // into slot i, still be checked; the driver is aborted and closed after it
                    // leaves the list, and close failures are swallowed so the sweep continues.
                    this.myList.remove(i);
                    entry.getDriver().abortAllIO();
                    try
                    {
                        entry.getDriver().close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    i++;
                }
            }
            if (this.myExceedCount > 0)
            {
                // Integer division decays the count each sweep: 12 becomes 10, then 8, 6, 5, 4, 3,
                // 2, 1 and 0, since 1*5/6 is 0.
                this.myExceedCount = (this.myExceedCount * 5) / 6;
            }
        }

        @Override
        public String toString()
        {
            long tick = fTimer.getTicks();
            StringBuilder sb = new StringBuilder();
            for (fDriverMonitorEntry e : myList)
            {
                // Stays empty if getSubject or its toString throws; the null branch is taken only
                // when that toString returns null.
                String subject = "";
                try
                {
                    subject = e.getDriver().getSubject().toString();
                }
                catch (Throwable t)
                { 
                }

                if (subject != null)
                {
                    // The remaining time is negative for entries already past their deadline that
                    // the next validate will close.
                    sb.append("\t\t\t").append(e.getDriver().getId())
                            .append(" Subject:").append(subject)
                            .append(" expires in ")
                            .append((e.getTime() + myMonitor.myTimeout) - tick)
                            .append(" ms\n");
                }
                else
                {
                    sb.append("\t\t\t").append(e.getDriver().getId())
                            .append(" expires in ")
                            .append((e.getTime() + myMonitor.myTimeout) - tick)
                            .append(" ms\n");
                }
            }
            return sb.toString();
        }
    }
}
