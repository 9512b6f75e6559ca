/*
 * Converts client events to and from the wire-level published form, and enforces the server's
 * maximum buffer size before a publish. Outbound, nConsumeEventToPublishRequest encodes DOM
 * payloads, picks the dictionary, converts the tag, signs, optionally gzips the data and then runs
 * the size checks, which walk from the event down through its dictionary values and header.
 * Inbound, nPublishedTonConsumeEvent undoes compression and routes the payload to the DOM,
 * protobuf or plain factories. Two lazily created static XML helpers are shared across threads,
 * each guarded by its own lock object, while compression and dictionary cloning are fixed by
 * system properties read once when the class loads.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class nConsumeEventConverter {
    /**
     * Separate locks let publishing and consuming threads use their own XML helper without
     * blocking each other; each lock guards only its matching helper field.
     */
    private static final Object subHelper_lock = new Object();
    private static final Object pubHelper_lock = new Object();
    /**
     * Payloads longer than this many bytes are gzipped when compression is enabled; the default is
     * 1000, and the value is read only once, when the class loads.
     */
    private static final int sCompressionThreshold = Integer
            .valueOf(fSystemConfiguration.getProperty("Nirvana_CompressionThreshold", "1000"));
    private static final boolean sCompressionEnabled = Boolean
            .valueOf(fSystemConfiguration.getProperty("Nirvana_EnableCompression", "false"));
    /**
     * When true, the outbound dictionary is a new dictionary filled by copy, rather than the
     * event's own dictionary object.
     */
    private static final boolean sCloneDictionary = Boolean
            .valueOf(fSystemConfiguration.getProperty("NirvanaCloneDictionary", "false"));
    /**
     * Each helper is created on first use under its matching lock and then reused for the life of
     * the class.
     */
    private static xmlHelper subHelper = null;
    private static xmlHelper pubHelper = null;

    /**
     * Gathers the type flags, dictionary, tag, signature and possibly compressed data before
     * building the request, and runs the size check last so it measures the final data and header.
     * A signing failure stops the method before compression or the size check is reached.
     */
    static nPublished nConsumeEventToPublishRequest(nConsumeEvent aEvent, nMessageSigner aMessageSigner, long aEID,
            ClientConnectionManager aCmgr) throws nSecurityException, nMaxBufferSizeExceededException {
        // Type flags: the value 1 marks a DOM payload and 8 is OR-ed in when a signature is
        // attached, so a signed DOM event carries 9.
        byte aType = 0;
        if (aEvent.isDom()) {
            aType = 1;
            // The lock is held across encoding because every publishing thread reuses the single
            // shared helper.
            synchronized (pubHelper_lock) {
                if (pubHelper == null)
                    pubHelper = new xmlHelper();
                aEvent.encodeDomToBytes(pubHelper);
            }
        }

        // Stays null when the event has no properties, in which case nPublished receives a null
        // dictionary.
        fEventDictionary dict = null;
        if (aEvent.getProperties() != null) {
            if (sCloneDictionary) {
                dict = new fEventDictionary();
                dict.copy(aEvent.getProperties().myDictionary, true);
            } else {
                dict = aEvent.getProperties().myDictionary;
            }
        }

        byte[] tag = null;
        String aEventTag = aEvent.getEventTag();
        if (aEventTag != null) {
            // If the converter throws, the tag falls back to the platform default charset through
            // String.getBytes.
            try {
                tag = fStringByteConverter.convert(aEventTag);
            } catch (Exception e) {
                tag = aEventTag.getBytes();
            }
        }
        byte[] sign = null;
        if (aMessageSigner != null) {
            // Any signing failure is rethrown as nSecurityException, carrying only the original
            // message.
            try {
                sign = aEvent.sign(aMessageSigner);
                aType |= 8;
            } catch (Exception e) {
                throw new nSecurityException(e.getMessage());
            }

        }

        byte[] data = aEvent.getEventData();
        // Compression changes only data above the threshold, and the header is marked compressed
        // only when the length changed. For example, with the default threshold of 1000, an
        // 800-byte payload is sent as is and its header is left untouched. If the event has no
        // header, one is created so the flag can travel with it.
        if (sCompressionEnabled && data != null) {
            data = compress(aEvent.getEventData());
            if (data.length != aEvent.getEventData().length) {
                nHeader h = aEvent.getHeader();
                if (h == null) {
                    h = new nHeader();
                    aEvent.setHeader(h);
                }
                h.setCompressed(true);
            }
        }

        // The header is attached after construction, so the compressed flag set above reaches the
        // receiver, where nPublishedTonConsumeEvent checks it.
        nPublished pub = new nPublished(aEID, tag, data, aType, dict, aEvent.getTTL(), aEvent.isPersistant(), sign);
        pub.setTransient(aEvent.isTransient());
        pub.setHeader(aEvent.getHeader());
        // Runs against the finished request, so the size check measures compressed data rather
        // than the original payload.
        checkPublishedAgainstMBS(pub, aCmgr);
        return pub;
    }

    /**
     * Returns the input unchanged when compression is off, when the data is at or below the
     * threshold, or when writing the gzip stream fails. The finish call writes the gzip trailer so
     * the bytes form a complete stream.
     */
    private static byte[] compress(byte[] aEventData) {
        if (!sCompressionEnabled) {
            return aEventData;
        }
        if (aEventData.length > sCompressionThreshold) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(sCompressionThreshold);
                final GZIPOutputStream gos = new GZIPOutputStream(baos);
                gos.write(aEventData);
                gos.flush();
                gos.finish();
                aEventData = baos.toByteArray();
            } catch (IOException e) {
            }
        }
        return aEventData;
    }

    /**
     * Reads the gzip stream in 1000-byte chunks until read returns no bytes. The result replaces
     * the input only after the loop ends, so an IOException leaves the original bytes to be
     * returned.
     */
    private static byte[] decompress(byte[] aEventData) {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(aEventData);
            final GZIPInputStream gis = new GZIPInputStream(bais);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            final byte[] buffer = new byte[1000];
            boolean written = true;
            while (written) {
                final int len = gis.read(buffer, 0, buffer.length);
                if (len > 0) {
                    baos.write(buffer, 0, len);
                } else {
                    written = false;
                }
            }
            aEventData = baos.toByteArray();
        } catch (IOException e) {
        }
        return aEventData;
    }

    /**
     * Decompresses the data only when the header says so, then lets the payload kind pick the
     * factory: DOM payloads are parsed by the shared helper, message type 6 goes to the protobuf
     * factory, and the rest go to the plain factory, with or without properties. In every branch,
     * the event ID, header, signature, transient, end-of-channel and multicast flags are then
     * copied onto the result.
     */
    static nConsumeEvent nPublishedTonConsumeEvent(nPublished aEvent) {
        nConsumeEvent consume;

        byte[] data = aEvent.getData();
        if (aEvent.getHeader() != null && aEvent.getHeader().isCompressed()) {
            data = decompress(aEvent.getData());
        }
        if (aEvent.isDom()) {
            // decode and getDoc must run under the same lock; otherwise another thread could
            // replace the helper's document between the two calls.
            synchronized (subHelper_lock) {
                if (subHelper == null) {
                    subHelper = new xmlHelper();
                }
                subHelper.decode(data);
                // Without a dictionary, the tag bytes are converted to a string; with one, no tag
                // is passed to the factory.
                if (aEvent.getDictionary() == null) {
                    consume = nConsumeEventFactory.create(fStringByteConverter.convert(aEvent.getTag()), subHelper.getDoc(),
                            aEvent.getTTL(), aEvent.isPersistant());
                } else {
                    consume = nConsumeEventFactory.create(new nEventProperties(aEvent.getDictionary()), subHelper.getDoc(),
                            aEvent.getTTL(), aEvent.isPersistant());
                }
            }
        } else {
            // message type 6 carries a protobuf payload
            if (aEvent.getHeader() != null
                    && aEvent.getHeader().getMessageType() == 6) {
                consume = nProtobufEventFactory.create(aEvent.getTag(), data, aEvent.getHeader().getType(), aEvent.getTTL(),
                        aEvent.isPersistant());
            } else {
                // Tag conversion is guarded because an event with a dictionary may have no tag,
                // while without a dictionary the raw tag bytes are passed straight through.
                if (aEvent.getDictionary() != null) {
                    final nEventProperties props = new nEventProperties(aEvent.getDictionary());
                    String eventTag = null;
                    if (aEvent.getTag() != null) {
                        eventTag = fStringByteConverter.convert(aEvent.getTag());
                    }
                    consume = nConsumeEventFactory.create(eventTag, props, data, aEvent.getTTL(), aEvent.isPersistant());
                } else {
                    consume = nConsumeEventFactory.create(aEvent.getTag(), data, aEvent.getTTL(), aEvent.isPersistant());

                }
            }
        }
        consume.setEventID(aEvent.getEID());
        consume.setHeader(aEvent.getHeader());
        if (aEvent.getSignature() != null) {
            consume.setSignature(aEvent.getSignature());
        }
        consume.setTransient(aEvent.isTransient());
        consume.setEndOfChannel(aEvent.isEndOfChannel());
        consume.multicastDelivered(aEvent.isMulticastDelivered());
        return consume;
    }

    /**
     * Method to check against maxBufferSize and throws nMaxBufferSizeExceededException
     *
     * @param aEvent
     * @param aCmgr
     * @throws nMaxBufferSizeExceededException
     */
    static void checkPublishedAgainstMBS(nPublished aEvent, ClientConnectionManager aCmgr)
            throws nMaxBufferSizeExceededException {
        // Only check if the buffer size check is enabled
        if (aCmgr.isMaxBufferSizeClientCheck()) {
            // get the max size from the config we are connected to
            int maxSize = aCmgr.getServerProvidedMaxBufferSize();

            // get the tag, payload and dictionary and then check to make sure the sizes of each of them don't exceed the max size
            byte[] tagBytes = aEvent.getTag();
            // Tag, data, dictionary and header are each checked against the limit on their own,
            // not as a sum: with a limit of 1000, a 900-byte tag and 900 bytes of data both pass.
            byte[] eventBytes = aEvent.getData();
            fEventDictionary dict = aEvent.getDictionary();

            if (tagBytes != null && tagBytes.length > maxSize) {
                throw new nMaxBufferSizeExceededException("Event tag exceeds the max buffer size. Tag size is "
                        + tagBytes.length + " and max buffer size is " + maxSize);
            }

            if (eventBytes != null && eventBytes.length > maxSize) {
                throw new nMaxBufferSizeExceededException("Event data exceeds the max buffer size. Data size is "
                        + eventBytes.length + " and max buffer size is " + maxSize);
            }

            if (dict != null) {
                checkDictionaryAgainstMBS(dict, maxSize);
            }

            // also need to check against the header
            if (aEvent.getHeader() != null) {
                checkHeaderAgainstMBS(aEvent.getHeader(), maxSize);
            }
        }
    }

    private static void checkHeaderAgainstMBS(nHeader aHeader, int aMaxSize) throws nMaxBufferSizeExceededException {
        // Checked twice:
        // 1. against the header dictionary
        // 2. against the header converted into a dictionary

        try {
            checkDictionaryAgainstMBS(aHeader.getDictionary(), aMaxSize);
        } catch (nMaxBufferSizeExceededException e) {
            throw new nMaxBufferSizeExceededException("Header " + e.getMessage());
        }
        // A second pass measures the header after convertToDictionary, and a failure there is
        // rethrown with the same Header prefix as the first pass.
        fEventDictionary headerDict = new fEventDictionary();
        aHeader.convertToDictionary(headerDict);
        try {
            checkDictionaryAgainstMBS(headerDict, aMaxSize);
        } catch (nMaxBufferSizeExceededException e) {
            throw new nMaxBufferSizeExceededException("Header " + e.getMessage());
        }
    }

    /**
     * Only string entries and their arrays, byte arrays (boxed or primitive), and nested
     * dictionaries and their arrays are measured; any other value type passes without a check. For
     * an array of string entries, the first oversized element stops the scan, and its own length
     * is the one reported.
     */
    private static void checkSizeAgainstMBS(Object aVal, int aMaxSize) throws nMaxBufferSizeExceededException {
        int size = 0;
        boolean exceeded = false;
        if (aVal instanceof fStringEntry) {
            size = ((fStringEntry) aVal).getBytes().length;
            if (size > aMaxSize) {
                exceeded = true;
            }
        } else if (aVal instanceof fStringEntry[]) {
            for (fStringEntry val : ((fStringEntry[]) aVal)) {
                size = val.getBytes().length;
                if (size > aMaxSize) {
                    exceeded = true;
                    break;
                }
            }
        } else if (aVal instanceof Byte[]) {
            size = ((Byte[]) aVal).length;
            if (size > aMaxSize) {
                exceeded = true;
            }
        } else if (aVal instanceof byte[]) {
            size = ((byte[]) aVal).length;
            if (size > aMaxSize) {
                exceeded = true;
            }
        } else if (aVal instanceof fEventDictionary) {
            // Nested dictionaries recurse, and their exceptions pass through here uncaught, so
            // each enclosing dictionary level appends its own key on the way out.
            checkDictionaryAgainstMBS((fEventDictionary) aVal, aMaxSize);
        } else if (aVal instanceof fEventDictionary[]) {
            for (fEventDictionary dict : ((fEventDictionary[]) aVal)) {
                checkDictionaryAgainstMBS(dict, aMaxSize);
            }
        }
        if (exceeded) {
            throw new nMaxBufferSizeExceededException("Dictionary value exceeds the max buffer size. Value size is "
                    + size + " and max buffer size is " + aMaxSize);
        }
    }

    /**
     * Each key is cast to fStringEntry and measured by its byte length before its value is
     * checked. A failing value's message gets the trimmed key appended, so a nested failure reads
     * like "... Key: inner. Key: outer".
     */
    private static void checkDictionaryAgainstMBS(fEventDictionary aDict, int aMaxSize)
            throws nMaxBufferSizeExceededException {
        for (Iterator entries = aDict.getEntrySet(); entries.hasNext(); ) {
            Map.Entry en = (Map.Entry) entries.next();
            int currentKeySize = ((fStringEntry) en.getKey()).getBytes().length;
            if (currentKeySize > aMaxSize) {
                throw new nMaxBufferSizeExceededException("Dictionary key exceeds the max buffer size. Key size is "
                        + currentKeySize + " and max buffer size is " + aMaxSize + ". Key: "
                        + trimKey(((fStringEntry) en.getKey()).getString()));
            }
            try {
                checkSizeAgainstMBS(en.getValue(), aMaxSize);
            } catch (nMaxBufferSizeExceededException e) {
                throw new nMaxBufferSizeExceededException(
                        e.getMessage() + ". Key: " + trimKey(((fStringEntry) en.getKey()).getString()));
            }
        }
    }

    // we trim the key as the error message can be quite big if for e.g. the key is a long text
    private static String trimKey(String aKey) {
        // Keys under 20 characters are kept whole, while longer ones keep only their first and
        // last 8 characters, so a 26-letter alphabet key becomes abcdefgh...stuvwxyz.
        if (aKey.length() < 20) {
            return aKey;
        }
        return aKey.substring(0, 8) + "..." + aKey.substring(aKey.length() - 8);
    }

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private nConsumeEventConverter() {
    }
}
