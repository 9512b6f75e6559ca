/*
 * Reports a change to a stream, a data group, or the mapping of data group ids to names,
 * serialised as event type 93. The action code, set at construction or by setAction, decides which
 * of three wire layouts performWrite uses and performRead expects. sDataGroupMapping sends a count
 * of id and name pairs; sGroupAdded and sGroupDeleted send an nDataGroup plus subject and group
 * id; every other action sends the stream id, a flags byte, subject and group id. The action int
 * is always written first so the reader can pick the layout.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nDataGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream status update event
 */
public class nStreamStatusUpdate extends nEvent
{
	public final static int sNoOp = 0;
	public final static int sStreamAdded = 1;
	public final static int sStreamDeleted = 2;
	public final static int sSnoopStreamAdded = 3;
	public final static int sSnoopStreamDeleted = 4;
	
	public final static int sGroupAdded = 11;
	public final static int sGroupDeleted = 12;
	public final static int sGroupRemoved = 13;
	public final static int sGroupInserted = 14;

	public final static int sDataGroupMapping = 30;
	public final static int sEndOfUpdateRange = 31;
	
	private int myAction;
	private nDataGroup myGroup;
	private long myGroupID;
	private String myStreamId;
	private String mySubject;
	private long[] myIds;
	private String[] myNames;
	/**
	 * Together with isAdmin, this is carried only in the flags byte of the stream layout, as bit 1
	 * here and bit 2 for isAdmin; the mapping and group layouts drop both.
	 */
	private boolean wasServerInduced;
	
	private boolean isAdmin = false;

    /**
     * Constructor method
     */
    public nStreamStatusUpdate()
    {
        super(93);
    }

    public nStreamStatusUpdate(int event_type, long groupId, String streamId , String mySubject, boolean serverInduced)
    {
    	super(93);
    	myAction = event_type;
    	this.mySubject = mySubject;
    	this.myStreamId = streamId;
    	this.myGroupID = groupId;
    	wasServerInduced = serverInduced;
    }
    
    public nStreamStatusUpdate(int event_type, long groupId, String streamId , String mySubject)
    {
    	super(93);
    	myAction = event_type;
    	this.mySubject = mySubject;
    	this.myStreamId = streamId;
    	this.myGroupID = groupId;
    	wasServerInduced = false;
    }

    /**
     * Leaves myGroupID at 0 and the stream id null. performWrite for sGroupAdded and sGroupDeleted
     * needs a non-null group, which this constructor supplies.
     */
    public nStreamStatusUpdate(int event_type, nDataGroup dg , String mySubject)
    {
    	super(93);
    	myAction = event_type;
    	this.mySubject = mySubject;
    	this.myGroup = dg;
    	wasServerInduced = false;
    }
    
    /**
     * Fixes the action to sDataGroupMapping. names must have at least as many entries as ids,
     * because performWrite indexes names by each id position.
     */
    public nStreamStatusUpdate(long[] ids, String[] names)
    {
    	this();
    	myAction = sDataGroupMapping;
    	myIds = ids;
    	myNames = names;
    	wasServerInduced = false;
    }
    
    public void setServerInduced(boolean yes)
    {
    	wasServerInduced = yes;
    }
    
    public boolean wasServerInduced()
    {
    	return wasServerInduced;
    }
    
    public String getStreamId()
    {
        return myStreamId;
    }
    
    public void setStreamId(String streamId)
    {
        myStreamId = streamId;
    }
    
    public nDataGroup getGroup()
    {
    	return myGroup;
    }
    
    public void setGroup(nDataGroup grp)
    {
    	myGroup = grp;
    }
    
    public String getSubject()
    {
        return mySubject;
    }

    public void setSubject(String value)
    {
        mySubject = value;
    }
    
    public int getAction()
    {
    	return myAction;
    }
    
    public long getGroupID()
    {
    	return myGroupID;
    }
    
    public void setAction(int value)
    {
    	myAction = value;
    }

    public long[] getIDs()
    {
    	return myIds;
    }
    
    public String[] getNames()
    {
    	return myNames;
    }

    public void setAdmin(boolean bAdmin) {
      this.isAdmin = bAdmin;
    }
    public boolean isAdmin() {
      return this.isAdmin;
    }
    
    public String getEventName()
    {
    	return "Data Group Update";
    }
    
    /**
     * write aStream.
     * @param aStream fEventOutputStream
     * @throws IOException
     */
    protected void performWrite(fEventOutputStream aStream) throws IOException
    {
    	aStream.writeInt(myAction);
    	// Mapping layout: the count, then each id followed by its name; for example, ids {7, 9}
    	// and names {x, y} write 2, 7, x, 9, y.
    	if (myAction == sDataGroupMapping)
    	{
    		aStream.writeInt(myIds.length);
    		for (int i=0;i<myIds.length;i++)
    		{
    			aStream.writeLong(myIds[i]);
    			aStream.writeString(myNames[i]);
    		}
    	}
    	else if (myAction == sGroupAdded || myAction == sGroupDeleted)
    	{
    		// Only these two group actions use this layout: sGroupRemoved and sGroupInserted fall
    		// through to the stream layout, and myGroup must be non-null here.
    		myGroup.writeExternal(aStream);
            aStream.writeString(mySubject);
            aStream.writeLong(myGroupID);
    	}
    	else
    	{
	        aStream.writeString(myStreamId);
	        // Bit 1 is wasServerInduced and bit 2 is isAdmin; performRead tests the same bits.
	        byte bool = 0;
	        if (wasServerInduced) bool |= 1;
	        if (isAdmin) bool |= 2;
	        aStream.writeByte(bool);
	        aStream.writeString(mySubject);
	        aStream.writeLong(myGroupID);
    	}
    }

    /**
     * read aStream.
     * @param aStream fEventInputStream 
     * @throws IOException
     */
    protected void performRead(fEventInputStream aStream)  throws IOException
    {
    	myAction = aStream.readInt();
    	if (myAction == sDataGroupMapping)
    	{
    		int length = aStream.readInt();
    		// Rejects a negative count before reading any pairs; a count of zero gives empty
    		// arrays rather than null.
    		if (length < 0)
    		{
    			throw new IOException("Invalid data group mapping count: " + length);
    		}
    		List<Long> ids = new ArrayList<Long>();
    		List<String> names = new ArrayList<String>();
    		for (int i=0;i<length;i++)
    		{
    			ids.add(aStream.readLong());
    			names.add(aStream.readString());
    		}
    		// Unboxes the list into a primitive array of the same length, one entry per pair read.
    		myIds = new long[ids.size()];
    		for (int i=0;i<myIds.length;i++)
    		{
    			myIds[i] = ids.get(i);
    		}
    		myNames = names.toArray(new String[names.size()]);
    	}
    	else if (myAction == sGroupAdded || myAction == sGroupDeleted)
    	{
    		myGroup = new nDataGroup();
    		myGroup.readExternal(aStream);
            mySubject = aStream.readString();
            myGroupID = aStream.readLong();
    	}
    	else
    	{
	        myStreamId = aStream.readString();
	        byte bool = aStream.readByte();
	        // The bits only ever set the flags to true and never clear them, so reading into an
	        // object whose flags are already true keeps them true even when the byte is 0.
	        if ((bool&1) != 0) wasServerInduced = true;
	        if ((bool&2) != 0) isAdmin = true;	       
	        mySubject = aStream.readString();
	        myGroupID = aStream.readLong();
    	}
    }

}
