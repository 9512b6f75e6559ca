package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.nirvana.client.nConstants;

/**
 * Shared values of the single connection event handlers.
 */
class Constants
{
	/**
	 * The handlers log under the client package name, like the rest of the client library.
	 */
	static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());

	/**
	 * Private, so the class only holds shared values and is never instantiated.
	 */
	private Constants()
	{
	}
}
