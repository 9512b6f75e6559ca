/*
 * Commit event that carries the published events themselves, as event 20 and a producer event. It
 * holds a transaction id, the channel attribute id, a TTL and a publish time. A negative
 * transaction id encodes a rollback id: setRollbackID stores -(id + 1), isRepublish tests the
 * sign, and getRollbackID reverses the mapping. For example, rollback id 5 is stored as -6 and
 * read back as 5, and rollback id 0 is stored as -1. On the wire the channel attribute id comes
 * first, then the transaction id, the event count, each nPublished in turn, the TTL and the
 * publish time. getClone copies each contained event.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXPublishCommit extends nSynchronous implements nTransactionalEvent
{

	private long myTXId;

	/**
	 * Null until the five-argument constructor or performRead sets it; performWrite and getClone
	 * call size() on it.
	 */
	private Vector<nPublished> myEvents;

	private long myChannelAttributeId;

	private long myTTL;

	private long myPublishTime = -1L;

	private static nTXPublishCommitSerialization[] serialization = new nTXPublishCommitSerialization[nEventFactory.getSupportedVersionCount()];

	private static class Version2Protocol implements nTXPublishCommitSerialization
	{
		public void performRead(fEventInputStream in, nTXPublishCommit e) throws IOException
		{
			e.myChannelAttributeId = in.readLong();
			// The raw value is stored, so a rollback encoding survives a write and read round trip
			// with its sign intact.
			e.setTXId(in.readLong());
			int numberOfEvents = in.readInt();
			e.myEvents = new Vector<nPublished>();
			for (int i = 0; i < numberOfEvents; i++)
			{
				// A fresh event is taken from the stream's factory for id 9 for each entry and
				// filled by its own readExternal.
				nPublished published = (nPublished) in.getFactory().getEvent(9);
				published.readExternal(in);
				e.myEvents.add(published);
			}
			e.myTTL = in.readLong();
			e.myPublishTime = in.readLong();
		}

		public void performWrite(fEventOutputStream out, nTXPublishCommit e) throws IOException
		{
			out.writeLong(e.myChannelAttributeId);
			out.writeLong(e.getTXId());
			// The count goes before the events so the reader knows how many nPublished entries to
			// rebuild.
			out.writeInt(e.myEvents.size());
			for (int i = 0; i < e.myEvents.size(); i++)
			{
				e.myEvents.elementAt(i).writeExternal(out);
			}
			out.writeLong(e.myTTL);
			out.writeLong(e.myPublishTime);
		}
	}

	static
	{
		for (int vId = 9; vId <= 15; vId++)
			serialization[nEventFactory.getVersionPosition(vId)] = new Version2Protocol();
	}

	private interface nTXPublishCommitSerialization extends nEventSerialization<nTXPublishCommit>
	{
	}

	public nTXPublishCommit()
	{
		super(20);
	}

	public nTXPublishCommit(long channelAttributeId, Vector<nPublished> events, long tXId, long TTL, long publishTime)
	{
		this();
		this.setTXId(tXId);
		myEvents = events;
		this.myChannelAttributeId = channelAttributeId;
		this.myTTL = TTL;
		this.myPublishTime = publishTime;
	}

	public void setRollbackID(long txid)
	{
		// Adding 1 before negating keeps rollback id 0 distinct from a plain id 0: 0 becomes -1,
		// which isRepublish treats as a republish.
		myTXId = -(txid + 1);
	}

	private void setTXId(long id)
	{
		myTXId = id;
	}

	public boolean isRepublish()
	{
		// Any negative stored id counts as a republish.
		return myTXId < 0 ? true : false;
	}

	public long getRollbackID()
	{
		// The inverse of setRollbackID; on a non-negative id such as 7 it returns -8.
		return -(myTXId + 1);
	}

	public long getTXId()
	{
		return myTXId;
	}

	public long getTTL()
	{
		return myTTL;
	}

	public Vector<nPublished> getEvents()
	{
		// Returns the held vector itself, so changes by the caller show up in this event.
		return myEvents;
	}

	public void setChannelAttributeId(long channelAttributeId)
	{
		this.myChannelAttributeId = channelAttributeId;
	}

	@Override
	public long getChannelAttributesId()
	{
		return myChannelAttributeId;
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
		// Same name that nTXCommit returns.
		return "TX Commit";
	}

	@Override
	public fBaseEvent getClone()
	{
		nTXPublishCommit clone = new nTXPublishCommit();
		clone.setRequestId(myUniqueRequestId);
		clone.setId(20);
		// The raw id is copied, so a rollback encoding carries over to the clone.
		clone.myTXId = this.myTXId;
		clone.myChannelAttributeId = this.myChannelAttributeId;
		clone.myPublishTime = myPublishTime;
		clone.myEvents = new Vector<nPublished>();
		clone.myTTL = myTTL;
		// The ignore-ACL flag is copied as well, which nTXCommit's clone does not do.
		clone.setIgnoreACL(getIgnoreACL());
		for (int i = 0; i < this.myEvents.size(); i++)
		{
			nPublished cloned = (nPublished) myEvents.elementAt(i).getClone();
			// Each cloned event has its id set to 9, the same id the reader uses to create
			// entries.
			cloned.setId(9);
			clone.myEvents.add(cloned);
		}
		return clone;
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
	}

}
