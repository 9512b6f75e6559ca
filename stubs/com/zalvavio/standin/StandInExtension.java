// Stands in for the realm server (not in this repository): one area of requests that the realm stand-in serves beside its core.
package com.zalvavio.standin;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * One area of the realm stand-in's requests (queues, durables, admin ...). Each realm has its own
 * instance of every area, made by {@link StandInExtensions}; a session offers each request to the
 * areas before its own dispatcher.
 */
public interface StandInExtension
{
	/**
	 * @param session the session the request came on
	 * @param event the request
	 * @return true if this area answered the request
	 * @throws Exception on any failure, which ends the session
	 */
	boolean handle(StandInSession session, nEvent event) throws Exception;

	/**
	 * Told when a session of the realm closes.
	 *
	 * @param session the closed session
	 */
	default void closed(StandInSession session)
	{
	}
}
