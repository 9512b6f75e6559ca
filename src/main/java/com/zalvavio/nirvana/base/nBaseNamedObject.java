/*
 * Holds a named object's description (name, last acknowledged event id, unique id, persistence,
 * flags, length, selector and shared queue id) and moves it to and from event streams.
 * writeExternal and readExternal must stay in step. The order is name, last ACK, id, persistent
 * flag, a status byte of bit flags and length, then the selector only when its bit is set and the
 * shared queue id only when its bit is set.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nBaseNamedObject {
    /**
     * Masks packed into one status byte; each occupies its own bit, so adding them gives the same
     * result as ORing them.
     */
    protected static final byte sIsClusterWide      = 0x01;
    protected static final byte sIsPriorityEnabled  = 0x02;
    protected static final byte sIsQueued           = 0x04;
    protected static final byte sIsShared           = 0x08;
    protected static final byte sHasSelector        = 0x10;
    protected static final byte sHasQueueId         = 0x20;
    protected static final byte sIsSerial           = 0x40;

    protected String myName;
    protected long myLastACK;
    protected long myUniqueId;
    protected boolean isPersistent;
    protected boolean isClusterWide;
    protected boolean isPriorityEnabled;
    protected boolean isShared;
    protected boolean isQueued;
    /**
     * Keeps -1 when a read status byte has no queue-id bit.
     */
    protected long sharedQueueID=-1;
    protected long myLength = 0;
    protected String mySelectior;
    
    protected boolean isSerial;

    public nBaseNamedObject(){}

    public nBaseNamedObject(String name, long lastACK, long lUniqueID, long length,boolean isPersistent,boolean isClusterWide,
                            boolean isPriorityEnabled,boolean isShared,boolean isQueued ,long sharedQueueID,String selector, boolean isSerial) {
        myName=name;
        myLastACK=lastACK;
        myUniqueId=lUniqueID;
        this.isPersistent=isPersistent;
        this.isClusterWide=isClusterWide;
        this.isPriorityEnabled=isPriorityEnabled;
        this.isShared=isShared;
        this.isQueued=isQueued;
        this.sharedQueueID=sharedQueueID;
        myLength = length;
        mySelectior = selector;
        this.isSerial = isSerial;
    }

    public String getName() {
        return myName;
    }

    public long getEID() {
        return myLastACK;
    }

    public long getID()
    {
        return myUniqueId;
    }

    public boolean isPersistent()
    {
        return isPersistent;
    }

    public boolean isClusterWide()
    {
        return isClusterWide;
    }

    public boolean isPriorityEnabled()
    {
        return isPriorityEnabled;
    }

    public boolean isShared()
    {
        return isShared;
    }

    public boolean isQueued()
    {
        return isQueued;
    }
    public boolean isSerial() {
        return isSerial;
    }

    public long getLength() {
      return myLength;
    }

    public long getSharedID()
    {
        return sharedQueueID;
    }
    
    public String getSelector() {
      return mySelectior;
    }
    
    public void readExternal(fEventInputStream stream) throws IOException {
        myName = stream.readString();
        myLastACK = stream.readLong();
        myUniqueId =stream.readLong();
        isPersistent = stream.readBoolean();
        byte status = stream.readByte();
        isClusterWide = ((status&sIsClusterWide)!=0);
        isPriorityEnabled = ((status&sIsPriorityEnabled)!=0);
        isShared = ((status&sIsShared)!=0);
        isQueued = ((status&sIsQueued)!=0);
        isSerial = ((status&sIsSerial)!=0);
        boolean hasSelector = ((status&sHasSelector)!=0);
        myLength = stream.readLong();
        // An absent selector reads back as an empty string rather than null.
        mySelectior = "";
        if ( hasSelector ) {
          mySelectior = stream.readString();
        }
        // Without the queue-id bit, sharedQueueID keeps its current value, which is -1 on a new
        // instance.
        if ((status&sHasQueueId)!=0)
            sharedQueueID = stream.readLong();
    }

    public void writeExternal(fEventOutputStream stream) throws IOException {
        stream.writeString(getName());
        stream.writeLong(getEID());
        stream.writeLong(getID());
        stream.writeBoolean(isPersistent());
        byte status = 0;
        // The first flag is assigned and the rest are added, which works because every mask is a
        // distinct bit. For example, a cluster-wide, queued, serial object gives 0x01 + 0x04 +
        // 0x20 + 0x40 = 0x65.
        if (isClusterWide()) status = sIsClusterWide;
        if (isPriorityEnabled()) status+=sIsPriorityEnabled;
        if (isShared()) status +=sIsShared;
        if (isQueued()) status+=sIsQueued;
        if ( getSelector() != null && !getSelector().isEmpty() ) status+=sHasSelector;
        // Whenever the isQueued field is set, the queue-id bit is set and the id is written, so
        // these two always travel together.
        if (isQueued) status += sHasQueueId;
        if (isSerial()) status += sIsSerial;
        stream.writeByte(status);
        stream.writeLong(getLength());
        // Uses the same test as the selector bit, so the reader finds a string exactly when that
        // bit is set.
        if ( getSelector() != null && !getSelector().isEmpty() ) {
          stream.writeString(getSelector());
        }
        if (isQueued)
            stream.writeLong(sharedQueueID);
    }
}
