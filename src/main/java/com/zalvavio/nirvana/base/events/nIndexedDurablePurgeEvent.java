/*
 * Synchronous event with factory id INDEXED_DURABLE_PURGE (79) that carries a one-byte command,
 * topic and durable ids, a current and end event id, and a selector. Callers build it through the
 * public constructor and setters. The factory builds it through the no-argument constructor and
 * fills it by performRead, which reads the fields in the same order performWrite writes them.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nIndexedDurablePurgeEvent extends nSynchronous {

    /**
     * These are the command codes stored in myCommand and sent as a single byte; this class only
     * carries the code and never interprets it.
     */
    public static final byte sRemove        = 1;
    public static final byte sRemoveRange   = 2;
    public static final byte sRemoveAll     = 3;
    public static final byte sRemoveFilter  = 4;
    
    private long myTopicId;
    private long myDurableId;
    private long myCurrentEID;
    private long myEndEID;
    private String mySelector;
    private byte myCommand;
    
    /**
     * This constructor is package-private so only this package, including the factory's getObject,
     * can create it. Fields stay at 0 or null until performRead fills them.
     */
    nIndexedDurablePurgeEvent()
    {
       super(nEventFactory.INDEXED_DURABLE_PURGE);
    }
    
    public nIndexedDurablePurgeEvent(byte command, long topicId, long durableId)
    {
        super(nEventFactory.INDEXED_DURABLE_PURGE);
        myCommand = command;
        myTopicId = topicId;
        myDurableId = durableId;
        // Both event ids start at -1 until setCurrentEID or setEndEID changes them.
        myCurrentEID = -1;
        myEndEID     = -1;
        mySelector = null;
    }
    
    public byte getCommand() { return myCommand; }
    public long getCurrentEID() { return myCurrentEID; }
    public long getTopicId() { return myTopicId; }
    public long getDurableId() { return myDurableId; }
    public String getSelector() { return mySelector; }
    public long getEndEID() { return myEndEID; }
    
    public void setCurrentEID(long eid)
    {
        myCurrentEID = eid;
    }

    public void setEndEID(long eid)
    {
        myEndEID = eid;
    }

    public void setSelector(String selector)
    {
        mySelector = selector;
    }
    
    @Override
	public String getEventName()
    { 
        return "Indexed Durable Purge";
    }
    
    @Override
	protected boolean isSupported(int version)
    {
        // Requires version 12 or later, so write in the factory throws IOException on a stream
        // whose factory reports version 9, 10 or 11.
        return (version >= (nEventFactory.Version_12));
    }
    
    @Override
	protected void performWrite(fEventOutputStream outEvt) throws IOException
    {
        super.performWrite(outEvt);
        // The field order here must match performRead exactly, because the stream carries no field
        // tags.
        outEvt.writeByte(myCommand);
        outEvt.writeLong(myTopicId);
        outEvt.writeLong(myDurableId);
        outEvt.writeLong(myCurrentEID);
        outEvt.writeLong(myEndEID);
        outEvt.writeString(mySelector);
    }
    
    @Override
	protected void performRead(fEventInputStream inEvt) throws IOException
    {
        super.performRead(inEvt);
        myCommand = inEvt.readByte();
        myTopicId = inEvt.readLong();
        myDurableId = inEvt.readLong();
        myCurrentEID = inEvt.readLong();
        myEndEID = inEvt.readLong();
        mySelector = inEvt.readString();
    }

}
