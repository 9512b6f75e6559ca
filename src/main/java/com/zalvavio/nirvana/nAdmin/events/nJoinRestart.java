package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Restart a channel join subscriber at a given EID
 */
public class nJoinRestart extends nEventAdmin
{
    /** The EID to start the join from */
    private long myEID;
    /** Reference/key for the join */
    private String myKey;

    /**
     * Constructor
     */
    public nJoinRestart()
    {
        // Event id 61. This event is asynchronous, so no reply is expected.
        super(61);
    }

    /**
     * Constructor
     * @param key the join subscription ID to restart
     * @param eid the join to restart at
     */
    public nJoinRestart(String key, long eid)
    {
        this();
        myKey = key;
        myEID = eid;
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#isSynchronous()
     */
    public boolean isSynchronous()
    {
        return false;
    }

    /**
     * Returns the EID to start the join from
     * @return the EID to start the join from
     */
    public long getEID()
    {
        return myEID;
    }

    /**
     * Returns the reference/key for the join
     * @return the reference/key for the join
     */
    public String getJoinKey()
    {
        return myKey;
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
     * @exclude
     */
    public String getEventName()
    {
        return "Join Restart";
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performRead(fEventInputStream)
     * @exclude
     */
    protected void performRead(fEventInputStream input) throws IOException
    {
        // EID before key, matching performWrite.
        myEID = input.readLong();
        myKey = input.readString();
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performWrite(fEventOutputStream)
     * @exclude
     */
    protected void performWrite(fEventOutputStream output) throws IOException
    {
        output.writeLong(myEID);
        output.writeString(myKey);
    }
}
