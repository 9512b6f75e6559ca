package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

/**
 * This is a wrapper around a standard Queue that supplies movement from 
 * low->high water marks and vice versa
 *
 */
public class fProcessPooledQueue extends fProcessQueue implements fTask
{

        /**
         * These must be set before the first queue is built, because the pool is created once with
         * whatever values they hold then. Only the maximum can be changed later.
         */
        public static int sMyMinThreadCount = 5;
	public static int sMyMaxThreadCount = 1000;
	private static fThreadPool sMyWritePool = null;
	private static Object lock = new Object();
    /** Our queue */
	private fQueue myQueue;
        /** Flag used to record if we are suspended againt the high->low water marks*/
	private boolean isSuspended=false;
        /** Open Flag */
	private boolean isOpen = true;
	
	/**
	 * Lazy and guarded by lock, so every queue shares a single pool.
	 */
	protected static void setupPool()
	{
	    synchronized(lock) {
	        if(sMyWritePool==null) {
	            sMyWritePool = new fThreadPool("WritePool", sMyMinThreadCount, 8, sMyMaxThreadCount);
	        }
	    }
	}

	public static int getMinThreadCount() {
	    return sMyMinThreadCount;
	}
	public static void setMinThreadCount(int minThreadCount) {
	    sMyMinThreadCount = minThreadCount;
	}

	public static int getMaxThreadCount() {
	    return sMyMaxThreadCount;
	}
	public static void setMaxThreadCount(int maxThreadCount) {
	    sMyMaxThreadCount = maxThreadCount;
	    if(sMyWritePool!=null) {
	        sMyWritePool.setMaxSize(maxThreadCount);
	    }
	}

        /**
         * Get the write pool
         * @return The fThreadPool used for writing
         */
        public static fThreadPool getWritePool() {
            // Unsynchronized fast path; setupPool repeats the null check under the lock.
            if(sMyWritePool==null) {
                setupPool();
            }
            return sMyWritePool;
        }

	private boolean isAdded = false;
	
	/** Lock Object **/
	private Object myMutex;
	
	/**
	 * Construct a new fProcessPooledQueue
	 * @param aHandler The fQueueHandler that this queue will callback to
	 * @param aLowWaterMark The low water mark
	 * @param aHighWaterMark The high water mark
	 */
	public fProcessPooledQueue(fQueueHandler aHandler, int aLowWaterMark, int aHighWaterMark)
	{
	    this(aHandler, aLowWaterMark, aHighWaterMark, 5, "fProcessThreadedQueue");
	}
	

	/**
	 * Construct a new fProcessPooledQueue
	 * @param aHandler The fQueueHandler that this queue will callback to
	 * @param aLowWaterMark The low water mark
	 * @param aHighWaterMark The high water mark
	 * @param aMinThreadCount Unused
	 * @param aType Unused
	 */
	public fProcessPooledQueue(fQueueHandler aHandler, int aLowWaterMark, int aHighWaterMark, int aMinThreadCount, String aType)
	{
		super(aHandler, aLowWaterMark, aHighWaterMark);

		// Create our queue
		myQueue = new Queue<>(fConnectionSettings.getHWMark());
		
		myMutex = new Object();
		if(sMyWritePool==null) {
		    setupPool();
		}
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
		if (myQueue.size() >= myHighWaterMark && myHighWaterMark!=-1 && !isSuspended )
		{
			// Set the begin suspended flag
			isSuspended = true;
			// Raise the event for reached high water mark
			myHandler.reachedHWM();
		}

		synchronized (myMutex)
		{
			// Push the new object into the queue
			myQueue.put(aObj);

			// isAdded stops the task being queued twice while the pool already holds it. It is
			// reset in reQueue under the same mutex, so a push during the drain either sees the
			// flag still set or re-adds the task.
			if(!isAdded)
			{
				sMyWritePool.addTask(this);
				isAdded = true;
			}
		}

	}
	
	
	/**
	 * This will close the queue
	 */
	public void close()
	{
		isOpen = false;
	}
	
        /** 
         * Run by the write pool.
         *
         */
        public void execute()
        {

            // Drains until empty. The LWM event fires in pop, when the size falls to the low mark
            // after a suspension.
            while (myQueue.size() != 0) 
            {
            	try 
                {
                    // length() is read after pop, so the handler receives the number of items
                    // still waiting.
                    myHandler.processObject(pop(), length(), true);
                }
                catch(IOException ie)
                {
                    // Not really much we can do about it but just incase someone wants to know
                }
            	catch(Throwable t)
            	{
            		fLogger.log.report(3, t);
            	}
            }
    	}
        
        public boolean reQueue() 
        {
            synchronized (myMutex)
            {
	    		// A closed queue is dropped from the pool even if it still holds items; close
	    		// itself does not stop a drain already running.
	    		isAdded = ((myQueue.size() !=0) && isOpen);
	    		return isAdded;
            }
        }
	
	
	private Object pop()
	{
		if (isSuspended && myQueue.size() <= myLowWaterMark && myLowWaterMark!=-1 && isSuspended)
		{
		    // Set the end suspended flag
		    isSuspended = false;
		    // Raise the event for reached low water mark
		    myHandler.reachedLWM();
		}

		Object obj;
		synchronized (myMutex)
		{
			obj = myQueue.pop();
		}
		return obj;
	}
	

}
