package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Look for a join and return its details
 */
public class nJoinFind extends nBaseUser
{
    /** The reference/key to look for */
    private String myKey;

    /**
     * Defaults to 0 until setLastEID is called, and that value is still sent on the wire.
     */
    private long myLastEID;

    /**
     * Constructor
     */
    public nJoinFind()
    {
        // Event id 27. The key stays null until performRead fills it.
        super(27);
    }

    /**
     * Constructor
     * @param details the channel attributes
     * @param key the reference/key to look for
     */
    public nJoinFind(nChannelAttributes details, String key)
    {
        super(27, details);
        myKey = key;
    }

    /**
     * The reference/key to look for
     * @return the reference/key to look for
     */
    public String getJoinKey()
    {
        return myKey;
    }

    /**
     * Set the last eid
     * @param eid the last eid
     */
    public void setLastEID(long eid)
    {
        myLastEID = eid;
    }

    /**
     * Get the last eid
     * @return the last eid
     */
    public long getLastEID()
    {
        return myLastEID;
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
     * @exclude
     */
    public String getEventName()
    {
        return "Join Find";
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#isSupported(int)
     * @exclude
     */
    protected boolean isSupported(int ver)
    {
        // This class does not extend nEventAdmin, so it restates the version-15-only rule itself.
        return (ver == 15);
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performRead(fEventInputStream)
     * @exclude
     */
    protected void performRead(fEventInputStream input) throws IOException
    {
        // The base fields are read first, then the last EID, then the key. performWrite must keep
        // this same order.
        super.performRead(input);
        myLastEID = input.readLong();
        myKey = input.readString();
    }

    /**
     * @see com.zalvavio.nirvana.base.events.nEvent#performWrite(fEventOutputStream)
     * @exclude
     */
    protected void performWrite(fEventOutputStream output) throws IOException
    {
        super.performWrite(output);
        output.writeLong(myLastEID);
        output.writeString(myKey);
    }
}
