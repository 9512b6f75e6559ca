package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Request (id 26) to delete the join from a source channel (by its attributes id) to a
 * destination channel; the realm pushes it to admin sessions once done.
 */
public class nDelJoin extends nCachedChannelAttributes
{
	private nChannelAttributes myDestination;

	/**
	 * Empty event, filled by reading
	 */
	public nDelJoin()
	{
		super(nEventFactory.DEL_JOIN);
	}

	/**
	 * @param destination the destination channel of the join
	 * @param source the source channel of the join
	 */
	public nDelJoin(nChannelAttributes destination, nChannelAttributes source)
	{
		// Only the source's unique id is kept, while the destination travels as full attributes. A
		// null source throws here.
		super(nEventFactory.DEL_JOIN, source.getUniqueId());
		myDestination = destination;
	}

	/**
	 * @return the destination channel of the join
	 */
	public nChannelAttributes getDestinationAttributes()
	{
		return myDestination;
	}

	@Override
	public String getEventName()
	{
		return "Delete Join";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// A new object on each read, so a reused event never keeps fields of an earlier
		// destination.
		myDestination = new nChannelAttributes();
		myDestination.readExternal(in);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		myDestination.writeExternal(out);
	}
}
