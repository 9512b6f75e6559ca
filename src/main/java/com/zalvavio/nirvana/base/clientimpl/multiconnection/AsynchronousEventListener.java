package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.events.nUserSubscribe;

/**
 * The asynchronous subscription of a store group: the subscribe request it was made with and the
 * multiplexer of its per connection listeners, kept to subscribe again on a connection that
 * comes back.
 */
public class AsynchronousEventListener
{
	private nUserSubscribe mySubscribe;
	private EventListenerMultiplexer myMultiplexer;

	/**
	 * Records the active subscription.
	 * @param subscribe the subscribe request
	 * @param multiplexer the listeners of the inner connections
	 */
	public synchronized void addSubscriptionDetails(nUserSubscribe subscribe, EventListenerMultiplexer multiplexer)
	{
		// Request and multiplexer are set under one lock, so readers never see one without the
		// other.
		mySubscribe = subscribe;
		myMultiplexer = multiplexer;
	}

	/** Forgets the subscription. */
	public synchronized void removeSubscriptionDetails()
	{
		mySubscribe = null;
		myMultiplexer = null;
	}

	/** @return true while a subscription is recorded */
	public synchronized boolean hasActiveSubscription()
	{
		return mySubscribe != null;
	}

	/** @return the listeners of the inner connections */
	public synchronized EventListenerMultiplexer getEventListenerMultiplexer()
	{
		return myMultiplexer;
	}

	/** @return true if the subscription reads a durable */
	public synchronized boolean isDurableSubscription()
	{
		// A name id above 0 marks a durable read. An id of 0 or below means none.
		return mySubscribe != null && mySubscribe.getNameId() > 0;
	}

	/** @return the id of the durable read */
	public synchronized long getDurableID()
	{
		// This and the getters below dereference the request, so they throw NullPointerException
		// when no subscription is recorded. Call them only after hasActiveSubscription returns
		// true.
		return mySubscribe.getNameId();
	}

	/** @return the event id the subscription started from */
	public synchronized long getEID()
	{
		return mySubscribe.getEID();
	}

	/** @return the selector of the subscription */
	public synchronized String getSelector()
	{
		return mySubscribe.getSelector();
	}

	/** @return whether the subscription has an unlimited window */
	public synchronized boolean isInfiniteWindow()
	{
		return mySubscribe.isInfiniteWindow();
	}

	/** @return whether event priority is kept */
	public synchronized boolean isMaintainPriority()
	{
		return mySubscribe.isMaintainPriority();
	}
}
