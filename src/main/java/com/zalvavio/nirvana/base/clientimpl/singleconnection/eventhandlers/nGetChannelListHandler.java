package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetChannelList;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A channel list request that named stores (a batched find) adds the stores found to the
 * session; a plain listing adds nothing.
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
		List<nChannelAttributes> asked = ((nGetChannelList) originalRequest).getChannelList();
		List<nChannelAttributes> found = ((nGetChannelList) response).getChannelList();
		if (asked == null || asked.isEmpty() || found == null)
		{
			return;
		}
		Set<String> names = new HashSet<String>();
		for (nChannelAttributes a : asked)
		{
			names.add(a.getName());
		}
		for (nChannelAttributes attrs : found)
		{
			if (!names.contains(attrs.getName()))
			{
				continue;
			}
			try
			{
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
				nConstants.logger.warn("Could not create store " + attrs.getName(), e);
			}
		}
	}
}
