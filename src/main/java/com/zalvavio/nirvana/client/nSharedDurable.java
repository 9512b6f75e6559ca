package com.zalvavio.nirvana.client;

/**
 * A durable that several consumers may read at once; each event goes to one of them.
 */
public class nSharedDurable extends nIndexedDurable
{
	nSharedDurable(nChannel parent, String name, long id, long eid, boolean persistent, boolean clusterWide, long length, String selector)
	{
		// Everything but isShared comes from the indexed durable.
		super(parent, name, id, eid, persistent, clusterWide, length, selector);
	}

	@Override
	public boolean isShared()
	{
		// Always true, so this durable reports itself as shared whatever the base class answers.
		return true;
	}
}
