package com.zalvavio.nirvana.client;

/**
 * The receiver of events on the client side: subscriptions to channels, asynchronous queue
 * readers and durables deliver each event to go.
 */
public interface nEventListener
{
	/**
	 * Called to deliver an event.
	 * @param evt the event received from the realm
	 */
	void go(nConsumeEvent evt);
}
