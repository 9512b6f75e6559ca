package com.zalvavio.nirvana.client;

/**
 * Keeps the position of a browse (peek) through a queue: each peek returns up to the window size
 * of events after the current index, and says whether more follow.
 */
public class nQueuePeekContext
{
	private int myIndex;
	private int myWindowSize;
	/**
	 * Starts true so that the first peek always goes to the realm, even when the queue turns out
	 * to be empty.
	 */
	private boolean myHasMore = true;
	private final String mySelector;

	/** Creates a context with the default window of 10 events and no selector. */
	public nQueuePeekContext()
	{
		// The default window is 10 events, and peeking starts at index 0.
		this(10);
	}

	/**
	 * @param windowSize the number of events each peek returns at most
	 */
	public nQueuePeekContext(int windowSize)
	{
		this(windowSize, null);
	}

	/**
	 * @param windowSize the number of events each peek returns at most
	 * @param selector the selector peeked events must match, null for all
	 */
	public nQueuePeekContext(int windowSize, String selector)
	{
		// The window size is stored as given, with no range check.
		myWindowSize = windowSize;
		mySelector = selector;
	}

	/** @return the position in the queue the next peek starts at */
	public int getIndex()
	{
		return myIndex;
	}

	/**
	 * Package-private, so only package code moves the position on between peeks.
	 */
	void setIndex(int index)
	{
		myIndex = index;
	}

	/** @return the number of events each peek returns at most */
	public int getWindowSize()
	{
		return myWindowSize;
	}

	void setWindowSize(int windowSize)
	{
		myWindowSize = windowSize;
	}

	/** @return true while the queue holds events after the last peek */
	public boolean hasMore()
	{
		return myHasMore;
	}

	void setHasMore(boolean more)
	{
		myHasMore = more;
	}

	/** @return the selector peeked events must match, or null */
	public String getSelector()
	{
		return mySelector;
	}
}
