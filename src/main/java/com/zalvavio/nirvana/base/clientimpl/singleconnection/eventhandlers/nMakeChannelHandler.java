package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nBaseUser;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

/**
 * Adds the store the realm created to the session, as a channel or a queue by its mode, so the
 * requester finds it in the store manager.
 */
class nMakeChannelHandler extends ClientEventHandler
{
	/** Channel mode of a queue. */
	static final int QUEUE_MODE = 101;

	private final nStoreManagerImpl myStoreManager;

	nMakeChannelHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager)
	{
		super(1, clientEventDispatcher);
		myStoreManager = storeManager;
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		// The request may be wrapped (a multi connection session sends a callback wrapper), so its
		// mode is only checked when it is the plain request.
		putStore(myStoreManager, (originalRequest instanceof nBaseUser) ? (nBaseUser) originalRequest : null, (nMakeChannel) response);
	}

	/**
	 * Puts the store of a reply into the store manager when it has the mode the request asked
	 * for (a request for a channel that names a queue gives no store).
	 */
	static void putStore(nStoreManagerImpl storeManager, nBaseUser request, nBaseUser response)
	{
		nChannelAttributes attrs = response.getChannelAttributes();
		// No attributes means no store. A request that asked for another mode than the reply names
		// gives none either: asking for a channel and getting a queue adds nothing. A null request
		// skips the mode check.
		if (attrs == null || (request != null && request.getChannelAttributes() != null
				&& request.getChannelAttributes().getChannelMode() != attrs.getChannelMode()))
		{
			return;
		}
		try
		{
			// The mode picks the kind of store; any mode other than QUEUE_MODE is built as a
			// channel.
			if (attrs.getChannelMode() == QUEUE_MODE)
			{
				storeManager.createAndPutQueue(attrs);
			}
			else
			{
				storeManager.createAndPutChannel(attrs);
			}
		}
		catch (nIllegalArgumentException e)
		{
			// A store that cannot be built is logged rather than thrown, so the reply still
			// reaches the requester.
			Constants.logger.warn("Could not create store " + attrs.getName(), e);
		}
	}
}
