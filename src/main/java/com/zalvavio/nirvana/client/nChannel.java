package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetJoin;
import com.zalvavio.nirvana.base.nChannelPublishKey;
import com.zalvavio.nirvana.base.nClientChannelList;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nSubscriberMultiplexer;
import com.zalvavio.nirvana.base.nThreadManager;

import org.w3c.dom.Document;

/**
 * This class provides all the functions necessary to manage a channel as well as publish and
 * subscribe events.
 *
 */
public class nChannel extends nAbstractChannel {
    private final com.zalvavio.nirvana.base.nSubscriberMultiplexer myMultiplexer;
    /**
     * Created with this channel as its owner, one per channel object, and returned as-is by the
     * durable manager getter.
     */
    private final nDurableManager myDurableManager = new nDurableManager(this);

    /**
     * Hop count used by joins that do not take one from the caller.
     */
    private static final int sDefaultHopCountForJoin = 10;

    /**
     * Copy constructor
     *
     * @param original
     */
    protected nChannel(nChannel original) {
        // The copy shares the original's base channel, session and connection manager, and gets a
        // new multiplexer of its own if the original had one, because the three-argument private
        // constructor builds it from scratch.
        this(original.getBaseChannel(), original.getSession(), original.getConnectionManager(),
                original.myMultiplexer == null ? false : true);
    }

    nChannel(com.zalvavio.nirvana.base.nChannelAttributes ca, nSession session, nThreadManager tmgr, ClientConnectionManager connectionManager, boolean isMultiplexed)
            throws nIllegalArgumentException {
        // The base channel is created first so that the public channel can register itself on it
        // afterwards; the registration needs this fully constructed object.
        this(new nChannelImpl(ca, tmgr, connectionManager), session, connectionManager, isMultiplexed);
        getBaseChannel().setPublicStore(this);
    }

    private nChannel(nChannelImpl b, nSession session, ClientConnectionManager connectionManager, boolean isMultiplexed) {
        super(b, false, session, connectionManager);
        // The multiplexer is built on the same base channel and uses the thread manager of that
        // channel's list. When multiplexing is off the field stays null, and every later use
        // checks for that.
        if (isMultiplexed) {
            myMultiplexer = new com.zalvavio.nirvana.base.nSubscriberMultiplexer(b, b.getChannelList().getThreadManager());
        } else {
            myMultiplexer = null;
        }
    }

    public nChannelAttributes getChannelAttributes() {
        return getStoreAttributes();
    }

    public nRegisteredEvent createRegisteredEvent(Object obj) throws nIllegalArgumentException {        
        return createRegisteredEvent(obj, false);
    }
    
    public nRegisteredEvent createRegisteredEvent(Object obj, boolean dom) throws nIllegalArgumentException {
        if (obj == null) {
            throw new nIllegalArgumentException("Key value must not be null");
        }

        checkIllegalState();
        // A registered event needs exactly one publish key on the channel and the merge engine
        // turned on. No keys, more than one key, or merge off each fail with their own message.
        nChannelPublishKey[] keys = getBaseAttributes().getPublishKeys();
        if (keys == null) {
            throw new nIllegalArgumentException("No publish keys defined");
        }

        if (keys.length > 1) {
            throw new nIllegalArgumentException("More than 1 key specified in channel attributes");
        }

        if (getBaseAttributes().isEventUpdateEngine() == false) {
            throw new nIllegalArgumentException("Channel is not using the merge engine");
        }

        // The single publish key's name becomes the key of the registered event; the supplied
        // object is its value.
        String keyValue = keys[0].getName();
        return new nRegisteredEvent(keyValue, obj, this, dom);
    }

    /**
     * Create an iterator for this channel that delivers all events, without a selector.
     *
     * @return an iterator which can be used to find event(s) on this channel
     */
    public nChannelIterator createIterator() {
        return createIterator(null, -1);
    }

    public nChannelIterator createIterator(String selector) {
        return createIterator(selector, -1);
    }

    public nChannelIterator createIterator(long startEid) {
        return createIterator(startEid, true);
    }

    public nChannelIterator createIterator(long startEid, boolean clientPull) {
        return createIterator((String) null, startEid, clientPull);
    }

    public nChannelIterator createIterator(String selector, long startEid) {
        return createIterator(selector, startEid, true);
    }

    public nChannelIterator createIterator(String selector, long startEid, boolean clientPull) {
        // Passing -1 as the start EID together with a null durable gives a plain channel iterator;
        // -1 is also the window size meaning no explicit client window.
        return new nChannelIterator(this, startEid, selector, null, clientPull, -1);
    }

    public nChannelIterator createIterator(nDurable name) throws nIllegalArgumentException {
        // Shared and serial durables default to client pull off; every other durable defaults to
        // client pull on.
        return createIterator(name, null, -1, name.isShared() || name.isSerial() ? false : true);
    }

    public nChannelIterator createIterator(nDurable name, String selector) throws nIllegalArgumentException {
        return createIterator(name, selector, -1, name.isShared() || name.isSerial() ? false : true);
    }

    public nChannelIterator createIterator(nDurable name, String selector, int clientWindowSize) throws nIllegalArgumentException {
        return createIterator(name, selector, clientWindowSize, name.isShared() || name.isSerial() ? false : true);
    }

    public nChannelIterator createIterator(nDurable name, String selector, int clientWindowSize, boolean clientPull)
            throws nIllegalArgumentException {
        checkIllegalState();
        try {
            // Indexed durables that are not queued get their selector rebuilt from the one
            // supplied here, so filtering follows the latest selector given by this client.
            if (name instanceof nIndexedDurable) {
                if (!name.isQueued()) {
                    ((nIndexedDurable) name).rebuildSelector(selector);
                }
            }
            // Priority and exclusive durables accept only a non-positive window size; any value
            // above 0 is refused before the rollback is sent.
            if (name instanceof nPriorityDurable || name instanceof nExclusiveDurable) {
                if (clientWindowSize > 0) {
                    throw new nIllegalArgumentException("Window sizes are not supported for Priority Durables or Exclusive Durables");
                }
            }
            // The rollback is sent with a single element holding Long.MIN_VALUE, and the last flag
            // is true for shared and serial durables. A disconnected, paused or timed out session
            // does not stop the iterator being created; the iterator is still returned.
            getBaseChannel().sendNamedRollback(new long[] {Long.MIN_VALUE}, name.getID(), true, name.isShared() || name.isSerial());
        } catch (nSessionNotConnectedException e) {
        } catch (nRequestTimedOutException e) {
        } catch (nSessionPausedException e) {
        }
        return new nChannelIterator(this, -1, selector, name, clientPull, clientWindowSize);
    }

    public long getLastEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException,
            nRequestTimedOutException, nUnexpectedResponseException {
        checkIllegalStateUnexpected();
        return getBaseChannel().getLastEID();
    }

    public long getEventCount() throws nChannelNotFoundException, nSecurityException, nSessionNotConnectedException, nRequestTimedOutException,
            nSessionPausedException, nUnexpectedResponseException {
        checkIllegalStateUnexpected();
        return getBaseChannel().getEventCount();
    }

    /**
     * @return EID of the last stored event on this channel
     */
    public long getLastStoredEID() throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException,
            nRequestTimedOutException, nUnexpectedResponseException {
        checkIllegalStateUnexpected();
        return getBaseChannel().getLastStoredEID();
    }

    /**
     * Purge a single event from the store.
     *
     * @param eid
     *            The event ID of event to purge.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEvent(long eid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        // EIDs start at 0. Purging a single event is a range purge whose start and end are both
        // this EID.
        if (eid < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        checkIllegalState();
        // The fourth argument is true here and in the other synchronous purges; the async purges
        // pass false. The fifth argument carries the raw channel sync flag.
        getBaseChannel().purgeEvents(eid, eid, null, true, false);
    }

    /**
     * Purge a single event from the store.
     *
     * @param eid
     *            The event ID of event to purge.
     * @param syncRaw
     *            Synchronize this operation on the raw channel.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEvent(long eid, boolean syncRaw) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (eid < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(eid, eid, null, true, syncRaw);
    }

    /**
     * Purge events within a specified EID range.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @param syncRaw
     *            Synchronize this operation on the raw channel.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEvents(long startEID, long endEID, boolean syncRaw) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("startEID must be equal or greater then 0");
        }
        // A range with start equal to end purges one event; a start above the end is refused
        // before any request is made.
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then endEID");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, null, true, syncRaw);
    }

    /**
     * Purge events within a specified EID range.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEvents(long startEID, long endEID) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, null, true, false);
    }

    /**
     * Purge Events from the store matching a given selector in a specified range.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @param sel
     *            The selector.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEvents(long startEID, long endEID, String sel) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        // A null selector is refused here; the purge overloads without a selector pass null on
        // purpose to purge every event in the range.
        if (sel == null) {
            throw new nIllegalArgumentException("Selector must be a valid String");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, sel, true, false);
    }

    /**
     * Purge Events from the store matching a given selector in a specified range.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @param sel
     *            The selector.
     * @param syncRaw
     *            Synchronize this operation on the raw channel.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEvents(long startEID, long endEID, String sel, boolean syncRaw) throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        if (sel == null) {
            throw new nIllegalArgumentException("Selector must be a valid String");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, sel, true, syncRaw);
    }

    /**
     * Purge a single event from the store, this is an asynchronous operation.
     *
     * @param eid
     *            The event ID of event to purge.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEventAsync(long eid) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (eid < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(eid, eid, null, false, false);
    }

    /**
     * Purge a single event from the store, this is an asynchronous operation.
     *
     * @param eid
     *            The event ID of event to purge.
     * @param syncRaw
     *            Synchronize this operation on the raw channel.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEventAsync(long eid, boolean syncRaw) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (eid < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(eid, eid, null, false, syncRaw);
    }

    /**
     * Purge events within a specified EID range, this is an asynchronous operation.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEventsAsync(long startEID, long endEID) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, null, false, false);
    }

    /**
     * Purge events within a specified EID range, this is an asynchronous operation.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @param syncRaw
     *            Synchronize this operation on the raw channel.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEventsAsync(long startEID, long endEID, boolean syncRaw) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, null, false, syncRaw);
    }

    /**
     * Purge Events from the store matching a given selector in a specified range, this is an asynchronous operation.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @param sel
     *            The selector.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEventsAsync(long startEID, long endEID, String sel) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        if (sel == null) {
            throw new nIllegalArgumentException("Selector must be a valid String");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, sel, false, false);
    }

    /**
     * Purge Events from the store matching a given selector in a specified range, this is an asynchronous operation.
     *
     * @param startEID
     *            The startting EID.
     * @param endEID
     *            The ending EID.
     * @param sel
     *            The selector.
     * @param syncRaw
     *            Synchronize this operation on the raw channel.
     * @throws nSecurityException If the user doesn't have permission
     * @throws nChannelNotFoundException If the underlying channel the nChannel is associated with can't be found
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nIllegalArgumentException
     *
     */
    public void purgeEventsAsync(long startEID, long endEID, String sel, boolean syncRaw) throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (startEID < 0) {
            throw new nIllegalArgumentException("EID must be equal or greater then 0");
        }
        if (startEID > endEID) {
            throw new nIllegalArgumentException("StartEID must be equal or less then EndEID");
        }
        if (sel == null) {
            throw new nIllegalArgumentException("Selector must be a valid String");
        }
        checkIllegalState();
        getBaseChannel().purgeEvents(startEID, endEID, sel, false, syncRaw);
    }

    public void joinChannel(nChannel dest, String selector) throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
            nDuplicateJoinException, nIllegalArgumentException {
        joinChannel(dest, false, sDefaultHopCountForJoin, selector, true);
    }

    public void joinChannel(nChannel dest) throws nSecurityException, nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException,
            nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        try {
            joinChannel(dest, null);
        } catch (nSelectorParserException e) {
            // can't happen since we don't supply a selector
        }
    }

    public void joinChannel(nChannel dest, boolean exclusive, int hopCount, String selector) throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException,
            nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        joinChannel(dest, exclusive, hopCount, selector, true);
    }

    public void joinChannel(nChannel dest, boolean exclusive, int hopCount, String selector, boolean arcConsumer) throws nSecurityException,
            nChannelNotFoundException, nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        joinChannelImpl(dest, exclusive, hopCount, selector, arcConsumer, false);
    }

    public void joinChannel(nQueue dest, String selector) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
            nDuplicateJoinException, nIllegalArgumentException {
        // The queue join without a hop count uses 10, the same value as the default hop count
        // constant.
        joinChannel(dest, false, 10, selector);
    }

    public void joinChannel(nQueue dest) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException, nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        try {
            joinChannel(dest, null);
        } catch (nSelectorParserException e) {
            // can't happen
        }
    }

    public void joinChannel(nQueue dest, boolean exclusive, int hopCount, String selector) throws nSecurityException, nChannelNotFoundException,
            nSessionPausedException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException,
            nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        joinChannelImpl(dest, exclusive, hopCount, selector, false, false);
    }

    public void joinChannelToArchive(nQueue dest) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException,
            nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        try {
            joinChannelImpl(dest, false, sDefaultHopCountForJoin, null, true, true);
        } catch (nSelectorParserException e) {
            // cant happen
        }
    }

    public void joinChannelToArchive(nQueue dest, String selector) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nRealmNotFoundException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nDuplicateJoinException,
            nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        try {
            joinChannelImpl(dest, false, sDefaultHopCountForJoin, selector, true, true);
        } catch (nSelectorParserException e) {
            // cant happen
        }
    }

    /**
     * All join entry points funnel here. Channel destinations pass the caller's archive flag and
     * never request stored-only forwarding; queue destinations pass false for both, except the
     * archive joins, which pass true for both.
     */
    private void joinChannelImpl(nAbstractChannel dest, boolean exclusive, int hopCount, String selector, boolean arcConsumer, boolean storedEventsOnly)
            throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException,
            nSessionPausedException, nUnexpectedResponseException, nSelectorParserException, nDuplicateJoinException, nIllegalArgumentException {
        checkIllegalState();
        // Realm names are compared without regard to case. If the destination lives on a different
        // realm, that realm must also be known to this session, and the destination attributes are
        // then bound to it before the join request is built.
        if (!dest.getConnectionManager().getServerProvidedRealmName().equalsIgnoreCase(getConnectionManager().getServerProvidedRealmName())) {
            nRealm r = dest.getSession().getRealm(dest.getConnectionManager().getServerProvidedRealmName());//retrieve the server side realm name
            
            // A realm reachable from the destination's session but not registered in this session
            // cannot be joined to, so the request is refused here rather than sent to the server.
            if (getSession().getRealm(r.getName()) == null) {
                throw new nRealmNotFoundException(r.getName());
            }
            // A join is refused only when this channel is cluster wide, the destination is not,
            // and the two attributes point at different realm objects. The comparison is by
            // reference, not by name.
            if (!dest.getBaseAttributes().isClusterWide() 
                    && getBaseAttributes().isClusterWide() 
                    && dest.getBaseAttributes().getRealm() != getBaseAttributes().getRealm()) {
                throw new nIllegalArgumentException("Cannot create a remote join from a clustered channel to a non-clustered channel");
            }
            // The destination attributes are changed in place, so the realm set here stays on the
            // caller's destination object after the call returns, whether or not the join
            // succeeds.
            dest.getBaseAttributes().setRealm(r.getRealm());
        } else {            
            //set the local realm to the server side realm
            dest.getBaseAttributes().setRealm(getSession().getRealm(getConnectionManager().getServerProvidedRealmName()).getRealm());
        }

        // Reject source channel types that do not support joins (4 = SIMPLE, 5 = TRANSIENT)
        if (getBaseAttributes().getType() == 4) {
            throw new nIllegalArgumentException("Invalid source channel type for joins, SIMPLE is not supported");
        }
        if (getBaseAttributes().getType() == 5) {
            throw new nIllegalArgumentException("Invalid source channel type for joins, TRANSIENT is not supported");
        }
        // The join request carries both attribute sets, the hop count, the exclusive flag, the
        // selector, whether the destination archives as a consumer, and whether only stored events
        // are forwarded.
        com.zalvavio.nirvana.base.events.nAddJoin join = new com.zalvavio.nirvana.base.events.nAddJoin(getBaseAttributes(), dest.getBaseAttributes(),
                hopCount, exclusive, selector, arcConsumer, storedEventsOnly);
        com.zalvavio.nirvana.base.events.nEvent response = getBaseChannel().writeEvent(join);
        // The server echoes an add-join event on success. Any other reply is checked in turn for a
        // security, channel, realm or duplicate-join failure, each of which throws its own
        // exception; anything left is turned into an unexpected-response exception.
        if (response instanceof com.zalvavio.nirvana.base.events.nAddJoin) {
            return;
        }

        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkSecurityException(response);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkChannelNotFound(response);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkRealmNotFound(response);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkDuplicateJoin(response);
        throw nChannelImpl.handleUnexpectedResponse(response, "joinChannel");
    }

    public nJoinInformation[] getJoinInformation() throws nSecurityException, nChannelNotFoundException, nSessionPausedException,
            nSessionNotConnectedException, nRealmNotFoundException, nRequestTimedOutException, nUnexpectedResponseException {
        checkIllegalStateUnexpected();
        com.zalvavio.nirvana.base.events.nGetJoin gj = new com.zalvavio.nirvana.base.events.nGetJoin(getBaseAttributes());
        com.zalvavio.nirvana.base.events.nEvent response = getBaseChannel().writeEvent(gj);
        // The server's join records are wrapped one by one into the public type; an empty array
        // from the server gives an empty result. Any reply other than a get-join event is checked
        // for security, channel and realm failures before being reported as unexpected.
        if (response instanceof com.zalvavio.nirvana.base.events.nGetJoin) {
            com.zalvavio.nirvana.base.nJoinInformation[] priv = ((com.zalvavio.nirvana.base.events.nGetJoin) response).getInfo();
            nJoinInformation[] publ = new nJoinInformation[priv.length];
            for (int i = 0; i < publ.length; i++) {
                publ[i] = new nJoinInformation(priv[i]);
            }
            return publ;
        }
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkSecurityException(response);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkChannelNotFound(response);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkRealmNotFound(response);
        throw nChannelImpl.handleUnexpectedResponse(response, "getJoinInformation");
    }

    public void deleteJoin(nChannel dest) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination channel");
        }
        deleteJoinImpl(dest);
    }

    public void deleteJoin(nQueue dest) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nRealmNotFoundException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException, nIllegalArgumentException {
        if (dest == null) {
            throw new nIllegalArgumentException("Must supply a valid destination queue");
        }
        deleteJoinImpl(dest);
    }

    private void deleteJoinImpl(nAbstractChannel dest) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nRealmNotFoundException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException {
        checkIllegalState();
        // The realm of the destination is resolved the same way as when a join is created, so that
        // the delete request names the same realm binding that the join was made with.
        if (!dest.getConnectionManager().getServerProvidedRealmName().equalsIgnoreCase(getConnectionManager().getServerProvidedRealmName())) {
            nRealm r = dest.getSession().getRealm(dest.getConnectionManager().getServerProvidedRealmName());//retrieve the server side realm name
            
            if (getSession().getRealm(r.getName()) == null) {
                throw new nRealmNotFoundException(r.getName());
            }
            dest.getBaseAttributes().setRealm(r.getRealm());
        } else {
            //set the local realm to the server side realm
            dest.getBaseAttributes().setRealm(getSession().getRealm(getConnectionManager().getServerProvidedRealmName()).getRealm());
        }

        // The delete request lists the destination first and this channel second, the reverse
        // order of the add-join request. The server reply is checked for security, channel and
        // realm failures.
        com.zalvavio.nirvana.base.events.nDelJoin dj = new com.zalvavio.nirvana.base.events.nDelJoin(dest.getBaseAttributes(), getBaseAttributes());
        com.zalvavio.nirvana.base.events.nEvent response = getBaseChannel().writeEvent(dj);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkSecurityException(response);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkChannelNotFound(response);
        com.zalvavio.nirvana.base.nExceptionEventProcessor.checkRealmNotFound(response);
    }

    /**
     * Deprecated. Use publish(nConsumeEvent ev) / publish(nConsumeEvent ev , nMessageSigner signer)
     * instead.
     */
    @Deprecated
    public void publish(String eventType, Document dom) throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException,
        nSecurityException, nMaxBufferSizeExceededException {
        publish(eventType, dom, null);
    }

    /**
     * Publishes an event to the channel. The data associated with the event is an array of raw bytes. An optional Tag can be added to the
     * event which can be used by subscribers to listen for events with specific tags.
     *
     * @param ev
     *            The event to publish
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nIllegalArgumentException
     *             when the event is null
     */
    public void publish(nConsumeEvent ev) throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException, nSecurityException,
            nMaxBufferSizeExceededException {
        publish(ev, null);
    }

    /**
     * Deprecated. Use publish(nConsumeEvent ev) / publish(nConsumeEvent ev , nMessageSigner signer)
     * instead.
     */
    @Deprecated
    public void publish(String eventType, Document dom, nMessageSigner signer) throws nSessionNotConnectedException, nSessionPausedException,
            nIllegalArgumentException, nSecurityException, nMaxBufferSizeExceededException {
        if (dom == null) {
            throw new nIllegalArgumentException("Must supply a non null Document object");
        }
        // The shared helper is reused across calls; it is either created around this document or
        // repointed at it before encoding, so the encoded bytes always come from the document
        // passed in here.
        if (pubHelper == null) {
            pubHelper = new xmlHelper(dom);
        } else {
            pubHelper.setDoc(dom);
        }

        // The state check runs after the helper has been repointed, so an obsolete channel still
        // leaves the helper holding the last supplied document.
        checkIllegalState();
        getBaseChannel().publish(new nConsumeEvent(eventType, pubHelper.encode(), true), signer);
    }

    /**
     * Publishes an event to the channel. The data associated with the event is an array of raw bytes. An optional Tag can be added to the
     * event which can be used by subscribers to listen for events with specific tags.
     *
     * @param ev
     *            The event to publish
     * @param signer
     *            The signer to use when cryptographically signing events.
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nIllegalArgumentException
     *             when the event is null
     * @see nMessageSigner
     */
    public void publish(nConsumeEvent ev, nMessageSigner signer) throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException,
            nSecurityException, nMaxBufferSizeExceededException {
        if (ev == null) {
            throw new nIllegalArgumentException("Must supply a non null nConsumeEvent");
        }
        checkIllegalState();
        // DOM events are turned into bytes before the priority step and the send, so the base
        // channel only ever receives an encoded payload. The helper is created lazily and reused
        // by later publishes on this channel.
        if(ev.isDom()){
            if (pubHelper == null) {
                pubHelper = new xmlHelper();
            }
            ev.encodeDomToBytes(pubHelper);
        }
        
        // default priority of the channel
        int defaultPriorityInt = getChannelAttributes().getProperties().getPriority();

        if (ev.hasAttributes()) {
            // publish attributes are present, check priority
            byte priority = ev.getAttributes().getPriority();
            // Only values 0 to 9 are kept as supplied. Any byte outside that range is overwritten
            // with the channel default, so a priority of -1 or 12 publishes at, for example, 4 if
            // that is the channel's setting.
            if (priority < 0 || priority > 9) { // priority in the publish attributes is not in the range
                ev.getAttributes().setPriority((byte) defaultPriorityInt);
            }
        } else {
            // publish attributes are not present yet, need to check if we have the priority set on the channel
            if (defaultPriorityInt != 4) { // check if the default priority in the channel is NOT default
                ev.getAttributes().setPriority((byte) defaultPriorityInt);
            }
        }

        getBaseChannel().publish(ev, signer);
    }

    /**
     * @return true if there is an active subscriber for this channel, false otherwise
     */
    public boolean isSubscribed() {
        // An invalid channel reports not subscribed instead of throwing.
        if (isStoreObjectInvalid()) {
            return false;
        }

        return getBaseChannel().isSubscribed();
    }

    /**
     * Re-subscribes to the channel after the current subscription has paused.
     *
     * @param selector
     *            The selector to use when resubscribing
     * @throws nIllegalArgumentException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     */
    public void reSubscribe(String selector) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException {
        if (selector == null) {
            throw new nIllegalArgumentException("Must supply a valid filter");
        }

        checkIllegalState();

        // The connection is checked before resubscribing so a disconnected session fails here. A
        // pause or parse failure from the base channel is reported as an unexpected response
        // instead.
        if (!getSession().isConnected()) {
            throw new nSessionNotConnectedException();
        }

        try {
            getBaseChannel().reSubscribe(selector, -1);
        } catch (nSessionPausedException e) {
            throw new nUnexpectedResponseException(e.getClass().getName() + " : " + e.getMessage());
        } catch (nSelectorParserException e) {
            throw new nUnexpectedResponseException(e.getClass().getName() + " : " + e.getMessage());
        }
    }

    /**
     * Re-subscribes to the channel after the current subscription has paused.
     *
     * @param eid
     *            The eid to start from
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     */
    public void reSubscribe(long eid) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException {
        checkIllegalState();

        if (!getSession().isConnected()) {
            throw new nSessionNotConnectedException();
        }

        try {
            getBaseChannel().reSubscribe(null, eid);
        } catch (nSessionPausedException sps) {
            throw new nUnexpectedResponseException(sps.getClass().getName() + " : " + sps.getMessage());
        }
    }

    /**
     * Re-subscribes to the channel after the current subscription has paused.
     *
     * @param selector
     *            The selector to use
     * @param eid
     *            The eid to start from
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     */
    public void reSubscribe(String selector, long eid) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
            nIllegalArgumentException {
        // This overload neither checks the connection nor converts a paused session, so both reach
        // the caller as their own exceptions.
        checkIllegalState();
        getBaseChannel().reSubscribe(selector, eid);
    }

    /**
     * Re-subscribes to the channel after the current subscription has paused.
     *
     * @param nameObj
     *            The durable to subscribe to.
     * @param selector
     *            The selector to use
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     */
    public void reSubscribe(nDurable nameObj, String selector) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException,
            nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        checkIllegalState();
        getBaseChannel().reSubscribe(nameObj, selector);
    }

    /**
     * Adds an nEventListener to receive events from the channel.
     *
     * @param list
     *            The nEventListener to be notified when data arrives
     * @throws nIllegalArgumentException
     *             if the supplied nEventListener is null
     * @throws nChannelAlreadySubscribedException
     * @throws nRequestTimedOutException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSecurityException
     * @throws nUnexpectedResponseException
     */
    public void addSubscriber(nEventListener list) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        try {
            addSub(list, null, -1);
        } catch (nSessionPausedException e) {
        } catch (nSelectorParserException e) {
        }
    }

    /**
     * Adds an nEventListener to receive events from the channel from a specific EID
     *
     * @param list
     *            The nEventListener to be notified when data arrives
     * @param eid
     *            The eid to begin the replay from, must be a valid eid
     * @throws nIllegalArgumentException
     *             if the supplied nEventListener is null or if the supplied EID is less than -1
     * @throws nChannelAlreadySubscribedException
     * @throws nRequestTimedOutException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nUnexpectedResponseException
     */
    public void addSubscriber(nEventListener list, long eid) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        // -1 is the lowest accepted start EID; the overloads that take no EID pass -1.
        if (eid < -1) {
            throw new nIllegalArgumentException("EID must be equal or greater than -1");
        }
        try {
            addSub(list, null, eid);
        } catch (nSelectorParserException e) {
        }
    }

    /**
     * Adds an nEventListener to receive events from the channel.
     *
     * @param list
     *            The nEventListener to be notified when data arrives
     * @param sel
     *            the string to be used as the matching criteria
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     */
    public void addSubscriber(nEventListener list, String sel) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
            nIllegalArgumentException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        addSub(list, sel, -1);
    }

    /**
     * Adds an nEventListener to receive events from the channel from a specific EID
     *
     * @param list
     *            The nEventListener to be notified when data arrives
     * @param sel
     *            the string to be used as the matching criteria
     * @param eid
     *            The eid to begin the replay from, must be a valid eid
     * @throws nIllegalArgumentException
     *             if the supplied nEventListener is null or if the supplied EID is less than -1
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSessionPausedException
     * @throws nSelectorParserException
     * @throws nSecurityException
     */
    public void addSubscriber(nEventListener list, String sel, long eid) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException,
            nIllegalArgumentException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (eid < -1) {
            throw new nIllegalArgumentException("EID must be equal or greater than -1");
        }
        addSub(list, sel, eid);
    }

    /**
     * Add a subscriber that acts on the specified nNamedObject. This can be used to add a subscriber that acts upon a Durable, Named or
     * Shared object. Registers callback interface with the network to start receiving events.
     *
     * @param list
     *            the nEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param throwEx
     *            flags if an exception is wanted for a mal-formed selector
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameDoesNotExistException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     * @throws nNameAlreadyBoundException
     */
    public void addSubscriber(nEventListener list, nDurable name, String selector, boolean throwEx) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        addSubscriber(list, name, selector, throwEx, null);
    }

    public void addSubscriber(nEventListener list, nDurable name) throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException,
            nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        addSubscriber(list, name, null, false, null);
    }

    /**
     * Add a subscriber that acts on the specified nNamedObject. This can be used to add a subscriber that acts upon a Durable, Named or
     * Shared object. Registers callback interface with the network to start receiving events.
     *
     * @param list
     *            the nSignedEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param validator
     *            to provide validation if needed/wanted
     * @param throwEx
     *            flags if an exception is wanted for a mal-formed selector
     * @throws nNameAlreadyBoundException
     */
    public void addSubscriber(nSignedEventListener list, nDurable name, String selector, nMessageValidator validator, boolean throwEx)
            throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException {
        addSubscriber(list, name, selector, validator, throwEx, null);
    }

    public void addSubscriber(nEventListener list, nDurable name, String selector, boolean throwEx, nNamedPriorityListener priorityListener)
            throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException,
            nNameAlreadyBoundException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (name == null) {
            throw new nIllegalArgumentException("nDurable must not be null");
        }
        // A priority listener is only accepted for a durable with priority enabled; passing null
        // is allowed for every durable.
        if (!name.isPriorityEnabled() && priorityListener != null) {
            throw new nIllegalArgumentException("nNamedPriorityListener is only valid if the named object has priority enabled");
        }

        checkIllegalState();

        if (name instanceof nIndexedDurable) {
            if (!name.isQueued()) {
                ((nIndexedDurable) name).rebuildSelector(selector);
            }
        }
        // With no explicit window size the subscription uses the client-wide maximum of
        // unacknowledged events.
        getBaseChannel().addSubscriber(list, name, selector, null, throwEx, nConstants.getMaxUnackedEvents(), priorityListener);
    }

    public void addSubscriber(nEventListener list, nDurable name, String selector, int clientWindowSize) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (name == null) {
            throw new nIllegalArgumentException("nDurable must not be null");
        }

        checkIllegalState();

        validateWindowSizeUsage(name, clientWindowSize);

        // The selector is rebuilt only for shared non-queued or serial durables, and only when a
        // selector is given that differs from the durable's current one. The cast assumes such
        // durables are indexed durables.
        if ((name.isShared() && !name.isQueued()) || name.isSerial()) {
            if (selector != null && !name.getSelector().equals(selector)) {
                // if new selector is provided. rebuild the index so we filter based on latest selector from client.
                ((nIndexedDurable) name).rebuildSelector(selector);
            }
        }
        getBaseChannel().addSubscriber(list, name, selector, null, false, clientWindowSize, null);
    }

    // for handling priority durables
    public void addSubscriber(nEventListener list, nDurable name, nNamedPriorityListener priorityListener) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        addSubscriber(list, name, null, false, priorityListener);
    }

    /**
     * Add a subscriber that acts on the specified durable. This can be used to add a subscriber that acts upon a Durable, Named or
     * Shared object. Registers callback interface with the network to start receiving events.
     *
     * @param listener
     *            the nSignedEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param validator
     *            to provide validation if needed/wanted
     * @param throwEx
     *            flags if an exception is wanted for a mal-formed selector
     * @param priorityListener
     *            the listener to handle events on priority queue
     * @throws nNameAlreadyBoundException
     */
    public void addSubscriber(nSignedEventListener listener, nDurable name, String selector, nMessageValidator validator, boolean throwEx,
            nNamedPriorityListener priorityListener) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameAlreadyBoundException {
        addSubscriber(listener, name, selector, validator, throwEx, nConstants.getMaxUnackedEvents(), priorityListener);
    }

    /**
     * Add a subscriber for a Signed non priority destination with priority disabled
     *
     * @param listener
     *            the nSignedEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param validator
     *            to provide validation if needed/wanted
     * @param clientWindowSize
     *            the maximum amount of unack'd events permitted for this subscriber connection.
     * @throws nNameAlreadyBoundException
     */
    public void addSubscriber(nSignedEventListener listener, nDurable name, String selector, nMessageValidator validator, int clientWindowSize)
            throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException {
        addSubscriber(listener, name, selector, validator, false, clientWindowSize, null);
    }

    /**
     * Adds a nSignedEventListener to receive events from the channel.
     *
     * @param list
     *            The nSignedEventListener to be notified when data arrives
     * @param validator
     *            The validator to use when verifying signed events
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     */
    public void addSubscriber(nSignedEventListener list, nMessageValidator validator) throws nIllegalArgumentException, nSessionPausedException,
            nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        checkIllegalState();
        try {
            // A selector parse failure cannot arise without a selector and is absorbed here.
            getBaseChannel().addSubscriber(list, null, -1, validator, false);
        } catch (nSelectorParserException e) {
        }
    }

    /**
     * Adds a nSignedEventListener to receive events from the channel, starting from a specific EID.
     *
     * @param list
     *            The nSignedEventListener to be notified when data arrives
     * @param eid
     *            The EID to start receiving events from
     * @param validator
     *            The validator to use when verifying signed events
     * @throws nIllegalArgumentException
     * @throws nSessionPausedException
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     */
    public void addSubscriber(nSignedEventListener list, long eid, nMessageValidator validator) throws nIllegalArgumentException, nSessionPausedException,
            nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (eid < -1) {
            throw new nIllegalArgumentException("EID must be equal or greater than -1");
        }
        checkIllegalState();
        try {
            getBaseChannel().addSubscriber(list, null, eid, validator, false);
        } catch (nSelectorParserException e) {
        }

    }

    /**
     * Adds a nSignedEventListener to receive events from the channel using the supplied selector.
     *
     * @param list
     *            The nSignedEventListener to be notified when data arrives
     * @param sel
     *            The selector to use
     * @param validator
     *            The validator to use when verifying signed events
     * @throws nSecurityException
     * @throws nSessionPausedException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     */
    public void addSubscriber(nSignedEventListener list, String sel, nMessageValidator validator) throws nSecurityException, nSessionPausedException,
            nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        checkIllegalState();
        getBaseChannel().addSubscriber(list, sel, -1, validator, false);
    }

    /**
     * Adds a nSignedEventListener to receive events from the channel using the supplied selector from a specific EID
     *
     * @param list
     *            The nSignedEventListener to be notified when data arrives
     * @param sel
     *            The selector to use
     * @param eid
     *            The EID to start receiving events from
     * @param validator
     *            The validator to use when verifying signed events
     * @throws nSecurityException
     * @throws nSessionPausedException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     */
    public void addSubscriber(nSignedEventListener list, String sel, long eid, nMessageValidator validator) throws nSecurityException,
            nSessionPausedException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException, nIllegalArgumentException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (eid < -1) {
            throw new nIllegalArgumentException("EID must be equal or greater than -1");
        }
        checkIllegalState();
        getBaseChannel().addSubscriber(list, sel, eid, validator, false);

    }

    /**
     * Delete a named object from the system.
     *
     * @param name
     *            the name of the object to delete
     * @throws nSecurityException
     */
    @Deprecated
    public void delNamedObject(String name) throws nIllegalArgumentException, nSecurityException, nSessionPausedException, nChannelNotFoundException,
            nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException {
        if (name == null) {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        checkIllegalState();
        nNamedObject no = getNamedObject(name);
        getBaseChannel().delNamedObject(no);
    }

    /**
     * Unbind a named object from the system.
     *
     * @param name
     *            the name of the object to unbind
     * @throws nSecurityException
     */
    @Deprecated
    public void unbindNamedObject(String name) throws nIllegalArgumentException, nSecurityException, nSessionPausedException, nChannelNotFoundException,
            nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException {
        if (name == null) {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        checkIllegalState();
        nNamedObject no = getNamedObject(name);
        getBaseChannel().unbindNamedObject(no);
    }

    @Deprecated
    public nNamedObject[] getNamedObjects() throws nSecurityException, nSessionPausedException, nChannelNotFoundException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException {
        checkIllegalStateUnexpected();
        return getBaseChannel().getNamedObject();
    }

    @Deprecated
    public nNamedObject getNamedObject(String name) throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException,
            nUnexpectedResponseException {
        if (name == null) {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        checkIllegalState();
        return getBaseChannel().getNamedObject(name);
    }

    @Deprecated
    public nNamedObject getSharedNamedObject(String name) throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException,
            nUnexpectedResponseException {
        checkIllegalState();
        // Shared named objects are looked up through the durable manager of this channel, not
        // through the base channel.
        return myDurableManager.get(name);
    }

    /**
     * Remove a listener of any type from the channel
     *
     * @param list
     *            the listener to remove
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nIllegalArgumentException if the listener is null
     */
    public void removeSubscriber(nEventListener list) throws nIllegalArgumentException, nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a non null nEventListener");
        }
        checkIllegalState();

        try {
            // With multiplexing on, the server-side subscription is removed only when the
            // multiplexer reports that deleting this listener returned false. Without multiplexing
            // the one subscription of this channel is removed, regardless of which listener was
            // passed.
            if (myMultiplexer != null) {
                if (myMultiplexer.deleteSubscriber(list) == false) {
                    getBaseChannel().removeSubscriber();
                }
            } else {
                getBaseChannel().removeSubscriber();
            }
        } catch (nSelectorParserException e) {
        } catch (nSecurityException e) {
        } catch (nChannelAlreadySubscribedException e) {
        } catch (nChannelNotFoundException e) {
        }
    }

    /**
     * Remove a listener of any type from the channel
     *
     * @param toRemove
     *            the listener to remove
     * @param throwEx
     *            passed on to the underlying channel when removing the subscriber
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nSessionNotConnectedException
     * @throws nSessionPausedException
     * @throws nIllegalArgumentException if the listener is null
     */
    public void removeSubscriber(nEventListener toRemove, boolean throwEx) throws nIllegalArgumentException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException {
        if (toRemove == null) {
            throw new nIllegalArgumentException("Must supply a non null nEventListener");
        }
        checkIllegalState();

        try {
            if (myMultiplexer != null) {
                if (myMultiplexer.deleteSubscriber(toRemove) == false) {
                    getBaseChannel().removeSubscriber(throwEx);
                }
            } else {
                getBaseChannel().removeSubscriber(throwEx);
            }
        } catch (nSelectorParserException e) {
        } catch (nSecurityException e) {
        } catch (nChannelAlreadySubscribedException e) {
        } catch (nChannelNotFoundException e) {
        }
    }

    /**
     * Gets the name of this channel.
     *
     * @return the channel name
     */
    public String getName() {
        return getBaseChannel().getName();
    }

    public void addConnectionListener(nChannelConnectionListener listener) throws nIllegalArgumentException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException {
        addConnectionListener(listener, false);
    }

    public void addConnectionListener(nChannelConnectionListener listener, boolean queueConnectionEvents) throws nIllegalArgumentException,
            nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException {
        if (listener == null) {
            throw new nIllegalArgumentException("Must supply a valid nChannelConnectionListener");
        }
        checkIllegalState();
        getBaseChannel().addConnectionListener(listener, queueConnectionEvents);
    }

    public void removeConnectionListener() throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
            nUnexpectedResponseException {
        checkIllegalStateUnexpected();
        getBaseChannel().removeAllConnectionListener();
    }

    public void removeConnectionListener(nChannelConnectionListener other) throws nSessionNotConnectedException, nSessionPausedException,
            nRequestTimedOutException, nUnexpectedResponseException {
        checkIllegalStateUnexpected();
        getBaseChannel().removeConnectionListener(other);
    }

    public int getType() {
        return getBaseChannel().getType();
    }

    protected nClientChannelList getChannelList() {
        return getBaseChannel().getChannelList();
    }

    protected void addSubscriber(nSignedEventListener list, nNamedObject nameObj, String sel, nMessageValidator v, boolean throwEx, int clientWindowSize,
            nNamedPriorityListener priorityListener) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameAlreadyBoundException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (nameObj == null) {
            throw new nIllegalArgumentException("Named Object must not be null");
        }
        if (!nameObj.isPriorityEnabled() && priorityListener != null) {
            throw new nIllegalArgumentException("nNamedPriorityListener is only valid if the named object has priority enabled");
        }
        checkIllegalState();

        validateWindowSizeUsage(nameObj, clientWindowSize);

        // Failures of the declared kinds from the base channel are passed on; the two kinds this
        // method does not declare are absorbed here.
        try {
            getBaseChannel().addSubscriber(list, nameObj, sel, v, throwEx, clientWindowSize, priorityListener);
        } catch (nSelectorParserException | nNameDoesNotExistException e) {
        }
    }

    private void addSub(nEventListener list, String sel, long eid) throws nSelectorParserException, nSecurityException, nRequestTimedOutException,
            nSessionPausedException, nChannelAlreadySubscribedException, nSessionNotConnectedException, nChannelNotFoundException,
            nUnexpectedResponseException, nIllegalArgumentException {
        checkIllegalState();
        // A multiplexed channel registers each listener with the multiplexer, which shares one
        // underlying subscription; otherwise the listener is registered directly on the base
        // channel.
        if (myMultiplexer != null) {
            myMultiplexer.addSubscriber(list, sel, eid);
        } else {
            getBaseChannel().addSubscriber(list, sel, eid);
        }
    }

    private void validateWindowSizeUsage(nNamedObject nameObj, int clientWindowSize) throws nIllegalArgumentException {
        // A window size of -1 means none was asked for and is always allowed, as is a null named
        // object. Any other value, including 0, is refused unless the named object is shared or
        // serial.
        if (clientWindowSize != -1 && nameObj != null && !nameObj.isShared() && !nameObj.isSerial()) {
            throw new nIllegalArgumentException("Client window size is only applicable for shared and serial named objects.");
        }
    }

    /**
     * Create an iterator for this channel and using the specified nNamedObject. The iterator will start from the last acknowledged event for
     * this channel. The nNamedObject must have been created for the listed channel.
     *
     * @param nameObj
     *            The nNamedObject
     * @return a nChannelIterator
     */
    @Deprecated
    public nChannelIterator createIterator(nNamedObject nameObj) {
        return createIterator(nameObj, null);
    }

    /**
     * Create an iterator for this channel and using the specified sNamedObject, optionally filtering any published events according to
     * the specified selector. The iterator will start from the last acknowledged event for this channel. The nNamedObject must have been
     * created for the listed channel.
     *
     * @param nameObj
     *            The nNamedObject
     * @param sel
     *            the selector
     * @return a nChannelIterator
     */
    @Deprecated
    public nChannelIterator createIterator(nNamedObject nameObj, String sel) {
        try {
            // The rollback is attempted before the iterator exists; the four listed failures are
            // absorbed, so the iterator is created even when the rollback never reached the
            // server.
            getBaseChannel().sendNamedRollback(new long[] {Long.MIN_VALUE}, nameObj.getID(), true, nameObj.isShared() || nameObj.isSerial());
        } catch (nSessionNotConnectedException e) {
        } catch (nRequestTimedOutException e) {
        } catch (nSessionPausedException e) {
        } catch (nIllegalArgumentException e) {
        }
        // Shared and serial named objects use a different rollback, so the iterator is told not to
        // roll back itself in that case and to roll back for every other named object.
        boolean rollback = true;// for isShared and Serial we use a different way of doing rollback
        if (nameObj.isShared() || nameObj.isSerial()) {
            rollback = false;
        }
        return new nChannelIterator(this, -1, sel, nameObj, rollback, -1);
    }

    /**
     * Create an iterator for this channel and using the specified sNamedObject, optionally filtering any published events according to
     * the specified selector. The iterator will start from the last acknowledged event for this channel. The nNamedObject must have been
     * created for the listed channel.
     *
     * @param nameObj
     *            The nNamedObject
     * @param sel
     *            the selector
     * @param clientWndowSize
     *            the desired client window size
     * @return a nChannelIterator
     */
    @Deprecated
    public nChannelIterator createIterator(nNamedObject nameObj, String sel, int clientWndowSize) throws nIllegalArgumentException {
        checkIllegalState();
        validateWindowSizeUsage(nameObj, clientWndowSize);
        try {

            getBaseChannel().sendNamedRollback(new long[] {Long.MIN_VALUE}, nameObj.getID(), true, nameObj.isShared() || nameObj.isSerial());
        } catch (nSessionNotConnectedException e) {
        } catch (nRequestTimedOutException e) {
        } catch (nSessionPausedException e) {
        }
        // Unlike the two-argument form, this overload always passes false for the rollback flag,
        // whatever the kind of named object.
        return new nChannelIterator(this, -1, sel, nameObj, false, clientWndowSize);
    }

    /**
     * Delete a named object
     *
     * @param no
     *            the object to delete - use {@link #getNamedObjects()}
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameDoesNotExistException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     */
    @Deprecated
    public void delNamedObject(nNamedObject no) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException {
        if (no == null) {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        checkIllegalState();
        getBaseChannel().delNamedObject(no);
    }

    /**
     * Re-subscribes to the channel after the current subscription has paused.
     *
     * @param nameObj
     *            The named object to resubscribe to
     * @param selector
     *            The selector to use when resubscribing
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nUnexpectedResponseException
     * @throws nRequestTimedOutException
     * @throws nNameDoesNotExistException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     * @throws nNameAlreadyBoundException
     */
    @Deprecated
    public void reSubscribe(nNamedObject nameObj, String selector) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        checkIllegalState();
        // The named object is cast to a durable, so a named object that is not a durable fails
        // with a class cast here.
        reSubscribe((nDurable) nameObj, selector);
    }

    /**
     * Add a subscriber that acts on the specified nNamedObject. This can be used to add a subscriber that acts upon a Durable, Named or
     * Shared object. Registers callback interface with the network to start receiving events.
     *
     * @param list
     *            the nEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param throwEx
     *            flags if an exception is wanted for a mal-formed selector
     * @throws nSecurityException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException                        
     * @throws nUnexpectedResponseException
     * @throws nNameDoesNotExistException
     * @throws nSelectorParserException
     * @throws nIllegalArgumentException
     * @throws nNameAlreadyBoundException
     */
    @Deprecated
    public void addSubscriber(nEventListener list, nNamedObject name, String selector, boolean throwEx) throws nSecurityException,
            nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        addSubscriber(list, name, selector, throwEx, null);
    }

    @Deprecated
    public void addSubscriber(nEventListener list, nNamedObject name) throws nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        addSubscriber(list, name, null, false, null);
    }

    /**
     * Add a subscriber that acts on the specified nNamedObject. This can be used to add a subscriber that acts upon a Durable, Named or
     * Shared object. Registers callback interface with the network to start receiving events.
     *
     * @param list
     *            the nSignedEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param validator
     *            to validate the signed events
     * @param throwEx
     *            flags if an exception is wanted for a mal-formed selector
     * @throws nSecurityException
     * @throws nSessionPausedException
     * @throws nChannelNotFoundException
     * @throws nChannelAlreadySubscribedException
     * @throws nSessionNotConnectedException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nIllegalArgumentException
     * @throws nNameAlreadyBoundException
     */
    @Deprecated
    public void addSubscriber(nSignedEventListener list, nNamedObject name, String selector, nMessageValidator validator, boolean throwEx)
            throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException {
        addSubscriber(list, name, selector, validator, throwEx, null);
    }

    @Deprecated
    public void addSubscriber(nEventListener list, nNamedObject name, String selector, boolean throwEx, nNamedPriorityListener priorityListener)
            throws nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException,
            nNameAlreadyBoundException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (name == null) {
            throw new nIllegalArgumentException("Named Object must not be null");
        }
        if (!name.isPriorityEnabled() && priorityListener != null) {
            throw new nIllegalArgumentException("nNamedPriorityListener is only valid if the named object has priority enabled");
        }

        checkIllegalState();
        getBaseChannel().addSubscriber(list, name, selector, null, throwEx, nConstants.getMaxUnackedEvents(), priorityListener);
    }

    @Deprecated
    public void addSubscriber(nEventListener list, nNamedObject name, String selector, int clientWindowSize) throws nSecurityException,
            nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        if (list == null) {
            throw new nIllegalArgumentException("Must supply a valid nEventListener");
        }
        if (name == null) {
            throw new nIllegalArgumentException("Named Object must not be null");
        }

        checkIllegalState();

        validateWindowSizeUsage(name, clientWindowSize);
        getBaseChannel().addSubscriber(list, name, selector, null, false, clientWindowSize, null);
    }

    // for handling priority durables
    @Deprecated
    public void addSubscriber(nEventListener list, nNamedObject name, nNamedPriorityListener priorityListener) throws nSecurityException,
            nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameDoesNotExistException, nSelectorParserException, nIllegalArgumentException, nNameAlreadyBoundException {
        addSubscriber(list, name, null, false, priorityListener);
    }

    /**
     * Add a subscriber that acts on the specified named object. This can be used to add a subscriber that acts upon a Durable, Named or
     * Shared object. Registers callback interface with the network to start receiving events.
     *
     * @param listener
     *            the nSignedEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param validator
     *            to provide validation if needed/wanted
     * @param throwEx
     *            flags if an exception is wanted for a mal-formed selector
     * @param priorityListener
     *            the listener to handle events on priority queue
     * @throws nNameAlreadyBoundException
     */
    @Deprecated
    public void addSubscriber(nSignedEventListener listener, nNamedObject name, String selector, nMessageValidator validator, boolean throwEx,
            nNamedPriorityListener priorityListener) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nChannelAlreadySubscribedException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException,
            nUnexpectedResponseException, nNameAlreadyBoundException {
        addSubscriber(listener, name, selector, validator, throwEx, nConstants.getMaxUnackedEvents(), priorityListener);
    }

    /**
     * Add a subscriber for a Signed non priority destination with priority disabled
     *
     * @param listener
     *            the nSignedEventListener
     * @param name
     *            the named object to add
     * @param selector
     *            if needed
     * @param validator
     *            to provide validation if needed/wanted
     * @param clientWindowSize
     *            the maximum amount of unack'd events permitted for this subscriber connection.
     * @throws nNameAlreadyBoundException
     */
    @Deprecated
    public void addSubscriber(nSignedEventListener listener, nNamedObject name, String selector, nMessageValidator validator, int clientWindowSize)
            throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException, nChannelAlreadySubscribedException, nSessionPausedException,
            nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nNameAlreadyBoundException {
        addSubscriber(listener, name, selector, validator, false, clientWindowSize, null);
    }

    public nDurableManager getDurableManager() {
        return myDurableManager;
    }

    @Deprecated
    public void unbindNamedObject(nNamedObject no) throws nIllegalArgumentException, nSecurityException, nChannelNotFoundException,
            nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException, nUnexpectedResponseException {
        if (no == null) {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        checkIllegalState();
        // Unbinding goes through the durable manager, while the string overload unbinds through
        // the base channel.
        myDurableManager.unbind(no);
    }

    /**
     * Creates a nNamedObject with the given name.
     *
     * @param name
     *            the name of the object to create
     * @return the Named Object with the supplied name
     * @throws nIllegalArgumentException
     *             if a null name is supplied
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     */
    @Deprecated
    public nNamedObject createNamedObject(String name) throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes.nDurableType t = nDurableAttributes.nDurableType.Named;
        return (getBaseChannel().createDurable(nDurableAttributes.create(t, name)));
    }

    /**
     *
     * Creates a shared sync object with the given name.
     *
     * @param name
     *            The name of the object to create
     * @param clusterWide
     *            if true then the name will be used when joining across the cluster
     * @return the Named Object with the supplied name
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nChannelNotFoundException
     * @throws nSessionNotConnectedException
     * @throws nSelectorParserException
     */
    @Deprecated
    public nNamedObject createSharedNamedObject(String name, boolean isPersistent, boolean clusterWide, long startEID) throws nIllegalArgumentException,
            nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException,
            nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes a = nDurableAttributes.create(nDurableAttributes.nDurableType.SharedQueued, name);
        // The object is always made persistent; the isPersistent argument is not used.
        a.setPersistent(true);
        a.setClustered(clusterWide);
        a.setStartEID(startEID);
        return (getBaseChannel().createDurable(a));
    }

    /**
     *
     * Creates a nNamedObject with the given name,and starts the nameObject at the given eid
     *
     *
     * @param name
     *            the name of the object to create
     * @return the Named Object with the supplied name
     * @throws nIllegalArgumentException
     *             if a null name is supplied
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     */
    @Deprecated
    public nNamedObject createNamedObject(String name, long startEID) throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes a = nDurableAttributes.create(nDurableAttributes.nDurableType.Named, name);
        a.setStartEID(startEID);
        return (getBaseChannel().createDurable(a));
    }

    /**
     *
     * Creates a nNamedObject with the given name,and starts the nameObject at the given eid
     *
     *
     * @param name
     *            the name of the object to create
     * @return the Named Object with the supplied name
     * @throws nIllegalArgumentException
     *             if a null name is supplied
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     */
    @Deprecated
    public nNamedObject createNamedObject(String name, long startEID, boolean persistent) throws nIllegalArgumentException, nSessionPausedException,
            nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes a = nDurableAttributes.create(nDurableAttributes.nDurableType.Named, name);
        a.setPersistent(persistent);
        a.setStartEID(startEID);
        return (getBaseChannel().createDurable(a));
    }

    /**
     *
     * Creates a nNamedObject with the given name,and starts the nameObject from the beginning
     *
     *
     * @param name
     *            the name of the object to create
     * @return the Named Object with the supplied name
     * @throws nIllegalArgumentException
     *             if a null name is supplied
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     */
    @Deprecated
    public nNamedObject createNamedObject(String name, boolean persistent) throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes a = nDurableAttributes.create(nDurableAttributes.nDurableType.Named, name);
        a.setPersistent(persistent);
        // A start EID of -2 is passed by the overloads described as starting from the beginning.
        a.setStartEID(-2);
        return (getBaseChannel().createDurable(a));
    }

    /**
     *
     * Creates a nNamedObject with the given name,and starts the nameObject from the beginning with with the persistence option
     *
     *
     * @param name
     *            the name of the object to create
     * @param persistent
     *            if true then the named object will be recoverable using the durable manager.
     * @return the Named Object with the supplied name
     * @throws nIllegalArgumentException
     *             if a null name is supplied
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     */
    @Deprecated
    public nNamedObject createNamedObject(String name, boolean persistent, boolean clusterWide) throws nIllegalArgumentException, nSessionPausedException,
            nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException,
            nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes a = nDurableAttributes.create(nDurableAttributes.nDurableType.Named, name);
        a.setPersistent(persistent);
        a.setClustered(clusterWide);
        a.setStartEID(-2);
        return (getBaseChannel().createDurable(a));
    }

    /**
     *
     * Creates a nNamedObject with the given name,and starts the nameObject from the beginning with with the persistence option
     *
     *
     * @param name
     *            the name of the object to create
     * @param persistent
     *            if true then the named object will be recoverable using the durable manager.
     * @param clusterWide
     *            if true then the name will be used when joining across the cluster
     * @return the Named Object with the supplied name
     * @throws nIllegalArgumentException
     *             if a null name is supplied
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     * @throws nSelectorParserException
     */
    @Deprecated
    public nNamedObject createNamedObject(String name, long startEID, boolean persistent, boolean clusterWide) throws nIllegalArgumentException,
            nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nNameAlreadyBoundException,
            nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes a = nDurableAttributes.create(nDurableAttributes.nDurableType.Named, name);
        a.setPersistent(persistent);
        a.setClustered(clusterWide);
        a.setStartEID(startEID);
        return (getBaseChannel().createDurable(a));
    }

    /**
     *
     * Creates a nNamedObject with the given name,and starts the nameObject from the beginning with with the persistence option
     *
     *
     * @param name
     *            the name of the object to create
     * @param persistent
     *            if true then the named object will be recoverable using the durable manager.
     * @return the Named Object with the supplied name
     * @throws nIllegalArgumentException
     *             if a null name is supplied
     * @throws nSecurityException
     * @throws nRequestTimedOutException
     * @throws nUnexpectedResponseException
     * @throws nNameAlreadyBoundException
     * @throws nSessionPausedException
     * @throws nSessionNotConnectedException
     * @throws nChannelNotFoundException
     * @throws nSelectorParserException
     */
    @Deprecated
    public nNamedObject createNamedObject(String name, long startEID, boolean persistent, boolean clusterWide, boolean hasPriorityQueue)
            throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nChannelNotFoundException, nSessionNotConnectedException,
            nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException {
        checkIllegalState();
        nDurableAttributes.nDurableType t = nDurableAttributes.nDurableType.Named;
        // The priority flag chooses the priority durable type; otherwise a plain named durable is
        // created.
        if (hasPriorityQueue) {
            t = nDurableAttributes.nDurableType.Priority;
        }

        nDurableAttributes a = nDurableAttributes.create(t, name);
        a.setPersistent(persistent);
        a.setClustered(clusterWide);
        a.setStartEID(startEID);
        return (getBaseChannel().createDurable(a));
    }

    /**
     * Every operation that changes or reads server state calls this first; once the store object
     * is invalid the channel must be looked up again.
     */
    void checkIllegalState() throws nIllegalArgumentException {
        if (isStoreObjectInvalid()) {
            throw createObsoleteException();
        }
    }

    /**
     * Used by methods that do not declare the illegal argument exception; the obsolete-channel
     * failure is attached as the cause of an unexpected-response exception.
     */
    private void checkIllegalStateUnexpected() throws nUnexpectedResponseException {
        if (isStoreObjectInvalid()) {
            nUnexpectedResponseException ex = new nUnexpectedResponseException();
            ex.initCause(createObsoleteException());
            throw ex;
        }
    }

    private nIllegalArgumentException createObsoleteException() {
        return new nIllegalArgumentException("This channel object is obsolete please perform a findChannel and discard this object");
    }
}
