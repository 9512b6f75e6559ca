package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Process-wide driver switches, read once from the system properties (unset means false).
 */
public class fDriverConstants
{
	/** SSL goes through an NSS (PKCS#11) key store in FIPS mode. */
	public static boolean sUseNSSFIPS = Boolean.parseBoolean(fSystemConfiguration.getProperty("nirvana.ssl.nss.fips"));

	/** SSL crypto goes through NSS while keys stay in the key store files. */
	public static boolean sUseNSSCrypto = Boolean.parseBoolean(fSystemConfiguration.getProperty("nirvana.ssl.nss.crypto"));
}
