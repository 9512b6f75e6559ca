/*
 * Server-side TLS listener: createServerSocket builds an SSLServerSocket from the SSL context for
 * the config, applies the client-auth and cipher settings, and writes the enabled and supported
 * cipher lists back into the config. createDriver wraps each accepted socket in an
 * fSSLSocketDriver that carries the client-auth flag. validate runs the handshake for such a
 * driver through HandshakeComplete. HandshakeComplete starts the handshake on a daemon thread and
 * waits on its own monitor for the completion callback, up to myTimeout. It closes the socket and
 * throws IOException on timeout or failure, and, when client certificates are required, on a peer
 * certificate outside its validity period. myClientRequired is set only in createServerSocket and
 * is read by both createDriver and the handshake check.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import java.security.cert.X509Certificate;

public class fSSLServerSocketDriver extends fServerSocketDriver
{
	/**
	 * Copied from the config's certificate-required flag. It turns on the peer-certificate date
	 * check in validate and is handed to every driver built by createDriver.
	 */
	private boolean myClientRequired;
	/**
	 * Constructing one performs the whole handshake check synchronously: the constructor returns
	 * only after a completed, accepted handshake, and otherwise throws IOException with the socket
	 * closed.
	 */
	private class HandshakeComplete implements HandshakeCompletedListener
	{
		/**
		 * Written by handshakeCompleted under this object's monitor and read after the wait, to
		 * tell a completed handshake from a timeout or a failure wake-up.
		 */
		boolean handShakeEnded=false;
		SSLSocket aSocket=null;
		public HandshakeComplete(SSLSocket aSocket) throws IOException
		{
			this.aSocket = aSocket;
			validate();
		}
		
		private void validate() throws IOException
		{
			long l = 0L;
			if (fConstants.logger.isInfoEnabled())
			{
				l= System.currentTimeMillis();
			}
			
			if (fConstants.logger.isDebugEnabled())
			{
				fConstants.logger.debug("SSL handshake starting with remote host : "+ aSocket.getInetAddress().getHostAddress());
			}
			
			// The listener is registered, the thread started and the wait begun while this monitor
			// is held. handshakeCompleted needs the same monitor, so it cannot set the flag and
			// notify before the wait starts; wait releases the monitor.
			synchronized(this)
			{
				aSocket.addHandshakeCompletedListener(this);
				try
				{
					new fSSLHandShake(aSocket);
				}
				catch (Throwable t)
				{
					aSocket.close();
					throw new IOException("Unable to allocate a SSL Handshake completion thread");
				}
				if (!handShakeEnded)
				{
					try
					{
						// Waits at most myTimeout milliseconds, or until notified if myTimeout is
						// 0. The handshake thread's failure path also notifies, so a failed
						// handshake wakes this early with handShakeEnded still false and is
						// reported below as a timeout.
						wait(fSSLServerSocketDriver.this.myTimeout);
					}
					catch (Exception e)
					{
					}
				}
			}
			if (!handShakeEnded)
			{
				fConstants.logger.error("SSL handshake time out failure with remote host : "+ aSocket.getInetAddress().getHostAddress());	
				try
				{
					aSocket.close();
				}
				catch (Exception e)
				{
				}
				throw new IOException("Unable to complete SSL handshake within time frame");
			}
			
			if (fConstants.logger.isDebugEnabled())
			{
				fConstants.logger.debug("SSL Handshake took "+ (System.currentTimeMillis() - l));
			}

			// getPeerCertificates throws if the client sent no certificate, and checkValidity
			// throws for any certificate that is expired or not yet valid. Either case ends as
			// "SSL Peer unverified".
			if (myClientRequired)
			{
				X509Certificate peerCertificates[];
				try
				{
					peerCertificates = (X509Certificate[]) aSocket.getSession().getPeerCertificates();
					int i = 0;
					// Visits every entry of the chain in order; an empty array passes.
					do
					{
						if (i >= peerCertificates.length) break;
						peerCertificates[i].checkValidity();
						i++;
					} while (true);
				}
				catch (Exception exception)
				{
					fConstants.logger.log(
							(new StringBuilder()).append("SSL Peer unverified. Peer host = ").append(fServerSocketDriver.sMyHostName).append(" Reason: ").append(
									exception.getMessage()).toString());
					throw new IOException("SSL Peer unverified");
				}
			}
		}
		
		@Override
		public void handshakeCompleted(HandshakeCompletedEvent event)
		{
			// Flag and notify share the monitor that validate waits on; the listener is removed
			// afterwards, outside the lock.
			synchronized(this)
			{
				handShakeEnded=true;
				notify();
			}
			event.getSocket().removeHandshakeCompletedListener(this);
		}
		
		/**
		 * Runs startHandshake on its own thread so the caller can bound the wait; being a daemon,
		 * a stuck handshake does not keep the JVM alive.
		 */
		private class fSSLHandShake extends fThread
		{
			private SSLSocket mySSLSocket;
					
			public fSSLHandShake(SSLSocket aSocket)
			{
				mySSLSocket = aSocket;
				setName("SSL-HandshakeThread-" + aSocket.getInetAddress().getHostAddress());
				setDaemon(true);
				start();
			}
			
			public void run()
			{
				try
				{
					mySSLSocket.startHandshake();
				}
				catch (Exception e)
				{
					fConstants.logger.error("SSL handshake failure with remote host : "+ mySSLSocket.getInetAddress().getHostAddress());
					fConstants.logger.error(e.getMessage());
					try
					{
						mySSLSocket.close();
					}
					catch (Exception e2)
					{
					}
					// On failure the flag stays false; notifying only ends the caller's wait
					// early.
					synchronized(HandshakeComplete.this)
					{
						HandshakeComplete.this.notify();
					}
				}
			}
			
		}
	}
	
	public fSSLServerSocketDriver(fBaseDriverConfig config, fAcceptHandler handler, String id) throws IOException
	{
		super(config,handler,id);
	}

	@Override
	protected void createServerSocket(fBaseDriverConfig config) throws IOException
	{
		// The config must be an fBaseSSLConfig, or these casts throw ClassCastException.
		SSLServerSocketFactory sslServerSocketFact = (SSLServerSocketFactory) ((SSLContext) fJDKHelper.getSSLContextFactory().getContext((fBaseSSLConfig) config)).getServerSocketFactory();
		
		SSLServerSocket serverSocket = (SSLServerSocket)sslServerSocketFact.createServerSocket(config.getPort(), config.getBacklog(),InetAddress.getByName(config.getAdapter()));
		serverSocket.setReceiveBufferSize(config.getReadBufferSize());
		
		fBaseSSLConfig sslConfig = (fBaseSSLConfig)config;
		serverSocket.setNeedClientAuth(sslConfig.getCertRequired());
		// Configured ciphers are enforced. Otherwise the socket's defaults are stored back, so
		// after this call the config always holds an enabled list.
		if (sslConfig.getEnabledCiphers() != null) 
			serverSocket.setEnabledCipherSuites(sslConfig.getEnabledCiphers());
		else
			sslConfig.setEnabledCiphers(serverSocket.getEnabledCipherSuites());
		
		sslConfig.setConfigredCiphers(serverSocket.getSupportedCipherSuites());
		
		logCipherList(config, serverSocket.getEnabledCipherSuites());
		myContext.setConnectionValidator(fSubjectHelper.loadValidator(config));
		myClientRequired=sslConfig.getCertRequired();		
		myServerSocket=serverSocket;
	}
	
	private void logCipherList(fDriverConfig config, String[] enabledCiphers) {
		for (int c = 0; c<enabledCiphers.length;c++){
			fConstants.logger.log("SSL CipherList for "+config.getURL()+" "+enabledCiphers[c]);			
		}
	}
	
	/**
	 * Only fSSLSocketDriver instances get a handshake check; other drivers pass. It returns true
	 * or throws.
	 */
	public boolean validate(fDriver driver) throws IOException
	{		
		if (driver instanceof fSSLSocketDriver)
		{
		  new HandshakeComplete((SSLSocket)((fSSLSocketDriver)driver).mySocket);
		}
		return true;		
	}

	@Override
	protected fDriver createDriver(Socket socket) throws Exception
	{
		// The driver shares the server's login context; the client-auth flag tells the driver's
		// getSubject whether a client certificate is expected.
		fSSLSocketDriver driver = new fSSLSocketDriver(socket,myContext);
		driver.setProtocolId(myProtocolId);	
		driver.setRequireClientAuth(myClientRequired);
		return driver;
	}
}
