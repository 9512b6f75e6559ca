/*
 * Forwards every xmlHelperImpl method unchanged to a genericxmlHelperImpl delegate. Each
 * constructor picks the delegate constructor that matches its argument: none, a file path or a DOM
 * Document.
 */
package com.zalvavio.foundation.utils;

import java.io.File;
import java.io.OutputStream;

import org.w3c.dom.Document;

public class xmlHelper implements xmlHelperImpl {

    /**
     * Set once by the constructor; all document state lives in this delegate.
     */
    private final xmlHelperImpl myxmlHelper;

    public xmlHelper() {
        myxmlHelper = new genericxmlHelperImpl();
    }

    public xmlHelper(File pathToXmlFile) {
        myxmlHelper = new genericxmlHelperImpl(pathToXmlFile);
    }

    public xmlHelper(Document doc) {
        myxmlHelper = new genericxmlHelperImpl(doc);
    }

    @Override
    public Document getDoc() {
        return myxmlHelper.getDoc();
    }

    @Override
    public void setDoc(Document value) {
        myxmlHelper.setDoc(value);
    }

    @Override
    public byte[] encode() {
        return myxmlHelper.encode();
    }

    @Override
    public void decode(byte[] value) {
        myxmlHelper.decode(value);
    }

    @Override
    public void dumpDoc(OutputStream bos) {
        myxmlHelper.dumpDoc(bos);
    }

    @Override
    public void dumpDoc() {
        myxmlHelper.dumpDoc();
    }

    @Override
    public String getDocumentName() {
        return myxmlHelper.getDocumentName();
    }

}
