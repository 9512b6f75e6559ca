package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

/**
 * Delivers the events a multicast transition lets through to the resource's listener.
 */
public interface nMulticastInSyncCallback
{
	/**
	 * Delivers one event
	 *
	 * @param event the event
	 */
	void processEvent(nPublished event);
}
