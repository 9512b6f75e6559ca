package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;

import java.nio.ByteBuffer;

/**
 * Buffer management instance
 * 
 * 
 */
public class fBufferManager implements fBufferManagement {
	private Queue myQueue;
	private int myBufSize;
	private int myQueueSize;

	private long myBufReused = 0;
	private long myBufCreated = 0;
	
	/**
	 * Constructor of the buffer manager
	 */
	public fBufferManager(){
		this(fNIOManager.getBufferCount(), fNIOManager.getBufferSize());
	}

	/**
	 * Constructor of a buffer manager
	 * @param queueSize the number of buffers to keep
	 * @param bufSize the size of the individual items in the buffer
	 */
	public fBufferManager(int queueSize, int bufSize){
		// The queue's initial size is based on the buffer size, not on the buffer count.
		myQueue = new Queue(bufSize*2);
		myQueueSize = queueSize;
		myBufSize = bufSize;
		// With reuse disabled no buffers are made in advance, and release never stores any.
		if ( fNIOManager.allowBufferReuse() == true){
			for(int x=0;x< myQueueSize;x++){
				myQueue.put(allocateBuffer(myBufSize));
				myBufCreated++;
			}
		}
	}
	
	/**
	 * Close the buffer manager and free any resources
	 */
	public void close(){
		// Dropping pooled buffers leaves them to the garbage collector; later calls fail on the
		// now null queue.
		while(myQueue.size() != 0)
			myQueue.pop();
		myQueue = null;
	}

	/**
	 * Get the size of the buffer
	 * @return the size of individual buffer elements
	 */
	public int getBufferSize(){
		return myBufSize;
	}
	
	/**(non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#allocate()
	 */
	public ByteBuffer allocate(){
		ByteBuffer buf = null;
		synchronized(myQueue)
		{
			buf = (ByteBuffer)myQueue.pop();
		}
		// An empty pool falls back to a new buffer, so allocate never returns null.
		if (buf == null){
			buf = allocateBuffer(myBufSize);
			myBufCreated++;
		}
		else
			myBufReused++;

		return buf;
	}
	
	/**(non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#release(java.nio.ByteBuffer)
	 */
	public void release(ByteBuffer buffer){
		// Buffers of any other capacity, including ones from before a size change, are dropped
		// rather than pooled.
		if ( buffer.capacity() != myBufSize){
			//not a standard sized buffer so do nothing
			return;
		}
		buffer.clear();

		// The size check is outside the lock, so under contention the pool can grow slightly past
		// the limit.
		if ( myQueue.size() < myQueueSize && fNIOManager.allowBufferReuse()){
			synchronized(myQueue)
			{
				myQueue.put(buffer);
			}
		}
	}
	
	/**(non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#buffersCreated()
	 */
	public long buffersCreated() {
		return myBufCreated;
	}

	/**(non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.fBufferManagement#buffersReused()
	 */
	public long buffersReused() {
		return myBufReused;
	}
	
	/**
	 * Set the count of buffers to create
	 * @param size how many buffers to keep in queue
	 */
	public void setBufferCount(int size) {
		if ( myQueueSize == size){
			return;
		}
		myQueueSize = size;
		// Only grows the pool; a smaller count leaves the extra buffers in place until they are
		// taken.
		while ( myQueueSize > myQueue.size() ){
			myQueue.put(allocateBuffer(myBufSize));
			myBufCreated++;
		}
	}

	/**
	 * Set buffer size
	 * @param size of internal buffers
	 */
	public void setBufferSize(int size) {
		if ( size == myBufSize){
			return;
		}
		synchronized(myQueue)
		{
		
			// Everything pooled has the old size and is discarded, then the pool is refilled at
			// the new size.
			myBufSize = size;
			while(myQueue.size() != 0)
				myQueue.pop();
			myQueue = new Queue(myQueueSize*2);
			if ( fNIOManager.allowBufferReuse() == true){
				for(int x=0;x< myQueueSize;x++){
					ByteBuffer tmp = allocateBuffer(myBufSize);
					tmp.clear();
					myQueue.put(tmp);
					myBufCreated++;
				}
			}
		}
	}
	
	private ByteBuffer allocateBuffer(int size){
		if ( fNIOManager.useDirectByteBuffers()){
			return ByteBuffer.allocateDirect(size);
		}
		return ByteBuffer.allocate(size);
	}
}
