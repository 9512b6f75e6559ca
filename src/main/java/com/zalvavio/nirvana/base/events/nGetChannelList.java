package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Request (id 23) for the channels of the realm, either those whose names match a pattern or
 * those named in a list of attributes. The reply is the same event carrying the attributes of
 * every store found.
 */
public class nGetChannelList extends nSynchronous
{
	private String myMatch;

	private List<nChannelAttributes> myChannelList = new ArrayList<nChannelAttributes>();

	/**
	 * Empty event, filled by reading
	 */
	public nGetChannelList()
	{
		super(nEventFactory.USER_GET_CHANNEL_LIST);
	}

	/**
	 * @param match the name pattern to match, or null for every channel
	 */
	public nGetChannelList(String match)
	{
		this();
		myMatch = match;
	}

	/**
	 * @param channels the stores to look up
	 */
	public nGetChannelList(Collection<nChannelAttributes> channels)
	{
		this();
		// The elements are copied into this event's own list, but the attributes objects
		// themselves are shared with the caller.
		myChannelList.addAll(channels);
	}

	/**
	 * @return the name pattern, or null/empty for none
	 */
	public String getMatch()
	{
		return myMatch;
	}

	/**
	 * @return in a request the stores to look up, in a reply the stores found; never null
	 */
	public List<nChannelAttributes> getChannelList()
	{
		return myChannelList;
	}

	/**
	 * @param channels the stores found
	 */
	public void setChannelList(List<nChannelAttributes> channels)
	{
		// A null list becomes empty so getChannelList and performWrite never meet null. A non-null
		// list is kept as given, not copied.
		myChannelList = (channels == null) ? new ArrayList<nChannelAttributes>() : channels;
	}

	@Override
	public String getEventName()
	{
		return "Get Channel List";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// A presence flag comes before the pattern, so a null pattern reads back as null and not
		// as a string.
		myMatch = in.readBoolean() ? in.readString() : null;
		int count = in.readInt();
		// A negative count would make the ArrayList constructor throw IllegalArgumentException. It
		// is reported as an IOException instead.
		if (count < 0)
		{
			throw new IOException("Invalid channel count: " + count);
		}
		myChannelList = new ArrayList<nChannelAttributes>(count);
		for (int i = 0; i < count; i++)
		{
			nChannelAttributes attr = new nChannelAttributes();
			attr.readExternal(in);
			myChannelList.add(attr);
		}
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		// The flag is written even when no pattern is set, so the reader always finds it.
		out.writeBoolean(myMatch != null);
		if (myMatch != null)
		{
			out.writeString(myMatch);
		}
		out.writeInt(myChannelList.size());
		for (nChannelAttributes attr : myChannelList)
		{
			attr.writeExternal(out);
		}
	}
}
