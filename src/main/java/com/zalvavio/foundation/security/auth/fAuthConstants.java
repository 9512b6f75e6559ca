package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Settings shared by the authentication code.
 */
public final class fAuthConstants
{
	/**
	 * Debug tracing of logins, switched on by the system property Nirvana.auth.debug=Y.
	 */
	public static boolean sDebug = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.auth.debug", "N"));

	/**
	 * Never instantiated. sDebug is not final, so it can be switched at run time.
	 */
	private fAuthConstants()
	{
	}
}
