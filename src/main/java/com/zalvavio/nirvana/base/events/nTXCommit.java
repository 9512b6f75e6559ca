/*
 * Commit event for a transaction, sent synchronously with event id 14 and flagged as a producer
 * event. It holds the transaction id, a start and end event id, the channel attribute id, a TTL
 * and a publish time. After the superclass fields, the shared handler for versions 9 to 15 writes
 * these as six longs in a fixed order and reads them back in the same order. getClone copies every
 * field into a new instance. All fields are primitive, so the copy shares no state with the
 * original.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXCommit extends nSynchronous implements nTransactionalEvent
{
	private long myTXId;

	private long myStartEID;

	private long myEndEID;

	private long myChannelAttributeId;

	private long myTTL;

	/**
	 * Stays -1 when an instance is built with the no-argument constructor and not read from a
	 * stream.
	 */
	private long myPublishTime = -1L;

	private static nTXCommitSerialization[] serialization = new nTXCommitSerialization[nEventFactory.getSupportedVersionCount()];

	private static class Version3Protocol implements nTXCommitSerialization
	{
		public void performRead(fEventInputStream in, nTXCommit e) throws IOException
		{
			// Order is transaction id, start, end, channel attribute id, TTL, publish time;
			// performWrite must keep the same sequence.
			e.myTXId = in.readLong();
			e.myStartEID = in.readLong();
			e.myEndEID = in.readLong();
			e.myChannelAttributeId = in.readLong();
			e.myTTL = in.readLong();
			e.myPublishTime = in.readLong();
		}

		public void performWrite(fEventOutputStream out, nTXCommit e) throws IOException
		{
			out.writeLong(e.myTXId);
			out.writeLong(e.myStartEID);
			out.writeLong(e.myEndEID);
			out.writeLong(e.myChannelAttributeId);
			out.writeLong(e.myTTL);
			out.writeLong(e.myPublishTime);
		}
	}

	static
	{
		// All seven versions from 9 to 15 share one handler, so the wire layout is the same for
		// each of them.
		for (int vId = 9; vId <= 15; vId++)
			serialization[nEventFactory.getVersionPosition(vId)] = new Version3Protocol();
	}

	private interface nTXCommitSerialization extends nEventSerialization<nTXCommit>
	{
	}

	public nTXCommit()
	{
		super(14);
	}

	public nTXCommit(long channelAttributeId, long tXId, long TTL, long publishTime)
	{
		// this() sets event id 14; the start and end event ids stay 0 until setStartEID and
		// setEndEID are called.
		this();
		this.myChannelAttributeId = channelAttributeId;
		this.myTXId = tXId;
		this.myTTL = TTL;
		this.myPublishTime = publishTime;
	}

	public nTXCommit(long channelAttributeId, long tXId, int priority, long TTL, long publishTime)
	{
		// Calls the superclass directly so the priority is passed along with event id 14.
		super(14, priority);
		this.myChannelAttributeId = channelAttributeId;
		this.myTXId = tXId;
		this.myTTL = TTL;
		this.myPublishTime = publishTime;
	}

	public long getTXId()
	{
		return this.myTXId;
	}

	public long getStartEID()
	{
		return this.myStartEID;
	}

	public void setStartEID(long id)
	{
		this.myStartEID = id;
	}

	@Override
	public long getChannelAttributesId()
	{
		return this.myChannelAttributeId;
	}

	public long getEndEID()
	{
		return this.myEndEID;
	}

	public void setEndEID(long id)
	{
		this.myEndEID = id;
	}

	public long getTTL()
	{
		return this.myTTL;
	}

	public void setTTL(long tTTL)
	{
		this.myTTL = tTTL;
	}

	/**
	 * @return the publishTime
	 */
	public long getPublishTime()
	{
		return myPublishTime;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#isProducerEvent()
	 */
	@Override
	public boolean isProducerEvent()
	{
		return true;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
	 */
	@Override
	public String getEventName()
	{
		return "TX Commit";
	}

	@Override
	public fBaseEvent getClone()
	{
		nTXCommit clone = new nTXCommit();
		// The clone carries the same request id as the original.
		clone.setRequestId(myUniqueRequestId);
		// The event id is set explicitly to 14 on the clone as well.
		clone.setId(14);
		clone.myTXId = this.myTXId;
		clone.myStartEID = this.myStartEID;
		clone.myEndEID = this.myEndEID;
		clone.myChannelAttributeId = this.myChannelAttributeId;
		clone.myTTL = myTTL;
		clone.myPublishTime = myPublishTime;
		return clone;
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// The superclass fields come first on the stream, then this class's six longs.
		serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
	}

}
