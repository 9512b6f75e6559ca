/*
 * TLS socket driver, used both for accepted connections (the package constructor wraps a socket
 * from the server) and for outgoing ones. For outgoing connections, createSocket gets a factory
 * from getSSLFact, then either connects a new socket or layers TLS over an existing one. It forces
 * the handshake through getSession and checks the dates of the last certificate in the peer chain
 * before storing the socket. getSSLFact chooses between NSS FIPS, NSS crypto, a custom factory
 * from the login context's SSL attributes, the JVM default, or a keystore-backed context when a
 * certificate alias is configured. getSubject builds the subject lazily from the session. close
 * logs out and closes the socket under a watchdog task.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fSSLLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import java.security.cert.X509Certificate;

public class fSSLSocketDriver extends fSocketDriver implements fSSLDriver
{
	/**
	 * Tick count taken just before the socket close, so closes slower than 1000 ticks can be
	 * logged.
	 */
	private long myStartCloseTime = 0L;
	/**
	 * Defaults to true; the server driver overwrites it from its config. It is passed to subject
	 * extraction in getSubject.
	 */
	private boolean requireClientAuth = true;
	/**
	 * Built on the first use of the certificate-alias path and reused by later factory builds on
	 * this same instance.
	 */
	private KeyManager customKeyManager[]=null;
	
	fSSLSocketDriver(Socket socket,fLoginContext context) throws Exception
	{
		super(socket,context);
		myType = fConnectionDetails.getProtocolString(2);
	}
	public fSSLSocketDriver(String hostName,int port,fLoginContext handler) throws Exception
	{
		super(hostName,port,handler);
		myType = fConnectionDetails.getProtocolString(2);
	}
	
	/**
	 * Layers TLS over the already connected socket s rather than opening a new connection.
	 */
	public fSSLSocketDriver(String hostName,int port,fLoginContext handler,Socket s) throws Exception
	{
		super(handler);
		myType = fConnectionDetails.getProtocolString(2);
		createSocket(s,hostName, port);
		socketSetup();
	}
	
	protected void createSocket(Socket s,String aHost, int port) throws IOException
	{
		SSLSocketFactory aFactory = null;
		try
		{
			aFactory = getSSLFact();
		}
		catch (Exception e)
		{
			if (e instanceof IOException)
			{
				throw (IOException)e;
			}
			throw new IOException(e);
		}
		// With autoClose false, closing the TLS socket leaves the underlying socket s open.
		SSLSocket socket = (SSLSocket)aFactory.createSocket(s,aHost,port,false);
		// getSession runs the handshake if it has not happened yet. If the handshake fails, it
		// returns a session with no peer, whose getPeerCertificates throws
		// SSLPeerUnverifiedException, and that is rethrown as an IOException.
		SSLSession session = socket.getSession();
		try
		{
			X509Certificate certList[] = (X509Certificate[]) session.getPeerCertificates();
		    // Only the last entry of the chain is date-checked. The chain starts with the peer's
		    // own certificate, so this is the one furthest from the peer.
		    certList[certList.length-1].checkValidity();
		}
		catch (Exception e)
		{
			// A ClassNotFoundException is logged and the connection is kept; any other exception
			// ends it.
			if (e instanceof ClassNotFoundException)
			{
				fConstants.logger.info(e);
				fConstants.logger.info(e);
			}
			else
			{
				if (e instanceof IOException)
				{
					throw (IOException)e;
				}
				else
				{
					throw new IOException(e);
				}
			}
		}
		// mySocket is assigned only after the certificate check passes.
		mySocket = socket;
	}
	
	protected void createSocket(String aHost, int port) throws IOException
	{
		SSLSocketFactory aFactory = null;
		try
		{
			aFactory = getSSLFact();
		}
		catch (Exception e)
		{
			if (e instanceof IOException)
			{
				throw (IOException)e;
			}
			throw new IOException(e);
		}
		SSLSocket socket = (SSLSocket)aFactory.createSocket();
		try
		{
			// bind(null) takes an ephemeral local port; connect is bounded by the configured
			// timeout, and on failure the socket is closed before rethrowing.
			socket.bind(null);
			socket.connect(new InetSocketAddress(aHost, port), fConnectionSettings.getSocketConnectTimeout());
		}
		catch (IOException e)
		{
			try
			{
				socket.close();
			}
			catch (IOException ignore)
			{
			}
			throw e;
		}
		SSLSession session = socket.getSession();
		try
		{
			X509Certificate certList[] = (X509Certificate[]) session.getPeerCertificates();
		    certList[certList.length-1].checkValidity();
		}
		catch (Exception e)
		{
			if (e instanceof ClassNotFoundException)
			{
				fConstants.logger.info(e);
			}
			else
			{
				if (e instanceof IOException)
				{
					throw (IOException)e;
				}
				else
				{
					throw new IOException(e);
				}
			}
		}
		mySocket = socket;
	}
	
	/**
	 * Checks run in a fixed order: the FIPS flag, then the NSS crypto flag, then a custom factory
	 * if the login context supplied a key store, trust store or protocol. A handler without
	 * fLoginContextSSLAttributes leaves all of these null, so it reaches the last branch unless an
	 * NSS flag is set.
	 */
	private SSLSocketFactory getSSLFact() throws Exception
	{
		SSLSocketFactory aFactory = null;
		String keyStore = null;
		String keyStorePassword = null;
		String keyStoreCertPassword = null;
		String trustStore = null;
		String trustStorePassword = null;
		String protocol = null;
		String enabledCiphers[]=null;
		String pkcs11NSSConfigFile = null;
		String pkcs11NSSName = null;
		if (myAuthHandler instanceof fLoginContextSSLAttributes)
		{
			fLoginContextSSLAttributes sslHandler = (fLoginContextSSLAttributes)myAuthHandler;
			keyStore = sslHandler.getKeyStorePath();
			keyStorePassword = sslHandler.getKeyStorePass();
			keyStoreCertPassword = sslHandler.getKeyStoreCert();
			trustStore = sslHandler.getTrustStorePath();
			trustStorePassword = sslHandler.getTrustStorePass();
			protocol = sslHandler.getProtocol();
			enabledCiphers = sslHandler.getEnabledCiphers();
			pkcs11NSSConfigFile = sslHandler.getPKCS11NSSConfigFile();
			pkcs11NSSName = sslHandler.getPKCS11NSSName();
		}
		
		if (fDriverConstants.sUseNSSFIPS)
			aFactory = new fCustomNSSSocketFactory(keyStorePassword, pkcs11NSSConfigFile, pkcs11NSSName,protocol,enabledCiphers);
		else if (fDriverConstants.sUseNSSCrypto)
			aFactory = new fCustomNSSCryptoSocketFactory(keyStore,keyStorePassword,keyStoreCertPassword,trustStore,trustStorePassword,protocol,enabledCiphers,
					pkcs11NSSConfigFile,pkcs11NSSName);
		else if ( keyStore != null || trustStore != null ||protocol != null)
			aFactory = new fCustomSSLSocketFactory(keyStore,keyStorePassword,keyStoreCertPassword,trustStore,trustStorePassword,protocol,enabledCiphers);	
		else
		{
			// A null or empty certificate alias falls back to the JVM default factory.
			if (fConnectionSettings.sCertificateAlias == null
					|| fConnectionSettings.sCertificateAlias.length() == 0)
			{
				fConstants.logger.warn("Getting Default SSL SocketFactory");
				aFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
	    	}
			else
			{
				SSLContext ctx = null;
				// The protocol name is the first entry of the default context's default protocol
				// list.
				ctx = SSLContext.getInstance(SSLContext.getDefault().getDefaultSSLParameters().getProtocols()[0]);
			
	    		if (customKeyManager == null)
	    		{
	    			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    			
	    			KeyStore jksKeystore = KeyStore.getInstance(KeyStore.getDefaultType());

	    			// Key store path and password come from the javax.net.ssl.* system
	    			// configuration properties. The stream is closed in finally even when load
	    			// fails.
	    			FileInputStream input = fFile.openFileInputStream(fSystemConfiguration.getProperty("javax.net.ssl.keyStore"));
	    			try
	    			{
						jksKeystore.load(input,fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
	    			}
	    			finally
	    			{
	    				if (input!=null) input.close();
	    			}
	    			kmf.init(jksKeystore,fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
		            KeyManager originalKms[] = kmf.getKeyManagers();	
		            // Only the first key manager is kept, wrapped in fCustomKeyManager.
		            customKeyManager = new KeyManager[] { new fCustomKeyManager((X509KeyManager)originalKms[0]) };
	    		}
	    		
	    		// Null trust managers and null random make init use the platform defaults.
	    		ctx.init(customKeyManager,null,null);

	    		aFactory = (SSLSocketFactory)ctx.getSocketFactory();
			}
		}
		return aFactory;
	}
	
	void setRequireClientAuth(boolean aVal)
	{
		requireClientAuth = aVal;
	}
	
	public boolean isSecure()
	{
		return true;
	}
	
	public fSubject getSubject()
	{
		fSubject subject=super.getSubject();
		if (subject==null)
		{
			// Built only when the superclass has no subject, then cached in mySubject for later
			// calls.
			mySubject = fSubjectHelper.extractSubject("",mySocket,((SSLSocket)mySocket).getSession(),requireClientAuth,myAuthHandler);
			subject=mySubject;
		}
		return subject;
	}
	@Override
	public void updateResource(String resourceName, Object[] securityData)throws fException
	{
		// Handlers other than fSSLLoginContext leave the resource and subject unchanged.
		if (myAuthHandler instanceof fSSLLoginContext)
		{
			((fSSLLoginContext)myAuthHandler).setResource(resourceName,securityData);
			setSubject(((fSSLLoginContext)myAuthHandler).getSubject());
		}
	}
	
	public void close() throws IOException ,fException
	{
		isClosed=true;
		CloseWatcher watcher=new CloseWatcher();
		// The watchdog is scheduled with a 40000 delay and removed in finally, so it fires only if
		// logout, removal and socket close together take longer than that.
		fThreadScheduler.getInstance().addTask(watcher, 40000);
		try
		{
			myAuthHandler.logout(this);
			super.remove();
			myStartCloseTime = fTimer.getTicks();		
			try
			{
				// Linger is turned off, so the 10 is ignored. A failure here is swallowed so the
				// close still proceeds.
				mySocket.setSoLinger(false, 10);
			}
			catch (Exception e){}
			mySocket.close();
			if ((fTimer.getTicks() - myStartCloseTime) > 1000L)
			{
				fConstants.logger.info("Socket Close took "+ (fTimer.getTicks() - myStartCloseTime));
			}
			if (fConstants.logger.isDebugEnabled())
			{
				fConstants.logger.debug("Protocol: NSPS: " + getId() +" disconnected.");
			}
		}
		finally
		{
			fThreadScheduler.getInstance().delTask(watcher);
		}
	}
	
	public SSLSession getSSLSession()
	{
		SSLSession aSession = null;
		aSession = ((SSLSocket)mySocket).getSession();
		return aSession;
	}
	
	/**
	 * It only logs an error; it does nothing to the blocked socket or thread.
	 */
	public static class CloseWatcher extends fScheduledTask
	{

		@Override
		public void execute()
		{
			fConstants.logger.error("SSL-Socket> Close thread is blocked");
		}
		@Override
		public String getName()
		{
			return "I/O Close monitor";
		}

		@Override
		public long reSchedule()
		{
			return -1;
		}
		
	}

}
