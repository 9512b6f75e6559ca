package com.zalvavio.foundation.drivers;

import java.security.Provider;
import java.security.Security;

/**
 * SSL socket factory with keys and trusted certificates in key store files, whose cryptography
 * runs in NSS: the SunPKCS11 provider is put first in the provider list.
 */
public class fCustomNSSCryptoSocketFactory extends fCustomSSLSocketFactory
{
	/**
	 * @param aKeyStore the key store file
	 * @param aKeyStorePassword the key store password
	 * @param aCertAlias the alias of the client certificate
	 * @param aTrustStore the trust store file
	 * @param aTrustStorePassword the trust store password
	 * @param aProtocol the SSL protocol
	 * @param aCiphers the cipher suites to enable
	 * @param aConfigFile the SunPKCS11 configuration file
	 * @param aName the provider name, used if that provider is already installed
	 * @throws Exception if the provider or the stores cannot be loaded
	 */
	public fCustomNSSCryptoSocketFactory(String aKeyStore, String aKeyStorePassword, String aCertAlias, String aTrustStore, String aTrustStorePassword,
			String aProtocol, String[] aCiphers, String aConfigFile, String aName) throws Exception
	{
		Provider provider = fCustomNSSSocketFactory.loadProvider(aConfigFile, aName);
		// Changes the provider order for the whole JVM. insertProviderAt leaves an installed
		// provider where it is, so it is removed first; position 1 is the first place.
		if (Security.getProviders()[0] != provider)
		{
			Security.removeProvider(provider.getName());
			Security.insertProviderAt(provider, 1);
		}
		// The reorder comes first so that anything init looks up by algorithm finds NSS first.
		init(aKeyStore, aKeyStorePassword, aCertAlias, aTrustStore, aTrustStorePassword, aProtocol, aCiphers);
	}
}
