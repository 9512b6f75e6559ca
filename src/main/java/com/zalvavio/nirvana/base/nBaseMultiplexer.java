/*
 * Base for listener managers, with abstract add, delete, rebuild and purge operations and a count
 * of listeners waiting for purge. SubscriberInfo holds one listener, a selector compiled from its
 * optional filter, a start event id and a queue of pending events. processEvent queues an event
 * and, if no run is pending, gives the subscriber to a dispatch pool as a task, or runs it inline
 * when the pool refuses it. execute drains the queue into the listener, and reQueue reports
 * whether events remain.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

public abstract class nBaseMultiplexer {
   /**
    * Subclasses maintain this count; requestPurge is true whenever it is above zero.
    */
   protected int purgeListeners = 0;
    
   public abstract void addSubscriber(nEventListener newListener, String selector, long EID) throws nRequestTimedOutException, nSessionPausedException,nSessionNotConnectedException,nUnexpectedResponseException, nSelectorParserException, com.zalvavio.nirvana.client.nSecurityException, nChannelAlreadySubscribedException, nChannelNotFoundException;

   
    public abstract boolean deleteSubscriber(nEventListener listener) throws nSelectorParserException, nSecurityException, nRequestTimedOutException, nSessionPausedException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nChannelNotFoundException, nUnexpectedResponseException;

    /**
     * Causes the listener array to be rebuilt.
     */
    public abstract void rebuildArray();

    public abstract void purge(long ownerSessionID, long startEID, String channelName);
        
    /**
     * @return True if any listeners are pending a purge.
     */
    public boolean requestPurge() {
        return (purgeListeners > 0);
    }

    public static class SubscriberInfo implements fTask {
        private nEventListener myListener;
        private String myFilter;
        private long myStartEid;
        private fFilter mySelector;
        private final Queue<nConsumeEvent> myQueue; 
        /**
         * True while a run is scheduled or running inline, so a burst of events schedules only one
         * task.
         */
        private boolean Queued = false;
        private boolean isClosed = false;
        
        public SubscriberInfo(nEventListener listener, String filter, long eid) throws nSelectorParserException {
            myQueue = new Queue<nConsumeEvent>(100);
            myListener = listener;
            myStartEid = eid;
            myFilter = filter;
            if (myFilter != null) {
                try {
                    mySelector = new MessageFilter(myFilter).createFilter();
                } catch (Throwable thr){
                    // Any failure while building the selector, errors included, becomes a selector
                    // parse exception that keeps the original message.
                    throw new nSelectorParserException(thr.getMessage()); 
                }
            }
        }

        public boolean isClosed() {
            return isClosed;
        }

        public fFilter getSelector() {
            return mySelector;
        }

        public String getFilter() {
            return myFilter;
        }

        public long getStartEID() {
            return myStartEid;
        }

        public void processEvent(nConsumeEvent evt, nThreadManager dispatchPool) {
            
            synchronized (myQueue) {
                myQueue.put(evt);
                // Testing and setting Queued under the queue lock stops two callers from both
                // scheduling this subscriber.
                if (!Queued) {
                    Queued = true;
                    if (!dispatchPool.addTask(this)) {
                        // When the pool declines the task, the events are delivered on the calling
                        // thread while it still holds the queue lock, and only then is Queued
                        // cleared.
                        execute();
                        Queued = false;
                    }
                }
            }
        }

        public void close(){
            // Set before draining so that execute stops delivering; any event it still pops is
            // dropped by its isClosed check.
            isClosed = true;
            while(size()!=0){
                myQueue.pop();
            }
        }
        public int size() {
            return myQueue.size();
        }
        public nEventListener getListener() {
            return myListener;
        }
        public synchronized void execute() {
            nConsumeEvent evt;
            while (this.myQueue.size() != 0) {
                synchronized (myQueue) {
                    // Only the pop is locked, so the listener callback runs without blocking
                    // processEvent. A listener exception is logged and the loop moves on to the
                    // next event.
                    evt = myQueue.pop();
                }
                try {
                    if (evt != null) {
                        if(!isClosed) {
                            myListener.go(evt);
                        }
                    }
                } catch (Exception th) {
                    nConstants.logger.info("Exception : "+th.getMessage()+" "+th.getClass().getName());
                }
            }
        }

        @Override
        public boolean reQueue() {
            synchronized (myQueue) {
                if (isClosed) {
                    return false;
                }
                // Recomputed here: if nothing is left, Queued becomes false and the next
                // processEvent schedules the task again.
                Queued = (myQueue.size() != 0);
                return Queued;
            }
        }
    }
}
