/*
 * Buffers written bytes in ByteBuffers from the buffer manager and sends them through an
 * fBufferDriver in batches. Full buffers join a queue, and flush hands either that queue or a
 * single buffer to the driver. pktCount counts the buffers in flight, and only one batch may be in
 * flight at a time. The driver reports each sent buffer back through sendComplete. That call
 * recycles the buffer, and when the batch is done it flushes again or tells the registered
 * callback that writing may continue. Without a callback, writes run on the caller's thread.
 * internalLock guards the queue, the active buffer and pktCount.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class fPipedOutputStream extends OutputStream implements fNIOOutputStream
{
    private fCircularQueue<ByteBuffer> myList;
    private fBufferManagement myBufferManager;
    /**
     * One sent buffer is kept here, cleared, for reuse, which saves an allocate on the next write.
     */
    private ByteBuffer myLastUsed;
    private ByteBuffer myActiveBuffer;
    private fBufferDriver myPC;
    private fWriteReadyCallback myCallback;
    private boolean closed=false;
    private boolean isClosing=false;
	/**
	 * Single-byte writes reuse this array, so write(int) is not safe to call from several threads
	 * at once.
	 */
	private final byte[] tmp = new byte[1];
	/**
	 * The number of buffers handed to the driver and not yet confirmed by sendComplete. A non-zero
	 * value blocks further flushes.
	 */
	private int pktCount;
    private final Object internalLock=new Object();

    /*package*/ fPipedOutputStream(fBufferDriver aCache, fBufferManagement aBufferManager)
    {
        super();
        myPC=aCache;
        myBufferManager=aBufferManager;
        myCallback=null;    
        myLastUsed=null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fNIOOutputStream#registerCallback(com.zalvavio.foundation.drivers.fWriteReadyCallback)
     */
    public void registerCallback(fWriteReadyCallback aCallback)
    {
        myCallback=aCallback;
    }
    
    public void write(int b) throws IOException 
    {
        tmp[0] = (byte) b;
        write(tmp, 0, 1);
	}

	public void write(byte[] aBuffer) throws IOException
    {
        if(closed) throw new IOException("Output Stream is closed");
        write(aBuffer,0,aBuffer.length);
    }
    
    public void write(byte[] aBuffer, int aOffset, int aLength) throws IOException
    {
        if(closed) throw new IOException("Output Stream is closed");
        myPC.setLastWrite();
        boolean partsReady=false;
        synchronized (internalLock)
		{
	        if(myActiveBuffer==null)
	        {
	            // If we have a free buffer, then use it.
	            if(myLastUsed!=null) 
	            {
	                // A recycled buffer is taken before a new one is allocated.
	                myActiveBuffer=myLastUsed;
	                myLastUsed=null;
	            }
	            else myActiveBuffer=myBufferManager.allocate();
	        }
	
	        int remaining=myActiveBuffer.remaining();
	        int copyLength=aLength;
	        int copyPos=aOffset;
	
	        // Each full buffer is flipped and queued. Say buffers hold 100 bytes and 100 are free:
	        // writing 250 queues two full buffers and leaves 50 bytes in a third, still active
	        // buffer.
	        while(copyLength>remaining)
	        {
	            myActiveBuffer.put(aBuffer,copyPos,remaining);
	            myActiveBuffer.flip();
	            if(myList==null) myList=new fCircularQueue<ByteBuffer>(12,false,true);
	            
	            myList.put(myActiveBuffer);
	            copyPos+=remaining;
	            copyLength-=remaining;
	            if(copyLength>0)
	            {
	                myActiveBuffer=myBufferManager.allocate();
	                // A freshly allocated buffer can take bytes up to its limit.
	                remaining=myActiveBuffer.limit();
	            }
	            else 
	            {
	                myActiveBuffer=null;
	                copyLength=remaining;
	            }
	        }
	              
	        if(myActiveBuffer!=null)
	        {
	           try {myActiveBuffer.put(aBuffer,copyPos,copyLength);}catch(Exception e) {}
	        }
	        
	        // More than 10 queued buffers make the writer flush and then wait up to 10000 ticks,
	        // which limits how much can pile up.
	        if(myList!=null&&myList.size()>10) partsReady=true;
		}
        
        if(partsReady==true)
        {
            flush();
            waitForFlush(10000);
        }
        
        // The full requested length is counted as sent as soon as it is buffered.
        myPC.updateSent(aLength);        
    }
    
    public void updateUsage()
    {
        // Stamps both last-read and last-write, so close detection treats the connection as
        // active.
        myPC.setLastRead();
        myPC.setLastWrite();
    }

    public void flush() throws IOException 
    {
        if(closed) throw new IOException("Output Stream is closed");
		fCircularQueue sendList=null;
		ByteBuffer sendBuf = null;
		synchronized (internalLock)
		{
			// A batch is still in flight, so this call does nothing. sendComplete flushes again
			// when the batch finishes.
			if(isWriting()) return;
	        
	        if(myActiveBuffer==null&&myList==null) return; // Nothing to flush.
	        
	        if(myActiveBuffer!=null)
	        {
	            myActiveBuffer.flip();
	            if(myList!=null)
	            {
	                myList.put(myActiveBuffer);
	    			myActiveBuffer=null;
	            }
	            else 
	            {
	                // A lone active buffer is sent alone, without building a queue, as a batch of
	                // one.
	                pktCount=1;
	                sendBuf=myActiveBuffer;
	    			myActiveBuffer=null;
	            }
	        }
	        
	        if(myList!=null)
	        {
	            pktCount=myList.size();
	            sendList=myList;
	            myList=null;
	        }
		}
        // The driver is called outside internalLock. A null callback asks for the write to run on
        // the caller's thread.
        if(sendList!=null) myPC.write(sendList,myCallback==null);
        if(sendBuf!=null) myPC.write(sendBuf,myCallback==null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fNIOOutputStream#waitForFlush(long)
     */
    public void waitForFlush(long aTimeout)
    {
        // The timeout uses the same units as fTimer.getTicks.
        long timeAtWhichToTimeOut = fTimer.getTicks() + aTimeout;
        
    	if(myCallback!=null)
    	{
	        while((!closed) && (fTimer.getTicks() < timeAtWhichToTimeOut))
	        {
	        	fJDKHelper.park(1l);
	        	
		        if(myActiveBuffer==null&&myList==null) 
		        {
		        	// Nothing left to flush
		            break; 
		        }
		        
		        try
		        {
		        	// Retrying flush is harmless, because it returns at once while a batch is
		        	// still in flight.
		        	flush();
		        }
		        catch(IOException e){}
	        }
    	}
        else
        {
	        while((myCallback==null) && (fTimer.getTicks() < timeAtWhichToTimeOut))
	        {
	        	fJDKHelper.park(1l);
	        	
		        if(myActiveBuffer==null&&myList==null) 
		        {
		        	// Nothing left to flush
		            break; 
		        }
		        
		        try
		        {
		        	flush();
		        }
		        catch(IOException e){}
	        }
        }

        // After the buffered data is handed off, the wait goes on until the batch in flight is
        // confirmed, the stream closes or the deadline passes.
        while((isWriting()&&!closed))
        {
        	fJDKHelper.park(1l);
        	if (timeAtWhichToTimeOut < fTimer.getTicks()) break;
        }
    }
    
    public boolean isClosed()
    {
        return myPC.isClosed();
    }
    
    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fNIOOutputStream#isWriting()
     */
    public boolean isWriting()
    {
        // A count that went below zero is clamped back to 0.
        if(pktCount<0) pktCount=0;
        
        return pktCount!=0;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fNIOOutputStream#getBufferSize()
     */
    public int getBufferSize()
    {
        synchronized (internalLock)
		{
	        if(pktCount<0) pktCount=0;
	        // Counts buffers in flight plus buffers still queued.
	        if (myList != null) return pktCount + myList.size();
	        else return pktCount;
		}
    }

    void sendComplete(ByteBuffer aBuffer)
    {
        boolean haveWork=false;

        synchronized(internalLock)
		{
            // Only the first free buffer is kept for reuse, and the rest go back to the manager.
            if(myLastUsed==null)
            {
                aBuffer.clear();
                myLastUsed=aBuffer;
            }
            else myBufferManager.release(aBuffer);
        
            pktCount--;
            
            // A close in progress stops the flush or writeReady that would otherwise follow the
            // end of a batch.
            if(pktCount==0&&isClosing==false) // We've just sent the last packet in the list.
            {
                haveWork=true;
            }
		}
        
        if(haveWork)
        {	
        	boolean forceFlush=true;
        	// With a callback, a flush happens only if data is still queued or active. Otherwise
        	// the callback is told that it may write more.
        	if(myCallback!=null)	//only need to flush if there is pending data
        	{
    			forceFlush=false;
        		synchronized (internalLock)
                {
	        		if(myList!=null)
		        	{
	        			forceFlush=myList.size()!=0;	        				
		        	}
				}
        		
        		if(forceFlush==false)
        		{
	            	if(myActiveBuffer!=null) 
	            	{
	            		forceFlush=true;
	            	}
        		}
        	}
        	if (forceFlush)
	        {
	            try
	            {
	                flush();
	            }
	            catch(IOException e) {}
	        }
        	else	//no data to send 
        	{
                myCallback.writeReady();              
			}                         
        }
    }
    
	public void close() throws IOException
    {
	    // Set first, so write and flush throw IOException from this point on.
	    closed=true;
        myPC.setLastWrite();
        try
        {
    	    if(myList!=null||myActiveBuffer!=null)
            {    	    
    	        flush();
    	        waitForFlush(10000); // 10 Seconds
    	        synchronized (internalLock) 
    	        {
    				while(myList!=null&&myList.size()!=0)
                    {
                        ByteBuffer myB = myList.get();
                        myBufferManager.release(myB); 
                    }
    			}				
                 
                if(myLastUsed!=null) 
                {
                    myBufferManager.release(myLastUsed);
                }
            }
            myPC.close();
        	synchronized (internalLock) 
        	{
                // Dropping the queue and zeroing pktCount makes isWriting false, which ends any
                // waitForFlush loop.
                myList=null;
                pktCount=0;
			}
        }
        catch(Exception e) { }
    }

    void clearForClose() throws IOException
    {
    	// isClosing stops sendComplete from starting more flushes or calling writeReady. The flush
    	// that follows sends what is already buffered.
    	isClosing=true;
    	flush();
    }
}
