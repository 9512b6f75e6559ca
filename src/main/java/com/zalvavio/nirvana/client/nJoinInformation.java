package com.zalvavio.nirvana.client;

/**
 * Describes a join between two stores: events published on the source store are passed on to
 * the destination store, filtered by a selector.
 */
public class nJoinInformation
{
	private final com.zalvavio.nirvana.base.nJoinInformation myInfo;

	nJoinInformation(com.zalvavio.nirvana.base.nJoinInformation info)
	{
		myInfo = info;
	}

	/** @return the source store, as store@realm */
	public String getSource()
	{
		return toName(myInfo.getSource());
	}

	/** @return the destination store, as store@realm */
	public String getDestination()
	{
		return toName(myInfo.getDestination());
	}

	/** @return the selector events must match to be passed on */
	public String getSelector()
	{
		return myInfo.getSelector();
	}

	/** @return how many further joins an event may pass */
	public int getHopCount()
	{
		return myInfo.getHopCount();
	}

	/** @return whether purges of the source are passed on to the destination */
	public boolean allowPurgeRequests()
	{
		return myInfo.allowPurgeRequests();
	}

	/** @return whether the destination is an archive of the source */
	public boolean isArchival()
	{
		return myInfo.isArchival();
	}

	private static String toName(com.zalvavio.nirvana.base.nChannelAttributes attributes)
	{
		// A join may lack one side's attributes. That side is then reported as null rather than
		// throwing.
		if (attributes == null)
		{
			return null;
		}
		// Without a realm only the store name is returned. For example, store "orders" on realm
		// "r1" gives "orders@r1", and with no realm just "orders".
		return (attributes.getRealm() == null) ? attributes.getName() : attributes.getName() + "@" + attributes.getRealm().getName();
	}
}
