package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

/**
 * <p>
 * Represents a client ACK for an event received on a subscriber channel.
 * </p>
 */
public class nAckEvent extends nCachedChannelAttributes
{
    private long myAckedEID = 0;
    private long[] myAckedEIDs = null;
    private long myUniqueId;
    private String myName = null;
    private boolean isAckIndividual = false;
    private boolean isCommit = true;
    private int windowChange = 0;

	/**
	 * Constructs a new nAckEvent object.
	 */
	public nAckEvent()
	{
		super(86);
	}

    /**
     * Constructs a new nAckEvent object.
     * 
     * @param eid
     *        eid that ACK refers to
     */
    public nAckEvent(long eid)
    {
    	super(86, -1L);
        myAckedEID = eid;
    }

    /**
     * Constructs an nAckEvent with ACK details
     * 
     * @param channel
     *        the channel parameters
     * @param eid
     *        eid that ACK refers to
     * @param name
     *        unique id of the subscriber name
     * @param eids
     *        eid array if batch acking
     * @param ackIndividual
     *        is this a single ack
     * @param isCommit
     *        is this a commit ack
     */
    public nAckEvent(nChannelAttributes channel, long eid, long name, long[] eids, boolean ackIndividual,
            boolean isCommit)
    {
        this(channel.getUniqueId(), eid, name, eids, ackIndividual, isCommit);
    }

    /**
     * Constructs an nAckEvent with ACK details
     * 
     * @param channelUniqueId
     *        the channel unique id parameter
     * @param eid
     *        eid that ACK refers to
     * @param name
     *        unique id of the subscriber name
     * @param eids
     *        eid array if batch acking
     * @param ackIndividual
     *        is this a single ack
     * @param isCommit
     *        is this a commit ack
     */
    public nAckEvent(long channelUniqueId, long eid, long name, long[] eids, boolean ackIndividual, boolean isCommit)
    {
    	super(86, channelUniqueId);
        myAckedEID = eid;
        myUniqueId = name;
        myAckedEIDs = eids;
        // With no single EID given, the last EID of the batch is used
        if (myAckedEID == -1 && myAckedEIDs != null && myAckedEIDs.length > 0)
        {
            myAckedEID = myAckedEIDs[myAckedEIDs.length - 1];
        }
        isAckIndividual = ackIndividual;
        this.isCommit = isCommit;
    }
	
	/**
	 * Returns whether this ack is a commit ack or pre-commit ack.
	 * @return true if this is a commit ack; false if this is a pre-commit ack
	 */
	public boolean isCommit()
	{
		return isCommit;
	}
    /**
     * Returns the EID of the highest sequence event in this Ack event. If
     * isAckIndividual is false then all events up to and including this id are
     * Acknowledged.
     * 
     * @return the highest sequence EID Acknowledged
     */
    public long getEID()
    {
        return myAckedEID;
    }

    /**
     * Returns the EIDs to be acknowledged by this Ack.
     * 
     * @return Array of EIDs to acknowledge
     */
    public long[] getEIDs()
    {
        return myAckedEIDs;
    }

    /**
     * Returns whether the Ack acknowledges individual events.
     * 
     * @return true if the Ack acknowledges individual events rather than
     *         all events up to the EID
     */
    public boolean isAckIndividual()
    {
        return isAckIndividual;
    }
    
    
    /**
     * Returns a uniqueId for a subscriber name.
     * @return unique id
     */
    public long getNameId() 
    {
    	return myUniqueId;
    }

	public void setNameId(long nameId) 
	{
	   myUniqueId = nameId;
	}
	
	/**
     * Returns the name of client in a durable or shared scenario.
     * @return client name.
     */
    public String getName() 
    {
    	return myName;
    }    
	
    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        myName = name;
    }
    /**
     * Adjusts the current size of subscribers client buffer 
     * @param newBufferSize the new buffer size
     */
	public void setWindowChange(int newBufferSize) {
		windowChange  = newBufferSize;
	}
	/**
	 * 
	 * Returns the subscribers new client buffer size 
	 * 
	 * @return the new buffer size
	 */
	public int getWindowChange() {
		return windowChange;
	}

	/**
	 * @see com.zalvavio.foundation.io.fBaseEvent#performRead(com.zalvavio.foundation.io.fEventInputStream)
	 * @exclude
	 */
    @Override
    protected void performRead(fEventInputStream evti) throws java.io.IOException
    {
        super.performRead(evti);

        myAckedEID = evti.readLong();
        myUniqueId = evti.readLong();
        // This byte is read and discarded to stay aligned with the zero byte that performWrite
        // writes at the same place.
        evti.readByte();

        // Flag bits: 1 name present, 2 sync, 4 EID array present, 8 not individual, 16 not commit.
        // Bits 8 and 16 are inverted, so a zero flag byte means individual and commit.
        byte t = evti.readByte();
        isSync = (t & 0x02) != 0;
        isAckIndividual = (t & 0x08) == 0 ? true : false;
        isCommit = (t & 16) == 0 ? true : false;
        // Optional fields follow in a fixed order, name then EID array, and must match the order
        // in performWrite.
        if ((t & 0x01) != 0)
        {
            myName = evti.readString();
        }
        if ((t & 0x04) != 0)
        {
            myAckedEIDs = evti.readLongArray();
        }

    }
   
	/**
	 * @see com.zalvavio.foundation.io.fBaseEvent#getEventName()
	 * @exclude
	 */
    @Override
    public String getEventName()
    {
        return "Ack Event";
    }

	/**
	 * @see com.zalvavio.foundation.io.fBaseEvent#performWrite(com.zalvavio.foundation.io.fEventOutputStream)
	 * @exclude
	 */
    @Override
    protected void performWrite(fEventOutputStream evto) throws java.io.IOException
    {
        super.performWrite(evto);

        evto.writeLong(myAckedEID);
        evto.writeLong(myUniqueId);
        evto.writeByte((byte)0);

        // Bits are added one at a time, so each flag sets one distinct bit, and the total stays at
        // or below 31, which fits in a signed byte.
        byte t = 0;
        if (myName != null)
            t += 1;
        if (isSync)
            t += 2;
        if (myAckedEIDs != null)
            t += 4;
        // These are written inverted so the defaults, individual and commit, encode as clear bits.
        if (!isAckIndividual)
            t += 8;
        // windowChange is not serialised, so it never crosses the wire through this event.
        if (!isCommit)
            t += 16;
        evto.writeByte(t);

        if (myName != null)
            evto.writeString(myName);
        if (myAckedEIDs != null)
            evto.writeLongArray(myAckedEIDs);
    }
}
