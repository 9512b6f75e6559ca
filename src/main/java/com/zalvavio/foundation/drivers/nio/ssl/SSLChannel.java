package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * SSL Channel wrapper implementation
 * This code is running in the context of the SelectorThread
 * if client code in a different thread calls into any method they must ensure they are synchronized
 * also if build into an Executing Selector thread you need to request your event processing 
 * to be delayed or you will cause deadlocks.
 */ 
public class SSLChannel extends Channel {
	// Actual Channel entry state
	private SSLEngine mySSlEngine;
	private SSLSelectorThread mySelector;
	
	private ByteBuffer decryptedData;
	private ByteBuffer receivedData;
	private ByteBuffer sendData;
	private byte[] myWorkingBuffer;
	private byte[] myZeroBuffer;
	
	private boolean hasReadInterest = false;
	private boolean hasWriteInterest = false; 	
	private boolean executingInitialHandshake = false;
	private HandshakeStatus currentHandshakeStatus; 
	private ByteBuffer unused;
	private boolean hasShutdown = false; 
	private boolean hasClosed = false;
	private Status myStatus = null; 
	private IOException hasGeneratedException = null;
	private HandshakeCompletedListener myHandshakeListener = null;
	  
	/**
	 * Returns a new instance of this object
	 * @param thread the Selector Thread this channel will be associated with
	 * @param channel the actual network socket channel
	 * @param listener the listener to raise events to when data is available
	 * @param engine the SSL engine to be used by the SSL channel
	 * @throws Exception if an error occurs creating the channel
	 */
	public SSLChannel(SelectorThread thread, SocketChannel channel,
			ChannelListener listener, SSLEngine engine) throws Exception {
		super(thread, channel, listener);
		
		mySSlEngine = engine;
		mySelector = (SSLSelectorThread)thread;

		receivedData = ByteBuffer.allocate(mySSlEngine.getSession().getPacketBufferSize());
		decryptedData = ByteBuffer.allocate(mySSlEngine.getSession().getApplicationBufferSize());
		sendData = ByteBuffer.allocate(mySSlEngine.getSession().getPacketBufferSize());
		
		myWorkingBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];
		myZeroBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];
		for(int i=0;i<myZeroBuffer.length;i++)
			myZeroBuffer[i]=0;
		
		// Both buffers start empty in read mode (position == limit), so hasRemaining() is false
		// until an unwrap or wrap fills them.
		decryptedData.position(decryptedData.limit());
		sendData.position(sendData.limit());
		// Zero-length source handed to wrap() when only handshake or close_notify records must be
		// produced and no application data exists.
		unused = ByteBuffer.allocate(0);

	}

	/**
	 * Initializes the SSL Engine and completes the initial handshake process.
	 * @throws IOException if an error occurs on initialization
	 */
	@Override
	public void complete() throws IOException
	{
		// Registers with no interest ops; handshake reads and writes request the ops they need as
		// they go.
		mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel, 0, this);

		long startTime = 0;
		if (fConnectionDetails.sEnableConnectionDebug) startTime = System.currentTimeMillis();
		mySSlEngine.beginHandshake();
		currentHandshakeStatus = mySSlEngine.getHandshakeStatus();
		// Set before any I/O so read(), write() and the interest calls hold back application
		// traffic until completeInitialHandshake clears it.
		executingInitialHandshake=true;
	
		registerForRead();
		executeHandshake();
		
		if (fConnectionDetails.sEnableConnectionDebug)
		{
			long time = System.currentTimeMillis();
			fConstants.logger.log("SSL : Handshake completed in "+(time-startTime)+"ms");
		}
	}
	
	/**
	 * Returns the SSL session used by this channel
	 * @return the SSL session used by this channel
	 */
	public SSLSession getSession()
	{
		return mySSlEngine.getSession();
	}

	/**
	 * Returns the SSL closed flag, having it not set does not imply there is an underlying open socket.
	 * @return true if the SSL channel is closed, false otherwise
	 */
	public boolean isClosed()
	{
		return hasClosed;
	}

	/**
	 * Registers a listener to be informed when the initial handshake is completed if it has not already 
	 * occurred
	 * @param listener the handshake listener to register 
	 */
	public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		myHandshakeListener=listener;
		// If the handshake is already over, the listener is called at once, since it would
		// otherwise never be told.
		if(!executingInitialHandshake)
			myHandshakeListener.handshakeCompleted(null);
		
	}

	/**
	 * Removes the specified handshake listener (by clearing the field)
	 * @param listener the listener to remove
	 */
	public synchronized void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		myHandshakeListener=null;
	}	
	
	
	/**
	 * Checks that the SSL channel is in a workable state
	 * @throws IOException if the channel is closed or has generated an exception
	 */
	private void checkSSLChannelIsOK() throws IOException
	{
		if(hasClosed)
			throw new ClosedChannelException();
		if(hasGeneratedException != null)
		{
			IOException e = new IOException("SSL Channel generated exception : "+hasGeneratedException.getMessage());
			e.initCause(hasGeneratedException);
			throw e;
		}
	}
	
	/**
	 * Read from the SSL channel if there is data available, only called from thread's listener
	 * @param bb the buffer to read into
	 * @return number of bytes read if any
	 * @throws IOException if the channel has closed
	 */
	@Override
	public int read(ByteBuffer bb) throws IOException
	{
		checkSSLChannelIsOK();
		if(executingInitialHandshake)
			 return 0;
		
		if(mySSlEngine.isInboundDone())
			return -1;

		int toRead,readable;
		synchronized(decryptedData)
		{
			// Check the unwrapped bytes we have available
			if(!decryptedData.hasRemaining())
			{
				// need to read and unwrap some
				readable = readAndDecrypt();
				// 0 or -1 means nothing was decrypted; if plaintext is still buffered the listener
				// is told again, otherwise the socket is watched for more input.
				if(readable == -1 || readable == 0)
				{
					// We have in input processed
					if(decryptedData.remaining() == 0)
						registerSelectorThreadRead();
					else
						fireReadEvent();
					return readable;
				}
			}
			// We have data available, so transfer to caller
			toRead = Math.min(decryptedData.remaining(),bb.remaining());
			// Bounded by the working array, which is packet-sized, so one call may hand over less
			// than is buffered.
			toRead = Math.min(toRead, myWorkingBuffer.length);
			decryptedData.get(myWorkingBuffer, 0, toRead);
			bb.put(myWorkingBuffer,0,toRead);
			// We have in input processed
			if(decryptedData.remaining() == 0)
				registerSelectorThreadRead();
			// Overwrites the copied plaintext in the shared working array so decrypted bytes do
			// not linger in it between reads.
			System.arraycopy(myZeroBuffer, 0, myWorkingBuffer, 0, toRead);
			return toRead;
		}
	}

	/**
	 * reads all the pending data from the socket and unwrap and place in decrypted data buffer
	 * @return number of bytes avaiable to be read, -1 if there is no more data available
	 * @throws IOException if the channel is closed
	 */
	private int readAndDecrypt() throws IOException
	{
		int read;
		SSLEngineResult  result;
		
		synchronized(decryptedData)
		{
			// If we have data available to read get it
			if(decryptedData.remaining() != 0)
				return decryptedData.remaining();
		}
		
		read = mySocketChannel.read(receivedData);
		if(read == -1)
		{
			// Peer has closed its write channel
			mySSlEngine.closeInbound();
			// If we hadn't any data previously, then exit now
			if(receivedData.position() == 0 || myStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW)
				return -1;
		}
		synchronized(decryptedData)
		{
			decryptedData.clear();
			receivedData.flip();
			result =  mySSlEngine.unwrap(receivedData, decryptedData);
			// During the handshake unwrap can consume a record and produce no plaintext while
			// still asking to unwrap; keep unwrapping until it yields data, changes status or
			// stops asking.
			while(result.getStatus() == SSLEngineResult.Status.OK && result.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP &&  result.bytesProduced() == 0 )
				result =  mySSlEngine.unwrap(receivedData, decryptedData);
			if(result.getHandshakeStatus() == HandshakeStatus.FINISHED)
				completeInitialHandshake();
			// A first OK result with no plaintext but leftover input gets one more unwrap so a
			// buffered application record is not left waiting for the next socket event.
			if(decryptedData.position() == 0  && result.getStatus() == SSLEngineResult.Status.OK && receivedData.hasRemaining())
				result =  mySSlEngine.unwrap(receivedData, decryptedData);		
			myStatus = result.getStatus();
			currentHandshakeStatus = result.getHandshakeStatus();
			// compact() keeps any partial record for the next socket read; flip() puts the
			// decrypted buffer in read mode for read().
			receivedData.compact();
			decryptedData.flip();
		}
		// Check for close state early in as we won't get extra hits after shutdown
		if(myStatus ==  SSLEngineResult.Status.CLOSED)
		{
			hasShutdown = true;
			executeShutdown();
			return -1;
		}
		if(currentHandshakeStatus == HandshakeStatus.NEED_TASK || currentHandshakeStatus == HandshakeStatus.NEED_WRAP || currentHandshakeStatus == HandshakeStatus.FINISHED)
			executeHandshake();
		return decryptedData.remaining();
	}
	/**
	 * Writes to the channel the buffer bb, requires all buffered data to be flushed first or no data
	 * is written to the channel
	 * @param bb data to be written
	 * @return number of bytes written
	 * @throws IOException if the channel has closed
	 */
	@Override
	public int write(ByteBuffer bb) throws IOException
	{
		checkSSLChannelIsOK();
		int ret = 0;
		if(executingInitialHandshake)
			return 0;
		// Only one wrapped record is held at a time; until the previous one has been flushed, 0 is
		// returned and no bytes of bb are consumed.
		if(sendData.hasRemaining())
			return 0;
	
		sendData.clear();
		SSLEngineResult result;
		synchronized(mySSlEngine)
		{
			result = mySSlEngine.wrap(bb, sendData);
		}
		// Counts plaintext consumed from bb, not the bytes written to the socket; encrypted output
		// that cannot be sent yet stays in sendData and is flushed later from handleWrite.
		ret = result.bytesConsumed();
		sendData.flip();
		flushOutgoingData();
		return ret;
	}
	
	/**
	 * Registers for read interest
	 * @throws IOException if the channel has closed
	 */
	@Override
	public void registerForRead() throws IOException
	{
		checkSSLChannelIsOK();
		if ( hasReadInterest ) return;
		hasReadInterest = true;
		if(executingInitialHandshake)
			return;
		if(decryptedData.hasRemaining())
			mySelector.registerForRead(this);
		else
			// listener asked for data, but we don't have any, so try get some again
		{
			// Plaintext exists only as undecrypted input; an empty input buffer or an incomplete
			// record needs more socket data, otherwise the listener is fired so its read()
			// decrypts what is already held.
			if( receivedData.position() == 0 || myStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW)
				registerSelectorThreadRead();
			else
				fireReadEvent();
		}
	}
	/**
	 * Removes read interest
	 * @throws IOException if the channel has closed
	 */
	@Override
	public void unregisterForRead() throws IOException
	{
		checkSSLChannelIsOK();
		hasReadInterest = false;
		mySelector.unregisterForRead(this);
	}
	/**
	 * Registers for write interest
	 * @throws IOException if the channel has closed
	 */
	@Override
	public void registerForWrite() throws IOException
	{
		checkSSLChannelIsOK();
		if ( hasWriteInterest ) return;
		hasWriteInterest = true;
		if(executingInitialHandshake)
			return;
		// While encrypted output is pending the event is held back; handleWrite registers it once
		// the flush finishes.
		if(!sendData.hasRemaining())
			mySelector.registerForWrite(this);
	}
	
	/**
	 * Removes write interest
	 * @throws IOException if the channel has closed
	 */
	@Override
	public void unregisterForWrite() throws IOException
	{
		checkSSLChannelIsOK();
		hasWriteInterest = false;
		mySelector.unregisterForWrite(this);
	}
	
	/**
	 * Fire a read event to the listener after clearing the interest flag
	 */
	void fireReadEvent()
	{
		hasReadInterest = false;
		try
		{
			if (mySocketChannel.isOpen()) myListener.handleRead();
			else myListener.handleClose();
		}
		catch (Throwable t)
		{
			fConstants.logger.debug(t);
		}
	}
	
	/**
	 * Fire a write event to the listener after clearing the interest flag
	 */
	void fireWriteEvent()
	{
		hasWriteInterest = false;
		try
		{
			myListener.handleWrite(false);
		}
		catch (Exception nioe)
		{
			fConstants.logger.debug(nioe);
		}
	}
	/**
	 * Removes read and write interest and wraps the SSL close notification, or closes the socket
	 * if the engine has already finished outbound or the channel has failed
	 * @throws IOException when the channel has closed
	 */
	private void executeShutdown() throws IOException
	{
		// After a failure or a finished outbound side there is nothing useful to wrap, so the
		// socket is simply closed.
		if(hasGeneratedException != null ||  mySSlEngine.isOutboundDone())
		{
			try
			{
				mySocketChannel.close();
			}
			catch (IOException ioe) {};
			return;
		}
		
		unregisterForWrite();
		unregisterForRead();
		// Shutdown SSLEngine
		try
		{
			synchronized(mySSlEngine)
			{
				// With outbound closed this produces the close_notify record into sendData; it is
				// written below, and handleWrite flushes what the socket does not take at once.
				sendData.compact();
				mySSlEngine.wrap(unused, sendData);
				sendData.flip();
			}
			flushOutgoingData();
		}
		catch(SSLException e)
		{
			try
			{
				mySocketChannel.close();
			}
			catch (IOException ioe) { };
		}
	}	
	
	/**
	 * Attempts to flush any pending data for up to about 30 seconds and then asks the SSL engine to close before 
	 * closing the underlying socket. This is our way to attempt to send the close notification to the other end before 
	 * severing the connection.
	 */
	@Override
	public void close()
	{
		if(hasShutdown)
			return;
		try
		{
			int tries = 0;
			boolean registered = false;
			// Attempt to send all remaining data before closing the socket channel.
			while(mySocketChannel.isOpen() && sendData.remaining() != 0 && tries < 3000 && Thread.currentThread() != mySelector.getNative())
			{
				if(!registered)
				{
					registerSelectorThreadWrite();
					registered=true;
				}
				tries++;
				fJDKHelper.park(10);
			}
		}
		catch (Throwable t)
		{
			fConstants.logger.info("An error occurred during SSL Channel close: "+ t.getMessage());
			fConstants.logger.info(t);
		}
		// Any earlier error is cleared so executeShutdown attempts the close_notify wrap instead
		// of just closing the socket.
		hasGeneratedException = null;
		mySSlEngine.closeOutbound();
		// Next send a close_notify
		try{executeShutdown();}catch(IOException e){};
		hasClosed=true;
		// finaly close the socket!
		try
		{
			mySocketChannel.close();
		}
		catch (IOException ioe) {};
	}
	
	/**
	 * Once the handshake is complete registers an interest on the send and receive interests if required
	 * and notifies any registered listener that the handshake has completed.
	 * @throws IOException if an exception occurs starting up the channel
	 */
	private void completeInitialHandshake() throws IOException
	{
		if (fConnectionDetails.sEnableConnectionDebug)
		{		
			fConstants.logger.log("Session Established using : Protocol:"+mySSlEngine.getSession().getProtocol()+" Cipher:"+mySSlEngine.getSession().getCipherSuite());
		}
		executingInitialHandshake=false;
		if(hasReadInterest)
			registerSelectorThreadRead();
		if(hasWriteInterest)
			mySelector.registerForWrite(this);
		synchronized(this)
		{
			if(myHandshakeListener != null)
				myHandshakeListener.handshakeCompleted(null);
		}
	}
	
	/**
	 * Initializes the SSL handshake between the peers
	 * @throws IOException if an error occurs
	 */
	private void executeHandshake() throws IOException
	{
		SSLEngineResult result;
		int readable=0;
		
		while(true)
		{
			if (currentHandshakeStatus == HandshakeStatus.FINISHED)
			{
				if(executingInitialHandshake)
					completeInitialHandshake();
				return;
			}
			else if(currentHandshakeStatus == HandshakeStatus.NEED_TASK)
			{
				executeTasks();
			}
			else if(currentHandshakeStatus == HandshakeStatus.NEED_UNWRAP)
			{
				synchronized(receivedData)
				{
					readable = readAndDecrypt();
				}
				// An incomplete record needs more bytes, so read interest is requested again
				// before returning.
				if(myStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW)
					registerSelectorThreadRead();
				if( readable != 0)
					 mySelector.registerForRead(this);
				return;
			}
			else if(currentHandshakeStatus == HandshakeStatus.NEED_WRAP)
			{
				// The previous handshake record must reach the socket before the next one is
				// wrapped into the same buffer; handleWrite resumes the handshake afterwards.
				if(sendData.hasRemaining())
					return; // need to flush remaining data first
				sendData.clear();
				synchronized(mySSlEngine)
				{
					result = mySSlEngine.wrap(unused, sendData);
				}
				currentHandshakeStatus = result.getHandshakeStatus();
				sendData.flip();
				if(!flushOutgoingData())
				{
					return; // If we couldn't flush it now we will flush it whenever the channel becomes write ready again
				}
			}
			else if (currentHandshakeStatus == HandshakeStatus.NOT_HANDSHAKING)
				return;
		}
	}
	
	/**
	 * 
	 * @see com.zalvavio.foundation.drivers.nio.handlers.Channel#handleRead()
	 */
	@Override
	public void handleRead()
	{
		try
		{
			if(executingInitialHandshake)
				executeHandshake();
			else if(hasShutdown)
				executeShutdown();
			else
				fireReadEvent();
		}
		catch(IOException e)
		{
			handleAsynchException(e);
		}
	}
	/**
	 * Attempts to force any remaining protocol data to the underlying socket
	 * @return true if data all data was flushed, false otherwise
	 * @throws IOException if an error occurs flushing the outgoing data.
	 */
	private boolean flushOutgoingData() throws IOException
	{
		try
		{
			mySocketChannel.write(sendData);
		}
		catch(IOException e)
		{
			// make sure we don't assume we have data
			sendData.position(sendData.limit());
			throw e;
		}
		if(sendData.hasRemaining())
		{
			registerSelectorThreadWrite();
			return false;
		}
		return true;
	}
	
	/**
	 * 
	 * @see com.zalvavio.foundation.drivers.nio.handlers.Channel#handleWrite()
	 */
	@Override
	public void handleWrite()
	{
		try
		{
			// make sure we flush all buffered protocal data first
			if(flushOutgoingData())
			{
				if(executingInitialHandshake)
					executeHandshake();
				else if(hasShutdown)
					executeShutdown();
				else if(hasWriteInterest)
				{
					// Add write interest to the selectors
					mySelector.registerForWrite(this);
				}
			}
		}
		catch(IOException e)
		{
			handleAsynchException(e);
		}
	}
	/**
	 * If our channel experience an I/O error on the underlying socket we must handle that here,
	 * record the error, raise any/both pending events on the channel and close the outbound side
	 * of the engine.
	 * @param e the Exception that was generated while writing/reading from the channel
	 */
	private void handleAsynchException(IOException e)
	{
		// log error states
		{
			if(!(e instanceof ClosedChannelException) )
			{
				String rip = null;
				try
				{
					rip = mySocketChannel.socket().getRemoteSocketAddress().toString();
				}
				catch (Throwable ignored) {};
				
				if (rip != null) fConstants.logger.info("nio.SSLChannel raised an exception : "+e.getMessage()+" Remote IP:"+rip);
				else fConstants.logger.info("nio.SSLChannel raised an exception : "+e.getMessage());
				fConstants.logger.info(e);
			}

		}
		// Recorded so the next channel call throws; re-registering the interests lets the
		// listener's callbacks reach that call and see the error.
		hasGeneratedException = e;
		// Make sure we are only fire events back to the correct selector thread
		if(hasWriteInterest)
			mySelector.registerForWrite(this);
		if(hasReadInterest)
			mySelector.registerForRead(this);
		
		// Close the outbound side of the engine to unwind as much state as possible
		mySSlEngine.closeOutbound();
	}
	
	/**
	 * Registers a read interest on this connection with the selector thread, immediately if called
	 * from within the selector thread, delayed otherwise
	 * @throws IOException
	 */
	private void registerSelectorThreadRead() throws IOException
	{
		// The selector can be changed directly only from its own thread; other threads queue the
		// request.
		if (mySelectorThread.isThread(Thread.currentThread())) mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_READ);
		else mySelectorThread.RegisterDelayedChannelInterest(myReadMod);
	}

	/**
	 * Registers a write interest on this connection with the selector thread, immediately if called
	 * from within the selector thread, delayed otherwise
	 * @throws IOException
	 */
	private void registerSelectorThreadWrite() throws IOException
	{
		if (mySelectorThread.isThread(Thread.currentThread())) mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_WRITE);
		else mySelectorThread.RegisterDelayedChannelInterest(myWriteMod);
	}
	
	private void executeTasks()
	{
		Runnable r;
		// Delegated tasks run inline on the calling thread, normally the selector thread, which
		// blocks other channels while they run.
		while((r = mySSlEngine.getDelegatedTask()) != null)
		{
			r.run();
		}
		currentHandshakeStatus = mySSlEngine.getHandshakeStatus();
	}
}
