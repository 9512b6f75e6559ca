/*
 * Sends one client event across several server connections and merges their replies into a single
 * result. writeEvent asks the EventProcessor to split the event into per-connection wrappers and
 * writes each on the matching connection's own event processor. It then waits on a latch for the
 * replies. Requests that carry an id are kept in outstandingEvents during the wait, so
 * unblockThread and releaseRequests can mark them cleared or paused from other threads. initialise
 * registers the event handlers on the shared EventProcessor.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers.EventProcessor;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Iterator;
import java.util.List;

class nEventProcessorImpl implements nEventProcessor {

    private final EventProcessor eventProcessor;
    private final List<ClientConnectionManager> clientConnectionsManagers;
    /**
     * Maps request id to the in-flight wrapper; every access is synchronized on the map itself.
     */
    private final Long2ObjectOpenAddressingHashMap<OutgoingEventMultiplexWrapper> outstandingEvents;
    private final ClientConnectionManagerImpl connectionManager;
    private final nStoreManagerImpl storeManager;

    nEventProcessorImpl(ClientConnectionManagerImpl connectionManager,
                        List<ClientConnectionManager> clientConnectionsManagers,
                        nStoreManagerImpl storeManager) {
        this.connectionManager = connectionManager;
        this.storeManager = storeManager;
        this.clientConnectionsManagers = clientConnectionsManagers;
        this.eventProcessor = new EventProcessor(nRuntime.sDevelopersBuild, clientConnectionsManagers);
        this.outstandingEvents = new Long2ObjectOpenAddressingHashMap<>();
    }

    public void initialise() {
        new EventHandlerInitialiser().initialiseEventHandlers(eventProcessor, clientConnectionsManagers, connectionManager.getStoreManager());
    }


    @Override
    public nEvent writeEvent(nEvent eventToWrite) throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException {
        // Uses the default event wait as the timeout.
        return writeEvent(eventToWrite, nConstants.getEVENTWAIT());
    }

    @Override
    public nEvent writeEvent(nEvent eventToWrite, long timeoutInMillis) throws nSessionNotConnectedException,
            nRequestTimedOutException, nSessionPausedException {

        if (!connectionManager.isAlive()) {
            throw new nSessionNotConnectedException("Session has been closed");
        }

        // Events with id 36 are still sent while the session is paused; every other event is
        // refused up front.
        if (connectionManager.isPaused() && eventToWrite.getId() != 36) {
            throw new nSessionPausedException("Session is paused");
        }


        long timeout = 0L;
        // A negative timeout means waiting without limit: both the wait time and the deadline
        // become Long.MAX_VALUE. Otherwise the deadline is the current tick plus the timeout, for
        // example 1000 + 500 = 1500.
        if (timeoutInMillis <= -1L) {
            timeoutInMillis = timeout = Long.MAX_VALUE;
        } else {
            timeout = fTimer.getTicks() + timeoutInMillis;
        }

        final OutgoingEventMultiplexWrapper clientWrapper = eventProcessor.processEventOutbound(eventToWrite);
        final boolean containsRequestId = clientWrapper.getRequestId() != -1L;

        if (containsRequestId) {
            synchronized (outstandingEvents) {
                this.outstandingEvents.put(clientWrapper.getRequestId(), clientWrapper);
            }
        }

        // Slot i of the wrapper array belongs to connection i of clientConnectionsManagers, and a
        // null slot means the event is not sent on that connection. A failed send counts the latch
        // down so that the wait below does not hang on a reply that will never come.
        for (int i = 0; i < clientWrapper.getOutgoingEventWrappers().length; i++) {
            try {
                if (clientWrapper.getOutgoingEventWrappers()[i] != null) {
                    clientConnectionsManagers.get(i).getEventProcessor().writeEvent(clientWrapper.getOutgoingEventWrappers()[i], timeoutInMillis);
                }
            } catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException ex) {
                HSLogger.println(fLogLevel.TRACE, "Failed to send event: " + clientWrapper.getOutgoingEventWrappers()[i].getClass().getSimpleName() + " to connection: " + clientConnectionsManagers.get(i).getSessionInfo(), ex);
                clientWrapper.decreaseCountDownLatch();
            }
        }
        boolean timedOut = false;
        try {
            clientWrapper.waitForComplete(timeoutInMillis);
        } catch (InterruptedException ex) {
            // Keep the interrupt status and treat the unfinished wait as timed out.
            Thread.currentThread().interrupt();
            timedOut = true;
        }
        // Checked after the wait too, so a wait that returns late still counts as timed out: with
        // a deadline of 1500 and the tick at 1600, the request is reported as timed out.
        if (timeout < fTimer.getTicks()) {
            timedOut = true;
        }

        // Removed before the result checks so that a later releaseRequests cannot touch this
        // finished request.
        if (containsRequestId) {
            synchronized (outstandingEvents) {
                this.outstandingEvents.remove(clientWrapper.getRequestId());
            }
        }

        // The order matters: a closed session wins first, then a pause (again except for id 36),
        // then a cleared wrapper, and only then a timeout. A wrapper cleared by another thread
        // therefore reports disconnection rather than a timeout.
        if (!connectionManager.isAlive()) {
            throw new nSessionNotConnectedException("Session has been closed via another thread");
        }

        if (eventToWrite.getId() != 36 &&
                (connectionManager.isPaused() || clientWrapper.wasPaused())) {
            throw new nSessionPausedException("Session is paused");
        }
        if (clientWrapper.isClear()) {
            throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
        }

        if (timedOut) {
            throw new nRequestTimedOutException("" + nConstants.getEVENTWAIT() +
                    " last ID = " + clientWrapper.getRequestId() + " " +
                    clientWrapper.getOriginalEvent().getClass().toString());
        }
        // Only when every check passes are the collected replies combined into the returned event.
        return eventProcessor.processEventInbound(clientWrapper);
    }

    @Override
    public void close() {

    }

    /**
     * Matches on the name of the thread that issued each request, and every match is cleared and
     * dropped. Once its wait returns, writeEvent sees the wrapper cleared and throws the
     * not-connected exception, unless the session is paused.
     */
    void unblockThread(String threadNameToUnblock) {
        synchronized (outstandingEvents) {
            Iterator<OutgoingEventMultiplexWrapper> outstandingEventsIt = outstandingEvents.iterator();
            while (outstandingEventsIt.hasNext()) {
                OutgoingEventMultiplexWrapper clientWrapper = outstandingEventsIt.next();
                if (clientWrapper.getThread().getName().equals(threadNameToUnblock)) {
                    clientWrapper.clear();
                    outstandingEventsIt.remove();
                }
            }
        }
    }

    /**
     * Every outstanding request is marked paused if the connection manager is paused, or cleared
     * otherwise, and then the map is emptied. Writers still waiting then fail with the paused or
     * the not-connected exception.
     */
    void releaseRequests() {
        synchronized (outstandingEvents) {
            for (OutgoingEventMultiplexWrapper clientWrapper : outstandingEvents.values()) {
                if (connectionManager.isPaused()) {
                    clientWrapper.paused();
                } else {
                    clientWrapper.clear();
                }
            }
            outstandingEvents.clear();
        }
    }
}
