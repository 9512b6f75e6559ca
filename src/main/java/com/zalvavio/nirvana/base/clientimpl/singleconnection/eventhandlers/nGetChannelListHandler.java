/*
 * Handles replies to a channel list request and uses the original request to decide which returned
 * stores enter the store manager. A plain request that named stores limits the reply to those
 * names. A wrapped request is accepted only when the reply carries no match. Each accepted entry
 * is created as a queue or a channel according to its mode.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A channel list request that named stores (a batched find) adds the stores found to the
 * session; a listing by match adds nothing.
 */
class nGetChannelListHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;

	nGetChannelListHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(23, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		nGetChannelList reply = (nGetChannelList) response;
		List<nChannelAttributes> found = reply.getChannelList();
		if (found == null)
		{
			return;
		}
		Set<String> names = null;
		// For a plain request, the asked names become a filter; a request that named nothing was a
		// listing, so no store is added.
		if (originalRequest instanceof nGetChannelList)
		{
			List<nChannelAttributes> asked = ((nGetChannelList) originalRequest).getChannelList();
			if (asked == null || asked.isEmpty())
			{
				return;
			}
			names = new HashSet<String>();
			for (nChannelAttributes a : asked)
			{
				names.add(a.getName());
			}
		}
		else if (reply.getMatch() != null)
		{
			// A wrapped request (multi connection session) that listed stores by a match.
			return;
		}
		for (nChannelAttributes attrs : found)
		{
			// With a filter, a returned store whose name was not asked for is skipped. Without one
			// (a wrapped request with no match), every returned store is added.
			if (names != null && !names.contains(attrs.getName()))
			{
				continue;
			}
			try
			{
				// The mode value shared with nMakeChannelHandler selects a queue; every other mode
				// is created as a channel.
				if (attrs.getChannelMode() == nMakeChannelHandler.QUEUE_MODE)
				{
					myStoreManager.createAndPutQueue(attrs);
				}
				else
				{
					myStoreManager.createAndPutChannel(attrs);
				}
			}
			catch (nIllegalArgumentException e)
			{
				// A store that cannot be created is logged and skipped, so the rest of the list is
				// still added.
				Constants.logger.warn("Could not create store " + attrs.getName(), e);
			}
		}
	}
}
