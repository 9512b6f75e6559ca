/*
 * SSLSocketFactory that forwards each createSocket overload to an inner factory, built on first
 * use from a TLS context. That context uses the key store named by the javax.net.ssl.keyStore
 * system configuration properties, with the first key manager wrapped in fCustomKeyManager and
 * default trust managers. Cipher-suite queries are answered by the JVM default factory instead. If
 * the build fails, sslFact stays null, so every later createSocket retries it and throws
 * IOException again.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

public class fSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Null until the first successful build; after that it is reused for every socket.
	 */
	private SSLSocketFactory sslFact;

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return getSSLSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket( InetAddress address, int port, InetAddress myAddress, int myPort)throws IOException
	{
		return getSSLSocketFactory().createSocket(address, port, myAddress, myPort);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return getSSLSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return getSSLSocketFactory().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket( Socket s,String host,int port, boolean autoClose) throws IOException
	{
		return getSSLSocketFactory().createSocket(s, host, port, autoClose);
	}


	/**
	 * Builds once. A failure is printed and wrapped in IOException, and nothing is cached.
	 */
	private SSLSocketFactory getSSLSocketFactory() throws IOException
	{
		if (sslFact == null)
		{
			try
			{
	    		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    		KeyStore jksKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
	
	    		FileInputStream input = fFile.openFileInputStream(fSystemConfiguration.getProperty("javax.net.ssl.keyStore"));
	    		jksKeystore.load(input,fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
	    		input.close();
	    		
	    		kmf.init(jksKeystore,fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
	            KeyManager originalKms[] = kmf.getKeyManagers();	
	            KeyManager kms[] = new KeyManager[] { new fCustomKeyManager((X509KeyManager)originalKms[0]) };
	    		// The protocol is fixed to "TLS" here, whereas fSSLSocketDriver's alias path takes
	    		// the first default protocol.
	    		SSLContext ctx = SSLContext.getInstance("TLS");
	    		ctx.init(kms,null,null);
	    		sslFact = (SSLSocketFactory)ctx.getSocketFactory();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new IOException("Unable to initialise SSL socket factory", e);
			}
		}
		return sslFact;
	}

	/**
	 * Both cipher queries read the JVM default factory, not the inner context, so they do not
	 * trigger its creation.
	 */
	@Override
	public String[] getDefaultCipherSuites()
	{
		return ((SSLSocketFactory)SSLSocketFactory.getDefault()).getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return ((SSLSocketFactory)SSLSocketFactory.getDefault()).getSupportedCipherSuites();
	}

}
