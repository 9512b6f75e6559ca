package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This class contains a delayed publish trigger
 */
public class nDelayedPublishTrigger extends nEventAdmin
{
    private String myChannelName;
    private long myStartEID;
    private int mySize;

    /**
     * Creates a delayed publish trigger event.
     */
    public nDelayedPublishTrigger()
    {
        super(106);
    }

    /**
     * Creates a delayed publish trigger event with the given metadata.
     * 
     * @param aChannelName channel name
     * @param startEID Start Event ID
     * @param size Number of events
     */
    public nDelayedPublishTrigger(String aChannelName, long startEID, int size)
    {
        // this() sets the event id before the trigger fields are filled in.
        this();
        this.myStartEID = startEID;
        this.mySize = size;
        this.myChannelName = aChannelName;
    }

    /**
     * returns DelayedPublish Channel name
     */
    public String getChannelName()
    {
        return myChannelName;
    }

    /**
     * returns Start EID
     */
    public long getStartEID()
    {
        return myStartEID;
    }

    /**
     * @return the mySize
     */
    public int getSize()
    {
        return mySize;
    }

    /**
     * {@inheritDoc} Written as the following:<br>
     * String - Channel Name<br>
     * long - lowest EID<br>
     * int - size
     */
    @Override
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        // Only these three fields make up the body, so performRead must read them in the same
        // order and types: String, long, int.
        aStream.writeString(myChannelName);
        aStream.writeLong(myStartEID);
        aStream.writeInt(mySize);
    }

    /**
     * {@inheritDoc} Read as the following:<br>
     * String - Channel Name<br>
     * long - lowest EID<br>
     * int - size
     */
    @Override
    protected void performRead(fEventInputStream aStream) throws IOException
    {
        // Mirrors performWrite exactly. Any change to one side must be made to the other.
        myChannelName = aStream.readString();
        myStartEID = aStream.readLong();
        mySize = aStream.readInt();
    }

    @Override
    public String getEventName()
    {
        return "Delay Trigger";
    }
}
