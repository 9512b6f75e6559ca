package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * Gives code outside this package the channel and durable of a received event, which
 * nConsumeEvent keeps protected.
 */
public final class nConsumeEventHelper
{
	/**
	 * No instances; only the static accessors are used.
	 */
	private nConsumeEventHelper()
	{
	}

	/**
	 * @param event a received event
	 * @return the channel it was received on, or null
	 */
	public static nChannelImpl getEventChannel(nConsumeEvent event)
	{
		// The protected accessors are reachable because this class shares nConsumeEvent's package.
		return event.getChannel();
	}

	/**
	 * @param event a received event
	 * @return the id of the durable it was received through, -1 if none
	 */
	public static long getDurableIdentifier(nConsumeEvent event)
	{
		// -1 when the event did not come through a durable.
		return event.getNamedId();
	}
}
