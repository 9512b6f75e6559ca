package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.fCustomNSSSocketFactory;

import java.io.IOException;
import java.security.Provider;
import java.security.Security;

/**
 * SSL context factory with keys in the key store files and the cryptography in NSS: the
 * interface's PKCS#11 provider is put first in the provider list before the context is built.
 */
public class fNSSSSLContext extends fSSLContext
{
	@Override
	public Object getContext(fBaseSSLConfig aConfig) throws IOException
	{
		Provider provider = fCustomNSSSocketFactory.loadProvider(aConfig.getPKCS11NSSConfigFile(), aConfig.getPKCS11NSSName());
		// Providers are compared by identity, and position 1 is the most preferred.
		// insertProviderAt does nothing for a provider already installed, so it is removed first.
		if (Security.getProviders()[0] != provider)
		{
			Security.removeProvider(provider.getName());
			Security.insertProviderAt(provider, 1);
		}
		return super.getContext(aConfig);
	}
}
