package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.client.nSecurityException;

/**
 * Passes a security event the realm sends on its own (e.g. a permission revoked) to the
 * session's asynchronous exception listeners. Replies go back to the requester unchanged.
 */
class nSecurityHandler extends ClientEventHandler
{
	private final nExceptionListenerManager myExceptionListenerManager;

	nSecurityHandler(ClientEventDispatcher clientEventDispatcher, nExceptionListenerManager exceptionListenerManager)
	{
		super(40, clientEventDispatcher);
		myExceptionListenerManager = exceptionListenerManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		// Only the realm's message is kept; it reaches the listeners as an nSecurityException.
		myExceptionListenerManager.processException(new nSecurityException(((nSecurity) evt).getMessage()));
	}
}
