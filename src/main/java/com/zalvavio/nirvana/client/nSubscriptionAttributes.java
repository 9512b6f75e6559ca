package com.zalvavio.nirvana.client;

/**
 * One subscription of a batched find and subscribe (nSession.subscribe): the channel, selector
 * and start event id, the listener, and once done the channel found or the exception.
 */
public class nSubscriptionAttributes extends com.zalvavio.nirvana.base.nSubscriptionAttributes
{
	private final nEventListener myListener;
	/**
	 * Null until the batched subscribe fills it in.
	 */
	private nChannel myChannel;
	/**
	 * Null unless this subscription failed.
	 */
	private nBaseClientException myException;

	/**
	 * @param channelName the channel to subscribe to
	 * @param selector the selector events must match, null for all
	 * @param eid the event id to start from
	 * @param listener the listener the events go to
	 */
	public nSubscriptionAttributes(String channelName, String selector, long eid, nEventListener listener)
	{
		super(channelName, selector, eid);
		myListener = listener;
	}

	/** @return the listener */
	public nEventListener getListener()
	{
		return myListener;
	}

	/** @return the channel subscribed to, null until the subscription succeeded */
	public nChannel getChannel()
	{
		return myChannel;
	}

	/** @param channel the channel subscribed to */
	public void setChannel(nChannel channel)
	{
		myChannel = channel;
	}

	/** @return the exception of a failed subscription, or null */
	public nBaseClientException getException()
	{
		return myException;
	}

	/** @param exception the exception of a failed subscription */
	public void setException(nBaseClientException exception)
	{
		myException = exception;
	}

	/** @return true once the subscription succeeded */
	public boolean wasSuccessful()
	{
		// Both checks are needed: success means a channel was set and no exception was recorded.
		return myChannel != null && myException == null;
	}
}
