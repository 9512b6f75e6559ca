/*
 * Builds a server SSLContext whose key managers and trust managers both come from one PKCS#11 key
 * store, the NSS database of the interface's provider. Any failure other than an IOException is
 * wrapped in an IOException.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.fCustomNSSSocketFactory;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL context factory in FIPS mode: the server key and the trusted certificates live in the NSS
 * database of the interface's PKCS#11 provider, opened with the key store password.
 */
public class fNSSContext extends fSSLContext
{
	@Override
	public Object getContext(fBaseSSLConfig aConfig) throws IOException
	{
		try
		{
			KeyStore store = KeyStore.getInstance("PKCS11", fCustomNSSSocketFactory.loadProvider(aConfig.getPKCS11NSSConfigFile(), aConfig.getPKCS11NSSName()));
			char[] password = aConfig.getKeyStorePassword() == null ? null : aConfig.getKeyStorePassword().toCharArray();
			// PKCS#11 stores are loaded from no stream, and the password logs into the token; it
			// stays null when no key store password is set.
			store.load(null, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The same store feeds the trust managers, so trusted certificates must sit in the NSS
			// database beside the key.
			tmf.init(store);
			SSLContext context = instantiateSSLContext(aConfig);
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), loadSecureRandom(aConfig.getRandomAlgorithm(), aConfig.getRandomProvider()));
			return context;
		}
		catch (IOException e)
		{
			// Rethrown as it is, so that it is not wrapped a second time below.
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Unable to load the NSS key store: " + getMessage(e), e);
		}
	}
}
