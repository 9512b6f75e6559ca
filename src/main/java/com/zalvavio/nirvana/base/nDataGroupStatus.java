package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Observable;

/**
 * Maintains status information for a data group, such as its unique id, the last
 * event id published and the measured fanout latency.
 * 
 */
public class nDataGroupStatus extends Observable implements fExternalable
{
	/** index into myLongData array for unique id */
	public final static byte sId = 0;
	/** index into myLongData array for the number of current connections */
	public final static byte sCurCon = 1;
	/** index into myLongData array for the number of total connections since inception */
	public final static byte sTotCon = 2;
	/** index into myLongData array for the number of events published */
	public final static byte sEvtPub = 3;
	/** index into myLongData array for the number of events currently queued */
	public final static byte sNoEvt = 4;
	/** index into myLongData array that is not used */
	public final static byte sNotUsed = 5;
	/** index into myLongData array for the number of events consumed */
	public final static byte sEvtCon = 6;
	/** index into myLongData array for lastEID published (multicast)*/
	public final static byte sLastEID = 7;
	/** index into myLongData array for measured latency (multicast) **/
	public final static byte sFanout = 8;

	/** Array of long data representing current status */
	public long []myLongData = new long [9];
	
	/**
	 * Starts true, so the first setChanged(false) notifies observers even before any counter has
	 * changed.
	 */
	private boolean hasChanged= true;


	/**
	 * Construct an empty instance
	 */
	public nDataGroupStatus()
	{
		super();
	}

	/**
	 * Construct an instance populated from the underlying group.
	 * @param group the underlying group
	 */
	public nDataGroupStatus(nDataGroup group)
	{
		this(group, true);
	}

	/**
	 * 
	 * @param group the underlying group
	 * @param post not used
	 */
	public nDataGroupStatus(nDataGroup group, boolean post)
	{
		super();
		// Only the id is taken from the group. Every other slot stays zero and post is not read.
		myLongData[sId] = group.getID();
	}

	/**
	 * Sets the unique id value to be the supplied value
	 * @param uniqueID
	 */
	public void setUniqueID(long uniqueID)
	{
		myLongData[sId] = uniqueID;
	}

	/**
	 * Return a string representation of the status information
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		return sb.toString();

	}

	/**
	 * Return the number of connections currently on the group
	 */
	public long getCurrentNoOfConnections()
	{
		return myLongData[sCurCon];
	}

	/**
	 * Return the number of connections that have connected to the group since it was created. 
	 */
	public long getTotalNoOfConnections()
	{
		return myLongData[sTotCon];
	}

	/**
	 * Return the unique id for this group.
	 */
	public long getUniqueId()
	{
		return myLongData[sId];
	}

	/**
	 * Return the number of event published to the group
	 */
	public long getTotalPublished()
	{
		return myLongData[sEvtPub];
	}

	/**
	 * Return the number of events consumed on the group
	 */
	public long getTotalConsumed()
	{
		return myLongData[sEvtCon];
	}

	/**
	 * Return the last event id published on this group
	 */
	public long getLastEID()
	{
		return myLongData[sLastEID];
	}
	
	/**
	 * Return the number of events currently queued to the group
	 */
	public long getCurrentNumberOfEvents()
	{
		return myLongData[sNoEvt];
	}

	/**
	 * Update the number of events that have been consumed by the group
	 * @param evtsConsumed number of events to add
	 */
	public synchronized void updateEventsConsumed(long evtsConsumed)
	{
		myLongData[sEvtCon]+=evtsConsumed;
		// Only marks the status as changed. Observers are told later, when setChanged(false) is
		// called.
		setChanged(true);
	}
	
	/**
	 * Increment the total number of connections on this group
	 */
	public void incrementConnectionCount()
	{
		myLongData[sTotCon]++;
		setChanged(true);
	}

	/**
	 * Increment the total number of events published on this group
	 */
	public void incrementPublishCount(int count)
	{
		myLongData[sEvtPub]+=count;
		setChanged(true);
	}

	/**
	 * Increment the total number of events subscribed on this group
	 */
	public void incrementSubscribedCount(int count)
	{
		myLongData[sEvtCon]+=count;
		setChanged(true);
	}

	/**
	 * Set the last event id published for this group
	 */
	public void setLastEid(long lastEID)
	{
		// Marks a change only when the value differs, so repeating the same id triggers no
		// notification.
		if(myLongData[sLastEID] != lastEID)
		{
			myLongData[sLastEID] = lastEID;
			setChanged(true);
		}
	}
	
	/**
	 * Set the measured latency for a given trip around the multicast realm
	 * @param fanout measured fanout latency
	 */
	public void setFanoutLatency(long fanout)
	{
		if(myLongData[sFanout] != fanout)
		{
			myLongData[sFanout] = fanout;
			setChanged(true);
		}
	}	

	/**
	 * @return the measured fanout latency for this group
	 */
	public long getFanoutLatency()
	{
		return myLongData[sFanout];
	}
	/**
	 * Read in a representation of this object
	 */
	@Override
	public void readExternal(fEventInputStream stream)
			throws IOException
	{
		// The leading byte is the sender's slot count. A longer stream fills all 9 slots and skips
		// the extra longs. A shorter one overwrites only the first lenData slots, and the rest
		// keep their prior values.
		byte lenData = stream.readByte();
		if (lenData > myLongData.length)
		{
			int x = 0;
			for (x = 0; x < myLongData.length; x++)
			{
				myLongData[x] = stream.readLong();
			}
			// skip values this version does not know about
			while(x < lenData)
			{
				stream.readLong();
				x++;		}
		} else
		{
			for (int x = 0; x < lenData; x++)
			{
				myLongData[x] = stream.readLong();
			}
		}
	}

	/**
	 * Write out a representation of this object
	 */
	@Override
	public void writeExternal(fEventOutputStream stream)
			throws IOException
	{
		// The slot count prefix lets a reader with a different array size read or skip values.
		// With 9 slots the output is 1 + 9*8 = 73 bytes.
		stream.writeByte((byte) myLongData.length);
		for (int x = 0; x < myLongData.length; x++)
		{
			stream.writeLong(myLongData[x]);
		}
	}

	/**
	 * Return the serialised size of this object
	 */
	public int getSize()
	{
		return 1 + myLongData.length * 8;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Observable#hasChanged()
	 */
	@Override
	public boolean hasChanged()
	{
		return hasChanged;
	}

	/**
	 * Set the changed flag, notifying observers when it is cleared after being set
	 */
	public void setChanged(boolean changed)
	{
		// Notifies only on a change from true to false. super.setChanged is needed because
		// Observable.notifyObservers checks its own changed flag and does nothing unless it is
		// set.
		if (hasChanged == true && changed == false)
		{
				super.setChanged();
				super.notifyObservers();
		}
		hasChanged = changed;
	}

}
