package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;

/**
 * Redirect helper.
 * Exposes a session's redirect manager to the connection manager.
 */
class nRedirectManagerHelper implements com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper
{
	@Override
	public nRedirectManager getRedirectManager(nSession session)
	{
		// Reads the field directly. That works only because this helper is in the session's own
		// package, and it is how the base package reaches the redirect manager.
		return session.myRedirectionManager;
	}
}
