package com.zalvavio.nirvana.client;

/**
 * This class provides access to subscription based durables in the Nirvana
 * server. Durables are effectively durabe subscriptions on a topic(channel in
 * realm). This means that any subscriber bound to the durable will get all of
 * the messages published to the parent channel (from the point in time they
 * were created) until the durable is deleted or the parent channel is removed.
 * 
 * Durables are a special case of a filtered subscription and allow durable
 * behaviour without requiring the client side to be active (unlike traditional
 * JMS style durables). When a durable is bound to durable the client already
 * attached to the durable will be disconnected to allow the new client to
 * connect to the durable. Durables can be persistent or non-persistent (in
 * memory), shared or unshared.
 * 
 */
public class nPriorityDurable extends nBaseTopicDurable
{
	nPriorityDurable(nChannel channel2, String name, long uniqueId, long lastACk, boolean isPersistent, boolean isClustered, long length)
	{
		// A priority durable always carries an empty selector, so getSelector returns an empty
		// string, never null.
		super(channel2, name, uniqueId, lastACk, isPersistent, isClustered, length, "");
	}

	@Override
	public boolean isPriorityEnabled()
	{
		// Always true, overriding the false default in nNamedObject.
		return true;
	}
	
	@Override
	public nDurableViewer createViewer() throws nUnexpectedResponseException, nSessionPausedException, nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode, nRequestTimedOutException, nChannelNotFoundException, nSecurityException
	{
		// Each call builds a new viewer over this durable; none of the declared exceptions is
		// thrown here.
		return new nBaseDurableViewer(this);
	}
}
