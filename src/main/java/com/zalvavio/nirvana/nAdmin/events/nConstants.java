/*
 * Holds one package-private logger named after this package; nClusterEvent.setUpId logs realm id
 * changes through it.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

class nConstants
{
    static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
}
