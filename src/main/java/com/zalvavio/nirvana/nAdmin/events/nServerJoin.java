package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * This will join a server to a leaf node.
 * 
 */
public class nServerJoin extends nCachedChannelAttributes
{
    private nPublishedJoin myEvent;
    private long myDestination;
    private long myEID;
    private String myKey;
    
    /**
     * empty constructor
     */
    public nServerJoin()
    {
        super(60);
    }

    /**
     * A server join referring to an event by its event id
     * 
     * @param aNode local realm to join
     * @param aServer The node to map it too
     * @param aKey The key to use for the join
     * @param aEID The event id of the join event
     */
    public nServerJoin(nChannelAttributes aNode, nChannelAttributes aServer, String aKey, long aEID )
    {
        // The join is keyed by the local node's unique id. Only the destination's id is kept, not
        // its attributes.
        super(60,aNode.getUniqueId());
        this.myDestination = aServer.getUniqueId();
        myEID = aEID;
        myKey = aKey;
        myEvent = null;
    }

    /**
     * An event that holds the join event itself
     * 
     * @param aNode Local realm to join
     * @param aServer The server to join too
     * @param aKey The key to for the join
     * @param anEvent The event causing the join
     */
    public nServerJoin(nChannelAttributes aNode, nChannelAttributes aServer, String aKey, nPublishedJoin anEvent)
    {
        super(60,aNode.getUniqueId());
        this.myDestination = aServer.getUniqueId();
        myEvent = anEvent;
        myKey = aKey;
        // The event id is taken from the supplied event, so anEvent must not be null.
        myEID = anEvent.getEID();
    }
    
    /**
     * Returns the event that should be added
     * @return The event, or null if only the event id is held
     */
    public nPublishedJoin getEvent()
    {
        return myEvent;
    }
    
    
    /**
     * Returns the event id for the join event
     * 
     * @return The event id
     */
    public long getEID()
    {
        return myEID;
    }
    
    
    
    public long getDestinationId()
    {
        return myDestination;
    }
 
    /**
     * Returns false as this event does not require a reply
     * @return false
     */
    public boolean isSynchronous()
    {
        return false;
    }

    /**
     * The join key used for the join operation
     * 
     * @return The join key
     */
    public String getJoinKey()
    {
        return myKey;
    }
    
    /**
     * Only serialization version 15 is accepted.
     */
    protected boolean isSupported(int aVersion)
    {
        if(aVersion!=15)
        {
            return false;
        }
        return true;
    }
 
    protected void performRead(fEventInputStream aStream) throws IOException
    {
        super.performRead(aStream);
        myEID = aStream.readLong();
        myDestination = aStream.readLong();
        myKey = aStream.readString();
        // A boolean marks whether the full join event follows; when it is absent, only myEID
        // identifies the join.
        if(aStream.readBoolean())
        {
            myEvent = (nPublishedJoin)aStream.readEvent();
        }
        else
        {
            myEvent = null;
        }
    }
   
    
    public String getEventName()
    {
        return "Server Join";
    }

    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        aStream.writeLong(myEID);
        aStream.writeLong(myDestination);
        // myKey is written with no presence flag, so it is expected to be non-null.
        aStream.writeString(myKey);
        if(myEvent!=null)
        {
            aStream.writeBoolean(true);
            aStream.writeEvent(myEvent);
        }
        else
        {
            aStream.writeBoolean(false);
        }
    }
}
