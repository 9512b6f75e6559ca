package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fPrioritized;

import java.io.IOException;

/**
 * An event carried over an fConnection and kept in the event stores. It reads and writes itself
 * through the event streams, and may keep a cached serialised form.
 */
public interface fBaseEvent extends fExternalable, fPrioritized, Cloneable
{
	/** @return the event type id */
	public int getId();

	/** @return the store key (event id) of this event */
	public long getKey();

	/** @return the time to live in milliseconds, 0 for none */
	public long getTTL();

	/** @return the size of the event's data in bytes */
	public int getSize();

	/** @return an estimate of the heap this event uses */
	public long getHeapUsageEstimate();

	/** @return true if the event is to be stored persistently */
	public boolean isPersistant();

	/** @return true if the event must be sent synchronously */
	public boolean isSynchronous();

	/** @return the event's properties, may be null */
	public fEventDictionary getDictionary();

	/** @return the event's name */
	public String getEventName();

	/** @return true once the event has been deleted from its store */
	public boolean isDeleted();

	/** @return a copy of the event, or null if it can not be copied */
	public fBaseEvent getClone();

	/** Called on the copy handed over a loopback connection */
	public void processLoopback();

	/**
	 * Drops any cached form of this event, so that it is rebuilt when next needed.
	 */
	public void resetCache();

	/**
	 * Reads the event's body
	 * @param anInput the stream to read from
	 * @throws IOException if the read fails
	 */
	public void readExternal(fEventInputStream anInput) throws IOException;

	/**
	 * Writes the event's body
	 * @param anOutput the stream to write to
	 * @throws IOException if the write fails
	 */
	public void writeExternal(fEventOutputStream anOutput) throws IOException;
}
