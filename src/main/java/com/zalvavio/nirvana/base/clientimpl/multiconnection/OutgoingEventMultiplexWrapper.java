package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventProcessor;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nSynchronousCallbackWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Class which wraps an event and contains the outgoing event wrappers (ie, events sent to the different connections).
 */
public class OutgoingEventMultiplexWrapper
{
    private final nEvent originalEvent;
    /**
     * Holds one entry per connection, in connection-list order. Entries stay null for connections
     * that were not connected when the wrapper was built.
     */
    protected final nEvent[] outgoingEventWrappers;
    private final Thread thread;
    /**
     * The latch is null for non-synchronous events, and waitForComplete then returns at once.
     */
    protected final CountDownLatch countDownLatch;
    protected boolean isComplete = false;

    private boolean clear = false;

    private boolean wasPaused = false;

    /**
     * Instantiates a new outgoing event multiplex wrapper.
     * 
     * @param thread            the thread we're running on
     * @param originalEvent     the original event
     * @param eventList         the event list
     */
    public OutgoingEventMultiplexWrapper(Thread thread, nEvent originalEvent, nEvent[] eventList)
    {
        this.thread = thread;
        this.originalEvent = originalEvent;
        this.countDownLatch = null;
        this.outgoingEventWrappers = eventList;
    }

    /**
     * Instantiates a new outgoing event multiplex wrapper.
     * 
     * @param thread        the thread we're running on
     * @param originalEvent the original event
     */
    public OutgoingEventMultiplexWrapper(Thread thread, nEvent originalEvent)
    {
        this.thread = thread;
        this.originalEvent = originalEvent;
        this.countDownLatch = null;
        this.outgoingEventWrappers = new nEvent[0];
    }

    /**
     * Instantiates a new outgoing event multiplex wrapper.
     * 
     * @param thread               the thread we're running on
     * @param originalEvent        the original event
     * @param someEventProcessor   the EventProcessor
     */
    public OutgoingEventMultiplexWrapper(Thread thread, nSynchronous originalEvent, EventProcessor someEventProcessor)
    {
        this.thread = thread;
        this.originalEvent = originalEvent;
        if(originalEvent.isSynchronous())
        {
            // The latch starts at the total connection count, and each disconnected connection
            // counts it down straight away. With 3 connections of which 1 is down, it starts at 3
            // and is left at 2, so the waiter waits only on connected sessions.
            this.countDownLatch = new CountDownLatch(someEventProcessor.getCountOfConnections());
        }
        else
        {
            this.countDownLatch = null;
        }
        this.outgoingEventWrappers = new nSynchronousCallbackWrapper[someEventProcessor.getCountOfConnections()];
        for (int i = 0; i < someEventProcessor.getCountOfConnections(); i++)
        {
            if (((ClientConnectionManager) someEventProcessor.getClientConnectionsHidden().get(i)).isConnected())
            {
                // Each connected session gets its own wrapper sharing the latch
                this.outgoingEventWrappers[i] = new nSynchronousCallbackWrapper(originalEvent, countDownLatch);
            }
            else
            {
                HSLogger.println(fLogLevel.WARN, "Could not send event: " + originalEvent.getClass().getSimpleName() + " to: " + ((ClientConnectionManager) someEventProcessor.getClientConnectionsHidden().get(i)).getSessionInfo() + " as session is not connected.");
                decreaseCountDownLatch();
            }
        }
    }

    /**
     * Instantiates a new outgoing event multiplex wrapper.
     * 
     * @param thread               the thread we're running on
     * @param originalEvent        the original event
     * @param someOutGoingEvents   the outgoing events
     * @param someCountDownLatch   the CountDownLatch
     */
    public OutgoingEventMultiplexWrapper(Thread thread, nSynchronous originalEvent, nSynchronousCallbackWrapper[] someOutGoingEvents, CountDownLatch someCountDownLatch)
    {
        this.thread = thread;
        this.originalEvent = originalEvent;
        this.outgoingEventWrappers = someOutGoingEvents;
        this.countDownLatch = someCountDownLatch;
        // Existing wrappers are re-pointed at the supplied latch. Null entries are skipped.
        for (nSynchronousCallbackWrapper myWrapper : someOutGoingEvents)
        {
            if (myWrapper != null)
            {
                myWrapper.setCountDownLatch(someCountDownLatch);
            }
        }
    }

    
    /**
     * Gets the request id.
     *
     * @return the request id
     */
    public long getRequestId()
    {
        if (originalEvent instanceof nSynchronous)
        {
            return ((nSynchronous) originalEvent).getRequestId();
        }
        // -1 marks an event that carries no request id.
        return -1;
    }

    /**
     * Returns the original event.
     * 
     * @return the original event
     */
    public nEvent getOriginalEvent()
    {
        return this.originalEvent;
    }

    /**
     * Returns the outgoing events.
     * 
     * @return the event list
     */
    public nEvent[] getOutgoingEventWrappers()
    {
        return this.outgoingEventWrappers;
    }

    /**
     * Gets the thread.
     * 
     * @return the thread
     */
    public Thread getThread()
    {
        return this.thread;
    }
    
    /**
     * Clear the synchronous wrapper.
     */
    synchronized void clear()
    {
        // Flags are set before the latch is released, so a woken waiter already sees isClear() as
        // true.
        this.isComplete = true;
        clear = true;
        clearCountDownLatch();
    }
    
    /**
     * Marks the wrapper as paused and cleared.
     */
    synchronized void paused()
    {
        // Same as clear(), but also records the pause, so a waiter can tell a pause from a close.
        wasPaused = true;
        this.isComplete = true;
        clear = true;
        clearCountDownLatch();
    }

    void clearCountDownLatch()
    {
        if (countDownLatch != null)
        {
            // The count is drained to zero so any waiter wakes before its timeout, whatever
            // replies are still outstanding.
            while (countDownLatch.getCount() > 0)
            {
                countDownLatch.countDown();
            }
        }
    }

    void decreaseCountDownLatch()
    {
        if (countDownLatch != null && countDownLatch.getCount() > 0)
        {
            countDownLatch.countDown();
        }
    }
    
    /**
     * If paused
     * @return true is paused
     */
    public boolean wasPaused()
    {
        return this.wasPaused;
    }

    /**
     * Is it cleared due to closing.
     * @return true is cleared and closing
     */
    public boolean isClear()
    {
        return this.clear;
    }

    /**
     * Wait for completion or timeout.
     * 
     * @param someMyTimeout  the timeout
     * @throws InterruptedException  if an interrupt is received whilst waiting for the response
     */
    public void waitForComplete(long someMyTimeout) throws InterruptedException
    {
        if (countDownLatch != null)
        {
            // The result of await is discarded. A timeout returns normally, and callers must
            // inspect the wrapper's state to tell it from completion.
            countDownLatch.await(someMyTimeout, TimeUnit.MILLISECONDS);
        }
    }

}
