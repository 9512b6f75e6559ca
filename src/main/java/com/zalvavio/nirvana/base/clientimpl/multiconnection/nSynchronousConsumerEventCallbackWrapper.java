/*
 * Wraps a synchronous callback, stores each response in the inherited inboundEvent field and
 * counts down the inherited latch. When built for a queue request, a pop-queue response that
 * carries events drains the latch to zero so every waiter wakes at once. When built for a channel
 * request, a channel-iterate response with events does the same. Any other response counts the
 * latch down by one.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

public class nSynchronousConsumerEventCallbackWrapper extends nSynchronousCallbackWrapper
{
    /**
     * Fixed at construction; it decides whether responses are checked as pop-queue or
     * channel-iterate replies.
     */
    private boolean isQueueRequest;

    public nSynchronousConsumerEventCallbackWrapper(nSynchronous callback, boolean isQueueRequest)
    {
        super(callback);
        this.isQueueRequest = isQueueRequest;
    }

    @Override
    public synchronized void response(nEvent request, nEvent response)
    {
        // The response is stored before the latch is released, so a waiter that wakes reads this
        // response.
        this.inboundEvent = response;
        if (isQueueRequest)
        {
            processPopQueueResponse(response);
        }
        else
        {
            processChannelIterateResponse(response);
        }
    }

    private void processPopQueueResponse(nEvent response)
    {
        //a pop queue response carrying events releases all waiters
        if (this.inboundEvent != null && countDownLatch != null && this.inboundEvent.getId() == 33
                && ((nPopQueue) response).hasEvents())
        {
            clearCountDownLatch();
        }
        else
        {
            countDownLatch.countDown();
        }
    }

    private void processChannelIterateResponse(nEvent response)
    {
        //a channel iterate response carrying events releases all waiters
        if (this.inboundEvent != null && countDownLatch != null && this.inboundEvent.getId() == 89
                && ((nChannelIterate) response).hasEvents())
        {
            clearCountDownLatch();
        }
        else
        {
            countDownLatch.countDown();
        }
    }

    private void clearCountDownLatch()
    {
        //count the latch down to zero so no one is left waiting
        while (countDownLatch.getCount() > 0)
        {
            countDownLatch.countDown();
        }
    }

}
