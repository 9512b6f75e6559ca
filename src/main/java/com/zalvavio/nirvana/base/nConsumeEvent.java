/*
 * Carries one consumed event, whose tag arrives as text or raw bytes and whose body as bytes or an
 * XML Document, together with properties, TTL, persistence and signature, and lets the consumer
 * acknowledge or roll it back. Same-package code attaches the channel, named object and
 * unacknowledged-event manager through the protected setters; without a channel, ack and rollback
 * do nothing. Queue channels settle the event in one call, while other channels send named acks or
 * rollbacks for the event IDs the manager picks, retrying while the session is paused or the
 * request times out.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import org.w3c.dom.Document;

public class nConsumeEvent {
    /**
     * Property key holding the tag; getEventTag reads this same key when no tag was supplied.
     */
    private static final String sMatrixTag = "com.zalvavio.matrix.conduits.tag";
    private nHeader myHeader = null;
    private long eventID;
    private String eventTag = null;
    private byte[] eventTagBytes = null;
    private byte[] eventData = null;
    private Document dom = null;
    private nEventProperties myProperties = null;
    private boolean isDom = false;
    private long myTTL = 0L;
    private boolean myPersist = true;
    /**
     * Set after the first successful ack or rollback; once true, further acks on this event send
     * nothing, though rollbacks still go through.
     */
    private boolean hasAcked = false;
    private byte[] mySignature = null;
    private boolean isTransient = false;
    /**
     * Lets getEventTag resolve the tag once, so a missing tag is not looked up in the properties
     * again.
     */
    private boolean hasCheckedForTag = false;
    private nUnAckedEventManager myUnackedEventManager = null;
    private boolean multicastDelivered;
    private nNamedObject myDurable = null;
    private boolean isEndOfChannel = true;
    private nChannelImpl myChannel = null;

    /**
     * The tag stays as bytes until getEventTag decodes it on first use.
     */
    public nConsumeEvent(byte[] eventTag, byte[] event) {
        this.eventTagBytes = eventTag;
        this.eventData = event;
    }

    public nConsumeEvent(String eventTag, byte[] eventData) {
        this(eventTag, eventData, false);
    }

    public nConsumeEvent(String eventTag, byte[] eventData, boolean isDom) {
        this.eventTag = eventTag;
        this.eventData = eventData;
        this.isDom = isDom;
    }

    public nConsumeEvent(String eventTag, nEventProperties properties, byte[] eventData) {
        this.eventTag = eventTag;
        this.eventData = eventData;
        this.myProperties = properties;
    }

    public nConsumeEvent(String eventTag, Document eventData) {
        this.eventTag = eventTag;
        this.dom = eventData;
        isDom = true;
    }

    public nConsumeEvent(nEventProperties properties, Document eventData) {
        this.myProperties = properties;
        this.dom = eventData;
        isDom = true;
    }

    public void setHeader(nHeader h) {
        myHeader = h;
    }

    public nHeader getHeader() {
        return myHeader;
    }

    public boolean isTransient() {
        return this.isTransient;
    }

    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    public boolean isDom() {
        return isDom;
    }

    public nEventProperties getProperties() {
        return myProperties;
    }

    public void setProperties(nEventProperties properties) {
        myProperties = properties;
    }

    public Document getDocument() {
        return dom;
    }

    public long getEventID() {
        return eventID;
    }

    /**
     * Resolves the tag lazily: a String tag is returned directly, tag bytes are decoded once and
     * cached, and otherwise the tag property is read under the lock; hasCheckedForTag then stops
     * further lookups, so a property added after the first call is never seen.
     */
    public String getEventTag() {
        if (!this.hasCheckedForTag && this.eventTag == null) {
            if (this.eventTagBytes != null) {
                this.eventTag = fStringByteConverter.convert(this.eventTagBytes);
                this.hasCheckedForTag = true;
                return this.eventTag;
            } else {
                synchronized(this) {
                    if (this.getProperties() != null && this.getProperties().getString("com.zalvavio.matrix.conduits.tag") != null && this.eventTagBytes == null) {
                        this.eventTag = this.getProperties().getString("com.zalvavio.matrix.conduits.tag");
                    }

                    this.hasCheckedForTag = true;
                }

                return this.eventTag;
            }
        } else {
            return this.eventTag;
        }
    }

    public byte[] getEventData() {
        return eventData;
    }

    public long getTTL() {
        return myTTL;
    }

    public void setTTL(long mTTL) {
        myTTL = mTTL;
    }

    public boolean isPersistant() {
        return myPersist;
    }

    public void setPersistant(boolean persist) {
        myPersist = persist;
    }

    public void ack(boolean sync, boolean cumulative) throws Exception {
        this.ack(0L, sync, cumulative);
    }

    /**
     * Defaults to a cumulative ack with a zero timeout, which doCommitOrRollback turns into a
     * single attempt.
     */
    public void ack(boolean sync) throws Exception {
        this.ack(0L, sync, true);
    }

    public void ack(long timeoutMs, boolean sync, boolean cumulative) throws Exception {
        this.doCommitOrRollback(true, timeoutMs, sync, cumulative);
    }

    public void ack(long timeoutMs) throws Exception {
        this.ack(timeoutMs, true, true);
    }

    /**
     * single is false here, so the rollback is cumulative; rollback(sync, true) limits it to this
     * event.
     */
    public void rollback(boolean sync) throws Exception {
        this.rollback(0L, sync, false);
    }

    public void rollback(boolean sync, boolean single) throws Exception {
        this.rollback(0L, sync, single);
    }

    public void rollback(long timeoutMs, boolean sync, boolean single) throws Exception {
        this.doCommitOrRollback(false, timeoutMs, sync, !single);
    }

    /**
     * With no manager only this event's ID is acked; otherwise the manager chooses the IDs, and an
     * empty result makes doCommitOrRollback throw.
     */
    private long[] getUnAckedEvents(long eid, boolean cumulative) {
        return this.myUnackedEventManager != null ? this.myUnackedEventManager.getEIDs(eid, cumulative) : new long[]{eid};
    }

    private void commitAckedEvents(long[] eids) {
        if (this.myUnackedEventManager != null) {
            this.myUnackedEventManager.commit(eids);
        }

    }

    private long[] getEventsToRollback(long eid, boolean cumulative) {
        return this.myUnackedEventManager != null ? this.myUnackedEventManager.getEIDsToRollback(eid, cumulative) : new long[]{eid};
    }

    /**
     * Rolls each ID back in the manager one at a time, always passing false as the second
     * argument.
     */
    private void commitRollBackEvents(long[] eids) {
        if (this.myUnackedEventManager != null) {
            long[] ids = eids;
            int count = eids.length;

            for(int i = 0; i < count; ++i) {
                long l = ids[i];
                this.myUnackedEventManager.rollback(l, false);
            }
        }

    }

    private void doCommitOrRollback(boolean isAck, long timeoutMs, boolean sync, boolean cumulative) throws nIllegalArgumentException, com.zalvavio.nirvana.client.nIllegalArgumentException, nIllegalStateException, nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException {
        // No channel means there is nothing to settle, and the call returns quietly.
        if (this.myChannel != null) {
            if (this.myChannel.isQueue()) {
                // Queue events are settled by ID and the ack-or-rollback flag alone; timeout, sync
                // and cumulative play no part here.
                this.myChannel.processQueueEvent(this.eventID, isAck);
            } else {
                // Other channels need the named object whose ID goes with the ack or rollback;
                // without one the call returns silently.
                if (this.myDurable == null) {
                    return;
                }

                boolean done = false;
                long waited = 0L;
                // A negative timeout means wait practically forever, and zero becomes 1, which the
                // catch block reads as try once and rethrow; a caller passing exactly 1 gets the
                // same single attempt.
                if (timeoutMs < 0L) {
                    timeoutMs = Long.MAX_VALUE;
                }

                if (timeoutMs == 0L) {
                    timeoutMs = 1L;
                }

                // Retry while the session is paused or the request times out, until the timeout is used up
                while(!done && waited < timeoutMs) {
                    try {
                        // Reduces to a manager being present or the request not being cumulative;
                        // it is handed to the channel as the last send argument.
                        boolean track = this.myUnackedEventManager != null || this.myUnackedEventManager == null && !cumulative;
                        if (isAck) {
                            // A repeated ack, or an ack after a rollback, returns with nothing
                            // sent.
                            if (!this.hasAcked) {
                                long[] eids = this.getUnAckedEvents(this.eventID, cumulative);
                                if (eids.length == 0) {
                                    throw new nIllegalArgumentException("Invalid EID or EID already acked");
                                }

                                this.myChannel.sendNamedAck(eids, this.myDurable.getID(), sync, track);
                                // Runs only after the send returns, so when the send throws,
                                // commitAckedEvents is skipped and the next attempt asks the
                                // manager for the IDs again.
                                this.commitAckedEvents(eids);
                                this.hasAcked = true;
                            }
                        } else {
                            long[] eids = this.getEventsToRollback(this.eventID, cumulative);
                            if (eids.length == 0) {
                                throw new nIllegalArgumentException("Invalid EID or EID already rolled back");
                            }

                            this.myChannel.sendNamedRollback(eids, this.myDurable.getID(), sync, track);
                            this.commitRollBackEvents(eids);
                            this.hasAcked = true;
                        }

                        done = true;
                    } catch (nSessionPausedException | nRequestTimedOutException e) {
                        // Otherwise each failed attempt waits the push wait limit under this
                        // object's lock and counts it as waited. With a 5000 ms timeout and a 1000
                        // ms limit there are five attempts; after the fifth failure waited reaches
                        // 5000, the loop ends and nRequestTimedOutException is thrown below.
                        if (timeoutMs == 1L) {
                            throw e;
                        }

                        synchronized(this) {
                            try {
                                this.wait(nConstants.getPushWaitLimit());
                                waited += (long)nConstants.getPushWaitLimit();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }

                // Reached with done false only when retries used up the timeout; the message names
                // the event ID and the timeout.
                if (!done && waited >= timeoutMs) {
                    if (isAck) {
                        throw new nRequestTimedOutException("Failed to commit eid " + this.eventID + " before timeout " + timeoutMs);
                    } else {
                        throw new nRequestTimedOutException("Failed to rollback eid " + this.eventID + " before timeout " + timeoutMs);
                    }
                }
            }
        }
    }

    public byte[] getSignature() {
        return this.mySignature;
    }

    public boolean isEndOfChannel() {
        return this.isEndOfChannel;
    }

    protected nChannelImpl getChannel() {
        return this.myChannel;
    }

    protected void setChannel(nChannelImpl channel) {
        myChannel = channel;
    }

    protected void setDurable(nNamedObject durable) {
        this.myDurable = durable;
    }

    /**
     * -1 stands for no named object attached.
     */
    protected long getNamedId() {
        return this.myDurable == null ? -1L : this.myDurable.getID();
    }

    protected void setEndOfChannel(boolean endOfChannel) {
        this.isEndOfChannel = endOfChannel;
    }

    public void setEventID(long eventID) {
        this.eventID = eventID;
    }

    /**
     * Encodes the Document into eventData once and drops it, so getDocument returns null
     * afterwards while isDom stays true; a second call does nothing.
     */
    protected void encodeDOM(xmlHelper aXmlHelper) {
        if (this.isDom() && this.dom != null) {
            aXmlHelper.setDoc(this.dom);
            this.eventData = aXmlHelper.encode();
            this.dom = null;
        }
    }

    public void setSignature(byte[] signature) {
        this.mySignature = signature;
    }

    protected void setUnAckedEventManager(nUnAckedEventManager unackedEventManager) {
        this.myUnackedEventManager = unackedEventManager;
    }

    public boolean isMulticastDelivered() {
        return this.multicastDelivered;
    }

    public void multicastDelivered(boolean multicastDelivered) {
        this.multicastDelivered = multicastDelivered;
    }
}
