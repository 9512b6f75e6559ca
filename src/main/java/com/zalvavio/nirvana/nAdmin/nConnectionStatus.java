package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Per-client connection statistics, kept in two fixed-size arrays so serialization is a flat loop
 * over each array.
 */
public class nConnectionStatus implements fExternalable
{
	private String myId;

	// Array of Integers (4)
	private int myIntArray[] = new int[4];
	/**
	 * Slot indexes into myIntArray. They also fix the order in which the ints go on the wire.
	 */
	private final static int sQSize    = 0;
	private final static int sLatency  = 1;
	private final static int sRxEvent  = 2;
	private final static int sTxEvent  = 3;

	// Array of Longs (7)
	private long myLongArray[] = new long[7];
	/**
	 * Slot indexes into myLongArray. The wire order follows these indexes, not the constructor's
	 * argument order.
	 */
	private final static int sTime     = 0;
	private final static int sTxCount  = 1;
	private final static int sTxTime   = 2;
	private final static int sTxByte   = 3;
	private final static int sRxCount  = 4;
	private final static int sRxTime   = 5;
	private final static int sRxByte   = 6;

	public nConnectionStatus() {}

	/**
	 * The argument order differs from the slot order. For example, txTime is the fourth argument
	 * but long slot 2, and Latency is last but int slot 1.
	 */
	public nConnectionStatus(String id, int qSize, long time, long txCount, long txTime, long txByte, int txEvent, long rxCount,
			long rxTime, long rxByte, int rxEvent, int Latency)
	{
		myId = id;
		myIntArray[sQSize] = qSize;
		myIntArray[sLatency] = Latency;
		myIntArray[sRxEvent] = rxEvent;
		myIntArray[sTxEvent] = txEvent;

		myLongArray[sTime] = time;
		myLongArray[sTxCount] = txCount;
		myLongArray[sRxCount] = rxCount;
		myLongArray[sTxTime] = txTime;
		myLongArray[sRxTime] = rxTime;
		myLongArray[sTxByte] = txByte;
		myLongArray[sRxByte] = rxByte;
	}

	/***
	 * Gets the id of the client
	 * @return client id
	 */
	public String getId()
	{
		return myId;
	}

	/***
	 * Gets the egress count for the client
	 * @return egress count
	 */
	public int getQueueSize()
	{
		return myIntArray[sQSize];
	}

	/***
	 * Gets the last sent event id for the client
	 * @return last event id
	 */
	public int getSentEventId()
	{
		return myIntArray[sTxEvent];
	}

	/***
	 * Gets the last receive event id for the client
	 * @return last receiver event id
	 */
	public int getReceivedEventId()
	{
		return myIntArray[sRxEvent];
	}

	/***
	 * Gets the measured latency for the client
	 * @return latency
	 */
	public int getLatency()
	{
		return myIntArray[sLatency];
	}

	/***
	 * Gets the total sent count for the client
	 * @return sent count
	 */
	public long getSentCount()
	{
		return myLongArray[sTxCount];
	}

	/***
	 * Gets the total time spent sending data to the client
	 * @return time
	 */
	public long getSentTime()
	{
		return myLongArray[sTxTime];
	}

	/***
	 * Gets the total bytes sent to this client
	 * @return sent byte count
	 */
	public long getSentBytes()
	{
		return myLongArray[sTxByte];
	}

	/***
	 * Gets the total received count for the client
	 * @return received count
	 */
	public long getReceivedCount()
	{
		return myLongArray[sRxCount];
	}

	/***
	 * Gets the time spent receiving data from the client
	 * @return time
	 */
	public long getReceivedTime()
	{
		return myLongArray[sRxTime]; 
	}

	/***
	 * Gets total count of received bytes
	 * @return count of received bytes from this client
	 */
	public long getReceivedBytes()
	{
		return myLongArray[sRxByte];
	}

	/***
	 * Gets the uptime for the client
	 * @return uptime
	 */
	public long getUptime()
	{
		return myLongArray[sTime];
	}

	/**
	 * Always reports 0, whatever the contents.
	 */
	public int getSize()
	{
		return 0;
	}

	public void readExternal(fEventInputStream dis) throws IOException
	{
		// After the id, reads exactly 4 ints and then 7 longs, matching writeExternal. Both sides
		// must agree on these array sizes.
		myId = dis.readString();

		for(int i=0; i<myIntArray.length; ++i)
		{
			myIntArray[i] = dis.readInt();
		}

		for(int i=0; i<myLongArray.length; ++i)
		{
			myLongArray[i] = dis.readLong();
		}
	}

	public void writeExternal(fEventOutputStream dos) throws IOException
	{
		dos.writeString(myId);

		for (int i : myIntArray)
		{
			dos.writeInt(i);
		}

		for (long l : myLongArray)
		{
			dos.writeLong(l);
		}

	}
}
