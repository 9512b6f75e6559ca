/*
 * Pools fixed-size ByteBuffers in a locking circular queue so network code can reuse them instead
 * of allocating each time. When fNIOManager allows reuse, the constructor fills the queue up
 * front. allocate pops a pooled buffer or makes a new one, and release clears a buffer and queues
 * it again only if its capacity matches the current size. setBufferSize replaces the whole pool
 * with buffers of the new size, and close empties it. Two counters record buffers made for the
 * pool and pool hits.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.collections.fLockingCircularQueue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.fConstants;

import java.nio.ByteBuffer;

public class fBufferManager implements fBufferManagement
{
    private final fLockingCircularQueue<ByteBuffer> myQueue;
    private int myBufSize;
    private int myQueueSize;
    /**
     * Volatile so getters called from other threads see the latest count.
     */
    private volatile long myBufReused;
    private volatile long myBufCreated;
	public fBufferManager()
	{
		// Count and size come from the global fNIOManager settings.
		this(fNIOManager.getBufferCount(), fNIOManager.getBufferSize());
	}
	public fBufferManager(int bufferCount, int bufferSize)
	{
	    // The queue capacity is taken from the buffer count, so the number of buffers it can hold
	    // follows bufferCount.
	    myQueue = new fLockingCircularQueue<ByteBuffer>(bufferCount);
	    myQueueSize = bufferCount;
		myBufSize = bufferSize;
		
		myBufReused = 0;
		myBufCreated = 0;
		
		// Without reuse the queue starts empty, so allocate makes a fresh buffer until released
		// ones come back.
		if (fNIOManager.allowBufferReuse())
		{
		    try
		    {	    
			    // For example, 64 buffers of 16384 bytes reserve 1 MiB up front and leave
			    // myBufCreated at 64.
			    for (int i = 0; i < myQueueSize; i++)
			    {
			        myQueue.put(allocateBuffer(bufferSize));
			        myBufCreated++;
			    }
		    }
		    catch (Throwable t)
		    {
		        // Any Throwable during the pre-fill, such as an OutOfMemoryError when direct
		        // memory runs out, is reported to stderr and the log, and then the JVM exits with
		        // status 2.
		        System.err.println("*****************************************************************************************************");
		        System.err.println("Unable to allocate "+myQueueSize+" of network buffers of " +  bufferSize + " bytes");
		        System.err.println("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
		        System.err.println("*****************************************************************************************************");		        
		        fConstants.logger.info("*****************************************************************************************************");
		        fConstants.logger.info("Unable to allocate "+myQueueSize+" of network buffers of " +  bufferSize + " bytes");
		        fConstants.logger.info("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
		        fConstants.logger.info("*****************************************************************************************************");
                System.exit(2);
		    }
		}
	}

	public void close() 
	{
	    myQueue.reset();
	}
    public int getBufferSize() 
    {
        return myBufSize;
    }

    public ByteBuffer allocate() 
    {
        // A null from pop means nothing is pooled, so a new buffer of the current size is made.
        ByteBuffer buf = myQueue.pop();
        if (buf == null)
        {
            buf = allocateBuffer(myBufSize);
        }
        else
        {
            // Only pool hits are counted here.
            myBufReused++;
        }
        return buf;
    }

    public void release(ByteBuffer b) 
    {
        // A buffer of another capacity is dropped rather than pooled, so the pool holds only
        // current-size buffers. For example, one handed out at 8192 bytes before setBufferSize
        // moved to 16384 is discarded.
        if (b.capacity() != myBufSize)
        {
            return;
        }
        // clear sets position to 0 and limit to capacity, so the next caller gets an empty buffer.
        b.clear();
        myQueue.put(b);
    }

    public long buffersCreated()
    {
        return myBufCreated;
    }
    
    public long buffersReused()
    {
        return myBufReused;
    }
    public void setBufferCount(int bufferCount)
    {
    }
    public void setBufferSize(int size)
    {
        // An unchanged size returns early and keeps the existing pool.
        if (size == myBufSize)
        {
            return;
        }
        myBufSize = size;
        // Old-size buffers are discarded before the queue is refilled with myQueueSize new ones.
        myQueue.reset();
        if (fNIOManager.allowBufferReuse())
        {
            for (int i = 0; i < myQueueSize; i++)
            {
                ByteBuffer b = allocateBuffer(myBufSize);
                b.clear();
                myQueue.put(b);
                myBufCreated++;
            }
        }
    }

	private ByteBuffer allocateBuffer(int bufferSize)
	{
		// Direct or heap allocation is decided on each call from fNIOManager.
		if (fNIOManager.useDirectByteBuffers())
		{
			return ByteBuffer.allocateDirect(bufferSize);
		}
		return ByteBuffer.allocate(bufferSize);
	}


}
