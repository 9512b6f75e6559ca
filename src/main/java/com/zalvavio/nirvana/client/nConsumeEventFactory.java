package com.zalvavio.nirvana.client;

import org.w3c.dom.Document;

/**
 * The factory class used to create the various states of an
 * <code>nConsumeEvent</code>.
 */
public class nConsumeEventFactory {

    /**
     * Creates the consume event
     * 
     * @param aTagInBytes
     *            the event tag as bytes
     * @param arrayOfBytes
     *            the array of bytes of data to store.
     * @param aTtl
     *            the ttl for the event
     * @param aPersistence
     *            deliver persistently or not
     * @return the created consume event
     */
    public static nConsumeEvent create(byte[] aTagInBytes, byte[] arrayOfBytes, long aTtl, boolean aPersistence) {
        // Every overload follows the same pattern: construct the event, then set TTL and
        // persistence. Only the constructor chosen differs.
        final nConsumeEvent event = new nConsumeEvent(aTagInBytes, arrayOfBytes);
        event.setTTL(aTtl);
        event.setPersistant(aPersistence);
        return event;
    }

    /**
     * Creates the consume event
     * 
     * @param aTagInString
     *            the event tag as a string
     * @param arrayOfBytes
     *            the array of bytes of data to store.
     * @param aTtl
     *            the ttl for the event
     * @param aPersistence
     *            deliver persistently or not
     * @return the created consume event
     */
    public static nConsumeEvent create(String aTagInString, byte[] arrayOfBytes, long aTtl, boolean aPersistence) {
        // The string tag is passed straight to the constructor; converting it to bytes is up to
        // nConsumeEvent.
        final nConsumeEvent event = new nConsumeEvent(aTagInString, arrayOfBytes);
        event.setTTL(aTtl);
        event.setPersistant(aPersistence);
        return event;
    }

    /**
     * Creates the consume event
     * 
     * @param aTagInString
     *            the event tag as a string
     * @param arrayOfBytes
     *            the array of bytes of data to store.
     * @param aDom
     *            The payload has been converted to bytes representing a DOM object
     * @param aTtl
     *            the ttl for the event
     * @param aPersistence
     *            deliver persistently or not
     * @return the created consume event
     * @deprecated this feature is deprecated.
     */
    @Deprecated
    public static nConsumeEvent create(String aTagInString, byte[] arrayOfBytes, boolean aDom, long aTtl, boolean aPersistence) {
        // The aDom flag goes straight to the constructor; the bytes are not checked to confirm
        // they hold a DOM.
        final nConsumeEvent event = new nConsumeEvent(aTagInString, arrayOfBytes, aDom);
        event.setTTL(aTtl);
        event.setPersistant(aPersistence);
        return event;
    }

    /**
     * Creates the consume event with the supplied nEventProperties and arrayOfBytes of data
     * 
     * @param aEventProperties
     *            the the properties of the event that is stored in a map structure (e.g. a dictionary)
     * @param arrayOfBytes
     *            the event payload as bytes, can be null
     * @param aTtl
     *            the ttl for the event
     * @param aPersistence
     *            deliver persistently or not
     * @return the created consume event
     */
    public static nConsumeEvent create(nEventProperties aEventProperties, byte[] arrayOfBytes, long aTtl,
            boolean aPersistence) {
        // Both the properties object and the payload array are passed straight to the constructor.
        final nConsumeEvent event = new nConsumeEvent(aEventProperties, arrayOfBytes);
        event.setTTL(aTtl);
        event.setPersistant(aPersistence);
        return event;
    }

    /**
     * Creates the consume event with the supplied tag, nEventProperties and arrayOfBytes of data
     * 
     * @param aTag
     *            the event tag as a string
     * @param aEventProperties
     *            the the properties of the event that is stored in a map structure (e.g. a dictionary)
     * @param arrayOfBytes
     *            the event payload as bytes, can be null
     * @param aTtl
     *            the ttl for the event
     * @param aPersistence
     *            deliver persistently or not
     * @return the created consume event
     */
    public static nConsumeEvent create(String aTag, nEventProperties aEventProperties, byte[] arrayOfBytes, long aTtl,
            boolean aPersistence) {
        // Used by the converter when a received event has both a dictionary and a tag, with the
        // tag already converted to a string.
        final nConsumeEvent event = new nConsumeEvent(aTag, aEventProperties, arrayOfBytes);
        event.setTTL(aTtl);
        event.setPersistant(aPersistence);
        return event;
    }

    /**
     * Create a nConsumeEvent using the supplied dictionary representation of the event and the supplied DOM document
     * representing the event payload.
     * 
     * @param aDictionary
     *            The dictionary containing the meta data representation of the event.
     * @param aDoc
     *            The event payload. Can be null.
     * @param aTtl
     *            the ttl for the event
     * @param aPersistence
     *            deliver persistently or not
     * @deprecated this feature is deprecated.
     * @return the created consume event
     */
    @Deprecated
    public static nConsumeEvent create(nEventProperties aDictionary, Document aDoc, long aTtl,
            boolean aPersistence) {
        // Used by the converter for DOM events that carry a dictionary; in that case the tag is
        // not passed.
        final nConsumeEvent event = new nConsumeEvent(aDictionary, aDoc);
        event.setTTL(aTtl);
        event.setPersistant(aPersistence);
        return event;
    }

    /**
     * Create a nConsumeEvent using the supplied DOM document as the event payload.
     * 
     * @param aTagInString
     *            the event tag as a string
     * @param aDoc
     *            The event payload.
     * @param aTtl
     *            the ttl for the event
     * @param aPersistence
     *            deliver persistently or not
     * @deprecated this feature is deprecated.
     * @return the created consume event
     */
    @Deprecated
    public static nConsumeEvent create(String aTagInString, Document aDoc, long aTtl, boolean aPersistence) {
        // Used by the converter for DOM events without a dictionary.
        final nConsumeEvent event = new nConsumeEvent(aTagInString, aDoc);
        event.setTTL(aTtl);
        event.setPersistant(aPersistence);
        return event;
    }
}
