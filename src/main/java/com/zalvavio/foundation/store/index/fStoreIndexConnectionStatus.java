package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Date;

/**
 * Status of one consumer connection of a durable index: its id, window, async flag, last read
 * and ack times and its ack / rollback counters. It is written with the index status.
 */
public class fStoreIndexConnectionStatus implements fExternalable
{
	/**
	 * Every field is guarded by this status's lock.
	 */
	private String myUniqueID;
	private long myLastRead;
	private long myLastAck;
	private long myEventsAcked;
	private long myEventsRolled;
	private long myTransactionDepth;
	private int myWindowSize;
	private boolean isAsync;

	/** Creates an empty status, to be filled by readExternal. */
	public fStoreIndexConnectionStatus()
	{
		// The id stays null until readExternal sets it.
		this(null);
	}

	/** Creates the status of the connection with this id, last read now. */
	public fStoreIndexConnectionStatus(final String id)
	{
		myUniqueID = id;
		// A new status starts with a current read time rather than 0.
		myLastRead = fTimer.currentTimeMillis();
	}

	/** @return the connection's id */
	public String getUniqueID()
	{
		return myUniqueID;
	}

	public synchronized long getLastRead()
	{
		return myLastRead;
	}

	public synchronized void setLastRead(final long time)
	{
		myLastRead = time;
	}

	/** @return the time (ms) of the last ack or rollback */
	public synchronized long getLastAck()
	{
		return myLastAck;
	}

	public synchronized void setLastAck(final long time)
	{
		myLastAck = time;
	}

	public synchronized long getEventsAcked()
	{
		return myEventsAcked;
	}

	/** Counts one more acked event. */
	public synchronized void incrementEventsAcked()
	{
		myEventsAcked++;
	}

	public synchronized long getEventsRolled()
	{
		return myEventsRolled;
	}

	/** Counts one more rolled back event. */
	public synchronized void incrementEventsRolled()
	{
		myEventsRolled++;
	}

	/** @return the number of events delivered to the connection and not yet acked */
	public synchronized long getTransactionDepth()
	{
		return myTransactionDepth;
	}

	public synchronized int getWindowSize()
	{
		return myWindowSize;
	}

	public synchronized void setWindowSize(final int size)
	{
		myWindowSize = size;
	}

	public synchronized boolean isAsync()
	{
		return isAsync;
	}

	public synchronized void setAsync(final boolean async)
	{
		isAsync = async;
	}

	/** @return true when any value of the other status differs from this one's */
	public synchronized boolean changes(final fStoreIndexConnectionStatus other)
	{
		// Locks are taken this, then other. Comparing or updating two statuses against each other
		// from two threads in both directions at once must be avoided.
		synchronized (other)
		{
			// The id is not compared.
			return myLastRead != other.myLastRead || myLastAck != other.myLastAck || myEventsAcked != other.myEventsAcked
					|| myEventsRolled != other.myEventsRolled || myTransactionDepth != other.myTransactionDepth
					|| myWindowSize != other.myWindowSize || isAsync != other.isAsync;
		}
	}

	/** Takes over every value of the other status except the id. */
	public synchronized void update(final fStoreIndexConnectionStatus other)
	{
		synchronized (other)
		{
			myLastRead = other.myLastRead;
			myLastAck = other.myLastAck;
			myEventsAcked = other.myEventsAcked;
			myEventsRolled = other.myEventsRolled;
			myTransactionDepth = other.myTransactionDepth;
			myWindowSize = other.myWindowSize;
			isAsync = other.isAsync;
		}
	}

	/**
	 * Layout: id, window size, async flag, then a byte count of longs: last read, last ack, acked,
	 * rolled back, transaction depth. A reader takes as many longs as were written.
	 */
	@Override
	public synchronized void writeExternal(final fEventOutputStream out) throws IOException
	{
		out.writeString(myUniqueID);
		out.writeInt(myWindowSize);
		out.writeBoolean(isAsync);
		// The count lets readers take as many longs as were written. New values are only appended
		// at the end.
		final long[] values = { myLastRead, myLastAck, myEventsAcked, myEventsRolled, myTransactionDepth };
		// Written as one byte, so at most 127 longs can be counted on the reading side.
		out.writeByte((byte) values.length);
		for (long l : values)
		{
			out.writeLong(l);
		}
	}

	@Override
	public synchronized void readExternal(final fEventInputStream in) throws IOException
	{
		myUniqueID = in.readString();
		myWindowSize = in.readInt();
		isAsync = in.readBoolean();
		final int count = in.readByte();
		// At least five slots, so a shorter stream leaves the missing values 0. For example, count
		// 3 reads last read, last ack and acked, and leaves rolled back and depth 0. Count 7 reads
		// all seven, keeping the stream in step, and ignores the last two.
		final long[] values = new long[Math.max(5, count)];
		for (int i = 0; i < count; i++)
		{
			values[i] = in.readLong();
		}
		myLastRead = values[0];
		myLastAck = values[1];
		myEventsAcked = values[2];
		myEventsRolled = values[3];
		myTransactionDepth = values[4];
	}

	@Override
	public synchronized String toString()
	{
		// Times are ms since the epoch, so an unset time prints as the epoch.
		return "ID:" + myUniqueID + " LastRead:" + new Date(myLastRead) + " LastAck:" + new Date(myLastAck) + " Acked:" + myEventsAcked
				+ " RolledBack:" + myEventsRolled + " Outstanding:" + myTransactionDepth + " WindowSize:" + myWindowSize + " isAsync:" + isAsync;
	}
}
