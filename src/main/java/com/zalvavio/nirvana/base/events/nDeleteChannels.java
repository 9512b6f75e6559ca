package com.zalvavio.nirvana.base.events;

/**
 * Batched deletion of channels and queues (id 38): one nDeleteChannel per store. The reply
 * carries, in request order, the nDeleteChannel of each deleted store or the exception event for
 * a store that could not be deleted.
 */
public class nDeleteChannels extends nBaseBatchedChannel
{
	/**
	 * Empty event, filled by reading
	 */
	public nDeleteChannels()
	{
		super(nEventFactory.DEL_CHANNELS);
	}

	/**
	 * @param requests one delete request per store
	 */
	public nDeleteChannels(nDeleteChannel[] requests)
	{
		this();
		// The array is stored as passed, not copied, so changes made to it before writing show in
		// the request.
		myRequestAttributes = requests;
	}

	@Override
	public String getEventName()
	{
		return "Delete Channels";
	}
}
