/*
 * Request to publish a batch of events inside a transaction, sent as event 13 and flagged as a
 * producer event. It holds the channel attribute id, the transaction id, a TTL and a vector of
 * nPublished events. Unlike the commit events, performRead and performWrite do not call the
 * superclass. Only this class's fields go on the wire: channel attribute id, transaction id, TTL,
 * the event count, then each event's own external form. getClone copies each contained event.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXPublishRequest extends nEvent implements nTransactionalEvent
{
	private long myTTL;

	/**
	 * Null until the four-argument constructor or performRead sets it; performWrite and getClone
	 * iterate over it.
	 */
	private Vector<nPublished> myEvents;

	private long myTXId;

	private long myChannelAttributeId;

	private static nTXPublishRequestSerialization[] serialization = new nTXPublishRequestSerialization[nEventFactory.getSupportedVersionCount()];

	private static class Version1Protocol implements nTXPublishRequestSerialization
	{
		public void performRead(fEventInputStream in, nTXPublishRequest e) throws IOException
		{
			e.myChannelAttributeId = in.readLong();
			e.myTXId = in.readLong();
			// Here the TTL comes before the events, whereas nTXPublishCommit writes it after them;
			// the two layouts are not interchangeable.
			e.myTTL = in.readLong();

			int numberOfEvents = in.readInt();
			e.myEvents = new Vector<nPublished>();
			for (int i = 0; i < numberOfEvents; i++)
			{
				// Each entry is a new id 9 event from the stream's factory, filled by its own
				// readExternal.
				nPublished published = (nPublished) in.getFactory().getEvent(9);
				published.readExternal(in);
				e.myEvents.addElement(published);
			}
		}

		public void performWrite(fEventOutputStream out, nTXPublishRequest e) throws IOException
		{
			out.writeLong(e.myChannelAttributeId);
			out.writeLong(e.myTXId);
			out.writeLong(e.myTTL);
			// The count precedes the events, matching the loop bound the reader uses.
			out.writeInt(e.myEvents.size());
			for (nPublished next : e.myEvents)
			{
				next.writeExternal(out);
			}
		}
	}

	static
	{
		for (int vId = 9; vId <= 15; vId++)
			serialization[nEventFactory.getVersionPosition(vId)] = new Version1Protocol();
	}

	private interface nTXPublishRequestSerialization extends nEventSerialization<nTXPublishRequest>
	{
	}

	public nTXPublishRequest()
	{
		super(13);
	}

	public nTXPublishRequest(long channelAttributeId, long tXId, Vector<nPublished> events, long TTL)
	{
		this();
		this.myTXId = tXId;
		this.myEvents = events;
		this.myChannelAttributeId = channelAttributeId;
		this.myTTL = TTL;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#isProducerEvent()
	 */
	@Override
	public boolean isProducerEvent()
	{
		return true;
	}

	public long getTXId()
	{
		return myTXId;
	}

	public Vector<nPublished> getEvents()
	{
		// Returns the held vector itself rather than a copy.
		return myEvents;
	}

	public long getTTL()
	{
		return myTTL;
	}

	@Override
	public long getChannelAttributesId()
	{
		return myChannelAttributeId;
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
	 */
	@Override
	public String getEventName()
	{
		return "TX Publish Request";
	}

	@Override
	public fBaseEvent getClone()
	{
		nTXPublishRequest clone = new nTXPublishRequest();
		// Unlike the two commit clones, no request id is copied to the new instance.
		clone.setId(13);
		clone.myChannelAttributeId = this.myChannelAttributeId;
		clone.myTXId = this.myTXId;
		clone.myTTL = myTTL;
		clone.myEvents = new Vector<nPublished>();
		for (int i = 0; i < this.myEvents.size(); i++)
		{
			nPublished cloned = (nPublished) myEvents.elementAt(i).getClone();
			// Cloned events are given id 9, matching the id used when reading them.
			cloned.setId(9);
			clone.myEvents.add(cloned);
		}
		return clone;
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		// There is no superclass read here, so nothing from nEvent's own performRead is part of
		// this event's layout.
		serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
	}
}
