/*
 * Drives one TCP connection over a non-blocking NIO SocketChannel and acts as the fBufferDriver
 * behind its own fBufferInputStream and fPipedOutputStream. A PacketChannel running on a
 * SelectorThread does the socket work and calls back into this driver. packetArrived wakes the
 * registered async listener, packetSent returns sent buffers to the output stream, and
 * socketException and channelClosed tear the driver down. Closing runs through actualClose, which
 * inClose and isClosed guard against re-entry. It flushes pending output unless the close is
 * forced or aborted, then closes the streams, the packet channel and the socket in that order.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannel;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This class uses an NIO socket channel to perform driver operations. Reads and writes are
 * handled through a PacketChannel driven by a selector thread.
 */
public class fChannelDriver extends fDriver implements PacketChannelListener, fBufferDriver
{
    private final fBufferInputStream myInputProcessor;
    private final fPipedOutputStream myOutputProcessor;
    protected final SelectorThread myMonitor;
    protected final SocketChannel myChannel;
    final PacketChannel myPacketChannel;
    
    private final fBufferManagement myBufferManager;
    /**
     * The first driver created by address starts this selector thread, and later ones reuse it.
     * The static field is checked without locking.
     */
    private static SelectorThread sClientMonitor;
    private boolean isAborted=false;
    /**
     * Volatile so that PacketChannel callback threads see the close start, which stops listener
     * notification and a second close.
     */
    private volatile boolean inClose=false;
    
    /**
     * Constructor
     * 
     * @param aAddress the address we should connect to
     * @param aPort the port we should open the connection on
     * @param aContext client context to use 
     * @throws Exception
     */
    fChannelDriver(String aAddress, int aPort, fLoginContext aContext, ChannelFactory aFact)throws Exception
    {
        super(aContext);
        
        // This open call connects before returning, so socketSetup works on a socket that is
        // already connected.
        myChannel = SocketChannel.open(new InetSocketAddress(aAddress,aPort));
        if(sClientMonitor==null) sClientMonitor = new SelectorThread("Client NIO Selector thread");        
        myMonitor = sClientMonitor;        
        // Drivers opened by address always use the first buffer manager that fNIOManager offers.
        myBufferManager=fNIOManager.getBufferManager()[0];
        
        myType=fConnectionDetails.getProtocolString(0);        
        // Socket options are applied while the channel is still blocking. socketSetup then
        // switches it to non-blocking.
        fJDKHelper.setupSocket(myChannel.socket());            
        socketSetup();
        
        // Both streams exist before the PacketChannel is built, and the PacketChannel receives
        // this driver as its listener.
        myInputProcessor=new fBufferInputStream(myBufferManager, this);
        myOutputProcessor=new fPipedOutputStream(this, myBufferManager);
        myPacketChannel = new PacketChannel(myChannel,myMonitor,myBufferManager,this, aFact);
        
        // Both timestamps start at construction, so close detection measures idleness from
        // creation.
        setLastRead();
        setLastWrite();
    }
    
    /**
     * Construct a driver on an already connected socket channel.
     * 
     * @param aChannel SocketChannel to use
     * @param aContext client context to use 
     * @param aMonitor Thread that can do work for us
     * @param aBufferManager Buffer manager to use
     * @throws Exception
     */
    fChannelDriver(SocketChannel aChannel, fLoginContext aContext, SelectorThread aMonitor, fBufferManagement aBufferManager,  ChannelFactory aFact)throws Exception
    {
        super(aContext);
        
        myChannel=aChannel;
        myMonitor=aMonitor;
        myBufferManager=aBufferManager;
        
        myType=fConnectionDetails.getProtocolString(0);        
        socketSetup();        

        
        myInputProcessor=new fBufferInputStream(myBufferManager, this);
        myOutputProcessor=new fPipedOutputStream(this, myBufferManager);
        myPacketChannel = new PacketChannel(myChannel, myMonitor,myBufferManager,this, aFact);

        setLastRead();
        setLastWrite();
    }

	public Channel getChannel() 
	{
		return myPacketChannel.getChannel();
	}

	/**
     * Perform setup on a socket channel that is already connected.
     * 
     * @throws Exception
     */
    private void socketSetup() throws Exception
    {
        // finishConnect completes any pending connect. Non-blocking mode is what lets a selector
        // manage the channel.
        myChannel.finishConnect();
        myChannel.configureBlocking(false);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#open()
     */
    public void open() throws IOException, fException
    {
        super.open();
        if(fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: NSP (NIO) : "+getId()+" connected.");
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        return myInputProcessor;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException
    {
        return myOutputProcessor;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.nio.fBufferDriver#write(com.zalvavio.foundation.collections.fCircularQueue, boolean)
     */
    public synchronized void write(fCircularQueue aBuffs, boolean aWriteOnCallersThread) throws IOException
    {
        // Synchronized so that batches from the output stream reach the PacketChannel one at a
        // time. The write is stamped only after the hand-off succeeds.
        myPacketChannel.sendVector(aBuffs,aWriteOnCallersThread);
        setLastWrite();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.nio.fBufferDriver#write(java.nio.ByteBuffer, boolean)
     */
    public synchronized void write(ByteBuffer aBuffer, boolean aWriteOnCallersThread) throws IOException
    {
        myPacketChannel.sendBuffer(aBuffer,aWriteOnCallersThread);
        setLastWrite();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.nio.fBufferDriver#read(java.nio.ByteBuffer)
     */
    public int read(ByteBuffer aBuffer) throws IOException
    {
        // The result passes straight back to fBufferInputStream, which treats 0 as no data yet and
        // -1 as end of stream.
        return myPacketChannel.getChannel().read(aBuffer);
    }

	/*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#setTimeout(int)
     */
    public void setTimeout(int aoTimeout)
    {
        // One value sets both the socket SO_TIMEOUT and the input stream's polling deadline. Any
        // failure is ignored and leaves the timeout unchanged.
        try 
        {
            if(myChannel.socket()!=null)
            {
                myChannel.socket().setSoTimeout(aoTimeout);                
            }
            
            myInputProcessor.setTimeOut(aoTimeout);
        }
        catch (Exception e) { }
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#getTimeout()
     */
    public int getTimeout()
    {
        // Returns -1 when the socket's timeout can't be read.
        try { return myChannel.socket().getSoTimeout(); } catch (Exception e) {}
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#getId()
     */
    public String getId()
    {
        // The id is built once and cached. It stays "NIO:Socket closed" when the socket has no
        // remote address.
        if(myID==null)
        {
            myID = "NIO:Socket closed";
            
            if(myChannel!=null)
            {
                if(myChannel.socket()!=null)
                {
                     if(myChannel.socket().getInetAddress()!=null)
                     {
                        myID=myChannel.socket().getInetAddress().getHostAddress()+":"+myChannel.socket().getPort();
                     }
                }
            }
            else
            {
               myID = "NIO:Channel Closed"; 
            }
        }
        
        return myID;
    }
    
	private boolean notifyListener() throws IOException
	{
	    // No notice is given once close has begun. The result tells packetArrived whether a
	    // listener was told.
	    if(myListener!=null&&inClose==false)
        {
	        myListener.dataReady();
            return true;            
        }
        
        return false;
	}
	
	/*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#registerListener(com.zalvavio.foundation.drivers.fAsyncReadListener)
     */
    public void registerListener(fAsyncReadListener aListener) throws Exception
    {
        registerListener(aListener,true);
    }
    
    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#registerListener(com.zalvavio.foundation.drivers.fAsyncReadListener, boolean)
     */
    public void registerListener(fAsyncReadListener aListener,boolean checkAvailable) throws Exception
    {
        // A closed driver accepts no listener.
        if(isClosed) return;
        super.registerListener(aListener);
        if(aListener!=null)
        {
            if(checkAvailable)
            {
                // Data that is already buffered wakes the listener at once. A closed stream's -1
                // also counts as non-zero here. Reading is then reactivated on the PacketChannel.
                if(myInputProcessor.available()!=0) notifyListener();
            }
            myPacketChannel.reactivateReading();
        }
    }
    
    public String getLocalId()
    {
        if(myLocalID==null)
        {
            // The local address and port are read once and cached as "host:port".
            myLocalID = myChannel.socket().getLocalAddress().getHostAddress();
		    myLocalID+=":"+myChannel.socket().getLocalPort();
        }
        
        return myLocalID;
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#getLocalPort()
     */
    public int getLocalPort()
    {
        return myChannel.socket().getPort();
    }
    
    public boolean supportAsyncReading()
    {
        return true;
    }
    
    public boolean supportAsyncWriting()
    {
        return true;
    }
    
    public fConnectionDetails getConnectionDetails()
    {
        String myAddress;
        // With reverse lookups on, a failed host-name lookup falls back to the numeric address.
        if(fConnectionDetails.sEnableReverseDNSLookups)
        {
            try
            {
                myAddress = myChannel.socket().getInetAddress().getHostName();
            }
            catch(Exception e)
            {
                myAddress = myChannel.socket().getInetAddress().getHostAddress();
            }
        }
        else
        {
            myAddress = myChannel.socket().getInetAddress().getHostAddress();
        }      

        int myPort = 0;
        // This local variable hides the myType field. Port and type stay 0 if either lookup
        // throws.
        int myType = 0;
        try
        {
            myPort = myChannel.socket().getPort();
            myType = fConnectionDetails.getProtocolType(myProtocolId);
        }
        catch (Exception ignore){}
        return new fConnectionDetails(myType, myAddress,myPort, "");            
    }

    public boolean isSecure()
    {
        return false;
    }

    /**
     * Returns whether the listener was told. If the listener throws, the driver is closed and
     * false is returned.
     */
    public boolean packetArrived(PacketChannel aSender, ByteBuffer aBuffer)
    {
         try
         {
             return notifyListener(); 
         }
         catch(Exception e)
         {
             try
             {
                 close();
             }
             catch(Exception ig) {}
         }
         
         return false;
    }

    public void resumeReading()
    {
        if(isClosed) return;
        try
        {
            // Reading restarts only while the driver is open. Failures are logged and not thrown.
            if(myPacketChannel!=null) myPacketChannel.reactivateReading();
        }
        catch(IOException e)
        {
            fConstants.logger.warn(e);
        }
    }

    public void packetSent(PacketChannel aSender,ByteBuffer aBuffer)
    {
       // Sent buffers go back to the output stream, whose sendComplete may start the next flush or
       // call writeReady.
       myOutputProcessor.sendComplete(aBuffer);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#isClosed()
     */
    public boolean isClosed()
    {
        // The driver counts as closed if its own flag is set or the socket is closed or no longer
        // connected.
        return (myChannel!=null&&myChannel.socket()!=null&&(myChannel.socket().isClosed()||!myChannel.socket().isConnected())||isClosed);
    }

    public void abortAllIO()
    {
        // Once set, actualClose skips flushing and waiting for pending output.
        isAborted=true;
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#close()
     */
    public void close() throws IOException,fException 
    {
    	// Exceptions from actualClose are dropped, so super.close always runs.
    	try
    	{
    		actualClose(false);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	finally
        {
    		super.close();
        }
    }
    
    private void forceClose() throws IOException,fException 
    {
    	try
    	{
    		// A forced close skips the wait for pending output to flush.
    		actualClose(true);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	finally
        {
    		super.close();
        }
    }
    private void actualClose(boolean force) throws Exception
    {
        // Returns at once on a nested call, such as a callback during shutdown, and after a
        // finished close.
        if(inClose) return;
        if(isClosed) return;
        inClose=true;
        if(!isAborted&&myChannel.isOpen())
        {
        	// clearForClose stops sendComplete from starting further flushes and pushes out what
        	// is buffered. A normal close then waits up to 10000 ticks for it to drain.
        	myOutputProcessor.clearForClose();
        	if(!force)
        	{
	            myOutputProcessor.waitForFlush(10000);
        	}
        }
        myOutputProcessor.close();
        myPacketChannel.close();
        
        try
        {
            // Each shutdown step has its own catch, so a failed half-shutdown doesn't stop reading
            // from being disabled or the input stream from closing.
            try {myChannel.socket().shutdownOutput();}catch(IOException e) {}
            try {myChannel.socket().shutdownInput();}catch(IOException e) {}
            try {myPacketChannel.disableReading();}catch(IOException e) {}
            myInputProcessor.close();
            myChannel.socket().close();
            myChannel.close();
            if(myListener!=null) myListener.close();                 
            myListener=null;
        }
        catch(IOException e)
        {
            fConstants.logger.warn(e);
        }
        // Reached after the socket steps, including when one of them logged an IOException.
        isClosed=true;
    }
    
    public void socketException(PacketChannel aSender,Exception anE)
    {
         try
         {
        	 // A socket error closes the driver without waiting for output to drain.
        	 forceClose();
         }
         catch(Exception e)
         {
        	 
         }
    }
    
    public void channelClosed()
    {
    	try {
			// Every Throwable, not just the declared exceptions, is swallowed so the callback
			// thread never sees one.
			close();
		} catch (IOException e) {
		} catch (fException e) {
		} catch (Throwable e)
		{
			
		}
    }
    
	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return getId();
    }
}
