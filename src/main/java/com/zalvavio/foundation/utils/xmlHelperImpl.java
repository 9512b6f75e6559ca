/*
 * Operations on one held DOM Document: access and replacement, byte conversion, writing out and
 * naming.
 */
package com.zalvavio.foundation.utils;

import java.io.OutputStream;

import org.w3c.dom.Document;

public interface xmlHelperImpl {
    Document getDoc();
    void setDoc(final Document theDoc);
    byte[] encode();
    void decode(final byte[] theBtes);
    void dumpDoc(final OutputStream val);
    void dumpDoc();
    String getDocumentName();
}
