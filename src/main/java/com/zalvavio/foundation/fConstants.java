package com.zalvavio.foundation;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Various fConstants that are needed throughout the system
 *
 */
public class fConstants {

    /**
     * The logger is named after this class's package, so foundation-level output is grouped under
     * that one logger name.
     */
    public static final fLogging logger = fLoggingFactory.getLogger(fConstants.class.getPackage().getName());
}
