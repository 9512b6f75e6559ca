package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Told when the reply to a request arrives (set on the request with nEvent.setCallback).
 */
public interface nRequestCallback
{
	/**
	 * @param request the request
	 * @param response its reply
	 */
	void response(nEvent request, nEvent response);
}
