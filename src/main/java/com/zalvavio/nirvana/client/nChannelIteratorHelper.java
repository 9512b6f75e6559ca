/*
 * Implements the base client helper interface so code outside this package can create iterators
 * and call their protected reconnect, passing arguments straight through.
 */
package com.zalvavio.nirvana.client;

class nChannelIteratorHelper implements com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper
{
	nChannelIteratorHelper()
	{
		
	}

	public nChannelIterator createIterator(nChannel myChan,
				long lStartEID, String filter, nNamedObject lastJoin, boolean aAutoAck, int maxUnackedEvents) {
		return new nChannelIterator(myChan, lStartEID, filter, lastJoin, aAutoAck, maxUnackedEvents);
	}

	public void reconnect(nChannelIterator it) {
		it.reconnect();
	}
}
