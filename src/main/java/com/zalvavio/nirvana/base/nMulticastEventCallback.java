package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Receives the events read from a multicast stream (or queued by the data group pump).
 */
public interface nMulticastEventCallback
{
	/**
	 * Handles one event
	 *
	 * @param evt the event
	 */
	void execute(nEvent evt);
}
