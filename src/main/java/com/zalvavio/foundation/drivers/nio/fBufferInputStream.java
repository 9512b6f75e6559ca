/*
 * Presents bytes that arrive through an fBufferDriver as a blocking InputStream. It keeps one
 * working ByteBuffer from the buffer manager and hands out its bytes until the buffer is empty. It
 * then releases that buffer, allocates a new one and fills it with a driver read. Reads that find
 * no data poll the driver with a one-tick park until bytes arrive, the stream is closed or the
 * optional timeout passes. Every public call first stamps the driver's last-read time.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class fBufferInputStream extends InputStream
{
    private fBufferDriver myChannel;
    private fBufferManagement myBufferManager;
    private ByteBuffer myWorkingBuffer;
    private boolean isClosed=false;
    /**
     * A value of zero or less means reads wait with no deadline, as allocateWorkingBuffer shows.
     */
    private long myTimeOut=-1;
    
    /**
     * Constructor
     */
    public fBufferInputStream(fBufferManagement aBufMgr, fBufferDriver aDriver)
    {
        super();
        myWorkingBuffer=null;
        myBufferManager=aBufMgr;
        myChannel=aDriver;
    }
    
    /**
     * @return long
     */
    public long getTimeOut()
    {
        return myTimeOut;
    }

    /**
     * @param aLong - long
     */
    public void setTimeOut(long aLong)
    {
        myTimeOut=aLong;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    public synchronized int available() throws IOException
    {
        // A closed stream reports -1 here, not 0, so callers that test for non-zero also see the
        // closed case.
        if(isClosed) return -1;
        
        myChannel.setLastRead();
        // Non-blocking mode makes available return 0 when the driver has no data, instead of
        // parking.
        allocateWorkingBuffer(false); // Non blocking
        
        int rem = 0;
        
        if(myWorkingBuffer!=null)
        {
            if(myWorkingBuffer.remaining()==0) rem = 0;
            
            else
            {
                rem = myWorkingBuffer.remaining();
            }
        }
        return rem;
    }

    /***
     * Marks the stream as closed and releases the working buffer
     */
    public void close() throws IOException
    {
        myChannel.setLastRead();
        // The flag is set before the lock is taken, so a reader polling in allocateWorkingBuffer
        // sees it on its next loop and throws EOFException.
        isClosed = true;
        
        synchronized (this)
        {
            if(myWorkingBuffer!=null) 
            {
                if(myBufferManager!=null) myBufferManager.release(myWorkingBuffer);
                myWorkingBuffer=null;
            }
        }
    }
    

    /**
     * Reads a single byte from the driver
     */
    public int read() throws IOException
    {
        myChannel.setLastRead();
        allocateWorkingBuffer(true); // Blocking

        if(isClosed&&myWorkingBuffer==null) return -1;        
        myChannel.updateReceived(1);
        
        // Masking to 0..255 keeps a 0xFF data byte from reading as the -1 end-of-stream value.
        return myWorkingBuffer.get() & 0xFF;
    }

	public int read(byte[] aBuffer) throws IOException
    {
        return read(aBuffer,0,aBuffer.length);
    }

	public int read(byte[] aBuffer, int aOffset, int aLength) throws IOException
    {
        myChannel.setLastRead();
        allocateWorkingBuffer(true); // Blocking
        
        if(isClosed&&myWorkingBuffer==null) return -1;        
        if(myWorkingBuffer==null) return 0;
        
        int len = aLength;
        // At most what is left in the current buffer is copied, and no new buffer is fetched. With
        // 100 requested and 30 remaining, the call returns 30.
        if(aLength > myWorkingBuffer.remaining()) len = myWorkingBuffer.remaining();
        myWorkingBuffer.get(aBuffer,aOffset,len);
        myChannel.updateReceived(len);
        
        return len;
	}

    /**
     * Makes sure myWorkingBuffer holds unread bytes, or leaves it null in non-blocking mode when
     * the driver has none. End of stream, close and timeout all surface as EOFException.
     */
    private void allocateWorkingBuffer(boolean aBlockingMode) throws IOException
    {
        synchronized (this)
        {
            if(myWorkingBuffer!=null)
            {
                // A partly read buffer is kept as it is, so no bytes are lost between calls.
                if(myWorkingBuffer.remaining()!=0) return;
                
                if(myBufferManager!=null) myBufferManager.release(myWorkingBuffer);
                myWorkingBuffer=null;
            }
        }
        
        long deadLine=-1;
        long nowTime=fTimer.getTicks();
        
        // For example, a timeout of 500 at tick 1000 gives a deadline of 1500, and polling throws
        // once the ticks pass 1500.
        if(myTimeOut<=0) deadLine=Long.MAX_VALUE;
        else deadLine=nowTime+myTimeOut;
        
        // If we've closed in another thread then yell
        if(isClosed) throw new EOFException("Connection has been closed");
        
        ByteBuffer myNewBuffer=myBufferManager.allocate();
        int rc = myChannel.read(myNewBuffer);
        
        while(rc==0)
        {
            // In non-blocking mode the unused buffer goes back to the manager at once, so nothing
            // leaks when there is no data.
            if(aBlockingMode==false) 
            {
                myBufferManager.release(myNewBuffer);
                return;
            }
        
            fJDKHelper.getThreadWaiter().park(1l);
            
            // If we've closed in another thread then yell
            if(isClosed) throw new EOFException("Connection has been closed");

            rc = myChannel.read(myNewBuffer);

            if(deadLine<fTimer.getTicks()) throw new EOFException("Connection has timed out");
        }
        // A driver read of -1 marks end of stream.
        if (rc == -1)
            throw new EOFException("Connection closed");
        
        // The flip turns the freshly filled buffer from fill mode into drain mode for the get
        // calls.
        myNewBuffer.flip();
        myWorkingBuffer=myNewBuffer;     
    }
}
