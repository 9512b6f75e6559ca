package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Request (id 35) to browse a queue without consuming: a window of events starting at an index,
 * optionally filtered by a selector, for one reader. The reply is the same event carrying the
 * window, the index to continue from and whether more events follow.
 */
public class nPeekQueue extends nCachedChannelAttributes
{
	private int myIndex;

	private int myWindowSize;

	private boolean hasMore;

	private String mySelector;

	private int myReaderId;

	private nPublished[] myWindow;

	/**
	 * Empty event, filled by reading
	 */
	public nPeekQueue()
	{
		super(nEventFactory.QUEUE_PEEK);
	}

	/**
	 * @param attributes the queue to browse
	 * @param index the position to start from
	 * @param windowSize the maximum number of events to return
	 * @param more whether the reader expects more events
	 * @param selector the filter, or null
	 * @param readerId the id of the browsing reader
	 */
	public nPeekQueue(nChannelAttributes attributes, int index, int windowSize, boolean more, String selector, int readerId)
	{
		// Only the queue's unique id is kept. A null attributes argument throws here.
		super(nEventFactory.QUEUE_PEEK, attributes.getUniqueId());
		myIndex = index;
		myWindowSize = windowSize;
		// In the request, this carries the caller's flag. In the reply, setHasMore gives whether
		// more events follow.
		hasMore = more;
		mySelector = selector;
		myReaderId = readerId;
	}

	/**
	 * @return the position to start from, in a reply the position to continue from
	 */
	public int getIndex()
	{
		return myIndex;
	}

	/**
	 * @param index the position to continue from
	 */
	public void setIndex(int index)
	{
		myIndex = index;
	}

	/**
	 * @return the maximum number of events in the window
	 */
	public int getWindowSize()
	{
		return myWindowSize;
	}

	/**
	 * @param windowSize the maximum number of events in the window
	 */
	public void setWindowSize(int windowSize)
	{
		myWindowSize = windowSize;
	}

	/**
	 * @return true if more events follow the window
	 */
	public boolean hasMore()
	{
		return hasMore;
	}

	/**
	 * @param more true if more events follow the window
	 */
	public void setHasMore(boolean more)
	{
		hasMore = more;
	}

	/**
	 * @return the filter, or an empty string for none
	 */
	public String getSelector()
	{
		return mySelector;
	}

	/**
	 * @return the id of the browsing reader
	 */
	public int getReaderID()
	{
		return myReaderId;
	}

	/**
	 * @return the events of the window, or null if none were returned
	 */
	public nPublished[] getWindow()
	{
		return myWindow;
	}

	/**
	 * @param window the events of the window
	 */
	public void setWindow(nPublished[] window)
	{
		myWindow = window;
	}

	@Override
	public String getEventName()
	{
		return "Peek Queue";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		myIndex = in.readInt();
		myWindowSize = in.readInt();
		hasMore = in.readBoolean();
		mySelector = in.readString();
		myReaderId = in.readInt();
		// -1 stands for no window, so a reply without events reads back as null
		int count = in.readInt();
		myWindow = null;
		// Any negative count, not only -1, is taken as no window.
		if (count >= 0)
		{
			myWindow = new nPublished[count];
			for (int i = 0; i < count; i++)
			{
				// The stream's factory builds each entry, so it picks the concrete class. The cast
				// fails if that is not an nPublished.
				myWindow[i] = (nPublished) in.getFactory().getEvent(nEventFactory.PUBLISHED);
				myWindow[i].readExternal(in);
			}
		}
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeInt(myIndex);
		out.writeInt(myWindowSize);
		out.writeBoolean(hasMore);
		out.writeString(mySelector);
		out.writeInt(myReaderId);
		// An empty array writes 0 and reads back as an empty array, not as null.
		if (myWindow == null)
		{
			out.writeInt(-1);
		}
		else
		{
			out.writeInt(myWindow.length);
			for (nPublished evt : myWindow)
			{
				// Every event in the window must be non-null.
				evt.writeExternal(out);
			}
		}
	}
}
