package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nDataGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Data group admin request. The wire form is the command, then a bit mask saying which optional
 * parts follow in a fixed order, with the priority packed into the high bits.
 */
public class nDataGroupAdmin extends nSynchronous
{

    /**
     * Conflation config key for the conflation interval
     */
    private static final String c_Interval = "i";

    /**
     * Conflation config key for the conflation merge flag
     */
    private static final String c_Merge = "m";

    /**
     * Data group admin commands
     */
    public static final int sAddGroup =                         0;
    public static final int sDelGroup =                         2;
    public static final int sGetDefault =                       3;
    public static final int sAddGroups =                        4;
    public static final int sGetAll =                           5;
    public static final int sDelGroups =                        6;
    public static final int sRecoverClient =                    7;

    public static final int sAddStream =                       10;
    public static final int sDelStream =                       11;
    public static final int sAddPublishers =                   21;
    public static final int sGetPublishers =                   22;
    public static final int sDelPublishers =                   23;
    public static final int sAddListener =                     24;

    private int myCommand;
    private String myName;
    private String myGroup;

    private String[] myStreams;
    private nDataGroup myDataGroup;
    private Collection<nDataGroup> myGroups;

    private boolean registerListener;
    private boolean hasGroupRegistration;
    private boolean isSnoop = false;
    private boolean enableMulticast;
    
    private boolean deleteReplacedEvents;

    private int priority = 4;

    private fEventDictionary myConflationConfig;

    public nDataGroupAdmin()
    {
        super(92);
    }

    public nDataGroupAdmin(int command, boolean regList)
    {
        this();
        this.registerListener = regList;
      this.myCommand = command;
    }

    public nDataGroupAdmin(int command)
    {
        this();
      this.myCommand = command;
    }

    public nDataGroupAdmin(int command, String name)
    {
        this(command);
        this.myName = name;
    }

    public nDataGroupAdmin(int command, String[] streams)
    {
        this(command);
      this.myStreams = streams;
    }

    public nDataGroupAdmin(int command, String group, String stream)
    {
        this(command);
        this.myName = stream;
        this.myGroup = group;
    }

    public nDataGroupAdmin(int command, String group, String[] streams)
    {
        this(command);
        this.myStreams = streams;
      this.myGroup = group;
    }


    /**
     * Get the data group admin command
     *
     * @return the command
     */
    public int getCommand()
    {
        return this.myCommand;
    }

    /**
     * Get the data group stream name
     *
     * @return the name
     */
    public String getName()
    {
        return this.myName;
    }


    /**
     * Set the data group stream name
     * @param name
     */
    public void setName(String name)
    {
        this.myName = name;
    }


    /**
     * Set a list of data groups
     *
     * @param groups the data groups
     */
    public void setGroups(Collection<nDataGroup> groups)
    {
        this.myGroups = groups;
    }

    /**
     * Register a data group
     *
     * @param group
     */
    public void setGroup(nDataGroup group)
    {
        this.myDataGroup = group;
    }

    /**
     * Get the registered data group
     *
     * @return the data group
     */
    public nDataGroup getGroup()
    {
        return(this.myDataGroup);
    }

    /**
     * Get a list of data groups
     *
     * @return the data groups
     */
    public Collection<nDataGroup> getGroups()
    {
        return this.myGroups;
    }

    /**
     * Get the data group name
     *
     * @return the data group name
     */
    public String getGroupName()
    {
        return this.myGroup;
    }

    /**
     * @return registration listener
     */
    public boolean hasRegisterListener()
    {
        return this.registerListener;
    }

    /**
     * Set the registered listener
     *
     * @param listener
     */
    public void setRegisterListener(boolean listener)
    {
        this.registerListener = listener;
    }

    /**
     * Check whether this stream is a snoop stream
     * @return
     */
    public boolean isSnoopStream()
    {
        return isSnoop;
    }

    /**
     * Set this as a snoop stream.
     * @param isSnoop
     */
    public void setSnoopStream(boolean isSnoop)
    {
        this.isSnoop = isSnoop;
    }

    /**
     * @return returns flag on command table
     */
    public boolean isDeleteReplacedEvents()
    {
        return deleteReplacedEvents;
    }
    
    /**
     * Sets whether replaced events are to be deleted.
     * @param deleteReplacedEvents
     */
    public void setDeleteReplacedEvents(boolean deleteReplacedEvents)
    {
        this.deleteReplacedEvents = deleteReplacedEvents;
    }

    /**
     * Get the stream(s) data groups as part of this command
     *
     * @return streams
     */
    public String[] getStreams()
    {
        return this.myStreams;
    }

    /**
     * Reset the streams being applied on this command
     */
    public void resetStreams()
    {
        this.myStreams = null;
    }

    /**
     * Check to see if this data group uses a conflation interval
     * @return
     */
    public boolean hasConflation()
    {
        return(this.myConflationConfig != null);
    }

    /**
     * Set the data group to be consolidated over an interval; an interval of zero
     * or less removes the conflation config
     *
     * @param interval for conflation
     */
    public void setConflationInterval(long interval)
    {
        if (interval <= 0)
        {
            this.myConflationConfig = null;
        }
        else
        {
            if (this.myConflationConfig == null)
            {
                this.myConflationConfig = new fEventDictionary();
            }
            this.myConflationConfig.put(c_Interval, interval);
        }
    }

    /**
     * 
     * @return true if to be forwarded for multicast
     */
    public boolean isEnableMulticast ()
    {
        return enableMulticast;
    }

    /**
    *
    * @param enableMulticast set to true if to be forwarded for multicast
    */
    public void setEnableMulticast(boolean enableMulticast)
    {
        this.enableMulticast = enableMulticast;
    }
    
    
    /**
     * 
     * @return false if this is for an individual channel not a group
     */
    public boolean hasGroupRegistration ()
    {
        return hasGroupRegistration;
    }

    /**
     * @param hasGroupRegistration set to false if this is not for a group
     */
    public void setGroupRegistration(boolean hasGroupRegistration)
    {
        this.hasGroupRegistration = hasGroupRegistration;
    }

    /**
     * Builds a shallow copy: the conflation dictionary, data group, group list and streams array
     * are shared with the original.
     */
    public nEvent getClone()
    {
        //create a new event
        nDataGroupAdmin clone = new nDataGroupAdmin();
        clone.myCommand = this.myCommand;
        clone.myConflationConfig = this.myConflationConfig;
        clone.myDataGroup = this.myDataGroup;
        clone.myGroup = this.myGroup;
        clone.myId = this.myId;
        clone.myName = this.myName;
        clone.myStreams = this.myStreams;
        clone.isSnoop = this.isSnoop;
        clone.hasGroupRegistration = this.hasGroupRegistration;
        clone.setRequestId(this.myUniqueRequestId);
        clone.priority = this.priority;
        clone.registerListener = this.registerListener;
        clone.myGroups = this.myGroups;
        clone.enableMulticast = this.enableMulticast;
        clone.deleteReplacedEvents = this.deleteReplacedEvents;
        return clone;
    }

    /**
     * Returns -1 when no conflation config exists, which includes a config created only by
     * setConflationMerge.
     */
    public long getConflationInterval()
    {
        if (this.myConflationConfig == null)
        {
            return -1;
        }
        return this.myConflationConfig.getLong(c_Interval);
    }

    /**
     * Set the conflation merge flag of the group
     * @param merge
     */
    public void setConflationMerge(boolean merge)
    {
        if (this.myConflationConfig == null)
        {
            this.myConflationConfig = new fEventDictionary();
        }
        this.myConflationConfig.put(c_Merge, merge);
    }

    public boolean getConflationMerge()
    {
        if (this.myConflationConfig == null)
        {
            return false;
        }
        return (this.myConflationConfig.getBoolean(c_Merge));
    }

    /**
     * Set the group priority
     *
     * @param priority between 0 and 9 to set the group priority.
     */
    public void setPriority(int priority)
    {
        // Priority must fit the 4-bit field written by performWrite. The accepted range 0 to 9
        // stays within 0 to 15.
        if (priority >= 0 && priority <= 9)
        {
            this.priority = priority;
        }
        else
        {
            throw new IllegalArgumentException(String.format("Group Priority must be between %d and %d",
                    0, 9));
        }

    }

    /**
     * Get the group priority
     * @return
     */
    public int getPriority()
    {
        return this.priority;
    }

    public String getEventName()
    {
        return("Data Group Admin");
    }

    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);

        // Bits 1 to 1024 are presence flags in the same order as the optional sections written
        // below. Priority sits at bit 11, so a name with priority 4 gives 1 + (4 << 11) = 8193.
        int def = 0;
        if (this.myName != null)
        {def +=1;}
        if (this.myGroups != null)
        {def +=2;}
        if (this.myGroup != null)
        {def +=4;}
        if (this.registerListener)
        {def +=8;}
        if (this.myDataGroup != null)
        {def +=16;}
        if (this.myStreams != null)
        {def +=32;}
        if (this.myConflationConfig != null)
        {def +=64;}
        if (this.hasGroupRegistration)
        {def +=128;}
        if (this.isSnoop)
        {def +=256;}
        if (this.enableMulticast)
        {def +=512;}
        
        if (deleteReplacedEvents) {
            def += 1024;
        }

        def += (priority << 11);

        out.writeInt(this.myCommand);
        out.writeInt(def);

        // The optional sections must follow the flag order (name, groups, group name, data group,
        // streams, config) because performRead reads them in that order.
        if (this.myName != null)
        {
            out.writeString(this.myName);
        }

        if (this.myGroups != null)
        {
            Iterator<nDataGroup> it = this.myGroups.iterator();
            out.writeInt((myGroups.size()));
            while (it.hasNext())
            {
                nDataGroup e = it.next();
                e.writeExternal(out);
            }
        }

        if (this.myGroup != null)
        {
            out.writeString(this.myGroup);
        }

        //write the data group info
        if (this.myDataGroup != null)
        {
            this.myDataGroup.writeExternal(out);
        }

        //write the stream(s)
        if (this.myStreams != null)
        {
            out.writeInt(this.myStreams.length);
            for (int i=0; i<this.myStreams.length; i++)
            {
                out.writeString(this.myStreams[i]);
            }
        }

        //write out the config
        if (this.myConflationConfig != null)
        {
            this.myConflationConfig.writeExternal(out);
        }
    }

    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        this.myCommand = in.readInt();
       int def = in.readInt();

        if ((def & 1) != 0)
        {
            this.myName = in.readString();
        }

        if ((def & 2) != 0)
        {
            // Unlike the stream count, a negative group count is not rejected; the loop just reads
            // nothing.
            int aa = in.readInt();
            this.myGroups = new LinkedList<nDataGroup>();
            for(int x=0; x<aa; x++)
            {
                nDataGroup ev = new nDataGroup();
                ev.readExternal(in);
                this.myGroups.add(ev);
            }
        }

        if ((def & 4) != 0)
        {
            this.myGroup = in.readString();
        }

        // Flags without a payload are always overwritten on read, while the absence of an optional
        // section leaves the existing field as it was.
        this.registerListener = (((def & 8) != 0));

        if ((def & 16) != 0)
        {
            this.myDataGroup = new nDataGroup();
            this.myDataGroup.readExternal(in);
        }

        //get the number of streams to adjust
        if ((def & 32) != 0)
        {
            int aa = in.readInt();
            if (aa < 0)
            {
                throw new IOException("Invalid stream count " + aa);
            }
            List<String> streams = new ArrayList<String>();
            for (int i=0; i<aa; i++)
            {
                streams.add(in.readString());
            }
            this.myStreams = streams.toArray(new String[streams.size()]);
        }

        if ((def & 64) != 0)
        {
            this.myConflationConfig = new fEventDictionary();
            this.myConflationConfig.readExternal(in);
        }
        
        this.hasGroupRegistration = (((def & 128) != 0));

        this.isSnoop = (((def & 256) != 0));
        this.enableMulticast = (((def & 512) != 0));
        this.deleteReplacedEvents = (((def & 1024) != 0)); 

        //priority info is stored in the 4 bits starting at bit 11
        this.priority = (def >> 11)&15;        
    }

}
