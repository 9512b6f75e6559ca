package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * Usage figures of one channel or queue as the realm reports them on its status channel: event
 * counts and ids, connection counts, publish/consume totals, store space, cache ratio, latency,
 * memory and the names of its joins. The changed flag tells whether the figures moved since they
 * were last sent.
 */
public class nChannelStatus implements fExternalable
{
	private long myUniqueId;

	/**
	 * -1 until setCounts or a read gives a real id.
	 */
	private long myLastEID = -1;

	private long myCurrentNumberOfEvents;

	private long myCurrentNoOfConnections;

	private long myTotalNoOfConnections;

	private long myTotalPublished;

	private long myTotalConsumed;

	private long myUsedSpace;

	private int myPercentageFreeInStore;

	private float myCacheHitRatio;

	private long myFanoutLatency;

	private long myMemoryUsage;

	/**
	 * Never null: setJoins turns null into an empty vector, and writeExternal calls size on it.
	 */
	private Vector<String> myJoins = new Vector<String>();

	/**
	 * Starts true so a new status counts as changed before its first write.
	 */
	private boolean isChanged = true;

	/**
	 * Empty status, filled by reading
	 */
	public nChannelStatus()
	{
	}

	/**
	 * @param attributes the channel the status is for
	 */
	public nChannelStatus(nChannelAttributes attributes)
	{
		// Only the id is taken; every figure keeps its default until setCounts, setUsage or a
		// read.
		myUniqueId = attributes.getUniqueId();
	}

	/**
	 * Sets the figures, marking the status changed.
	 *
	 * @param lastEID the last event id
	 * @param numberOfEvents the events held
	 * @param currentConnections the connections now subscribed
	 * @param totalConnections every connection ever subscribed
	 * @param totalPublished the events published
	 * @param totalConsumed the events consumed
	 */
	public void setCounts(long lastEID, long numberOfEvents, long currentConnections, long totalConnections, long totalPublished, long totalConsumed)
	{
		// Any call marks the status changed, even if every value equals the old one.
		myLastEID = lastEID;
		myCurrentNumberOfEvents = numberOfEvents;
		myCurrentNoOfConnections = currentConnections;
		myTotalNoOfConnections = totalConnections;
		myTotalPublished = totalPublished;
		myTotalConsumed = totalConsumed;
		isChanged = true;
	}

	/**
	 * Sets the store and memory figures, marking the status changed.
	 *
	 * @param usedSpace the bytes used by the store
	 * @param percentageFree the percentage of the store free
	 * @param cacheHitRatio the cache hit ratio
	 * @param fanoutLatency the fan out latency
	 * @param memoryUsage the bytes of memory used
	 */
	public void setUsage(long usedSpace, int percentageFree, float cacheHitRatio, long fanoutLatency, long memoryUsage)
	{
		myUsedSpace = usedSpace;
		myPercentageFreeInStore = percentageFree;
		myCacheHitRatio = cacheHitRatio;
		myFanoutLatency = fanoutLatency;
		myMemoryUsage = memoryUsage;
		isChanged = true;
	}

	/** @return the unique id of the channel */
	public long getUniqueId() { return myUniqueId; }

	/** @return the last event id */
	public long getLastEID() { return myLastEID; }

	/** @return the events held */
	public long getCurrentNumberOfEvents() { return myCurrentNumberOfEvents; }

	/** @return the connections now subscribed */
	public long getCurrentNoOfConnections() { return myCurrentNoOfConnections; }

	/** @return every connection ever subscribed */
	public long getTotalNoOfConnections() { return myTotalNoOfConnections; }

	/** @return the events published */
	public long getTotalPublished() { return myTotalPublished; }

	/** @return the events consumed */
	public long getTotalConsumed() { return myTotalConsumed; }

	/** @return the bytes used by the store */
	public long getUsedSpace() { return myUsedSpace; }

	/** @return the percentage of the store free */
	public int getPercentageFreeInStore() { return myPercentageFreeInStore; }

	/** @return the cache hit ratio */
	public float getCacheHitRatio() { return myCacheHitRatio; }

	/** @return the fan out latency */
	public long getFanoutLatency() { return myFanoutLatency; }

	/** @return the bytes of memory used */
	public long getMemoryUsage() { return myMemoryUsage; }

	/** @return the names of the channel's joins */
	public Vector<String> getJoins() { return myJoins; }

	/** @param joins the names of the channel's joins */
	public void setJoins(Vector<String> joins)
	{
		// The vector is kept as passed, so later changes by the caller show in the status without
		// marking it changed.
		myJoins = (joins == null) ? new Vector<String>() : joins;
		isChanged = true;
	}

	/** @return true if the figures moved since they were last sent */
	public boolean isChanged() { return isChanged; }

	/** @param changed whether the figures moved since they were last sent */
	public void setChanged(boolean changed) { isChanged = changed; }

	@Override
	public void readExternal(fEventInputStream in) throws IOException
	{
		// Order must match writeExternal: ten longs, an int and a float, then the join count and
		// names. Reading leaves the changed flag as it was.
		myUniqueId = in.readLong();
		myLastEID = in.readLong();
		myCurrentNumberOfEvents = in.readLong();
		myCurrentNoOfConnections = in.readLong();
		myTotalNoOfConnections = in.readLong();
		myTotalPublished = in.readLong();
		myTotalConsumed = in.readLong();
		myUsedSpace = in.readLong();
		myPercentageFreeInStore = in.readInt();
		myCacheHitRatio = in.readFloat();
		myFanoutLatency = in.readLong();
		myMemoryUsage = in.readLong();
		int count = in.readInt();
		// A negative count is refused here; the Vector constructor would otherwise throw
		// IllegalArgumentException for a negative capacity.
		if (count < 0)
		{
			throw new IOException("Invalid join count: " + count);
		}
		myJoins = new Vector<String>(count);
		for (int i = 0; i < count; i++)
		{
			myJoins.add(in.readString());
		}
	}

	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		out.writeLong(myUniqueId);
		out.writeLong(myLastEID);
		out.writeLong(myCurrentNumberOfEvents);
		out.writeLong(myCurrentNoOfConnections);
		out.writeLong(myTotalNoOfConnections);
		out.writeLong(myTotalPublished);
		out.writeLong(myTotalConsumed);
		out.writeLong(myUsedSpace);
		out.writeInt(myPercentageFreeInStore);
		out.writeFloat(myCacheHitRatio);
		out.writeLong(myFanoutLatency);
		out.writeLong(myMemoryUsage);
		// The count goes first so readExternal knows how many names follow.
		out.writeInt(myJoins.size());
		for (String join : myJoins)
		{
			out.writeString(join);
		}
		// Reached only when every write succeeded, so a write that throws leaves the status marked
		// changed.
		isChanged = false;
	}
}
