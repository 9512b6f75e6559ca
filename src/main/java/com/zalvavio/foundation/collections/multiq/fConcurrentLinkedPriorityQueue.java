/*
 * Keeps one Michael–Scott style linked queue per priority level, each starting with a dummy node
 * that is both head and tail. put links a node onto its level's tail with compare-and-set, helping
 * a lagging tail forward. pop scans from the highest level index down and moves the first head it
 * finds past its dummy. top peeks the same way and remembers the node, so the next pop can consume
 * that exact node if it is still first. size is the difference between a Sequence of puts and a
 * plain counter of pops.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.concurrent.Sequence;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A lock-free thread safe priority queue, keeping one linked list per
 * priority level. Used as such:
 * <br>
 * fQueue<fPrioritized> myQ = new fConcurrentLinkedPriorityQueue( 10 );
 * <br>
 * myQ.put( value );
 * <br>
 * fPrioritized value = ( fPrioritized ) myQ.pop();
 */
public class fConcurrentLinkedPriorityQueue implements fQueue<fPrioritized>
{

    private final int myPriorityLevels;
    private final AtomicReference<fLinkedNode>[] myHeads;
    private final AtomicReference<fLinkedNode>[] myTails;
    /**
     * Node last reported by top(); pop() reads it and clears it.
     */
    private fLinkedNode<fPrioritized> myPreviousTop;
    private final Sequence putCount;
    /**
     * A plain long, updated only in pop().
     */
    private long pullCount;

    /**
     * Instantiates and initializes a new concurrent linked priority queue.
     * @param numberOfLevels The number of priority levels of the queue
     */
    public fConcurrentLinkedPriorityQueue(int numberOfLevels)
    {
        myPriorityLevels = numberOfLevels;
        myHeads = new AtomicReference[myPriorityLevels];
        myTails = new AtomicReference[myPriorityLevels];
        putCount = new Sequence();
        pullCount = 0;
        for (int i = 0; i < myPriorityLevels; i++)
        {
            // The head always points at an already consumed or dummy node, so the first real
            // element is head.next.
            fLinkedNode<?> tempNode = new fLinkedNode();
            tempNode.next = new AtomicReference();
            myHeads[i] = new AtomicReference(tempNode);
            myTails[i] = new AtomicReference(tempNode);
        }
    }

    @Override
    public void put(fPrioritized value)
    {
        if (value == null)
        {
            return;
        }
        final fLinkedNode<fPrioritized> node = new fLinkedNode();
        node.value = value;
        node.next = new AtomicReference();
        int prio = value.getPriority();
        // Priorities outside the queue's levels are queued at level 0.
        if (prio < 0 || prio > myPriorityLevels - 1)
        {
            prio = 0;
        }

        // Reads the tail and its next node, then rechecks the tail so both come from one
        // consistent snapshot before linking.
        while (true)
        {
            final fLinkedNode<fPrioritized> tail = myTails[prio].get();
            final fLinkedNode<fPrioritized> next = tail.next.get();
            if (tail == myTails[prio].get())
            {
                if (next == null)
                {
                    if (tail.next.compareAndSet(next, node))
                    {
                        // A failure here is harmless, because any thread that later sees a
                        // non-null next swings the tail forward in the else branch.
                        myTails[prio].compareAndSet(tail, node);
                        this.putCount.incrementAndGet();
                        return ;
                    }
                }
                else
                {
                    myTails[prio].compareAndSet(tail, next);
                }
            }
        }
    }

    @Override
    public final fPrioritized pop()
    {
        // A node found by top() is consumed here while it is still first in its level, so pop()
        // returns what top() showed.
        final fLinkedNode<fPrioritized> previousTop = myPreviousTop;
        myPreviousTop = null;
        if (previousTop != null)
        {
            fPrioritized result = previousTop.value;
            int prio = result.getPriority();
            if (prio < 0 || prio > myPriorityLevels - 1)
            {
                prio = 0;
            }
            final fLinkedNode<fPrioritized> head = myHeads[prio].get();
            // previousTop is consumed only if it still directly follows the head. The CAS makes it
            // the new dummy. If another thread took it first, the normal scan below runs instead.
            if (head.next.get() == previousTop && myHeads[prio].compareAndSet(head, previousTop))
            {
                pullCount++;
                return result;
            }
        }
        for (int i = myPriorityLevels - 1; i >= 0; i--)
        {
            fPrioritized rv = pop(i);
            if (rv != null)
            {
                pullCount++;
                return rv;
            }
        }
        return null;
    }

    /**
     * head==tail with a non-null next means the tail lags, so it is advanced and the loop retries.
     * Otherwise the head moves to next, which becomes the new dummy, and next's value is returned.
     * prio is not range-checked.
     */
    public final fPrioritized pop(int prio)
    {
        while (true)
        {
            final fLinkedNode<fPrioritized> head = myHeads[prio].get();
            final fLinkedNode<fPrioritized> tail = myTails[prio].get();
            final fLinkedNode<fPrioritized> next = head.next.get();
            if (head == myHeads[prio].get())
            {
                if (head == tail)
                {
                    if (next == null)
                    {
                        return null;
                    }
                    else
                    {
                        myTails[prio].compareAndSet(tail, next);
                    }
                }
                else
                {
                    if (next != null)
                    {
                        if (myHeads[prio].compareAndSet(head, next))
                        {
                            return next.value;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks each level like pop(int) but never moves the head, and records the first real node in
     * myPreviousTop. A lagging tail is still helped forward.
     */
    @Override
    public fPrioritized top()
    {
        for (int i = myPriorityLevels - 1; i >= 0; i--)
        {
            while (true)
            {
                final fLinkedNode<fPrioritized> head = myHeads[i].get();
                final fLinkedNode<fPrioritized> tail = myTails[i].get();
                final fLinkedNode<fPrioritized> next = head.next.get();
                if (head == myHeads[i].get())
                {
                    if (head == tail)
                    {
                        if (next == null)
                        {
                            break;
                        }
                        else
                        {
                            myTails[i].compareAndSet(tail, next);
                        }
                    }
                    else
                    {
                        myPreviousTop = next;
                        if (myPreviousTop != null)
                        {
                            return myPreviousTop.value;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int size()
    {
        // Example: 5 puts and 3 pops give 2.
        return (int) (this.putCount.get() - this.pullCount);
    }

    /**
     * Node holding one value and an atomic link to its successor.
     */
    private static final class fLinkedNode<T>
    {
        /**
         * Associated value
         */
        T value;
        /**
         * Next node
         */
        AtomicReference<fLinkedNode> next;
    }
}
