/*
 * Runs the NIO server with SSL. The inherited constructor calls the overridden setupSelectors,
 * which builds SSL selector threads and an SSL channel factory. Each accepted socket becomes an
 * fSSLChannelDriver, handed out round robin over selectors and buffer managers. validate does not
 * finish the connection; it attaches a HandshakeComplete listener, which stays in the connection
 * monitor until the handshake callback fires. When client certificates are required, the callback
 * checks the peer chain, then queues the entry on the common thread pool, whose execute completes
 * the driver connection under the authentication timeout and closes the channel if that fails.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannelFactory;
import com.zalvavio.foundation.drivers.nio.ssl.SSLSelectorThread;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import java.security.cert.X509Certificate;

/**
 * <p>Description</p>
 * This class is responsible for implementing the SSL server functionality.
 * 
 */
public class fSSLServerChannelDriver extends fServerChannelDriver
{
	/**
	 * Set from the SSL config once the superclass constructor has returned. Each new driver
	 * receives it through setRequireClientAuth, and handshakeCompleted uses it to decide whether
	 * to check peer certificates.
	 */
	boolean clientRequired = false;

	public fSSLServerChannelDriver(fBaseDriverConfig aConfig,
			fAcceptHandler anHandler, String aProtocolId) throws IOException
	{
		super(aConfig, anHandler, aProtocolId);
		// A config that is not an fBaseSSLConfig already fails at the cast in setupSelectors
		// during super(), so this cast cannot fail for a config that reaches this line.
		clientRequired = ((fBaseSSLConfig)aConfig).getCertRequired();
	}

	/**
	 * @see com.zalvavio.foundation.drivers.fServerDriver#close()
	 */
	public void close() throws IOException
	{
		super.close();
	}


	/**
	 * @see com.zalvavio.foundation.drivers.nio.fServerChannelDriver#setupSelectors(fBaseDriverConfig)
	 */
	protected void setupSelectors(fBaseDriverConfig aConfig) throws IOException
	{
		// This runs inside the superclass constructor, before this class's own field initialisers,
		// so it may only use its argument and inherited fields.
		myMonitor = new SelectorThread[aConfig.getSelectorPoolSize()];
		for(int i =0;i<myMonitor.length;i++)
			myMonitor[i] = new SSLSelectorThread(aConfig.getName()+" NIO Selector thread:" + i);
		myFactory = new SSLChannelFactory((fBaseSSLConfig)aConfig);
		myBufferManager = fNIOManager.getBufferManager();
	}
	
	/**
	 * @see com.zalvavio.foundation.drivers.nio.fServerChannelDriver#createDriver(java.nio.channels.SocketChannel)
	 */
	protected fDriver createDriver(SocketChannel aChannel) throws Exception {
		// Unlike the plain driver, no timeout is set here; the authentication timeout is applied
		// later, in HandshakeComplete.execute, around completeDriverConnection.
		fSSLChannelDriver myDriver = new fSSLChannelDriver(aChannel, myContext, myMonitor[mySelectorIdx], myBufferManager[myBufferIdx], myFactory);
		myDriver.setRequireClientAuth(clientRequired);
		
		// Indices advance after use and wrap to zero. With three selectors, successive drivers use
		// 0, 1, 2, 0. The buffer index cycles independently over its own length.
		mySelectorIdx++;
		if(mySelectorIdx == myMonitor.length)
			mySelectorIdx = 0;
		

		myBufferIdx++;
		if(myBufferIdx == myBufferManager.length)
			myBufferIdx = 0;
		myDriver.setProtocolId(myProtocolId);
		return myDriver;		
	}
	
	/**
	 * @see com.zalvavio.foundation.drivers.fServerDriver#validate(com.zalvavio.foundation.drivers.fDriver)
	 */
	public boolean validate(fDriver aChannel) throws IOException
	{
		// The constructor registers the listener itself, so no reference is kept here. Returning
		// false leaves completion to execute, which runs after the handshake.
		new HandshakeComplete((fSSLChannelDriver) aChannel);
		return false;
	}	

	private class HandshakeComplete extends fDriverMonitorEntry implements HandshakeCompletedListener,fTask
	{
		fSSLChannelDriver myChannel;
		boolean handShakeEnded = false;
		public HandshakeComplete(fSSLChannelDriver aChannel) throws IOException
		{
			super(aChannel);
			myChannel = aChannel;
			// Enters the connection monitor before the handshake listener is attached;
			// handshakeCompleted removes it again.
			myConnectionMonitor.add(this);
			validate();
		}

		private void validate() throws IOException {
			if (fConstants.logger.isDebugEnabled())
			{
				fConstants.logger.debug("SSL handshake starting with remote host : "+myChannel.myChannel.socket().getInetAddress().getHostAddress());
			}
			myChannel.addHandshakeCompletedListener(this);			
		}

		public void handshakeCompleted(HandshakeCompletedEvent anEvent)
		{
			synchronized (this)
			{
				handShakeEnded = true;
			}
			myConnectionMonitor.remove(this);
			myChannel.removeHandshakeCompletedListener(this);
			try
			{
				if (!handShakeEnded)
				{
					fConstants.logger.error("SSL handshake time out failure with remote host : "+myChannel.myChannel.socket().getInetAddress().getHostAddress());
					try
					{
						myChannel.close();
					} catch (Exception e)
					{
					}
					throw new IOException("Unable to complete SSL handshake within time frame");
				}

				// checkValidity only compares each certificate's validity dates with the current
				// time. A missing, expired or not-yet-valid peer certificate throws, is logged,
				// and reaches the outer catch, so the task is never queued and
				// completeDriverConnection is not called.
				if (clientRequired)
				{
					try
					{
						X509Certificate[] certs = (X509Certificate[]) myChannel.getSSLSession().getPeerCertificates();
						for (int i = 0; i < certs.length; i++)
							certs[i].checkValidity();
					} catch (Exception e)
					{
						fConstants.logger.log("SSL Peer unverified. Reason: " + e.getMessage());
						throw new IOException("SSL Peer unverified", e);
					}
				}
				// Reached only when the certificate check passed or was not required; the rest of
				// the setup runs in execute on a pool thread.
				fThreadPool.getCommonThreadPool().addTask(this);
			} catch (Exception e)
			{
				fConstants.logger.fatal(e);
			}

		}

		public void execute()
		{
			try
			{
				// The outer driver's authentication timeout bounds completeDriverConnection and is
				// reset to 0 once it succeeds. If setup throws, the reset is skipped and the
				// channel is closed instead.
				myChannel.setTimeout(myTimeout);
				completeDriverConnection(myChannel);
				myChannel.setTimeout(0);
			} catch (Exception e1)
			{
				fConstants.logger.fatal("SSL Unable to complete client driver setup for connection from "+myChannel.getId()+" with subject="+myChannel.getSubject()+" - "+e1,e1);
				if ( e1 instanceof RuntimeException)
					fConstants.logger.fatal(e1);
				try
				{
					myChannel.close();
				}
				catch(Throwable t)
				{
				}
			}
		}

		public boolean reQueue()
		{
			return false;
		}
		
	}
}
