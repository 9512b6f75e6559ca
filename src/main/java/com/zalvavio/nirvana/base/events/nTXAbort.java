/*
 * Carries a transaction abort: a transaction id and a TTL, added to the channel attribute id held
 * by the superclass. Reading and writing go through a static table indexed by the protocol
 * version's position. Versions 9 to 15 share one handler, which writes the id and then the TTL as
 * two longs after the superclass fields.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nTXAbort extends nCachedChannelAttributes implements nTransactionalEvent
{
	protected long myTXId;
	protected long myTTL;

	/**
	 * One slot per supported protocol version; the static block below fills only the slots for
	 * versions 9 to 15.
	 */
	private static nTXAbortSerialization[] serialization = new nTXAbortSerialization[nEventFactory.getSupportedVersionCount()];

	private static class Version3Protocol implements nTXAbortSerialization
	{
		public void performRead(fEventInputStream in, nTXAbort e) throws IOException
		{
			// The read order must mirror performWrite exactly, id first and then TTL, or the two
			// values swap.
			e.myTXId = in.readLong();
			e.myTTL = in.readLong();
		}

		public void performWrite(fEventOutputStream out, nTXAbort e) throws IOException
		{
			out.writeLong(e.myTXId);
			out.writeLong(e.myTTL);
		}
	}

	static
	{
		for (int vId = 9; vId <= 15; vId++)
			serialization[nEventFactory.getVersionPosition(vId)] = new Version3Protocol();
	}

	private interface nTXAbortSerialization extends nEventSerialization<nTXAbort>
	{
	}

	public nTXAbort()
	{
		// Event id 15 with both longs left at zero until performRead or the setters fill them.
		super(15);
	}

	public nTXAbort(long channelAttributeId, long tXId, long TTL)
	{
		super(15, channelAttributeId);
		this.myTXId = tXId;
		this.myTTL = TTL;
	}

	@Override
	public long getChannelAttributesId()
	{
		// myChannelAttributeId is inherited from nCachedChannelAttributes and set by its
		// two-argument constructor.
		return this.myChannelAttributeId;
	}

	public long getTXId()
	{
		return this.myTXId;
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
	 * @see com.zalvavio.nirvana.base.events.nEvent#getEventName()
	 */
	@Override
	public String getEventName()
	{
		return "TX Abort";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// The superclass fields are read first, then the handler chosen by the stream factory's
		// version reads this class's fields.
		serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
	}
}
