package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Mapped counters for the queue. These are long, but ints could be used.
 *
 */
public class fStoreIndexStatus extends Observable implements fExternalable
{

	/**
	 * Slot indices into myLongData. They also fix the order in which writeExternal writes the
	 * values, so renumbering changes how stored data is read back.
	 */
	private final static byte sLastRead =0;
	private final static byte sLastWrite =1;
	private final static byte sDepth =2;
	private final static byte sTranSize =3;
	private final static byte sEventId =4; //used for realm event creation counter in mem
	private final static byte sStoreSize=5; //Size of the event store


	/**
	 * Length must exceed the highest index (5). It is written as a single byte, so it must stay
	 * within byte range.
	 */
	private final long[] myLongData  = new long[6];//Array of all the properties, to be saved

	private final AbstractMap<String,fStoreIndexConnectionStatus> myConnectionStatus = new ConcurrentHashMap<String,fStoreIndexConnectionStatus>(); 
	
	/**
	 * Starts true, so a new status counts as unsaved until setChanged(false).
	 */
	private boolean hasChanged = true;

	/**
	 * Constructor
	 */
	public fStoreIndexStatus()
	{
		// Slots 0 and 1 are sLastRead and sLastWrite; both start at construction time.
		myLongData[0] = fTimer.currentTimeMillis();
		myLongData[1] = fTimer.currentTimeMillis();
	}

	/**
	 * Human-readable dump of the status
	 */
	@Override
	public String toString()
	{
		final StringBuffer buffer = new StringBuffer(" LastRead:").append(new Date(myLongData[sLastRead]));
		buffer.append(" LastWrite:").append(new Date(myLongData[sLastWrite]));
		buffer.append(" Depth:").append(myLongData[sDepth]);
		buffer.append(" UnAcked:").append(myLongData[sTranSize]);
		buffer.append(" EventId:").append(myLongData[sEventId]);
		buffer.append(" Size:").append(myLongData[sStoreSize]).append("\n");
		for(fStoreIndexConnectionStatus status:myConnectionStatus.values())
			buffer.append("\t").append(status).append("\n");
		return buffer.toString();
	}
	
	public void clearConnections()
	{
		synchronized (myConnectionStatus) 
		{
			myConnectionStatus.clear();
		}
	}
	
	/**
	 * Replaces any existing status with the same id, discarding its counters.
	 */
	public fStoreIndexConnectionStatus addConnection(String id,boolean async,int windowSize)
	{
		synchronized (myConnectionStatus) 
		{
			fStoreIndexConnectionStatus status = new fStoreIndexConnectionStatus(id);
			status.setWindowSize(windowSize);
			status.setAsync(async);
			myConnectionStatus.put(id,status);
			return status;
		}
	}
	
	public fStoreIndexConnectionStatus getConnection(String id)
	{
		return myConnectionStatus.get(id);
	}
	
	/**
	 * Returns null when no connection has that id.
	 */
	public fStoreIndexConnectionStatus removeConnection(String id)
	{
		return myConnectionStatus.remove(id);
	}
	
	public Iterator<fStoreIndexConnectionStatus> getConnectionIterator()
	{
		return myConnectionStatus.values().iterator();
	}
	
	/**
	 * Gets the last eid in the queue
	 * 
	 * @return
	 */
	public long getEventId()
	{
		return myLongData[sEventId];
	}

	/**
	 * Gets the last read time in ms
	 * 
	 * @return
	 */
	public long getLastRead()
	{
		return myLongData[sLastRead];
	}

	/**
	 * Gets the last write time in ms
	 * 
	 * @return
	 */
	public long getLastWrite()
	{
		return myLongData[sLastWrite];
	}

	/**
	 * Gets current depth of the queue/index (number of entries)
	 * 
	 * @return
	 */
	public long getDepth()
	{
		return myLongData[sDepth];
	}

	/**
	 * Gets the current number of unacked (delivered) events for the connection.
	 * This is different to the queue depth which is the number available for delivery
	 * 
	 * @return
	 */
	public long getTransactionDepth()
	{
		return myLongData[sTranSize];
	}

	/**
	 * Gets the store size in records,  Realm event, not queue size
	 * @return
	 */
	public long getStoreSize()
	{
		return myLongData[sStoreSize];
	}
	
	/**
	 * @param l
	 */
	public void setLastRead(long l)
	{
		myLongData[sLastRead] = l;
	}

	/**
	 * @param l
	 */
	public void setLastWrite(long l)
	{
		myLongData[sLastWrite] = l;
	}

	/**
	 * @param l
	 */
	public void setDepth(long l)
	{
		myLongData[sDepth] = l;
	}

	/**
	 * @param l
	 */
	public void setTransactionDepth(long l)
	{
		myLongData[sTranSize] = l;
	}

	/**
	 * @param l
	 */
	public void setStoreSize(long l)
	{
		myLongData[sStoreSize] = l;
	}

	/**
	 * @param l
	 */
	public void setEventId(long l)
	{
		myLongData[sEventId] = l;
	}

	@Override
	public void readExternal(fEventInputStream in) throws IOException 
	{
		// The count is read as a signed byte. A stream with fewer than 6 values leaves the
		// remaining slots at their constructor values; more than 6 throws
		// ArrayIndexOutOfBoundsException.
		final int num = in.readByte();
		
		for(int c=0;c< num;c++)
			myLongData[c] = in.readLong();
		
		// Entries are added to the existing map without clearing it first. An entry with an id
		// already present overwrites it.
		int count = in.readInt();
		for(int i=0;i<count;i++)
		{
			fStoreIndexConnectionStatus idx = new fStoreIndexConnectionStatus();
			idx.readExternal(in);
			// ConcurrentHashMap rejects null keys, so a status whose unique id is null throws
			// NullPointerException here.
			myConnectionStatus.put(idx.getUniqueID(), idx); 
		}
		
	}

	@Override
	public void writeExternal(fEventOutputStream out) throws IOException 
	{
		out.writeByte((byte) myLongData.length);
		for(long l:myLongData)
			out.writeLong(l);

		// addConnection and clearConnections hold the same lock, so the count written matches the
		// entries written with respect to those two calls.
		synchronized (myConnectionStatus) 
		{
			out.writeInt(myConnectionStatus.size());
			for(fStoreIndexConnectionStatus idx:myConnectionStatus.values())
				idx.writeExternal(out);
		}
		
	}

	/**
	 * Always 1, whatever the number of connections.
	 */
	public int getSize() 
	{
		return 1;
	}
	
	/**
	 * Reports this class's own flag, not Observable's internal one.
	 */
	@Override
	public boolean hasChanged()
	{
		return hasChanged;
	}


	/*if we are being set to true, the update does NOT
	 * clear it, the save does
	 */
	public void setChanged(boolean val)
	{
		// Observers are notified only when the flag goes from true to false, which the save does.
		// super.setChanged is required first because notifyObservers does nothing unless
		// Observable's flag is set, and it then clears that flag.
		if(hasChanged && !val)
		{ // we are clearing it, do the notify
			super.setChanged();
			super.notifyObservers();
		}
		hasChanged = val;
	}

}
