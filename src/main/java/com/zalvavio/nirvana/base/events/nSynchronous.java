package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base for request/response events. Its request ID is serialized ahead of any subclass fields.
 */
public abstract class nSynchronous extends nEvent {
    private static nSynchronousSerialization[] serialization;
    static {
        // Serializers are indexed by version position. Only protocol versions 9 through 15 get
        // one, and all of them write just the request ID.
        serialization = new nSynchronousSerialization[nEventFactory.getSupportedVersionCount()];
        for (int i = 9; i <= 15; i++) { 
            serialization[nEventFactory.getVersionPosition(i)] = new Version0Protocol();
        }
    }

    /**
     * Shared by every subclass. getAndIncrement hands concurrent constructors distinct IDs, and
     * after Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
     */
    private static final AtomicInteger sMyUniqueGenerator = new AtomicInteger(0);

    protected boolean isSync=true;

    protected int myUniqueRequestId;

    /**
     * Builds an event for synchronous communication, using a generated
     * unique request ID.
     *
     * @param _eventId Event ID
     */
    public nSynchronous(final int _eventId) {
        super(_eventId);
        this.myUniqueRequestId = sMyUniqueGenerator.getAndIncrement();
    }

    /**
     * Builds an event for synchronous communication, using a pre-existing
     * unique request ID.
     *
     * @param _eventId Event ID
     * @param _uniqueRequestId Request ID to use
     */
    public nSynchronous(final int _eventId, final int _uniqueRequestId) {
        // Does not advance the shared generator.
        super(_eventId);
        this.myUniqueRequestId = _uniqueRequestId;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.base.events.nEvent#isSynchronous()
     */
    @Override
    public boolean isSynchronous() {
        return isSync;
    }

    /**
     * Change whether an event is synchronous or not.
     *
     * @param _isSync Is this event synchronous.
     */
    public void setSynchronous(final boolean _isSync) {
        this.isSync = _isSync;
    }

    /**
     * Return the request ID assigned to this event
     *
     * @return id
     */
    public int getRequestId() {
        return this.myUniqueRequestId;
    }

    /**
     * Sets the request ID assigned to this event
     *
     * @param _requestId the request ID
     */
    public void setRequestId(int _requestId) {
        this.myUniqueRequestId = _requestId;
    }

    protected void performRead(final fEventInputStream inputStream) throws IOException {
        // The version comes from the stream's factory, so reader and writer must be on the same
        // protocol version to agree on layout.
        final nSynchronousSerialization sync = serialization[nEventFactory.getVersionPosition(inputStream.getFactory().getVersion())];
        sync.performRead(inputStream, this);
    }

    protected void performWrite(final fEventOutputStream _outputStream) throws IOException {
        final nSynchronousSerialization sync = serialization[nEventFactory.getVersionPosition(_outputStream.getFactory().getVersion())];
        sync.performWrite(_outputStream, this);
    }

    /**
     * Set the baseID for the request ID generator. This generator starts at 0.
     */
    public static void setBaseId(final int baseId) {
        // The next event built with the generating constructor gets baseId. IDs handed out earlier
        // may be issued again.
        sMyUniqueGenerator.getAndSet(baseId);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.nirvana.base.events.nEvent#toString()
     */
    @Override
    public String toString() {
      return this.getClass().toString() + " RequestID:" + this.myUniqueRequestId;
    }

    private interface nSynchronousSerialization extends nEventSerialization<nSynchronous> {
    }

    private static class Version0Protocol implements nSynchronousSerialization {
        public void performWrite(final fEventOutputStream outputStream, nSynchronous synchronous) throws IOException {
            // The request ID is written as a 4-byte int.
            outputStream.writeInt(synchronous.myUniqueRequestId);
        }

        public void performRead(final fEventInputStream inputStream, nSynchronous synchronous) throws IOException {
            synchronous.myUniqueRequestId = inputStream.readInt();
        }

    }

}
