package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;

/**
 * This is a wrapper around a standard Queue that supplies movement from 
 * low->high water marks and vice versa
 *
 */
public class fProcessQueue
{

    /** The actual callback methods for event/state changes for the thread queue*/
	protected fQueueHandler myHandler;
	
	/** The queue low water mark */
	protected int myLowWaterMark;
	/** The queue high water mark */
	protected int myHighWaterMark;

	/**
	 * Construct a new fProcessQueue
	 * @param aHandler The fQueueHandler that this queue will callback to
	 * @param aLowWaterMark The low water mark
	 * @param aHighWaterMark The high water mark
	 */
	public fProcessQueue(fQueueHandler aHandler, int aLowWaterMark, int aHighWaterMark)
	{
		// Set the handler, watermarks etc
		this.myHandler=aHandler;
		this.myLowWaterMark=aLowWaterMark;
		this.myHighWaterMark=aHighWaterMark;
	}

	/**
	 * This will return a reference to the queue handler
	 * @return A reference to the queue handler associated
	 */
	public fQueueHandler getHandler()
	{
		return myHandler;
	}

	/**
	 * This will return the size of the queue
	 * @return The number of messages in the queue
	 */
	public int length()
	{
		return 0;
	}


        public long size() {
            return 0;
        }
        
	
	

	/**
	 * Used to check if we are suspended
	 * @return If the queue is suspended
	 */
	public boolean isSuspended()
	{
		return false;
	}


	/**
	 * This will add an object to the queue
	 * @param aObj The object to store
	 */
	public void push(Object aObj)
	{
		push(aObj, true);
	}

	
	/*
	 * By default the object is handed straight to the handler.
	 * Subclasses override this to queue it instead.
	 */
	public void push(Object aObj, boolean aRespectHWMark)
	{
		// A queue length of 0 here signals that nothing is buffered. IOExceptions are dropped;
		// other errors are logged at level 3.
		try
		{
		    // Raise the event for a new message
		    myHandler.processObject(aObj, 0, true);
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
	

	/**
	 * This will close the queue
	 */
	public void close()
	{
	}
	
	/**
	 * This will return the high water mark
	 * @return The queue high water mark
	 */
	public int getHighWaterMark()
	{
		return myHighWaterMark;
	}

	/**
	 * This will return the low water mark
	 * @return The queue low water mark
	 */
	public int getLowWaterMark()
	{
		return myLowWaterMark;
	}

	/**
	 * This will set the high water mark for the queue
	 * @param aHighWaterMark The new high watermark
	 */
	public void setHighWaterMark(int aHighWaterMark)
	{
		myHighWaterMark=aHighWaterMark;
	}

	/**
	 * This will set the low water mark for the queue
	 * @param aLowWaterMark The new low watermark
	 */
	public void setLowWaterMark(int aLowWaterMark)
	{
		myLowWaterMark=aLowWaterMark;
	}
}
