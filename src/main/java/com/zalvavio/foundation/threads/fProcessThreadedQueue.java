package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.io.fConnectionWriteHandler;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is a wrapper around a standard Queue that supplies movement from 
 * low->high water marks and vice versa
 *
 */
public class fProcessThreadedQueue extends fProcessQueue
{

    /** Our queue */
    private final fQueue<Object> myQueue;
    /**
     * This shadows the inherited myHandler with the same reference, and the final field lets it be
     * used safely from the pump thread.
     */
    private final fQueueHandler myHandler;
    /** Flag used to record if we are suspended against the high->low water marks*/
    private AtomicBoolean isSuspended = new AtomicBoolean(false);
    /** Open Flag */
    private boolean isOpen = true;
    private final boolean canWriteDirect;

    /**
     * Construct a new fProcessThreadedQueue
     * @param aHandler The fQueueHandler that this queue will callback to
     * @param aLowWaterMark The low water mark
     * @param aHighWaterMark The high water mark
     */
    public fProcessThreadedQueue(fQueueHandler aHandler, int aLowWaterMark, int aHighWaterMark)
    {
        this(aHandler, aLowWaterMark, aHighWaterMark, 5, "fProcessThreadedQueue");
    }


    /**
     * Construct a new fProcessThreadedQueue
     * @param aHandler The fQueueHandler that this queue will callback to
     * @param aLowWaterMark The low water mark
     * @param aHighWaterMark The high water mark
     * @param aMinThreadCount The priority of the pump thread
     * @param aType The name of the pump thread
     */
    public fProcessThreadedQueue(fQueueHandler aHandler, int aLowWaterMark, int aHighWaterMark, int aMinThreadCount,
            String aType)
    {
        this(aHandler, new Queue(fConnectionSettings.getHWMark()), aLowWaterMark, aHighWaterMark, aMinThreadCount, aType);
    }

    /**
     * Construct a new fProcessThreadedQueue
     * @param aHandler The fQueueHandler that this queue will callback to
     * @param aQueue The fQueue to wrap
     * @param aLowWaterMark The low water mark
     * @param aHighWaterMark The high water mark
     * @param aMinThreadCount The priority of the pump thread
     * @param aType The name of the pump thread
     */
    public fProcessThreadedQueue(fQueueHandler aHandler, fQueue aQueue, int aLowWaterMark, int aHighWaterMark,
            int aMinThreadCount, String aType)
    {
        super(aHandler, aLowWaterMark, aHighWaterMark);

        myQueue = aQueue;
        myHandler = aHandler;

        fPump th=new fPump();
        th.setDaemon(true);

        // When the handler supports direct write, no pump is started and push writes on the
        // caller's thread, so the water marks are never checked.
        canWriteDirect = myHandler instanceof fConnectionWriteHandler && ((fConnectionWriteHandler) myHandler).directWriteEnabled();
        if (!canWriteDirect)
        {
            // Thread.setPriority throws for values outside 1 to 10, so aMinThreadCount has to stay
            // within that range.
            th.setPriority(aMinThreadCount);
            th.setName(aType);
            th.start();
        }
    }

    /**
     * This will return the size of the queue
     * @return The number of messages in the queue
     */
    @Override
    public int length()
    {
        return (int) myQueue.size();
    }

    @Override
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
        return isSuspended.get();
    }

    /**
     * This will set the high water mark for the queue
     * @param aHighWaterMark The new high watermark
     */
    @Override
    public void setHighWaterMark(int aHighWaterMark)
    {
        super.setHighWaterMark(aHighWaterMark);
    }

    /**
     * This will set the low water mark for the queue
     * @param aLowWaterMark The new low watermark
     */
    @Override
    public void setLowWaterMark(int aLowWaterMark)
    {
        super.setLowWaterMark(aLowWaterMark);
    }

    /**
     * This will add an object to the queue
     * @param aObj The object to store
     */
    @Override
    public void push(Object aObj)
    {
        push(aObj, true);
    }

    /**
     * This will add an object to the queue
     * @param aObj The object to store
     */
    @Override
    public void push(Object aObj, boolean aRespectHWMark)
    {
        if (canWriteDirect)
        {
            sendEvent(aObj);
        }
        else
        {
            // getAndSet lets only one pusher that crosses the high mark raise HWM. The size test
            // runs without the lock, so the crossing can be seen one item late.
            if (myQueue.size() >= myHighWaterMark && myHighWaterMark != -1 && !isSuspended.getAndSet(true))
            {
                // Raise the event for reached high water mark
                myHandler.reachedHWM();
            }

            synchronized (myQueue)
            {
                // Push the new object into the queue
                myQueue.put(aObj);
                // When aRespectHWMark is false, the pump is not woken, and the item waits for the
                // one-second wait timeout or the next notify.
                if (aRespectHWMark)
                {
                    myQueue.notify();
                }
            }
        }
    }

    /**
     * This will close the queue
     */
    @Override
    public void close()
    {
        isOpen = false;
        synchronized (myQueue)
        {
            myQueue.notifyAll();
        }
    }

    protected void sendEvent(Object aObj)
    {
        try
        {
            // Raise the event for a new message
            myHandler.processObject(aObj, 1, true);
        }
        catch (IOException ie)
        {
            // Not really much we can do about it but just incase someone wants to
            // know
        }
        catch (Throwable t)
        {
            fLogger.log.report(3, t);
        }
    }

    /**
     * This is the wrapped thread class
     *
     */
    private class fPump extends Thread
    {

        /**
         * Construct the thread
         *
         */
        fPump()
        {
            // Set the daemon flag so that we don't stop a VM from shutting down
            setDaemon(true);
            setName("fProcessThreadedQueue");
        }


        /**
         * Callback method used when the thread is started
         */
        public void run()
        {
            Object anItem;

            // Whilst we are open
            while (isOpen)
            {
                synchronized (myQueue)
                {
                    while (length() == 0 && isOpen)
                    {
                        try
                        {
                            // The timed wait also lets the pump notice close if a notify is
                            // missed.
                            myQueue.wait(1000);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                }

                // Whilst we are not empty
                while (length() != 0 && isOpen == true)
                {
                    // POP THE ITEM OFF THE QUEUE
                    anItem = pop();
                    if (anItem == null)
                    {
                        continue;
                    }
                    try
                    {
                        // Raise the event for a new message
                        myHandler.processObject(anItem, length(), true);
                    }
                    catch (IOException ie)
                    {
                        // Not really much we can do about it but just incase someone wants to know
                    }
                    catch (Throwable t)
                    {
                        fLogger.log.report(3, t);
                    }
                }
            }
        }

    }


    private Object pop()
    {
        // The getAndSet fires LWM only once, even if several threads were to pop.
        if (isSuspended.get() && myQueue.size() <= myLowWaterMark && myLowWaterMark != -1 && isSuspended.getAndSet(false))
        {
            // Raise the event for reached low water mark
            myHandler.reachedLWM();
        }
        // The pump is the only popper, and put runs under the queue lock, so whether pop is safe
        // here depends on the fQueue implementation.
        return myQueue.pop();
    }
}
