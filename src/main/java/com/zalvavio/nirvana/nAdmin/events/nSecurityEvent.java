package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;

import java.io.IOException;

/**
 * Nirvana security event
 */
public class nSecurityEvent extends nSynchronousAdmin
{
    private fAclList myACL;
    private String myName;
    private long myChanId;
    private boolean aclEntry;
    private boolean acl;
    private boolean remove;
    private boolean setChannels;
    private boolean setQueues;
    private transient fAclEntry myEntry;

    
    public nSecurityEvent(int id)
    {
        super(id);
    }

    /**
     * Constructor for event
     * 
     * @param anID The unique id for the event
     * @param aName Channel name
     * @param anACL Channel ACL
     */
    public nSecurityEvent( int anID, String aName, fAclList anACL)
    {
        this(anID);
        this.myACL = anACL;
        this.myName = aName;
        this.myChanId = -1l;
        this.setChannels = false;
        this.setQueues = false;
        this.remove = false;
        this.acl = false;
        this.aclEntry = false;
    }
    
    /**
     * Constructor for event
     * 
     * @param anID The unique id for the event
     * @param aChanId Channel uid
     * @param anACL Channel ACL
     */
    public nSecurityEvent( int anID, long aChanId, fAclList anACL)
    {
        this(anID);
        this.myACL = anACL;
        this.myChanId = aChanId;
        this.myName = null;
        this.setChannels = false;
        this.setQueues = false;
        this.remove = false;
        this.acl = false;
        this.aclEntry = false;
    }

    /**
     * Returns the ACL for this event
     * 
     * @return ACL to be used
     */
    public fAclList getAcl()
    {
        return myACL;
    }

    /**
     * Returns the associated channel name
     * 
     * @return The channel name
     */
    public String getName()
    {
        return myName;
    }
    
    /**
     * Returns the associated channel id
     * 
     * @return The channel id
     */
    public long getChannelId()
    {
        return myChanId;
    }

    /**
     * Returns whether the instance holds an ACL or an ACL change message.
     * 
     * @return true if an ACL, false if an ACL change.
     */
    public boolean isAcl()
    {
        return acl;
    }

    /**
     * Will return whether this is an ACL entry update/remove or a ACL change
     * 
     * @return true if acl entry, false if an acl
     */
    public boolean isAclEntry()
    {
        return aclEntry;
    }

    /**
     * Will return the ACL entry for the channel that was updated/removed.
     * 
     * @return ACL entry to update/remove
     */
    public fAclEntry getAclEntry()
    {
        return myEntry;
    }

    /**
     * Will return whether the ACL is to be removed or not.
     * 
     * @return The acl is to be removed
     */
    public boolean removeAcl()
    {
        return remove;
    }

    // Sets whether the ACL is to be removed
    public void setRemove(boolean removeit)
    {
        remove = removeit;
    }

    public boolean isSetQueues()
    {
        return setQueues;
    }
    
    public void setQueues( boolean aBool )
    {
        setQueues = aBool;
    }

    public boolean isSetChannels()
    {
        return setChannels;
    }

    public void setChannels( boolean aBool )
    {
        setChannels = aBool;
    }

    /**
     * The flags byte always has bit 64 set so readers know the channel and queue bits are
     * meaningful. Bit 1 is aclEntry, 2 is setChannels and 4 is setQueues; for example aclEntry
     * with setQueues gives 64+1+4 = 69.
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
        super.performWrite(aStream);
        byte flags = 64; // marks that the channel/queue flags are present
        if(aclEntry)
        {
            flags++;
        }
        if(setChannels)
        {
            flags+=2;
        }
        if(setQueues)
        {
            flags+=4;
        }
        aStream.writeByte(flags);
        aStream.writeBoolean( acl );
        aStream.writeBoolean( remove );
        aStream.writeBoolean( myName != null );
        if( myName != null )
        {
            aStream.writeString( myName );
        }
        aStream.writeLong( myChanId );
        // When an ACL is present it is written in preference to an entry, even if aclEntry is
        // true; performRead then expects an entry and would misread the list.
        if( myACL != null )
        {
            myACL.writeExternal(aStream);
        }
        else if( aclEntry && myEntry != null )
        {
            // A count of 1 is written in front of the single entry so the layout resembles a list;
            // performRead discards it.
            aStream.writeInt(1);
            myEntry.writeExternal(aStream);
        }
        else
        {
            // With neither an ACL nor an entry, a zero count stands in for an empty body.
            aStream.writeInt(0);
        }
    }

    protected void performRead(fEventInputStream aStream) throws IOException
    {
        super.performRead(aStream);
        byte b = aStream.readByte();
        aclEntry = (b & 1) != 0;
        // Streams without bit 64 set default both flags to true, so earlier writers apply to
        // channels and queues alike.
        if((b & 64) != 0) // channel/queue flags are present
        {
            setChannels = (b & 2) != 0;
            setQueues = (b & 4) != 0;
        }
        else // no flags present, imply default settings
        {
            setChannels = true;
            setQueues = true;
        }

        acl = aStream.readBoolean();
        remove = aStream.readBoolean();
        if(aStream.readBoolean())
        {
            myName = aStream.readString();
        }
        else
        {
            myName = null;
        }
        myChanId = aStream.readLong();
        // aclEntry alone decides whether a full list or a single entry follows, so it must agree
        // with what performWrite chose.
        if( !aclEntry)
        {
            myACL = new fAclList();
            myACL.readExternal(aStream);
        }
        else
        {
            aStream.readInt(); // discard count
            myEntry = new fAclEntry();
            myEntry.readExternal(aStream);
        }
        if(myACL == null && myEntry == null)
        {
            throw new IOException("Invalid event state detected");
        }
    }

    /**
     * Several event ids share this class; only the name returned differs between them.
     */
    public String getEventName()
    {
        switch(getId())
        {
            case 62:
                return "Interface Via List";
            case 63:
                return "Container ACL";
            case 50:
                return "Channel ACL";
            case 51:
                return "Realm ACL";
            default:
                return "ACL Management";
        }
    }

    /**
     * Replaces the held ACL with a clone of it.
     */
   public void  processLoopback()
   {
       // Throws if no ACL is held, for example on an event that carries only an entry.
       myACL = myACL.getClone();
   }

   public void setName( String aStr )
   {
       myName = aStr;
   }

}
