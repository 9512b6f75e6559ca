package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Request (id 34) for the details of a queue; the reply is the same event carrying the number of
 * events, their total size in bytes and the number of readers.
 */
public class nGetDetails extends nBaseUser
{
	private long myNoOfEvents;

	private long myTotalMemorySize;

	private int myNoOfReaders;

	/**
	 * Empty event, filled by reading
	 */
	public nGetDetails()
	{
		super(nEventFactory.QUEUE_DETAILS);
	}

	/**
	 * @param attributes the queue asked about
	 */
	public nGetDetails(nChannelAttributes attributes)
	{
		// The detail fields start at 0 and are sent in the request as zeros.
		super(nEventFactory.QUEUE_DETAILS, attributes);
	}

	/**
	 * Fills the reply
	 *
	 * @param noOfEvents the number of events on the queue
	 * @param totalMemorySize the total size of those events in bytes
	 * @param noOfReaders the number of readers of the queue
	 */
	public void setDetails(long noOfEvents, long totalMemorySize, int noOfReaders)
	{
		// Called on the request event, which then goes back as the reply with its attributes
		// unchanged.
		myNoOfEvents = noOfEvents;
		myTotalMemorySize = totalMemorySize;
		myNoOfReaders = noOfReaders;
	}

	/**
	 * @return the number of events on the queue
	 */
	public long getNoOfEvents()
	{
		return myNoOfEvents;
	}

	/**
	 * @return the total size of the queue's events in bytes
	 */
	public long getTotalMemorySize()
	{
		return myTotalMemorySize;
	}

	/**
	 * @return the number of readers of the queue
	 */
	public int getNoOfReaders()
	{
		return myNoOfReaders;
	}

	@Override
	public String getEventName()
	{
		return "Queue Details";
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		// The order is events, then bytes, then readers, the same as performWrite.
		myNoOfEvents = in.readLong();
		myTotalMemorySize = in.readLong();
		myNoOfReaders = in.readInt();
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeLong(myNoOfEvents);
		out.writeLong(myTotalMemorySize);
		out.writeInt(myNoOfReaders);
	}
}
