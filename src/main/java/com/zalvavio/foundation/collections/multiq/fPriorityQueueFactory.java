/*
 * Static factory for two kinds of prioritized queue. The first is the lock-free linked queue with
 * sPriorityQueueNumber levels. The second is an fAbstractMultiQueue subclass whose inner queues
 * are filled by a priority-to-queue mapping and drained highest index first. The static fields are
 * mutable and read each time a queue is created.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.fPopStrategy;
import com.zalvavio.foundation.collections.fPutStrategy;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;

/**
 * A PriorityQueueFactory, Used to create instances of a thread safe Priority
 * queue
 */
public final class fPriorityQueueFactory
{
    /**
     * Number of priority queues to use
     */
    public static int sPriorityQueueNumber = 10;
    /**
     * Queue size, defaults to the connection high-water mark
     */
    public static int sPriorityQueueSize = fConnectionSettings.getHWMark();

    private fPriorityQueueFactory()
    {
    }

    /**
     * Creates a thread safe queue that will pop the highest priority elements
     * first
     *
     * @return A queue capable of handling fPrioritized elements
     */
    public static fQueue<fPrioritized> createPriorityQueue()
    {
        return new fConcurrentLinkedPriorityQueue(sPriorityQueueNumber);
    }

    /**
     * Creates a thread safe queue that will pop the highest priority elements
     * first
     *
     * @return A queue capable of handling fPrioritized elements
     */
    public static fQueue<fPrioritized> createPriorityQueue(int priorities, int capacity)
    {
        // priorities becomes the inner queue count and capacity goes to fAbstractMultiQueue.
        return new fPriorityQueue(priorities, capacity);
    }

    /**
     * Plugs the priority put strategy and the reverse pop strategy into the multi-queue's init
     * hooks.
     */
    private static class fPriorityQueue extends fAbstractMultiQueue<fPrioritized>
    {

        public fPriorityQueue(int queues, int capacity)
        {
            super(queues, capacity);
        }

        @Override
        protected fPopStrategy<fPrioritized> initPopStrategy()
        {
            return new fReversePopStrategy(this);
        }

        @Override
        protected fPutStrategy<fPrioritized> initPutStrategy()
        {
            return new fPriorityPutStrategy(this);
        }
    }

    private static class fPriorityPutStrategy<T extends fPrioritized> implements fPutStrategy<T>
    {
        private fAbstractMultiQueue<T> myMultiQueue;

        public fPriorityPutStrategy(fAbstractMultiQueue<T> myMulti)
        {
            this.myMultiQueue = myMulti;
        }

        @Override
        public void put(final T value)
        {
            int queueNumber = calcQueueNumber(value.getPriority(), this.myMultiQueue.innerQueueCount());
            this.myMultiQueue.myQueues[queueNumber].put(value);
        }

        /**
         * Scales a priority onto the inner queues, then subtracts one and clamps only at zero.
         * Example: priority 7 with 5 queues gives ceil(35/10.0)=4, so queue 3. Priority 0 gives
         * -1, which is clamped to 0.
         */
        private static int calcQueueNumber(int priority, int innerQueueCount)
        {
            return Math.max(0, (int)(Math.ceil(priority * innerQueueCount / 10.0) - 1));
        }
    }

    /**
     * currentTop remembers which inner queue top() reported, so the following pop() takes from
     * that same queue.
     */
    public static class fReversePopStrategy<T> implements fPopStrategy<T>
    {
        private fAbstractMultiQueue myMultiQueue;
        private int currentTop;

        public fReversePopStrategy(fAbstractMultiQueue queue)
        {
            this.currentTop = -1;
            this.myMultiQueue = queue;
        }

        @Override
        public T pop()
        {
            // Consumes from the queue chosen by the last top(), then forgets it.
            if (this.currentTop != -1)
            {
                final T rv = (T) this.myMultiQueue.myQueues[this.currentTop].pop();
                this.currentTop = -1;
                return rv;
            }
            // With no remembered queue, pops from the highest-index inner queue that reports
            // elements.
            for (int i = this.myMultiQueue.innerQueueCount() - 1; i >= 0; i--)
            {
                if (this.myMultiQueue.myQueues[i].size() > 0)
                {
                    return (T) this.myMultiQueue.myQueues[i].pop();
                }
            }
            return null;
        }

        @Override
        public T top()
        {
            // Scans from the highest index and returns the first non-empty queue's top, noting its
            // index for pop().
            for (int j = this.myMultiQueue.innerQueueCount() - 1; j >= 0; j--)
            {
                if (this.myMultiQueue.myQueues[j].size() > 0)
                {
                    this.currentTop = j;
                    return (T) this.myMultiQueue.myQueues[j].top();
                }
            }
            return null;
        }
    }
}
