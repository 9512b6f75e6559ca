package com.zalvavio.nirvana.client;

/**
 * A subscriber that is also told when events are purged from the store it watches.
 */
public interface nChannelWatcher extends nEventListener
{
	/**
	 * Called when events are purged from the store.
	 * @param startEID the first purged event id
	 * @param endEID the last purged event id
	 * @param selector the selector of the purge, empty or null when every event in the range went
	 */
	void purge(long startEID, long endEID, String selector);
}
