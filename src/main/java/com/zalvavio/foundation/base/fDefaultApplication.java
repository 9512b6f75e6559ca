package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;

/**
 * Application used until a real one is created. It is a library default: errors are reported but
 * never end the host VM, and a shutdown request is only logged.
 */
public class fDefaultApplication extends fBaseApplication {

	/** Creates the default application. */
	public fDefaultApplication() {
		// Errors and shutdown requests are only logged here, so the host VM keeps running.
		super("Default Application", false, false, false);
	}

	/** Logs the shutdown request; the hosting application decides whether to stop. */
	public void shutdown(String reason) {
		// Logged at error level; nothing else happens.
		fConstants.logger.error("Application shutdown requested: " + reason);
	}
}
