package com.zalvavio.foundation.persist;

/**
 * Registered on an event manager to hear of every event added to or removed from it.
 */
public interface fStoreMonitor
{
	/** An event was added to the store. */
	public void eventAdded();

	/** An event was removed from the store. */
	public void eventRemoved();
}
