/*
 * Accepts TCP connections over NIO and turns each into a channel driver bound to one of a pool of
 * selector threads and buffer managers. The constructor fixes the order: login context and buffer
 * sizes first, then setupSelectors, then the bound server socket, then the authentication timeout,
 * and finally start. performAccept takes one socket, applies buffer sizes and the timeout, and
 * calls createDriver; subclasses may override createDriver, setupSelectors and validate. close
 * stops the driver, signals each selector thread to shut down and closes the listening socket.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.security.fServerLoginContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * <p>Description</p>
 * This class is responsible for implementing the NIO server functionality.
 * 
 */
public class fServerChannelDriver extends fServerDriver
{
	protected ServerSocketChannel myServerSocket;
	/**
	 * Applied both as SO_TIMEOUT on each accepted socket, which Java reads in milliseconds, and as
	 * the driver timeout. setAuthenticationTimeout can change it after construction.
	 */
	protected int myTimeout;
	protected final fServerLoginContext myContext;
	protected final String myProtocolId;
	protected SelectorThread[] myMonitor;
	protected fBufferManagement[] myBufferManager;
	/**
	 * Next slots into myMonitor and myBufferManager. createDriver reads them and then advances
	 * them, with no locking.
	 */
	protected int mySelectorIdx=0, myBufferIdx=0;
	protected ChannelFactory myFactory;
	protected final int myRecvBufferSize, mySendBufferSize;
	
	public fServerChannelDriver(fBaseDriverConfig aConfig,
			fAcceptHandler anHandler, String aProtocolId) throws IOException
	{
		super(anHandler, aConfig);
		myContext = fServerLoginContext.getInstance(aProtocolId);
		myContext.setConfig(aConfig);
		myContext.setConnectionValidator(fSubjectHelper.loadValidator(aConfig));
		myProtocolId = aProtocolId;
		myRecvBufferSize = aConfig.getReadBufferSize();
		mySendBufferSize = aConfig.getWriteBufferSize();
		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initialisers.
		setupSelectors(aConfig);
		// The buffer sizes must already be assigned, because createServerSocket reads
		// myRecvBufferSize.
		createServerSocket(aConfig);
		// Set after binding but before start, so every accepted socket gets the configured
		// timeout.
		myTimeout = aConfig.getAuthTimeOut();
		start();
	}

	protected void createServerSocket(fBaseDriverConfig aConfig) throws IOException
	{
		try
		{
			myServerSocket = ServerSocketChannel.open();
			// Set before bind because, for the socket API, a receive buffer above 64 KB only
			// reaches accepted sockets if requested before the listening socket is bound.
			myServerSocket.socket().setReceiveBufferSize(myRecvBufferSize);
		}
		catch(IOException e)
		{
			fFile.checkException(e);
		}
		
		InetSocketAddress aLocal;
		// The wildcard adapter string binds all local interfaces through the port-only address;
		// any other value is resolved as a host name or literal.
		if(aConfig.getAdapter().equalsIgnoreCase("0.0.0.0"))
			aLocal = new InetSocketAddress(aConfig.getPort());
		else
			aLocal = new InetSocketAddress(aConfig.getAdapter(), aConfig.getPort());
		// The backlog from the config limits how many pending connections are queued.
		myServerSocket.socket().bind(aLocal, aConfig.getBacklog());
		
	}

	protected void setupSelectors(fBaseDriverConfig aConfig) throws IOException
	{
		myMonitor = new SelectorThread[aConfig.getSelectorPoolSize()];
		// Each SelectorThread starts itself in its constructor, so these threads are running
		// before the server socket exists.
		for(int i =0;i<myMonitor.length;i++)
			myMonitor[i] = new SelectorThread(aConfig.getName()+" NIO Selector thread:" + i);
		myFactory = new PlainChannelFactory();
		myBufferManager = fNIOManager.getBufferManager();
	}
	
	/**
	 * @see com.zalvavio.foundation.drivers.fServerDriver#validate(com.zalvavio.foundation.drivers.fDriver)
	 */
	public boolean validate(fDriver aChannel) throws IOException
	{
		// Plain connections need no handshake, so they are accepted as they are.
		return(true);
	}	

	/**
	 * @see com.zalvavio.foundation.drivers.fServerDriver#close()
	 */
	public void close() throws IOException
	{
		stop();
		super.close();
		// signalClose only sets a flag and wakes the selector. Each thread closes its registered
		// channels on its next loop pass, not before this method returns.
		for(int i=0;i<myMonitor.length;i++)
			myMonitor[i].signalClose();
		myServerSocket.close();
		super.close();
	}
	
	/**
	 * @see com.zalvavio.foundation.drivers.fServerDriver#setAuthenticationTimeout(long)
	 */
	public void setAuthenticationTimeout(long aTimeout)
	{
		// Narrowed to int for use as SO_TIMEOUT; a value beyond the int range wraps.
		myTimeout = (int) aTimeout;
	}
	
	/**
	 * @see com.zalvavio.foundation.drivers.fServerDriver#performAccept()
	 */
	public fDriver performAccept() throws IOException
	{
		SocketChannel aSocket = myServerSocket.accept();
		fJDKHelper.setupSocket(aSocket.socket(), myRecvBufferSize, mySendBufferSize);
		// Stays empty when the address cannot be read, so the error message below can still be
		// built.
		String aConnIP = "";
		try
		{
			// the channel may already have been closed, in which case the address lookup can fail
			if (aSocket.isOpen()) {
				aConnIP = aSocket.socket().getInetAddress().getHostAddress();
			}
		}
		catch(Throwable e)
		{
		}
		
		try
		{
			aSocket.socket().setSoTimeout(myTimeout);
			return(createDriver(aSocket));			
		}
		catch(Exception e)
		{
			// While isActive is true, a failure surfaces as an IOException whose message ends in
			// "< " plus the remote address plus " >" and which carries the original stack trace.
			// Otherwise null is returned without rethrowing.
			if(isActive)
			{
				try
				{
					aSocket.close();
				}
				catch(Throwable e1)
				{
				}
				IOException he = new IOException(e.toString()+"< "+aConnIP+" >");
				he.setStackTrace(e.getStackTrace());
				
				throw(he);
			}
			return(null);
		}
	}

	/**
	 * @see fDriver#getName()
	 */
	public String getName() throws IOException
	{
		// Reports the local host's address, not the configured adapter that the socket is bound
		// to.
		return(InetAddress.getLocalHost().getHostAddress());
	}

	protected fDriver createDriver(SocketChannel channel) throws Exception 
	{
		//pick the monitors
		fChannelDriver myDriver = new fChannelDriver(channel, myContext, myMonitor[mySelectorIdx], myBufferManager[myBufferIdx], myFactory);
		// Plain drivers get the authentication timeout when created; the SSL subclass sets it only
		// after its handshake.
		myDriver.setTimeout(myTimeout);

		// With two selectors and three buffer managers, the first four drivers get the pairs
		// (0,0), (1,1), (0,2), (1,0).
		mySelectorIdx++;
		if (mySelectorIdx == myMonitor.length)
			mySelectorIdx = 0;

		myBufferIdx++;
		if (myBufferIdx == myBufferManager.length)
			myBufferIdx = 0;
		myDriver.setProtocolId(myProtocolId);
		return (myDriver);
	}
}
