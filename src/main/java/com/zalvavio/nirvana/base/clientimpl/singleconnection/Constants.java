/*
 * Holds the package-wide logger, named after the package of the client nConstants class.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.nirvana.client.nConstants;

class Constants
{
	static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
}
