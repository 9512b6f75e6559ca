/*
 * Buffers incoming events for one client-side channel and hands them to a single subscriber
 * listener and to any connection listeners. Events arrive through the push overloads; a
 * multiplexer subscriber gets consume events at once on the calling thread, while all other
 * entries go into a priority queue. addToQueue schedules the one nPushTask on the thread manager,
 * or runs it inline if the manager refuses it. The task drains the queue and dispatches each entry
 * by type, and reQueue tells the manager whether to run it again. Consume and purge events are
 * dropped unless addSub or startSubscribers has set isSubscribed, and queue size drives stopFlow
 * and startFlow on the base channel.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelConnectionListener;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nChannelWatcher;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nMessageValidator;
import com.zalvavio.nirvana.client.nNamedPriorityListener;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSignedEventListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class nClientChannelList implements SortedObject
{
    private final nThreadManager myThreadManager;
    /**
     * Priority-ordered queue shared with nPushTask; its monitor also guards isQueued and the drain
     * scheduling.
     */
    private final fQueue<fPrioritized> myEventQueue;
    private final nChannelImpl myBaseImpl;
    /**
     * When true, delivery never records the last event id on the base channel.
     */
    private final boolean isQueue;
    /**
     * Stays null unless the event update engine is on with exactly one publish key.
     */
    private final nRegisteredEventManager myRegisteredEventMgr;
    /**
     * One reusable drain task; isQueued keeps it from being scheduled again while a drain is
     * pending.
     */
    private final nPushTask myTask;
    /**
     * Copy-on-write, so callbackListeners can iterate while listeners are added or removed on
     * other threads.
     */
    private final CopyOnWriteArrayList<nChannelConnectionListener> myConListeners;

    /**
     * The only subscriber; while it is non-null addSub throws.
     */
    private nEventListener channelSub = null;
    private nMessageValidator messageValidator = null;
    /**
     * Set when the task is handed off and cleared by reQueue once the queue is empty.
     */
    private boolean isQueued = false;
    private boolean isSubscribed = false;
    private nNamedPriorityListener myPriorityListener;
    private boolean isDeleted = false;
    
    public nClientChannelList(nChannelImpl ch, nThreadManager threadManager)
    {
        myThreadManager = threadManager;
        myBaseImpl = ch;
        myEventQueue = fPriorityQueueFactory.createPriorityQueue();
        myConListeners = new CopyOnWriteArrayList<nChannelConnectionListener>();
        // channel mode 101 denotes a queue
        isQueue = myBaseImpl.getBaseChannelAttributes().getChannelMode() == 101;

        // if we use the event update engine feature, we need this class to manage state
        nRegisteredEventManager tmp = null;
        // All three checks are needed; with zero or several publish keys no manager is created and
        // updates pass through unchanged.
        if (myBaseImpl.getBaseChannelAttributes().isEventUpdateEngine() &&
                myBaseImpl.getBaseChannelAttributes().getPublishKeys() != null &&
                myBaseImpl.getBaseChannelAttributes().getPublishKeys().length == 1)
        {
            String key = myBaseImpl.getBaseChannelAttributes().getPublishKeys()[0].getName();
            tmp = new nRegisteredEventManager(key);
        }
        myRegisteredEventMgr = tmp;

        // Created last because the task keeps a reference back to this list.
        myTask = new nPushTask(this);
    }
    
    public boolean isQueue()
    {
        return isQueue;
    }
    
    public boolean hasSubscribers()
    {
        return channelSub != null;
    }

    public nChannelAttributes getAttributes()
    {
        return myBaseImpl.getBaseChannelAttributes();
    }

    public String getName()
    {
        return myBaseImpl.getBaseChannelAttributes().getName();
    }

    public int getQueueSize()
    {
        return myEventQueue.size();
    }

    /**
     * Under the queue lock, pops every entry and puts back only unsigned consume events, so queued
     * signed pairs, connection updates and purges are discarded. Putting the kept entries back
     * into the priority queue restores priority order.
     */
    public void disconnected()
    {
        synchronized (myEventQueue)
        {
            Queue<fPrioritized> tmpQueue = new Queue<fPrioritized>();
            while (myEventQueue.size() != 0)
            {
                fPrioritized event = myEventQueue.pop();
                if (!(event instanceof WrappedConsumeEvent))
                    continue;
                tmpQueue.put(event);
            }
            while (tmpQueue.size() != 0)
            {
                ((fQueue)myEventQueue).put(tmpQueue.pop());
            }
        }
    }

    /**
     * Applies the same filtering as disconnected, then asks the base channel to re-register its
     * subscription, only when a subscriber is set and active, and its connection listeners. A
     * session-not-connected failure is logged as an error, with details at debug level; any other
     * exception is only logged.
     */
    public void reconnect()
    {
        synchronized (myEventQueue)
        {
            Queue<fPrioritized> tmpQueue = new Queue<fPrioritized>();
            while (myEventQueue.size() != 0)
            {
                fPrioritized event = myEventQueue.pop();
                if (event instanceof WrappedConsumeEvent)
                {
                    tmpQueue.put(event);                    
                    nConsumeEvent evt = ((WrappedConsumeEvent)event).event;
                }
            }
            while (tmpQueue.size() != 0)
            {
                ((fQueue)myEventQueue).put(tmpQueue.pop());
            }
        }
        try
        {
        if (isSubscribed && hasSubscribers())
            myBaseImpl.reconnectSub();
        if (hasListeners())
            myBaseImpl.reconnectListeners();
        }
        catch (nSessionNotConnectedException ex)
        {
            nConstants.logger.error("Failed to reconnect listeners - " + ex);
            nConstants.logger.debug(ex);
        }
        catch (Exception ex)
        {
            nConstants.logger.error(ex);
        }
    }

    public boolean hasListeners()
    {
        return !myConListeners.isEmpty();
    }

    public boolean containsListener(nChannelConnectionListener l)
    {
        return myConListeners.contains(l);
    }
    
    public void addConnectionListener(nChannelConnectionListener l)
    {
        myConListeners.add(l);
    }

    public void delConnectionListener(nChannelConnectionListener l)
    {
        myConListeners.remove(l);
    }

    public void delAllConnectionListener()
    {
        myConListeners.clear();
    }

    /**
     * Turns one connection update into a callback on every listener: state 0 calls newConnection
     * with the full client details, and any other state calls delConnection with just the id. The
     * principal strings are built once and the same array goes to every listener.
     */
    private void callbackListeners(nConnectionUpdate event)
    {
        if (myConListeners.size() == 0)
        {
            return;
        }

        // For non-zero states this empty array is never passed on.
        String[] subjectInfo = new String[0];

        // state 0 denotes a newly added connection
        if (event.getState() == 0)
        {
            fSubject subject = event.getSubject();
            subjectInfo = new String[subject.getPrincipals().size()];
            for (int i = 0; i < subjectInfo.length; i++)
                subjectInfo[i] = ((fPrincipal) subject.getPrincipals().elementAt(i)).toString();
        }

        for (nChannelConnectionListener listener : myConListeners)
        {
            if (event.getState() == 0)
                listener.newConnection(event.getConnectionId(), subjectInfo, event.getSelector(), event.getProtocol(), event.getName(), event.getJavaVersion(),
                        event.getOSVersion(), event.getOSName(), event.getBuildName(),
                        event.getBuildDate(), event.isMulticastEnabled(), event.requirePriorityConnection());
            else
            {
                listener.delConnection(event.getConnectionId());
            }
        }
    }

    /**
     * Connection updates are queued whether or not a subscriber is active.
     */
    public void push(nConnectionUpdate nCu)
    {
        addToQueue(nCu);
    }

    public void push(nPurge nPurge)
    {
        // Purges arriving while unsubscribed are dropped, not kept for later.
        if (!isSubscribed)
        {
            return;
        }
        addToQueue(nPurge);
    }

    /**
     * Adds the entry and, if no drain is pending, marks one pending and gives the task to the
     * thread manager. All of this happens under the queue lock, so two producers cannot both
     * schedule the task.
     */
    private void addToQueue(fPrioritized event)
    {
        synchronized (myEventQueue)
        {
            myEventQueue.put(event);
            if (!isQueued)
            {
                isQueued = true;
                // When the manager refuses the task, the drain runs on this thread while it still
                // holds the queue lock; reQueue then clears or keeps isQueued from the remaining
                // size.
                if (!myThreadManager.addTask(myTask))
                {
                    myTask.execute();
                    myTask.reQueue();
                }
            }
        }
    }

    public void push(nPublished evt)
    {
        // The published event's signature travels with the converted event, so the signed delivery
        // path can validate it.
        push(myBaseImpl.convertPublishedToConsumeEvent(evt), evt.getSignature());
    }
    
    public void push(nConsumeEvent evt, byte[] signature)
    {
        // Events are dropped while unsubscribed; they are not buffered.
        if (!isSubscribed)
        {
            return;
        }
        ((com.zalvavio.nirvana.base.nConsumeEvent) evt).setChannel(myBaseImpl);
        ((com.zalvavio.nirvana.base.nConsumeEvent) evt).setDurable(myBaseImpl.myDurable);
        // A multiplexer subscriber bypasses the queue: pushCallback runs on the caller's thread,
        // then a non-queue channel records the event id, and with auto-ack on the event is acked,
        // ignoring any exception.
        if (channelSub instanceof nBaseMultiplexer)
        {
            long eid = evt.getEventID();
            pushCallback(evt, signature);
            if (!isQueue)
            {
                myBaseImpl.myLastEID = eid;
            }
            if (isSubscribed && myBaseImpl.isAutoAck())
            {
                try
                {
                    evt.ack();
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            // Unsigned events get their priority normalised before wrapping, so the queue orders
            // them by a value in 0-9; signed pairs are normalised later in handleEvent.
            if (signature == null)
            {
                checkPriority(evt);
                addToQueue(new WrappedConsumeEvent(evt));
            }
            else
            {
                nEventSignaturePair esp = new nEventSignaturePair();
                esp.event = evt;
                esp.signature = signature;
                addToQueue(esp);
            }
        }
        synchronized (this)
        {
            // Equality means flow stops on the push that makes the size reach the mark, e.g. with
            // a high-water mark of 1000, the push that takes the size from 999 to 1000.
            if (myEventQueue.size() == nConstants.getSubHighWater())
            {
                myBaseImpl.stopFlow();
            }
        }
    }

    /**
     * Sends a purge range to the first target that applies: a multiplexer that asks for purges,
     * then a channel watcher, then the registered event manager. Failures are logged as fatal and
     * not rethrown.
     */
    private void pushPurgeCallback(nPurge evt)
    {
        try
        {
            if (channelSub instanceof nBaseMultiplexer && ((nBaseMultiplexer)channelSub).requestPurge())            {
                ((nBaseMultiplexer)channelSub).purge(evt.getStartEID(), evt.getEndEID(), evt.getSelector());
            }
            else if (channelSub instanceof nChannelWatcher)
            {
                ((nChannelWatcher)channelSub).purge(evt.getStartEID(), evt.getEndEID(), evt.getSelector());
            }
            else if (myRegisteredEventMgr != null)
            {
                myRegisteredEventMgr.purge(evt);
            }
        }
        catch (Exception e)
        {
            nConstants.logger.fatal(e);
        }
    }

    /**
     * Lets the registered event manager update state first, then delivers. Without a signature or
     * validator, the original event goes to the subscriber and any throwable from it is swallowed.
     * With both, the manager's updated event, if any, replaces it, and a signed listener receives
     * the validation result or an error callback. Auto-ack is then applied to whichever event was
     * delivered.
     */
    private void pushCallback(nConsumeEvent evt, byte[] sig)
    {
        try
        {
            // update the evt if needed
            nConsumeEvent registeredEvent = null;
            if (myRegisteredEventMgr != null)
                registeredEvent = myRegisteredEventMgr.update(evt);
            
            if (sig == null || messageValidator == null)
            {
                try
                {
                    if (channelSub != null)
                    {
                        channelSub.go(evt);
                    }
                }
                catch (Throwable e)
                {
                }
            }
            else
            {
                if (registeredEvent != null)
                    evt = registeredEvent;
                // if we have a signed listener
                if (channelSub instanceof nSignedEventListener)
                {
                    try
                    {
                        Object o = evt.validate(messageValidator);
                        ((nSignedEventListener)channelSub).go(evt, o);
                    }
                    catch (Exception e)
                    {
                        ((nSignedEventListener)channelSub).error(evt, evt.getSignature(), e);
                    }
                }
                else
                    channelSub.go(evt);              
            }
        }
        catch (Throwable tr)
        {
            nConstants.logger.fatal(tr);
        }

        try
        {
            if (myBaseImpl.isAutoAck())
            {
                evt.ack();
            }
        }
        catch (Exception e)
        {
            nConstants.logger.fatal(e);
        }
    }

    public boolean isSubscribed()
    {
        return isSubscribed;
    }

    /**
     * Returns false if nothing is subscribed. Otherwise it clears the subscriber and drains the
     * queue under the queue lock; queued connection updates still reach connection listeners, and
     * every other entry is discarded.
     */
    public synchronized boolean deleteSub()
    {
        if (isSubscribed == false)
        {
            return false;
        }

        synchronized (myEventQueue)
        {
            channelSub = null;
            isSubscribed = false;
            
            while (myEventQueue.size() != 0)
            {
                Object o = myEventQueue.pop();
                if (o instanceof com.zalvavio.nirvana.base.nConsumeEvent)
                {
                    com.zalvavio.nirvana.base.nConsumeEvent evt = (com.zalvavio.nirvana.base.nConsumeEvent) o;
                }
                else if (o instanceof nConnectionUpdate)
                {
                    callbackListeners((nConnectionUpdate) o);
                }
            }
        }
        if (isSubscribed)
        {
            myBaseImpl.myAutoAck = false;
        }
        return true;
    }

    /**
     * Only one subscriber is allowed; a second call throws until deleteSub clears the first.
     * Auto-ack on the base channel is switched off before delivery starts.
     */
    public synchronized void addSub(nEventListener channelSub, nMessageValidator messageValidator ) throws nChannelAlreadySubscribedException
    {
        if (this.channelSub != null)
        {
            throw new nChannelAlreadySubscribedException();
        }
        this.channelSub = channelSub;
        this.messageValidator = messageValidator;
        myBaseImpl.myAutoAck = false;
        startSubscribers();
    }

    public synchronized void startSubscribers()
    {
        isSubscribed = true;
    }
    
    /**
     * Equality, hashing and the sorted-order checks all delegate to the channel attributes, so two
     * lists for matching attributes are treated as the same entry.
     */
    public boolean equals(Object obj)
    {
        return isMatch(obj);
    }
    
    public int hashCode()
    {
        return myBaseImpl.getBaseChannelAttributes().hashCode();
    }

    public boolean isMatch(Object obj)
    {
        return myBaseImpl.getBaseChannelAttributes().isMatch(obj);
    }

    public boolean lessThan(Object obj)
    {
        return myBaseImpl.getBaseChannelAttributes().lessThan(obj);
    }

    public boolean equals(long key)
    {
        return myBaseImpl.getBaseChannelAttributes().equals(key);
    }

    public boolean lessThan(long key)
    {
        return myBaseImpl.getBaseChannelAttributes().lessThan(key);
    }

    public nEventListener getSubscriber()
    {
        return channelSub;
    }

    public void setNamedPriorityListener(nNamedPriorityListener priorityListener)
    {
        myPriorityListener = priorityListener;
    }

    public nNamedPriorityListener getNamedPriorityListener()
    {
        return myPriorityListener;
    }

    /**
     * Carries a signed event through the queue so handleEvent can pass the signature to
     * pushCallback; it is queued at the event's own priority.
     */
    private static class nEventSignaturePair implements fPrioritized
    {
        public nConsumeEvent event;
        public byte[] signature;

        public int getPriority()
        {
            return event.getAttributes().getPriority();
        }

    }

    public nThreadManager getThreadManager()
    {
        return myThreadManager;
    }

    public void setDeleted()
    {
        isDeleted = true;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }
    
    /**
     * Drain task for the list's queue, run either by the thread manager or inline from addToQueue.
     */
    private static class nPushTask implements fTask
    {
        final nClientChannelList myChannel;
        private boolean isClosed = false;
        
        nPushTask(nClientChannelList chan)
        {
            myChannel = chan;
        }
        
        /**
         * Tells the thread manager whether to run the task again: false once closed, otherwise
         * true only while entries remain. When it returns false, isQueued is false, so the next
         * addToQueue schedules a fresh drain.
         */
        public boolean reQueue()
        {
            synchronized (myChannel.myEventQueue)
            {
                if (isClosed) return false;
                myChannel.isQueued = myChannel.myEventQueue.size() != 0;
                return myChannel.isQueued;
            }
        }

        /**
         * Connection updates go to connection listeners and purges to pushPurgeCallback; only
         * consume events, wrapped or signed, reach the delivery steps below.
         */
        public void handleEvent(Object obj)
        {
            if (obj instanceof nConnectionUpdate)
            {
                myChannel.callbackListeners((nConnectionUpdate) obj);
                return;
            }
            nConsumeEvent evt = null;
            byte[] sig = null;
            if (obj instanceof WrappedConsumeEvent)
            {
                evt = ((WrappedConsumeEvent)obj).event;
            }
            else if (obj instanceof nEventSignaturePair)
            {
                nEventSignaturePair p = (nEventSignaturePair) obj;
                evt = p.event;
                sig = p.signature;
            }
            else if (obj instanceof nPurge)
            {
                myChannel.pushPurgeCallback((nPurge)obj);
            }
            if (evt != null)
            {
                // Signed pairs skipped normalisation at push time, so priority is checked here for
                // both kinds.
                myChannel.checkPriority(evt);

                try
                {
                   myChannel.pushCallback(evt, sig);
                }
                catch (Throwable e)
                {
                    nConstants.logger.log(e);
                }

                long eid = evt.getEventID();
                // The id is recorded only if the list is still subscribed after delivery, and
                // never for queue channels.
                if (!myChannel.isQueue && myChannel.isSubscribed)
                {
                    myChannel.myBaseImpl.myLastEID = eid;
                }
                synchronized (myChannel)
                {
                    // Flow resumes when draining brings the size exactly to the low-water mark,
                    // e.g. with a low-water mark of 100, after the pop that leaves 100 entries.
                    if (myChannel.myEventQueue.size() == nConstants.getSubLowWater())
                    {
                        myChannel.myBaseImpl.startFlow();
                    }
                }
            }
        }
    
        /**
         * Synchronized on the task, so an inline drain and a pooled drain never run together. Each
         * pop holds the queue lock only briefly, and the entry is handled outside it, so producers
         * can keep adding during callbacks. The loop ends when the queue is empty or the task is
         * closed.
         */
        public synchronized void execute()
        {
            Object obj = null;
            boolean hasData = true;
            while (hasData && !isClosed)
            {
                synchronized (myChannel.myEventQueue)
                {
                    if (myChannel.myEventQueue.size() != 0)
                    {
                        obj = myChannel.myEventQueue.pop();
                    }
                    else
                    {
                        hasData = false;
                    }
                }
                if (obj != null)
                {
                    handleEvent(obj);
                }
                else
                {
                    hasData = false;
                }
                // Reset so a pass that finds the queue empty ends the loop, rather than handling
                // the previous entry again.
                obj = null;
            }
        }
    
        /**
         * Stops the drain loop after the current entry, and makes reQueue return false from then
         * on.
         */
        public void close()
        {
            isClosed = true;
        }
    }

    private void checkPriority(nConsumeEvent evt)
    {
        // Events without attributes keep whatever priority they have.
        if (evt.hasAttributes())
        {
            byte priority = evt.getAttributes().getPriority();
            
            if (priority < 0 || 
                priority > 9) 
            {
                byte defaultPriority = 4;
                
                /**
                 * Priority is outside the acceptable range 0-9 so set
                 * it based on one of the following:
                 * 
                 * 1. Set from channel attribs if exists
                 * 2. If not #1 then set to the default of 4
                 */
                if (myBaseImpl.getBaseChannelAttributes().getMetaData().containsKey("Priority"))
                {                    
                    defaultPriority = (byte)myBaseImpl.getBaseChannelAttributes().getMetaData().getInt("Priority");                    
                }
                
                evt.getAttributes().setPriority(defaultPriority);
            }
        }
    }
   
    /**
     * Marks an unsigned consume event in the queue; disconnected and reconnect keep only these
     * entries.
     */
    private final static class WrappedConsumeEvent implements fPrioritized
    {
        private final nConsumeEvent event;
        
        WrappedConsumeEvent(nConsumeEvent event)
        {
            this.event = event;
        }
        
        public final int getPriority()
        {
            return event.getAttributes().getPriority();
        }
        
    }
      
}
