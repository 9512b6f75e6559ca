/*
 * Lets a thread that sent a synchronous request wait until the request is answered, cleared or
 * paused. Each of setResponse, clear and paused records its outcome under the object's lock,
 * releases a one-shot latch, and then runs the request's callback outside the lock.
 * waitForComplete blocks on that latch for at most the given time.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Container that signals when a synchronous request has been responded to
 *
 */
public class nRequestResponseContainer 
{
	private final int myId;
	private final nSynchronous myReq;
	private final Thread myThread;
	private nEvent myResponse;
	private boolean isComplete;
	private boolean clear;
	private boolean wasPaused;
	/**
	 * Starts at one, so the first completion call releases every waiter and later calls have no
	 * further effect on it.
	 */
	private final CountDownLatch countDownLatch;

	public nRequestResponseContainer(nSynchronous req)
	{
	    this.isComplete=false;
	    this.clear=false;
	    this.wasPaused=false;
		this.myReq = req;
		this.myId = req.getRequestId();
		this.myThread = Thread.currentThread();
		this.countDownLatch = new CountDownLatch(1);
	}
	
	public void clear()
	{
		synchronized (this)
		{
			isComplete=true;
			clear=true;
			countDownLatch.countDown();
		}
		// The callback runs after the lock is released. After clear or paused it receives whatever
		// response was stored earlier, or null if there was none.
		executeCallback();
	}

	public void setResponse(nEvent response)
	{
		synchronized (this)
		{
			isComplete=true;
			this.myResponse=response;
			countDownLatch.countDown();
		}
		executeCallback();
	}
	
	public void paused()
    {
		synchronized (this)
		{
			wasPaused = true;
			isComplete=true;
			clear=true;
			countDownLatch.countDown();
		}
		executeCallback();
    }
	
	/**
	 * An interruption does not end the wait. The remaining time is recomputed from a fixed end
	 * tick, so with a timeout of 500 and an interruption after 200 ticks, the next await gets 300.
	 * A timeout of zero or less returns at once without waiting.
	 */
	public void waitForComplete(long timeout)
	{		
		long end = fTimer.getTicks() + timeout;
		while(timeout > 0)
		{
			try
			{
				countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
				break;
			}
			catch (InterruptedException e) 
			{
				timeout = end - fTimer.getTicks();
			}
		}
	}

	private void executeCallback()
	{
		if(myReq.getCallback()!=null)
		{
			myReq.getCallback().response(myReq, myResponse);
		}	
	}
	
	public nSynchronous getRequest()
	{
		return myReq;
	}

	public nEvent getResponse()
	{
		return myResponse;
	}

	public boolean isComplete()
	{
		return isComplete;
	}
	public boolean wasPaused()
	{
		return wasPaused;
	}

	public int getID() {
		return myId;
	}

	public boolean isClear() {
		return clear;
	}

	public Thread getThread() {
		return myThread;
	}
}
