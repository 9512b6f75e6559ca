package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerExtensionEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nServerExtensionCallback;

/**
 * Passes the extension events of a realm plugin to the session's extension callback.
 */
public class nServerExtensionHandler extends ClientEventHandler
{
	private final nServerExtensionCallback myCallback;

	/**
	 * @param clientEventDispatcher the dispatcher to register with
	 * @param callback the callback the events go to
	 */
	public nServerExtensionHandler(ClientEventDispatcher clientEventDispatcher, nServerExtensionCallback callback)
	{
		super(88, clientEventDispatcher);
		myCallback = callback;
	}

	@Override
	protected void handleServerOriginatingEvent(nEvent evt)
	{
		nServerExtensionEvent ext = (nServerExtensionEvent) evt;
		// An event without a dictionary reaches the callback with null properties, not an empty
		// set.
		nEventProperties props = (ext.getDictionary() == null) ? null : new nEventProperties(ext.getDictionary());
		try
		{
			myCallback.callback(ext.getUserType(), ext.getExtensionKey(), props);
		}
		catch (RuntimeException e)
		{
			Constants.logger.warn("Server extension callback failed", e);
		}
	}
}
