/*
 * Base for the SASL exchange messages: it holds the stream pair and status codes, and frames each
 * payload as a presence boolean followed by the byte array only when that boolean is true, so
 * write(null) sends just false and readMessage then returns null.
 */
package com.zalvavio.foundation.security.sasl;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class Message {
    public static final String PROTONAME = "NirvanaSASL";

    public static final byte[] NULLMSG = new byte[] {};

    public static final byte STATUS_MORE = 1;
    public static final byte STATUS_PASS = 2;
    public static final byte STATUS_FAIL = 3;
    public static final byte STATUS_REDIRECT_NOAUTH = 4;

    protected final fEventInputStream is;
    protected final fEventOutputStream os;

    public Message(fEventInputStream is, fEventOutputStream os) {
        this.is = is;
        this.os = os;
    }

    byte[] readMessage() throws IOException {
        return this.is.readBoolean() ? this.is.readByteArray() : null;
    }

    protected void write(byte[] bytes) throws IOException {
        this.os.writeBoolean(bytes != null);
        if (bytes != null) {
            this.os.writeByteArray(bytes);
        }
    }
}
