package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * One join of a channel as the realm reports it (nGetJoin): source and destination channels, hop
 * count, selector, and whether purges travel over it and the destination is an archive.
 */
public class nJoinInformation implements fExternalable
{
	private nChannelAttributes mySource;

	private nChannelAttributes myDestination;

	private int myHopCount;

	private String mySelector;

	private boolean allowPurge;

	private boolean isArchival;

	/**
	 * Empty join, filled by reading
	 */
	public nJoinInformation()
	{
	}

	/**
	 * @param source the channel the join takes events from
	 * @param destination the channel the join sends events to
	 * @param hopCount the most realms an event may cross
	 * @param selector the filter of the join, or null
	 * @param purge whether purges travel over the join
	 * @param archival whether the destination is an archive
	 */
	public nJoinInformation(nChannelAttributes source, nChannelAttributes destination, int hopCount, String selector, boolean purge, boolean archival)
	{
		mySource = source;
		myDestination = destination;
		myHopCount = hopCount;
		mySelector = selector;
		allowPurge = purge;
		isArchival = archival;
	}

	/** @return the channel the join takes events from */
	public nChannelAttributes getSource() { return mySource; }

	/** @return the channel the join sends events to */
	public nChannelAttributes getDestination() { return myDestination; }

	/** @return the most realms an event may cross */
	public int getHopCount() { return myHopCount; }

	/** @return the filter of the join, empty for none */
	public String getSelector() { return mySelector; }

	/** @return whether purges travel over the join */
	public boolean allowPurgeRequests() { return allowPurge; }

	/** @return whether the destination is an archive */
	public boolean isArchival() { return isArchival; }

	@Override
	public void readExternal(fEventInputStream in) throws IOException
	{
		// A new attributes object on every read, so reading into a reused join does not change
		// attributes an earlier getter returned.
		mySource = new nChannelAttributes();
		mySource.readExternal(in);
		myDestination = new nChannelAttributes();
		myDestination.readExternal(in);
		myHopCount = in.readInt();
		// Same order as writeExternal: source, destination, hop count, selector, flags.
		mySelector = in.readString();
		// Both booleans share one byte: bit 0 allows purge, bit 1 marks archival. Example: purge
		// with archival gives 3, archival alone gives 2.
		byte flags = in.readByte();
		// Any other bits in the byte are ignored.
		allowPurge = (flags & 1) != 0;
		isArchival = (flags & 2) != 0;
	}

	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		// Source and destination must both be set; a join made by the empty constructor and never
		// read has neither.
		mySource.writeExternal(out);
		myDestination.writeExternal(out);
		out.writeInt(myHopCount);
		out.writeString(mySelector);
		out.writeByte((byte) ((allowPurge ? 1 : 0) | (isArchival ? 2 : 0)));
	}
}
