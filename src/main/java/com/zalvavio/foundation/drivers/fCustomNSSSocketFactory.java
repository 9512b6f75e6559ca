package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket factory whose keys and trusted certificates live in an NSS database (FIPS mode),
 * reached through the JDK's SunPKCS11 provider.
 */
public class fCustomNSSSocketFactory extends SSLSocketFactory
{
	private final SSLSocketFactory myFactory;
	private final String[] myCiphers;

	/**
	 * @param aPassword the NSS database password
	 * @param aConfigFile the SunPKCS11 configuration file
	 * @param aName the provider name, used if that provider is already installed
	 * @param aProtocol the SSL protocol, null for TLS
	 * @param aCiphers the cipher suites to enable, null for the defaults
	 * @throws Exception if the provider or the stores cannot be loaded
	 */
	public fCustomNSSSocketFactory(String aPassword, String aConfigFile, String aName, String aProtocol, String[] aCiphers) throws Exception
	{
		Provider provider = loadProvider(aConfigFile, aName);
		KeyStore store = KeyStore.getInstance("PKCS11", provider);
		char[] password = aPassword == null ? null : aPassword.toCharArray();
		// A PKCS#11 store is loaded with no stream, and the password unlocks the NSS database. A
		// null password is passed through as null.
		store.load(null, password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store supplies both the keys and the trusted certificates.
		tmf.init(store);
		myFactory = createFactory(aProtocol, kmf, tmf);
		myCiphers = aCiphers;
	}

	/**
	 * Returns the installed provider of that name, or configures and installs the SunPKCS11
	 * provider from the file.
	 */
	public static Provider loadProvider(String aConfigFile, String aName) throws IOException
	{
		// Reusing an installed provider of that name avoids configuring a second instance on each
		// call.
		if (aName != null && aName.length() > 0 && Security.getProvider(aName) != null)
		{
			return Security.getProvider(aName);
		}
		Provider base = Security.getProvider("SunPKCS11");
		if (base == null || aConfigFile == null || aConfigFile.length() == 0)
		{
			// The message shows "null" when no name was given.
			throw new IOException("No PKCS#11 provider " + aName + " and no SunPKCS11 configuration to load one");
		}
		// configure returns a new configured provider; addProvider appends it at the lowest
		// preference.
		Provider provider = base.configure(aConfigFile);
		Security.addProvider(provider);
		fConstants.logger.info("Loaded PKCS#11 provider " + provider.getName());
		return provider;
	}

	static SSLSocketFactory createFactory(String aProtocol, KeyManagerFactory aKmf, TrustManagerFactory aTmf) throws Exception
	{
		// A null protocol means TLS. Null managers mean the JDK defaults, and the null
		// SecureRandom means the default source.
		SSLContext ctx = SSLContext.getInstance(aProtocol == null ? "TLS" : aProtocol);
		ctx.init(aKmf == null ? null : aKmf.getKeyManagers(), aTmf == null ? null : aTmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}

	private Socket setup(Socket aSocket)
	{
		// Ciphers are applied to every socket, unconnected ones included; non-SSL sockets are left
		// untouched.
		if (myCiphers != null && aSocket instanceof SSLSocket)
		{
			((SSLSocket) aSocket).setEnabledCipherSuites(myCiphers);
		}
		return aSocket;
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		// Reports the configured ciphers when given, so callers see what the sockets will use.
		return myCiphers != null ? myCiphers : myFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return myFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return setup(myFactory.createSocket());
	}

	@Override
	public Socket createSocket(Socket aSocket, String aHost, int aPort, boolean autoClose) throws IOException
	{
		return setup(myFactory.createSocket(aSocket, aHost, aPort, autoClose));
	}

	@Override
	public Socket createSocket(String aHost, int aPort) throws IOException
	{
		return setup(myFactory.createSocket(aHost, aPort));
	}

	@Override
	public Socket createSocket(String aHost, int aPort, InetAddress aLocalHost, int aLocalPort) throws IOException
	{
		return setup(myFactory.createSocket(aHost, aPort, aLocalHost, aLocalPort));
	}

	@Override
	public Socket createSocket(InetAddress anAddress, int aPort) throws IOException
	{
		return setup(myFactory.createSocket(anAddress, aPort));
	}

	@Override
	public Socket createSocket(InetAddress anAddress, int aPort, InetAddress aLocalAddress, int aLocalPort) throws IOException
	{
		return setup(myFactory.createSocket(anAddress, aPort, aLocalAddress, aLocalPort));
	}
}
