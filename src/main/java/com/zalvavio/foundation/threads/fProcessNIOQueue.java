package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.drivers.MonitoredOutputStream;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;

import java.io.OutputStream;

/**
 * This class has been specifically written for nirvana traffic, please dont use for anything else :)
 *
 */
public class fProcessNIOQueue extends fProcessQueue implements fWriteReadyCallback, fTask 
{
        /**
         * This is the number of items a single execute pass may write before it yields the pool
         * thread. The check is itemsWritten <= count, so up to count+1 items are written.
         */
        private static int sMyLoopCount = 30;
	private static fThreadPool myPool = fThreadPool.getWritePool();
        protected final fQueue myQueue;
	private fNIOOutputStream myNIOStream;
	private volatile boolean isSuspended=false;
	private boolean isScheduled=false;
	private boolean isClosed = false;
        private boolean writeReady = true;
        private boolean inUserWrite = false;

	public static int getLoopCount() {
	    return sMyLoopCount;
	}
	public static void setLoopCount(int loopCount) {
	    sMyLoopCount = loopCount;
	}

	/**
	 * Construct a new fProcessNIOQueue
	 * @param aHandler The fQueueHandler that this queue will callback to
	 * @param aQueue The fQueue to wrap
	 * @param aLowWaterMark The low water mark
	 * @param aHighWaterMark The high water mark
	 * @param aStream The stream whose underlying fNIOOutputStream is written to
	 */
	public fProcessNIOQueue(fQueueHandler aHandler, fQueue aQueue,
			int aLowWaterMark, int aHighWaterMark, OutputStream aStream)
	{
		super(aHandler, aLowWaterMark, aHighWaterMark);

		this.myQueue = aQueue;
		// The NIO stream is looked for directly, inside a MonitoredOutputStream, or inside a
		// wrapper up to two levels deep. Any other stream leaves it null, and registerCallback
		// then throws.
		if(aStream instanceof fNIOOutputStream)
		{
			myNIOStream=(fNIOOutputStream)aStream;
		}
		else if(aStream instanceof MonitoredOutputStream)
		{
			OutputStream os=((MonitoredOutputStream)aStream).getBaseOutputStream();
			if(os instanceof fNIOOutputStream)
			{
				myNIOStream=(fNIOOutputStream)os;
			}
		}
		else if(aStream instanceof fStreamWrapperInterface)
		{
			OutputStream os=((fStreamWrapperInterface)aStream).getBaseStream();
			if(os instanceof fNIOOutputStream)
			{
				myNIOStream=(fNIOOutputStream)os;
			}
			else if( os instanceof MonitoredOutputStream)
			{
				OutputStream os1=((MonitoredOutputStream)os).getBaseOutputStream();
				if(os1 instanceof fNIOOutputStream)
				{
					myNIOStream=(fNIOOutputStream)os1;
				}
			}
		}
		myNIOStream.registerCallback(this);
	}

	/**
	 * This will return the size of the queue
	 * @return The number of messages in the queue
	 */
	public int length()
	{
		return (int)myQueue.size();
	}

	public long size() 
	{
	    return myQueue.size();
	}


	/**
	 * Used to check if we are suspended
	 * @return If the queue is suspended
	 */
	public boolean isSuspended()
	{
		return isSuspended;
	}

	/**
	 * This will set the high water mark for the queue
	 * @param aHighWaterMark The new high watermark
	 */
	public void setHighWaterMark(int aHighWaterMark)
	{
		super.setHighWaterMark(aHighWaterMark);
	}

	/**
	 * This will set the low water mark for the queue
	 * @param aLowWaterMark The new low watermark
	 */
	public void setLowWaterMark(int aLowWaterMark)
	{
		super.setLowWaterMark(aLowWaterMark);
	}

	public boolean isWriting() {
		return myNIOStream.isWriting();
	}
	
	
	/**
	 * This will add an object to the queue
	 * @param aObj The object to store
	 */
	public void push(Object aObj)
	{
		push(aObj, true);
	}

	/**
	 * This will add an object to the queue
	 * @param aObj The object to store
	 */
	public void push(Object aObj, boolean aRespectHWMark)
	{
	        if (isClosed) return;

                // The high-water check runs outside the lock, so the size it reads may already be
                // stale. -1 turns the check off.
                if (myQueue.size() >= myHighWaterMark && myHighWaterMark!=-1 && !isSuspended )
                {
                        // Set the begin suspended flag
                        isSuspended = true;
                        // Raise the event for reached high water mark
                        myHandler.reachedHWM();
                }
		int state = 1;
		synchronized (myQueue) {
		    if (isClosed) return;
		    // If nothing is queued or in flight, the caller claims the writer role and writes on
		    // its own thread. Otherwise the item is queued for the NIO callback or the pool.
		    if (!myNIOStream.isWriting() && myQueue.size() == 0 && !inUserWrite)
		    {
                        inUserWrite = true;
		    }
		    else {
		        myQueue.put(aObj);
		        if (myNIOStream.isWriting() || inUserWrite) return;
		        queueTask();
		        return;
		    }
        	}
		// optimal write path have to be outside lock;
        	while (inUserWrite) {
        	    try 
        	    {
        	        myHandler.processObject(aObj, state, false);
        	    }
        	    catch(Throwable t)
        	    {
        		fConstants.logger.warn(t);
        	    }
        	    synchronized (myQueue) {
        	        // The queue length is handed to the handler as the second argument of the next
        	        // processObject call.
        	        state = (int)myQueue.size();
        	        if (myNIOStream.isWriting() || state == 0) {
        	            inUserWrite = false;
        	            return;
        	        }
        	        aObj = myQueue.pop();
        	    }
        	}
	}

	
	
	/**
	 * This will close the queue
	 */
	public void close()
	{
		synchronized (myQueue) 
		{
                        isClosed = true;
                        while (myQueue.size() != 0){
                            myQueue.pop();
                        }
		}
	}
	
	/**
	 * The queue is marked closed before its items are moved, so no new push can slip in behind the
	 * copy.
	 */
	public void closeAndCopy(fProcessQueue newQueue) 
	{
	    synchronized (myQueue) 
	    {
                isClosed = true;
                while (myQueue.size() != 0){
                    newQueue.push(myQueue.pop());
                }
	    }
	}
	
	/**
	 * isScheduled makes sure the task sits in the pool at most once. reQueue clears or renews the
	 * flag.
	 */
	private boolean queueTask() {
            if(!isScheduled) {
                isScheduled=true;
                myPool.addTask(this);
                return true;
            }
            return false;
	}

	/**
	 * This is the stream callback for when it can accept more data. While suspended the task is
	 * scheduled even with an empty queue, so that execute can fire the low-water event.
	 */
	public void writeReady() {
	    if (isClosed) return;
	    synchronized (myQueue)
	    {
	        writeReady = true;
                if(myQueue.size() != 0) {
                    queueTask();
                }
                else if (isSuspended) {
                    queueTask();
                }
	    }
        }

	/** 
	 * Run by the write pool.
	 *
	 */
	public void execute()
	{
                if (isSuspended && myQueue.size() <= myLowWaterMark && !isClosed)
                {
                        // Set the end suspended flag
                        isSuspended = false;
                        // Raise the event for reached low water mark
                        myHandler.reachedLWM();
                }
                
                // The writer role is shared with push. Whoever holds it is the only one writing,
                // which keeps the output in order.
                synchronized (myQueue) {
                    if (inUserWrite) return;
                    inUserWrite = true;
                }
                int itemsWritten = 0;
                Object anItem = null;
                // With nothing queued, the handler is given a null item so that it can flush.
                // writeReady is cleared only if that call succeeds.
                if (myQueue.size() == 0 && writeReady) {
	        	try 
		        {
		            myHandler.processObject(null, 1, true);
		            writeReady = false;
		        }
		        catch(Throwable t)
		        {
		            fConstants.logger.warn(t);
		        }
                }

                // The loop stops once the stream has 20 or more buffers pending and waits for
                // writeReady, which bounds the memory held per connection.
                while (myQueue.size() != 0 && myNIOStream.getBufferSize()<20 && itemsWritten <= sMyLoopCount && !isClosed) 
		{
		        try 
		        {
		            int length = 0;
		            anItem = null;
		            itemsWritten++;
		            synchronized (myQueue) {
		                if (!isClosed) {
		                    length = (int)myQueue.size();
		                    anItem = myQueue.pop();
		                }
		            }
		            if(anItem == null) {
		                continue;
		            }
		            myHandler.processObject(anItem, length, true);
		        }
		        catch(Throwable t)
		        {
		            fConstants.logger.warn(t);
		        }
                }
                synchronized (myQueue) {
                    inUserWrite = false;
                }
                if (myNIOStream.getBufferSize() >= 20) {
                    writeReady = false;
                }
        }

	public boolean reQueue() {
            if (isClosed) return false;
            synchronized (myQueue) 
            {
        	// The task stays scheduled while items remain and either the stream is idle or a
        	// write-ready signal has arrived.
        	isScheduled=(!myNIOStream.isWriting()&&(myQueue.size()!=0)) || (myQueue.size()!=0 && writeReady);
        	return isScheduled;
            }
	}

}
