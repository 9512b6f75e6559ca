/*
 * Carries a scheduler administration request as admin event 103. The constructor used picks the
 * command (get, delete or add) and decides which of the scheduler name, subject and cluster-wide
 * flag are filled in. The setters attach help text, task and trigger lists and the current
 * configuration. writeExternal and readExternal handle the same fields in the same fixed order
 * after the superclass data: command, cluster-wide flag, then each optional field behind a boolean
 * that says whether it is present. A change to either method must be mirrored in the other, or
 * every later field is misread.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class nSchedulerRequest extends nSynchronousAdmin
{
    /**
     * Command codes returned by getCommand; the constructors assign the matching literals 10, 20
     * and 30 directly, so changing a value here does not change what they set.
     */
    public static final int sAdd = 10;
    public static final int sDel = 20;
    public static final int sGet = 30;
    private int myCommand;
    private String myScheduler;
    private String mySubject;
    private Vector<String> myTasks;
    private Vector<String> myTriggers;
    /**
     * Maps a name to a table of string keys and values; serialized as a count, then for each name
     * the name, an inner count and the key/value pairs.
     */
    private Hashtable<String, Hashtable<String, String>> myHelp;
    /**
     * Maps each key to an array of values; serialized as a count, then for each key the key, the
     * array length and each element.
     */
    private Hashtable<String, String[]> myCurrentConfig;
    private boolean isClusterWide;

    /**
     * Builds a get request (command 30) with no scheduler name, so only the command and the
     * cluster-wide flag, false here, carry data on the wire.
     */
    public nSchedulerRequest()
    {
        super(103);
        this.myCommand = 30;
    }

    /**
     * Builds a delete request (command 20) naming the scheduler; subject stays null and is sent as
     * absent.
     */
    public nSchedulerRequest(String schedulerName)
    {
        super(103);
        this.myCommand = 20;
        this.myScheduler = schedulerName;
    }

    /**
     * Builds an add request (command 10) with the scheduler name, template subject and whether it
     * applies across the cluster.
     */
    public nSchedulerRequest(String schedulerName, String templateSubject, boolean bClusterWide)
    {
        super(103);
        this.myCommand = 10;
        this.myScheduler = schedulerName;
        this.mySubject = templateSubject;
        this.isClusterWide = bClusterWide;
    }

    public String getScheduler()
    {
        return this.myScheduler;
    }

    public boolean isClusterWide()
    {
        return this.isClusterWide;
    }

    public void setClusterWide(boolean bClusterWide)
    {
        this.isClusterWide = bClusterWide;
    }

    public String getSubject()
    {
        return this.mySubject;
    }

    public Hashtable<String, Hashtable<String, String>> getHelp()
    {
        return this.myHelp;
    }

    public void setHelp(Hashtable<String, Hashtable<String, String>> myHelp)
    {
        this.myHelp = myHelp;
    }

    public Hashtable<String, String[]> getCurrentConfig()
    {
        return this.myCurrentConfig;
    }

    public void setCurrentConfig(Hashtable<String, String[]> aCurrentConfig)
    {
        this.myCurrentConfig = aCurrentConfig;
    }

    public int getCommand()
    {
        return this.myCommand;
    }

    public Vector<String> getTasks()
    {
        return this.myTasks;
    }

    public Vector<String> getTriggers()
    {
        return this.myTriggers;
    }

    public void setTasks(Vector<String> aTaskList)
    {
        this.myTasks = aTaskList;
    }

    public void setTriggers(Vector<String> aTriggerList)
    {
        this.myTriggers = aTriggerList;
    }

    /**
     * Reads fields in the order writeExternal writes them; a field whose presence flag is false
     * keeps whatever value this object already held rather than being cleared.
     */
    public void readExternal(fEventInputStream aStream)
        throws IOException
    {
        try
        {
            super.readExternal(aStream);
            this.myCommand = aStream.readInt();

            this.isClusterWide = aStream.readBoolean();
            boolean b = false;

            b = aStream.readBoolean();

            if (b)
            {
                this.myScheduler = aStream.readString();
            }

            b = aStream.readBoolean();

            if (b)
            {
                this.mySubject = aStream.readString();
            }

            b = aStream.readBoolean();

            if (b)
            {
                this.myHelp = new Hashtable();

                int cnt = aStream.readInt();
                // A zero or negative count skips the loop and leaves an empty table.
                for (int i = 0; i < cnt; i++)
                {
                    String key = aStream.readString();
                    int icnt = aStream.readInt();
                    // Rebuilt as a fresh Hashtable, so the enumeration order the writer used does
                    // not matter.
                    Hashtable h = new Hashtable();

                    for (int j = 0; j < icnt; j++)
                    {
                        String k = aStream.readString();
                        String v = aStream.readString();
                        h.put(k, v);
                    }

                    this.myHelp.put(key, h);
                }
            }

            b = aStream.readBoolean();

            // Example: a task list of "a" and "b" arrives as true, 2, "a", "b" and is rebuilt in
            // that order.
            if (b)
            {
                int cnt = aStream.readInt();
                this.myTasks = new Vector();
                for (int i = 0; i < cnt; i++)
                {
                    this.myTasks.addElement(aStream.readString());
                }
            }
            b = aStream.readBoolean();

            if (b)
            {
                int cnt = aStream.readInt();
                this.myTriggers = new Vector();
                for (int i = 0; i < cnt; i++)
                {
                    this.myTriggers.addElement(aStream.readString());
                }
            }
            b = aStream.readBoolean();

            if (b)
            {
                int cnt = aStream.readInt();
                this.myCurrentConfig = new Hashtable();

                for (int i = 0; i < cnt; i++)
                {
                    String key = aStream.readString();
                    int icnt = aStream.readInt();
                    // A negative value count is rejected here, whereas the other counts in this
                    // method simply yield no entries when negative.
                    if (icnt < 0)
                    {
                        throw new IOException("Invalid config value count: " + icnt);
                    }
                    Vector<String> values = new Vector<String>();
                    for (int j = 0; j < icnt; j++)
                    {
                        values.addElement(aStream.readString());
                    }
                    // Values are collected in a Vector first and then copied to an array of
                    // exactly the number read.
                    String[] v = values.toArray(new String[values.size()]);
                    this.myCurrentConfig.put(key, v);
                }

            }

        }
        catch (Throwable t)
        {
            // Exceptions are caught and not rethrown, so callers see no failure; only those that
            // are not IOException have their stack trace printed, and fields read before the
            // failure keep their new values.
            if (!(t instanceof IOException))
                t.printStackTrace();
        }
    }

    /**
     * Writes the superclass data, then the command and cluster-wide flag unconditionally, then
     * each nullable field behind a presence boolean so readExternal knows whether to read it.
     */
    public void writeExternal(fEventOutputStream aStream)
        throws IOException
    {
        super.writeExternal(aStream);
        aStream.writeInt(this.myCommand);
        aStream.writeBoolean(this.isClusterWide);
        aStream.writeBoolean(this.myScheduler != null);

        if (this.myScheduler != null)
        {
            aStream.writeString(this.myScheduler);
        }

        aStream.writeBoolean(this.mySubject != null);

        if (this.mySubject != null)
        {
            aStream.writeString(this.mySubject);
        }

        aStream.writeBoolean(this.myHelp != null);

        if (this.myHelp != null)
        {
            aStream.writeInt(this.myHelp.size());

            // Hashtable key order is unspecified, but the count goes first and the reader rebuilds
            // a table, so entry order on the wire carries no meaning.
            for (Enumeration e = this.myHelp.keys(); e.hasMoreElements(); )
            {
                String key = (String)e.nextElement();
                aStream.writeString(key);
                Hashtable h = (Hashtable)this.myHelp.get(key);
                aStream.writeInt(h.size());

                for (Enumeration e2 = h.keys(); e2.hasMoreElements(); )
                {
                    String k = (String)e2.nextElement();
                    String v = (String)h.get(k);
                    aStream.writeString(k);
                    aStream.writeString(v);
                }
            }
        }
        aStream.writeBoolean(this.myTasks != null);

        if (this.myTasks != null)
        {
            aStream.writeInt(this.myTasks.size());
            // Lists keep their element order on the wire, unlike the two tables.
            for (int i = 0; i < this.myTasks.size(); i++)
            {
                aStream.writeString((String)this.myTasks.elementAt(i));
            }
        }

        aStream.writeBoolean(this.myTriggers != null);

        if (this.myTriggers != null)
        {
            aStream.writeInt(this.myTriggers.size());
            for (int i = 0; i < this.myTriggers.size(); i++)
            {
                aStream.writeString((String)this.myTriggers.elementAt(i));
            }
        }

        aStream.writeBoolean(this.myCurrentConfig != null);
        if (this.myCurrentConfig != null)
        {
            aStream.writeInt(this.myCurrentConfig.size());
            for (Enumeration e = this.myCurrentConfig.keys(); e.hasMoreElements(); )
            {
                String key = (String)e.nextElement();
                aStream.writeString(key);
                String[] v = (String[])this.myCurrentConfig.get(key);
                // The array length precedes the elements so the reader knows how many strings
                // follow for this key.
                aStream.writeInt(v.length);

                for (String key1 : v) {
                    String s = key1;
                    aStream.writeString(s);
                }
            }

        }

    }

    public String getEventName()
    {
        return "Scheduler Request";
    }
}
