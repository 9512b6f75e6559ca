package com.zalvavio.nirvana.base.events;

/**
 * Batched creation of channels and queues (id 37): one nMakeChannel per store. The reply carries,
 * in request order, the nMakeChannel with the attributes the realm used, or the exception event
 * for a store that could not be made.
 */
public class nMakeChannels extends nBaseBatchedChannel
{
	/**
	 * Empty event, filled by reading
	 */
	public nMakeChannels()
	{
		super(nEventFactory.ADD_CHANNELS);
	}

	/**
	 * @param requests one make request per store
	 */
	public nMakeChannels(nMakeChannel[] requests)
	{
		this();
		// The array is stored as passed, not copied, so changes made to it before writing show in
		// the request.
		myRequestAttributes = requests;
	}

	@Override
	public String getEventName()
	{
		return "Make Channels";
	}
}
