package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nSecurityException;

/**
 * Passes an exception event the realm sends on its own (not as a reply) to the session's
 * asynchronous exception listeners. Replies go back to the requester unchanged.
 */
class nExceptionHandler extends ClientEventHandler
{
	private final nExceptionListenerManager myExceptionListenerManager;

	nExceptionHandler(ClientEventDispatcher clientEventDispatcher, nExceptionListenerManager exceptionListenerManager)
	{
		super(75, clientEventDispatcher);
		myExceptionListenerManager = exceptionListenerManager;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		nExceptionEvent ex = (nExceptionEvent) evt;
		// A security failure is raised as nSecurityException directly; every other id is turned
		// into an exception by nExceptionFactory with the realm's message.
		if (ex.getExceptionId() == nExceptionFactory.nSecurity)
		{
			myExceptionListenerManager.processException(new nSecurityException(ex.getMessage()));
		}
		else
		{
			myExceptionListenerManager.processException(nExceptionFactory.getException(ex.getExceptionId(), ex.getMessage()));
		}
	}
}
