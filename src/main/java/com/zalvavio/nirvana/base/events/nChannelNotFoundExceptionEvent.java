/*
 * Reports that a requested channel could not be found, optionally carrying the id of the requested
 * channel attributes. Serialization depends on the protocol version of the stream's factory. A
 * static table indexed by nEventFactory.getVersionPosition picks a protocol that adds nothing to
 * the parent's fields for versions 9 and 10, and one that appends the id as a long for versions 11
 * to 15. getId follows the same split, reporting 75 to peers at version 10 or below and 114
 * otherwise.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nChannelNotFoundExceptionEvent extends nExceptionEvent
{
    private static nChannelNotFoundExceptionEventSerialization[] serialization;

    static {
        serialization = new nChannelNotFoundExceptionEventSerialization[nEventFactory.getSupportedVersionCount()];
        // Only versions 9 through 15 are filled in here. For example, version 10 maps to
        // Version0Protocol and version 12 maps to Version11Protocol.
        for (int i = 9; i <= 15; i++) {
            if (i <= 10) {
                serialization[nEventFactory.getVersionPosition(i)] = new Version0Protocol();
            } else {
                serialization[nEventFactory.getVersionPosition(i)] = new Version11Protocol();
            }
        }
    }

    /**
     * Stays 0 under the no-argument constructor, and also when read from a peer at version 10 or
     * below, because the old protocol neither writes nor reads it.
     */
    private long requestedChannelAttributesId;


    public nChannelNotFoundExceptionEvent()
    {
        super(114, 0);
    }

    public nChannelNotFoundExceptionEvent(long requestedChannelAttributesId, String msg, int rc)
    {
        super(114, 0, msg, rc);
        this.requestedChannelAttributesId = requestedChannelAttributesId;
    }

    public long getRequestedChannelAttributesId() {
        return requestedChannelAttributesId;
    }

    public String toString()
    {
        return requestedChannelAttributesId + " " + super.toString();
    }

    public String getEventName()
    {
        return "Channel not found exception";
    }

    public void setMessage(String message)
    {
        super.setMessage(message);
    }

    public int getId(int version)
    {
        if (version <= 10) {
            return 75;
        } else {
            return 114;
        }
    }

    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        // Parent fields are read first, then the version-specific tail. Reader and writer must
        // agree on the version, or the trailing long is misplaced.
        serialization[nEventFactory.getVersionPosition(in.getFactory().getVersion())].performRead(in, this);
    }

    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        serialization[nEventFactory.getVersionPosition(out.getFactory().getVersion())].performWrite(out, this);
    }

    private interface nChannelNotFoundExceptionEventSerialization extends nEventSerialization<nChannelNotFoundExceptionEvent> {}

    /**
     * Layout for versions 9 and 10: nothing follows the parent's fields, so the requested id is
     * not transmitted.
     */
    private static class Version0Protocol implements nChannelNotFoundExceptionEventSerialization {

        public void performWrite(fEventOutputStream out, nChannelNotFoundExceptionEvent event) throws IOException {
            // Do nothing
        }

        public void performRead(fEventInputStream in, nChannelNotFoundExceptionEvent event) throws IOException {
            // Do nothing
        }
    }

    private static class Version11Protocol implements nChannelNotFoundExceptionEventSerialization {

        public void performWrite(fEventOutputStream out, nChannelNotFoundExceptionEvent event) throws IOException {
            out.writeLong(event.requestedChannelAttributesId);
        }

        public void performRead(fEventInputStream in, nChannelNotFoundExceptionEvent event) throws IOException {
            event.requestedChannelAttributesId = in.readLong();
        }
    }
}
