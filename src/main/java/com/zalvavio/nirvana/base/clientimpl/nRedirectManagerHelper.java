package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nSession;

/**
 * Gives the connection manager access to a session's redirect manager.
 */
public interface nRedirectManagerHelper
{
	/** @return the redirect manager of the session */
	nRedirectManager getRedirectManager(nSession session);
}
