package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nGetDetails;

/**
 * The state of a queue on the realm: its number of events, the memory they use and the number of
 * readers.
 */
public class nQueueDetails
{
	private final long myNoOfEvents;
	private final long myTotalMemorySize;
	private final int myNoOfReaders;

	/**
	 * Copies the three values once. The object is a snapshot and does not follow later changes on
	 * the realm.
	 */
	nQueueDetails(nGetDetails details)
	{
		myNoOfEvents = details.getNoOfEvents();
		myTotalMemorySize = details.getTotalMemorySize();
		myNoOfReaders = details.getNoOfReaders();
	}

	/** @return the number of events on the queue */
	public long getNoOfEvents()
	{
		return myNoOfEvents;
	}

	/** @return the memory the events use in bytes */
	public long getTotalMemorySize()
	{
		return myTotalMemorySize;
	}

	/** @return the number of readers of the queue */
	public int getNoOfReaders()
	{
		return myNoOfReaders;
	}
}
