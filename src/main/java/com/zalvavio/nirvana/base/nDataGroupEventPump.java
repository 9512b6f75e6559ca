package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Entity simulating a single thread pump used by data groups. Each event is
 * published to a callback in the order it was queued.
 * 
 *
 */
public class nDataGroupEventPump implements fTask
{

      // Configuration option for the server specifying how large the queue
      // can become before its calling threads block
      private static int sMaxQueueSize = nConstants.getConnectionQueueHighWater();

      // Manage access to a thread pool
      private final nThreadManager myThreadManager;

      // Queue implementation storing all unprocessed events waiting
      private final Queue<nEvent>     myQueue;

      // The callback
      private final nMulticastEventCallback myCallback;
      
      // Queued flag
      private boolean queued;

      // Flag indicating if the pump is xoff (blocked)
      private boolean blocked;

      // Flag indicating if the pump is paused so that it is not scheduled
      private boolean pause;
      
      // bookkeeping for close()
      private boolean isClosed;

      /**
       * Create a new pump
       */
      public nDataGroupEventPump(nThreadManager tm, nMulticastEventCallback tmc)
      {
            super();

            this.myThreadManager = tm;
            this.myCallback = tmc;

            // allocate some queue storage
            this.myQueue = new Queue<nEvent>();

            // reset queue
            queued = false;

            // reset flags
            pause = false;
            blocked = false;
            
      }
      
      /**
       * Marks the pump closed and drops every queued event under the queue lock, so later
       * pushEvent, execute and reQueue calls return without doing any work.
       */
      public void close()
      {
    	  synchronized (myQueue)
		{
			isClosed = true;
			while(myQueue.size() > 0)
			{
				myQueue.pop();
			}
		}
      }

      public int size()
      {
            return this.myQueue.size();
      }

      /**
       * Public interface for queuing events into the pump
       */
      public void pushEvent(nEvent evPush)
      {
		boolean postedTask;
		synchronized (myQueue)
		{
			if(isClosed==true){
				return;
			}
			// queue our event
			myQueue.put(evPush);

			// Starts from the current queued flag so a pump the pool already holds is not added a
			// second time.
			postedTask = queued;
			// Only the first event into an idle, unpaused pump schedules it. If addTask returns
			// false, queued stays false and the event is run directly below.
			if (!queued && !pause)
			{
				// this is a new entry into our queue so add ourselves to the pool
				queued = myThreadManager.addTask(this);
				postedTask = queued;
			}
		}
            // Once paused or scheduled, the caller returns, but only after waiting while the queue
            // is above the high-water size. With a size of 1000, a caller waits above 1000 and is
            // notified once execute sees fewer than 500.
            if (pause || postedTask)
            {
                  // pump is paused or scheduled... see if we are blocked
                  if (myQueue.size() > sMaxQueueSize)
                  {
                        // need to block the calling code as the pump is delayed
                        synchronized (myQueue)
                        {
                              while (myQueue.size() > sMaxQueueSize)
                              {
                                    // block caller
                                    blocked = true;
                                    try
                                    {
                                          // The timed wait rechecks the size at least once a
                                          // second, even if no notify arrives.
                                          myQueue.wait(1000);
                                    }
                                    catch (InterruptedException e)
                                    {
                                          // ignore and check again
                                    }
                              }
                              blocked = false;
                        }
                  }
                  return;
            }

            // the task could not be added to the pool so we must
            // execute at least once.
            this.execute();
      }

      /**
       *  Entry point for the thread pool
       */
      @Override
      public synchronized void execute()
      {
            // attempt to get an event to process
		nEvent ev = null;
		// Each run pops at most one event and reQueue decides whether the pump goes back to the
		// pool.
		synchronized (myQueue)
		{
			if(isClosed==true){
				return;
			}
			ev = myQueue.pop();
		}
            if (ev != null)
            {
                 // The callback runs outside the queue lock so pushEvent callers are not held up
                 // during delivery.
                 myCallback.execute(ev);
            }
            if (myQueue.size() < ((sMaxQueueSize / 2)))
            {
                  if (blocked)
                  {
                        // Now have enough space on the queue so any blocked caller can be released
                        synchronized (myQueue)
                        {
                              myQueue.notify();
                        }
                  }
            }
      }

      /**
       * Check the current state of the queue to see if we should be 
       * requeued. We may not be required if the queue is empty or the pump is paused
       */
      @Override
      public boolean reQueue()
      {
      	synchronized (myQueue)
		{
			if(isClosed==true){
				return false;
			}
              // The result is kept in queued so pushEvent and resume know to schedule the pump
              // again once it is empty or paused.
              queued = ( (myQueue.size() != 0 ) && (!pause) );
              return queued;
		}
      }

      /**
       * Resume scheduling the pump, executing directly if it could not be added to the pool
       */
      public void resume()
      {
			boolean postedTask;
    	synchronized (myQueue)
		{
			// Cleared before the closed check, so a closed pump also reads as not paused.
			pause = false;
			if(isClosed==true){
				return;
			}
			if (!queued && myQueue.size() != 0 )
			{
				queued = myThreadManager.addTask(this);
			}
			postedTask = queued;
		}
            // The pool refused the task, so one event is run on the caller's thread.
            if (!postedTask)
            {
                  execute();
            }
            
      }

      /**
       * Stop scheduling the pump
       */
      public void pause()
      {
	        synchronized (myQueue)
			{
            
	        	// Only stops future scheduling. A run already in the pool continues until reQueue
	        	// sees the flag.
	        	pause = true;
			}

      }
      
      public boolean isPaused(){
            return pause;
      }
}
