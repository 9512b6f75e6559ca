package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.fConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * DOM based xmlHelperImpl: holds a document and converts it to and from UTF-8 XML bytes. Parse
 * and write failures are logged and leave the document unchanged.
 */
public class genericxmlHelperImpl implements xmlHelperImpl {

	private Document myDoc;

	/** Starts with an empty document. */
	public genericxmlHelperImpl() {
		try {
			// If creation fails, the error is logged and myDoc stays null.
			myDoc = newFactory().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			fConstants.logger.error(e);
		}
	}

	/** Starts with the document parsed from the file. */
	public genericxmlHelperImpl(File file) {
		try {
			// If the file cannot be read or parsed, the error is logged and myDoc stays null.
			myDoc = newFactory().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			fConstants.logger.error(e);
		}
	}

	/** Starts with the given document. */
	public genericxmlHelperImpl(Document doc) {
		myDoc = doc;
	}

	private static DocumentBuilderFactory newFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Any document with a DOCTYPE declaration fails to parse. It is logged like other parse
		// errors.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory;
	}

	public Document getDoc() {
		return myDoc;
	}

	public void setDoc(Document doc) {
		myDoc = doc;
	}

	/** Returns the document as UTF-8 XML bytes (null when it cannot be written). */
	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Either all the bytes or null; partial output is never returned.
		return write(out) ? out.toByteArray() : null;
	}

	/** Replaces the document with the one parsed from the XML bytes. */
	public void decode(byte[] xml) {
		try {
			// On a parse failure the previous document is kept.
			myDoc = newFactory().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			fConstants.logger.error(e);
		}
	}

	/** Writes the document, indented, to the stream. */
	public void dumpDoc(OutputStream out) {
		// A write failure is only logged; the caller is not told.
		write(out);
	}

	/** Writes the document to standard output. */
	public void dumpDoc() {
		write(System.out);
	}

	/** Returns the name of the document's root element, or null when it has none. */
	public String getDocumentName() {
		// A missing document or a document without a root element both give null.
		return myDoc == null || myDoc.getDocumentElement() == null ? null : myDoc.getDocumentElement().getNodeName();
	}

	private boolean write(OutputStream out) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// The output is UTF-8 whatever the platform default encoding.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(myDoc), new StreamResult(out));
			return true;
		} catch (Exception e) {
			fConstants.logger.error(e);
			return false;
		}
	}
}
