/*
 * Wraps a channel iterator so that an outside caller builds each iteration request and feeds back
 * each response, in place of the inherited blocking path. getNextWrapped builds an nChannelIterate
 * request from the current position. The caller sends it and passes the reply to processResponse.
 * processResponse drains the received window and moves currentIdx forward, so the next request
 * resumes from the last event taken. Each drained event is either handed to the
 * unacknowledged-event manager or acknowledged automatically through the base channel that the
 * store manager helper supplies.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelIterator;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

/**
 * It is a wrapper for channel iterator.
 */
public class nChannelIteratorWrapper extends nChannelIterator {

    /**
     * Taken from the store manager at construction; checkForAutoAck uses it to find the base
     * channel that acknowledgements are written to.
     */
    private final nStoreManagerHelper storeManagerHelper;
    /**
     * Only stored and returned by isStoreEventMappings; no logic in this class reads it.
     */
    private final boolean storeEventMappings;

    /**
     * Create a new channel iterator.
     *
     * @param c
     *            The nChannel to iterate.
     * @param start
     *            The start position.
     * @param selector
     *            The selector string.
     * @param no
     *            The named object.
     * @param ack
     *            Whether this iterator is auto acknowledged or not.
     * @param ws
     *            Window size to control the events iterated.
     */
    public nChannelIteratorWrapper(nStoreManagerImpl storeManager, nChannel c, long start, String selector,
            nNamedObject no, boolean ack, int ws, boolean storeEventMappings) {
        super(c, start, selector, no, ack, ws);
        this.storeManagerHelper = storeManager.getStoreManagerHelper();
        this.storeEventMappings = storeEventMappings;
    }

    /**
     * Returns null without building anything when the channel's session is not connected, so
     * callers must check for null before sending. Otherwise the request carries currentIdx as its
     * position, plus the timeout, selector, named-object ids and auto-ack flag. It then goes
     * through the inherited handleWindowSize before being returned.
     */
    public nChannelIterate getNextWrapped(long timeout) {

        if (!this.myChannel.getSession().isConnected()) {
            return null;
        }
        // Locked on the iterator so that clearing firstReq and reading the iterator's position
        // happen together.
        synchronized (this) {
            if (this.firstReq) {
                this.firstReq = false;
            }

            nChannelIterate iter = new nChannelIterate(this.myChannelUniqueIdentifier, this.currentIdx, timeout,
                    2, this.mySelector, this.myNamedId, this.myUniqueId, this.autoAck);

            handleWindowSize(iter);

            return iter;
        }
    }

    public void processResponse(nChannelIterate response) {
        try {
            super.handleResponse(response);
        } catch (nSecurityException | nUnexpectedResponseException | nSelectorParserException
                | nChannelNotFoundException | nRealmNotFoundException | nSessionNotConnectedException
                | nSessionPausedException | nRequestTimedOutException ignore) {
        }
        // Events are taken from the front of the window in arrival order, and each one sets
        // currentIdx to its EID. After draining events 10, 11 and 12, the next getNextWrapped
        // request starts from 12.
        while (!myWindow.isEmpty()) {
            if (myWindow.size() > 0) {
                nPublished ev = myWindow.remove(0);
                this.currentIdx = ev.getEID();
                // With manual acknowledgement and a manager present, the event is tracked for a
                // later explicit ack; in every other case checkForAutoAck decides whether to send
                // one now.
                if (!this.autoAck && myUnackedEventManager != null) {
                    myUnackedEventManager.receivedEvent(ev);
                } else {
                    try {
                        checkForAutoAck(ev);
                    } catch (nSessionNotConnectedException | nSessionPausedException | nRequestTimedOutException ex) {
                        // A failed acknowledgement is logged and rethrown unchecked, which leaves
                        // any remaining events in the window undrained.
                        HSLogger.println(fLogLevel.ERROR,
                                "Exception while processing event: " + response.getClass().getName()
                                        + " exception message: " + ex.getMessage(),
                                ex);
                        throw new UnsupportedOperationException(ex);
                    }
                }
            }
        }
    }

    /**
     * Sends an acknowledgement only when auto-ack is on, a named object exists, it is shared or
     * serial, and it is not queued; otherwise nothing is sent here. The ack lists just this
     * event's EID in a one-element array and is written directly on the base channel, with no
     * reply awaited.
     */
    protected void checkForAutoAck(nPublished ev)
            throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException {
        if (isAutoAck() && (null != myNamedObject) && (myNamedObject.isShared() || myNamedObject.isSerial())
                && (!myNamedObject.isQueued())) {
            long[] ids = new long[1];
            ids[0] = ev.getEID();
            nAckEvent ack = new nAckEvent(this.myChannelUniqueIdentifier, -1L, this.myNamedId, ids, true, true);
            this.storeManagerHelper.getBaseChannel(myChannel).writeEvent(ack);
        }
    }


    public boolean isStoreEventMappings() {
        return storeEventMappings;
    }
}
