package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

/**
 * Writes events to the realm. A request that expects a reply (nSynchronous) waits for it and
 * returns it; other events return null once written.
 */
public interface nEventProcessor
{
	/**
	 * Writes an event, waiting for its reply up to the default event wait.
	 * @param evt the event to write
	 * @return the reply, or null for an event that has none
	 */
	nEvent writeEvent(nEvent evt) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException;

	/**
	 * Writes an event, waiting for its reply up to the given time.
	 * @param evt the event to write
	 * @param timeout the longest wait for the reply in milliseconds
	 * @return the reply, or null for an event that has none
	 */
	nEvent writeEvent(nEvent evt, long timeout) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException;

	/** Releases every waiting request and stops the processor. */
	void close();
}
