package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * This class contain common logging methods for the admin API
 */
class nConstants
{

    /**
     * One shared logger named after this package, used by admin API classes for error reporting.
     */
    static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
    
}
