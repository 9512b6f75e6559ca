/*
 * Package-private holder of a static logger named after this package.
 */
package com.zalvavio.nirvana.nAdmin;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/***
 * Used internally
 */
class nConstants {
    static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
}
