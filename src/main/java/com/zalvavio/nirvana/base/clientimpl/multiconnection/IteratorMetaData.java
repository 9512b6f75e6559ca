package com.zalvavio.nirvana.base.clientimpl.multiconnection;

/**
 * The terms a channel iterator was created on, kept so that the iterator can be made again on a
 * connection that comes back.
 */
public class IteratorMetaData
{
	/** Event id the iterator starts from. */
	public final long startEID;
	/** Whether events are acknowledged as they are read. */
	public final boolean autoAck;
	/** Most events read but not yet acknowledged. */
	public final int maxUnackedEvents;
	/** Whether each event's connection is recorded so its acknowledgement goes back there. */
	public final boolean storeEventMappings;
	/** Selector events must match. */
	public final String selector;
	/** Id of the durable the iterator reads, or the id of none. */
	public final long durableID;

	/**
	 * All fields are final, so the terms stay as they were when the iterator was first made. The
	 * selector is held as given.
	 */
	public IteratorMetaData(long startEID, boolean autoAck, int maxUnackedEvents, boolean storeEventMappings, String selector, long durableID)
	{
		this.startEID = startEID;
		this.autoAck = autoAck;
		this.maxUnackedEvents = maxUnackedEvents;
		this.storeEventMappings = storeEventMappings;
		this.selector = selector;
		this.durableID = durableID;
	}
}
