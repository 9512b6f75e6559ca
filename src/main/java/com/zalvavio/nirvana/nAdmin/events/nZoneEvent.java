package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.nAdmin.nBaseZone;

import java.io.IOException;

/**
 * Events used to manage zones.
 */
public class nZoneEvent extends nSynchronousAdmin
{
    public static final int ZONE_GET = 0;
    public static final int ZONE_SET = 1;
    public static final int ZONE_REMOVE = 2;
    public static final int ZONE_REPLACE = 3;

    private int command;
    private String zoneName;
    private String uniqueIdentifier;

    /**
     * @param command control for this event
     * @param zoneName the name of the zone on the client side to set on the server side
     * @param uniqueIdentifier the unique identifier for the zone on the server side
     */
    public nZoneEvent(int command, String zoneName, String uniqueIdentifier)
    {
        super(112);
        this.command = command;
        this.zoneName = zoneName;
        this.uniqueIdentifier = uniqueIdentifier;
    }
    /**
     * Required for the event factory
     */
    public nZoneEvent()
    {
        super(112);
    }
    /**
     * @param command control for this event
     */
    public nZoneEvent(int command)
    {
        super(112);
        this.command = command;
    }
    /**
     * @param command control for this event
     * @param zone nBaseZone that needs to be used on the server side
     */
    public nZoneEvent(int command, nBaseZone zone)
    {
        super(112);
        this.command = command;
        if (zone != null)
        {
            this.zoneName = zone.getName();
            this.uniqueIdentifier = zone.getUniqueIdentifier();
        }
    }
    /**
     * Sets the zone name.
     * useful for updating a zoneName of a zone on the server side.
     * @param zoneName the zone name
     */
    public void setZoneName(String zoneName)
    {
        this.zoneName = zoneName;
    }

    /**
     * Sets the unique identifier.
     * useful for updating a unique identifier on the server side
     * @param uId unique identifier
     */
    public void setUniqueIdentifier(String uId)
    {
        uniqueIdentifier = uId;
    }
    /**
     * @return the unique id if the zone exists on the server, and the unique id is known
     */
    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    /**
     * @return the zone name
     */
    public String getZoneName()
    {
        return zoneName;
    }

    /**
     * @return the command this event is using
     */
    public int getCommand()
    {
        return command;
    }

    /**
     * read the data from the stream
     */
    protected void performRead(fEventInputStream aStream) throws IOException
    {
        super.performRead(aStream);
        command = aStream.readInt();
        // A non-zero long means the zone name and identifier follow; otherwise both fields keep
        // their previous values.
        long result = aStream.readLong();
        boolean zoneExists =  result != 0;
        if (zoneExists)
        {
            zoneName = aStream.readString();
            uniqueIdentifier = aStream.readString();
        }
    }
    
    public String getEventName()
    {
        return "Manage Zone Membership";
    }

    /**
     * write the data to the stream
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        aStream.writeInt(command);
        // The zone is sent only when both name and identifier are set. A single one on its own is
        // dropped, and zero is written instead.
        boolean zoneExists =  zoneName != null && uniqueIdentifier != null;
        if (zoneExists)
        {
            aStream.writeLong(1);
            aStream.writeString(zoneName);
            aStream.writeString(uniqueIdentifier);
        }
        else
        {
            aStream.writeLong(0);
        }
    }

}
