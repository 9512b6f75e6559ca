/*
 * Handles a store-not-found event both when the realm sends it unprompted and when it arrives as
 * the reply to a request, and both paths share one removal step. That step looks the store up by
 * the attribute id the event carries. It removes the store from the store manager using the
 * attributes the helper reads off the store object, and only then raises an exception to the
 * session's listeners.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;

/**
 * The realm says a store this session uses no longer exists: the store is dropped from the
 * session (which marks it deleted) and the listeners are told.
 */
class nChannelNotFoundExceptionHandler extends ClientEventHandler
{
	private final nStoreManagerImpl myStoreManager;
	private final nExceptionListenerManager myExceptionListenerManager;
	private final nStoreManagerHelper myStoreManagerHelper;

	nChannelNotFoundExceptionHandler(ClientEventDispatcher clientEventDispatcher, nStoreManagerImpl storeManager,
			nExceptionListenerManager exceptionListenerManager, nStoreManagerHelper storeManagerHelper)
	{
		super(114, clientEventDispatcher);
		myStoreManager = storeManager;
		myExceptionListenerManager = exceptionListenerManager;
		myStoreManagerHelper = storeManagerHelper;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		removeStore((nChannelNotFoundExceptionEvent) evt);
	}

	@Override
	void handleClientResponseEvent(nEvent originalRequest, nEvent response)
	{
		removeStore((nChannelNotFoundExceptionEvent) response);
	}

	private void removeStore(nChannelNotFoundExceptionEvent evt)
	{
		nAbstractChannel store = myStoreManager.get(evt.getRequestedChannelAttributesId());
		// A store this session does not hold, or one already dropped by an earlier event, is
		// skipped without any listener being notified.
		if (store != null)
		{
			// The store is removed before the listeners are notified; the exception passed on
			// carries only the event's message, not the store.
			myStoreManager.remove(myStoreManagerHelper.getAttributes(store));
			myExceptionListenerManager.processException(new nChannelNotFoundException(evt.getMessage()));
		}
	}
}
