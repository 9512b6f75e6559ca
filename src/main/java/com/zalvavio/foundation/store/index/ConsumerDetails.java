package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fVolatileLongOrderedQueue;

/**
 * Logical object to hold details about a consumer - such as various pieces
 * of information about the state of the consumers index and connection.
 */
public final class ConsumerDetails 
{
	
	private final fLongOrderedQueue myQueue; 
	private final fStoreIndexConnectionStatus myStatus;
	private final int myWindowSize;
	
	/**
	 * The queue may be null; ack and rollback then return false without touching the status. The
	 * window size is fixed for the life of the object.
	 */
	public ConsumerDetails(fStoreIndexConnectionStatus st,fVolatileLongOrderedQueue list,int windowSize)
	{
		myQueue = list;
		myStatus = st;
		myWindowSize = windowSize;
	}

	/**
	 * Sets the last time this consumer read - called once consumer gets (no timeout check)
	 */
	public void setLastRead()
	{
		myStatus.setLastRead(fTimer.currentTimeMillis());
	}

	/**
	 * Rollback this event and update the status counters.
	 * 
	 * @param eventKey to rollback
	 */
	public boolean rollback(long eventKey)
	{
		boolean rolledBack = false;
		if (myQueue == null)
			return false;
		
		// clear returns true only when the key was outstanding. A repeated or unknown rollback
		// leaves the counters unchanged and returns false.
		if (myQueue.clear(Long.valueOf(eventKey)))
		{
			myStatus.incrementEventsRolled();
			// A rollback also stamps the last-ack time, so that timestamp records the latest ack
			// or rollback.
			myStatus.setLastAck(fTimer.currentTimeMillis());
			rolledBack=true;
		}
		return rolledBack;
	}

	

	/**
	 * Acks this outstanding event for this connection and updates the status counters
	 * @param eventKey 
	 */
	public boolean ack(long eventKey)
	{
		boolean succ= false;
		if (myQueue == null)
			return false;

		// Same rule as rollback: counters move only when the key was actually outstanding, so a
		// duplicate ack returns false.
		if (myQueue.clear((Long) eventKey))
		{
			myStatus.incrementEventsAcked();
			myStatus.setLastAck(fTimer.currentTimeMillis());
			succ = true;
		}
		return succ;
	}


	/**
	 * Get size of this consumers window
	 * 
	 * @return
	 */
	public int getWindowSize()
	{
		return myWindowSize;
	}

	/**
	 * Gets the volatile index of the outstanding events for this consumer
	 * 
	 * @return
	 */
	public fLongOrderedQueue getQueue()
	{
		return myQueue;
	}

	/**
	 * Gets the persisted version of this status
	 * 
	 */
	public fStoreIndexConnectionStatus getStatus()
	{
		return myStatus;
	}

	@Override
	public String toString()
	{
		StringBuffer b = new StringBuffer("Status:").append(myStatus.toString()).append("WindowSize:").append(myWindowSize).append("\n");
		b.append(this.myQueue.toString());
		return b.toString();
	}

}
