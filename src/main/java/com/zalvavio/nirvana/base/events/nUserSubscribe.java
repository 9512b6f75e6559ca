package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nUserSubscribe extends nCachedChannelAttributes
{
	/**
	 * Indexed by nEventFactory version position. Only protocol versions 9 to 15 get an entry, and
	 * each of those slots gets its own Version5Protocol instance.
	 */
	private static nUserSubscribeSerialization[] serialization = new nUserSubscribeSerialization[nEventFactory.getSupportedVersionCount()];
	static
	{
		for (int i = 9; i <= 15; i++)
		{
			serialization[nEventFactory.getVersionPosition(i)] = new nUserSubscribe.Version5Protocol();
		}
	}
	protected String mySelector;
	protected long myEID;
	protected long myNameId;
	protected long mySessionId;
	protected boolean isSynchronous = true;
	protected boolean sendPurgeRequests = false;
	protected boolean isReconnect = false;
	protected boolean maintainPriority = false;
	protected boolean useMulticast = true;
	private boolean infiniteWindow = false;

	private boolean wasProcessed = false;
	protected fBaseConnection mySubConnection;

	/**
	 *  Is the subscribe an infinite stream
	 *
	 */
	public boolean isInfiniteWindow()
	{
		return infiniteWindow;
	}

	/**
	 *  Sets whether the subscribe is an infinite stream
	 *
	 */
	public void setInfiniteWindow(boolean iw)
	{
		infiniteWindow = iw;
	}

	/**
	 *  Sets a flag indicating the event was processed by the subscription list
	 *
	 */
	public void setProcessed()
	{
		wasProcessed = true;
	}

	/**
	 *  Was this event processed by the subscription list
	 *
	 */
	public boolean wasProcessed()
	{
		return wasProcessed;
	}

	/**
	 * Returns the associated connection 
	 * 
	 * @return Returns the associated connection
	 */
	public fBaseConnection getSubConnection()
	{
		return mySubConnection;
	}
	/**
	 * Sets the associated connection
	 * @param mySubConnection the connection to set
	 */
	public void setSubConnection(fBaseConnection mySubConnection)
	{
		this.mySubConnection = mySubConnection;
	}
	public long getEID()
	{
		return myEID;
	}
	/**
	 * Sets the EID of the subscribe
	 * @param eid
	 */
	public void setEID(long eid)
	{
		this.myEID = eid;
	}
	/**
	 * Gets the name id for the subscribe
	 * @return NameId
	 */
	public long getNameId()
	{
		return myNameId;
	}
	/**
	 * Sets the name id for the subscribe
	 * @param nameId
	 */
	public void setNameId(long nameId)
	{
		this.myNameId = nameId;
	}
	/**
	 * Gets the session id that generated this subscribe
	 * @return Session Id of the client
	 */
	public long getSessionId()
	{
		return mySessionId;
	}
	/**
	 * Gets the selector associated with the subscribe, never null
	 * @return the selector
	 */
	public String getSelector()
	{
		// The null selector is replaced in the field itself, so later reads of mySelector inside
		// this class also see "" rather than null.
		if (mySelector == null)
		{
			mySelector = "";
		}
		return mySelector;
	}
	public nUserSubscribe()
	{
		super(12);
	}
	/**
	 * Creates a new user subscribe event
	 * @param info
	 * @param eid
	 * @param sel
	 * @param nId
	 * @param sessId
	 * @param sPR
	 */
	public nUserSubscribe(nChannelAttributes info, long eid, String sel, long nId,
			long sessId, boolean sPR)
	{
		this(info, eid, sel, nId, sessId, sPR, false);
	}
	public nUserSubscribe(nChannelAttributes info, long eid, String sel, long nId,
			long sessId, boolean sPR, boolean isInfinite)
	{
		super(12, info.getUniqueId());
		this.mySelector = sel;
		this.myEID = eid;
		this.myNameId = nId;
		this.mySessionId = sessId;
		this.sendPurgeRequests = sPR;
		infiniteWindow = isInfinite;
	}
	/**
	 * Creates a new user subscribe
	 * @param headerUID
	 * @param eid
	 * @param sel
	 * @param nId
	 * @param sessId
	 * @param sPR
	 */
	public nUserSubscribe(long headerUID, long eid, String sel, long nId,
			long sessId, boolean sPR)
	{
		super(12, headerUID);
		this.mySelector = sel;
		this.myEID = eid;
		this.myNameId = nId;
		this.mySessionId = sessId;
		this.sendPurgeRequests = sPR;
	}
	/**
	 * Copy constructor for a user subscribe event
	 * @param us
	 */
	public nUserSubscribe(nUserSubscribe us)
	{
		// Only the selector, ids, purge flag, synchronous flag and request id are copied.
		// Reconnect, maintainPriority, useMulticast, infiniteWindow, the processed mark and the
		// connection keep their defaults.
		super(12, us.myChannelAttributeId);
		this.mySelector = us.mySelector;
		this.myEID = us.myEID;
		this.myNameId = us.myNameId;
		this.mySessionId = us.mySessionId;
		this.sendPurgeRequests = us.sendPurgeRequests;
		this.isSynchronous = us.isSynchronous;
		this.myUniqueRequestId = us.myUniqueRequestId;
	}
	/**
	 * Sets the flag to determine how the server delivers events to this 
	 * subscribe
	 * @param b
	 */
	@Override
	public void setSynchronous(boolean b)
	{
		isSynchronous = b;
	}
	/**
	 *Is this subscribe synchronous or asynchronous
	 * @return boolean
	 */
	@Override
	public boolean isSynchronous()
	{
		return isSynchronous;
	}
	/**
	 * Should the server send a purge to the client when it pauses the attached user
	 * @return purge requests
	 */
	public boolean sendPurge()
	{
		return sendPurgeRequests;
	}
	/**
	 * Is this a reconnect after a failure
	 * @return isReconnect
	 */
	public boolean isReconnect()
	{
		return isReconnect;
	}
	/**
	 * Sets the reconnect flag
	 * @param isReconnect
	 */
	public void setReconnect(boolean isReconnect)
	{
		this.isReconnect = isReconnect;
	}
	/**
	 * Does the subscribe maintain its priority on the server
	 * @return maintainPriority
	 */
	public boolean isMaintainPriority()
	{
		return maintainPriority;
	}
	/**
	 * Sets the maintain priority flag
	 * @param maintainPriority
	 */
	public void setMaintainPriority(boolean maintainPriority)
	{
		this.maintainPriority = maintainPriority;
	}
	/**
	 * Does this subscribe use multicast
	 * @return useMulticast
	 */
	public boolean isUseMulticast()
	{
		return useMulticast;
	}
	/**
	 * Sets the use of multicast flag
	 * @param useMulticast
	 */
	public void setUseMulticast(boolean useMulticast)
	{
		this.useMulticast = useMulticast;
	}
	@Override
	public String getEventName()
	{
		return ("Subscribe");
	}
	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		// The base attributes come first on the wire, and performWrite writes them in the same
		// place. Reordering either side misaligns every field after them.
		super.performRead(in);
		// The serializer is chosen by the version of the stream's factory, so both ends must agree
		// on the version before this event is read.
		serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
	}
	@Override
	protected void performWrite(fEventOutputStream stream) throws IOException
	{
		super.performWrite(stream);
		serialization[nEventFactory.getVersionPosition(stream.getFactory().getVersion())].performWrite(stream, this);
	}
	private static class Version5Protocol implements nUserSubscribeSerialization
	{
		@Override
		public void performWrite(fEventOutputStream out, nUserSubscribe subscribe) throws IOException
		{
			// Wire order is EID, selector, name id, session id, flag byte, then an int.
			// performRead must consume exactly this sequence.
			out.writeLong(subscribe.myEID);
			out.writeString(subscribe.mySelector);
			out.writeLong(subscribe.myNameId);
			out.writeLong(subscribe.mySessionId);
			// Bit layout: 1 purge, 2 reconnect, 4 maintainPriority, 8 multicast, 16
			// infiniteWindow. Example: purge with multicast gives 1 + 8 = 9. A fresh subscribe
			// sends 8, because useMulticast defaults to true.
			byte flags = 0;
			if (subscribe.sendPurgeRequests)
			{
				flags++;
			}
			if(subscribe.isReconnect){
				flags+=2;
			}
			if(subscribe.maintainPriority){
				flags+=4;
			}			
			if(subscribe.useMulticast){
				flags+=8;
			}
			if(subscribe.infiniteWindow){
				flags+=16;
			}
			out.writeByte(flags);
			// A zero int is always written, and the reader reads and discards it. Both sides must
			// keep it so the stream stays aligned.
			out.writeInt(0);
		}
		@Override
		public void performRead(fEventInputStream in, nUserSubscribe subscribe) throws IOException
		{
			subscribe.myEID = in.readLong();
			subscribe.mySelector = in.readString();
			subscribe.myNameId = in.readLong();
			subscribe.mySessionId = in.readLong();
			byte flags = in.readByte();
			// Each mask mirrors the value added in performWrite. A new flag needs a matching bit
			// on both sides, and 0x20 is the next free one.
			subscribe.sendPurgeRequests = (flags & 0x01) != 0;
			subscribe.isReconnect = (flags & 0x02) != 0;
			subscribe.maintainPriority = (flags & 0x04) != 0;
			subscribe.useMulticast = (flags & 0x08) != 0;
			subscribe.infiniteWindow = (flags & 0x10) != 0;
			in.readInt();
		}
	}
	private interface nUserSubscribeSerialization extends nEventSerialization<nUserSubscribe>
	{
	}
}
