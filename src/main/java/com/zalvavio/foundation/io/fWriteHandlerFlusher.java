package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;

import java.util.concurrent.locks.LockSupport;

/**
 * A background thread that flushes the output streams of the fConnectionFlushWriteHandlers put
 * on it. Each tick (1 ms) it runs every active handler whose countdown has reached zero; with no
 * active handler it sleeps until signal() is called.
 */
public class fWriteHandlerFlusher implements Runnable
{
	/**
	 * Slots are reused: remove leaves a null that the next put fills before the array grows. The
	 * array is replaced only under the lock, and the loop reads a clone of it.
	 */
	private fConnectionFlushWriteHandler[] myHandlers = new fConnectionFlushWriteHandler[16];
	private final Thread myThread;

	/**
	 * Creates the flusher and starts its daemon thread
	 * @param aName the thread name
	 */
	public fWriteHandlerFlusher(String aName)
	{
		myThread = new Thread(this, aName);
		myThread.setDaemon(true);
		myThread.start();
	}

	/**
	 * Adds a handler
	 * @param aHandler the handler to flush
	 * @return the slot index to pass to remove
	 */
	public synchronized int put(fConnectionFlushWriteHandler aHandler)
	{
		for(int i = 0; i < myHandlers.length; i++)
		{
			if(myHandlers[i] == null)
			{
				myHandlers[i] = aHandler;
				return i;
			}
		}
		// No free slot, so the array doubles and the new handler takes the first new slot; e.g. 16
		// full slots become 32 and the handler gets index 16.
		fConnectionFlushWriteHandler[] tmp = new fConnectionFlushWriteHandler[myHandlers.length * 2];
		System.arraycopy(myHandlers, 0, tmp, 0, myHandlers.length);
		int idx = myHandlers.length;
		tmp[idx] = aHandler;
		myHandlers = tmp;
		return idx;
	}

	/**
	 * Removes a handler, if it still holds the slot
	 * @param anIdx the index put returned
	 * @param aHandler the handler to remove
	 */
	public synchronized void remove(int anIdx, fConnectionFlushWriteHandler aHandler)
	{
		// The identity check keeps a stale index from clearing a slot that has since gone to
		// another handler.
		if(anIdx >= 0 && anIdx < myHandlers.length && myHandlers[anIdx] == aHandler)
		{
			myHandlers[anIdx] = null;
		}
	}

	/**
	 * Wakes the flusher because a handler has data to flush
	 */
	public void signal()
	{
		LockSupport.unpark(myThread);
	}

	/**
	 * The loop iterates a copy, so put and remove can run while handlers are flushed without the
	 * lock being held during their I/O.
	 */
	private synchronized fConnectionFlushWriteHandler[] snapshot()
	{
		return myHandlers.clone();
	}

	/**
	 * The flusher loop
	 */
	public void run()
	{
		while(true)
		{
			boolean anyActive = false;
			for(fConnectionFlushWriteHandler handler : snapshot())
			{
				if(handler == null || !handler.active())
				{
					continue;
				}
				anyActive = true;
				// A failing handler is logged and the other handlers still run; the loop never
				// exits on an error.
				try
				{
					if(handler.canRun())
					{
						handler.run();
					}
				}
				catch(Throwable t)
				{
					fConstants.logger.warn(t);
				}
			}
			if(anyActive)
			{
				// This is the tick between passes while any handler is active; signal() ends it
				// early.
				LockSupport.parkNanos(fConnectionFlushWriteHandler.ms);
			}
			else
			{
				// A signal() that came before this park leaves a permit, so it is not lost
				LockSupport.park(this);
			}
		}
	}
}
