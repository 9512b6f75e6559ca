/*
 * Wraps a synchronous consumer request so that waiting ends early when no callback was issued or
 * when the manager already holds a usable response. The constructor clears the inherited latch
 * when every callback wrapper is null, so a later wait does not block.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.events.nSynchronous;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SynchronousConsumerOutgoingEventMultiplexWrapper extends OutgoingEventMultiplexWrapper
{
    private final SynchronousEventConsumerManager synchronousEventConsumerManager;

    public SynchronousConsumerOutgoingEventMultiplexWrapper(Thread dispatchThread, nSynchronous eventDetails, nSynchronousConsumerEventCallbackWrapper[] eventCallbackWrappers,
            SynchronousEventConsumerManager synchronousEventConsumerManager, CountDownLatch countDownLatch)
    {
        super(dispatchThread, eventDetails, eventCallbackWrappers, countDownLatch);
        this.synchronousEventConsumerManager = synchronousEventConsumerManager;
        
        // The loop breaks at the first non-null callback, so waitingCount is only 0 or 1 and works
        // as an "any callback" test.
        int waitingCount = 0;
        for (nSynchronousConsumerEventCallbackWrapper cb : eventCallbackWrappers)
        {
            if (cb != null)
            {
                waitingCount++;
                break;
            }
        }
        
        if (waitingCount == 0)
        {
            this.clearCountDownLatch();
        }
    }
    
    @Override
    public void waitForComplete(long timeout) throws InterruptedException
    {
        // If the manager already has an event ready, the latch is cleared and the method returns
        // at once; otherwise await returns when the latch reaches zero or after timeout
        // milliseconds, and its boolean result is not used.
        if (synchronousEventConsumerManager.hasEventReady())
        {
            clearCountDownLatch();
        }
        else
        {
             countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        }
    }
}
