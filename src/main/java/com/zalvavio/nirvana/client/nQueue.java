package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nThreadManager;

import org.w3c.dom.Document;

/**
 * This class provides access to the Nirvana exported queues. Queue names are
 * arranged using the (\) convention for hierarchical separation of the resource
 * names. Synchronous, asynchronous and transactional readers can be created for
 * a queue to allow consumption of events.
 * To aid the usage of this class access to the raw
 * org.w3c.dom.Document can be had for consume and publish calls. 
 */
public final class nQueue extends nAbstractChannel 
{
	/**
	 * Holds transactional readers keyed by this queue's unique id. Only the transactional create
	 * methods put readers into it.
	 */
	private final nQueueReaderManager myQueueReaderManager;

	nQueue(com.zalvavio.nirvana.base.nChannelAttributes att, nSession session, nThreadManager threadManager, nQueueReaderManager readerMgr, ClientConnectionManager connectionManager) throws nIllegalArgumentException
	{
		// super must complete first because setPublicStore registers this queue with the base
		// channel built here.
		super(new nChannelImpl(att, threadManager, connectionManager), true, session, connectionManager);

		myQueueReaderManager = readerMgr;

		getBaseChannel().setPublicStore(this);
	}

	/**
	 * This method returns the management information about a queue.  It will return
	 * an instance of class nQueueDetails (which is an extention of the class nChannelDetails)
	 * 
	 * @return nQueueDetails
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException
	 */
	public nQueueDetails getDetails()
			throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		// When this object is obsolete this throws nUnexpectedResponseException, because
		// nIllegalArgumentException is not declared on this method.
		checkIllegalStateUnexpected();

		nGetDetails det = new nGetDetails(getBaseAttributes());
		nEvent resp = getBaseChannel().writeEvent(det);
		// Any reply other than nGetDetails is an error. Security and not-found replies are
		// rethrown as their own types, and anything else as an unexpected response.
		if (resp instanceof nGetDetails)
		{
			nGetDetails respDet = (nGetDetails) resp;
			return new nQueueDetails(respDet);
		}
		else
		{
			nExceptionEventProcessor.checkSecurityException(resp);
			nExceptionEventProcessor.checkChannelNotFound(resp);
			throw nChannelImpl.handleUnexpectedResponse(resp, "getQueueDetails");
		}
	}

	/**
	 * Returns the name of the channel.
	 * 
	 * @return String the name of the queue
	 */
	public String getName()
	{
		return getBaseChannel().getName();
	}

	/**
	 * Method used to obtain a synchronous reader for the specified queue.
	 * The window of the supplied context is set to 0.
	 *
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueSyncReader bound to the queue
	 * @throws nIllegalArgumentException
	 */
	public nQueueSyncReader createReader(nQueueReaderContext context) throws nIllegalArgumentException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		checkIllegalState();
		// Changes the caller's context in place and discards any window set earlier. This runs
		// after the state check, so an obsolete queue leaves the context untouched.
		context.setWindow(0);
		return new nQueueSyncReader(this, context);
	}

	/**
	 * Method used to obtain a synchronous reader (with data fragmentation) for
	 * the specified queue. The window of the supplied context is set to 0.
	 *
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueSyncFragmentReader bound to the queue
	 * @throws nIllegalArgumentException
	 */
	public nQueueSyncFragmentReader createFragmentReader(nQueueReaderContext context) throws nIllegalArgumentException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		checkIllegalState();
		context.setWindow(0);
		return new nQueueSyncFragmentReader(this, context);
	}

	/**
	 * Method used to obtain a synchronous transactional queue reader (no data
	 * fragmentation) for the specified queue. The reader is registered with
	 * this instance's managed readers.
	 *
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueSyncTransactionReader bound to the queue
	 * @throws nIllegalArgumentException
	 */
	public nQueueSyncTransactionReader createTransactionalReader(nQueueReaderContext context) throws nIllegalArgumentException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");

		checkIllegalState();
		nQueueSyncTransactionReader qstr = new nQueueSyncTransactionReader(this, context);
		// Registered under the queue's unique id so that destroyReader can remove it. If
		// construction throws, nothing is registered.
		myQueueReaderManager.put(getQueueAttributes().getUniqueId(), qstr);
		return qstr;
	}

	/**
	 * Method used to obtain a synchronous transactional queue reader (with data
	 * fragmentation) for the specified queue. The reader is registered with
	 * this instance's managed readers.
	 *
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueSyncTransactionFragmentReader bound to the
	 *         queue
	 * @throws nIllegalArgumentException
	 */
	public nQueueSyncTransactionFragmentReader createTransactionalFragmentReader(nQueueReaderContext context) throws nIllegalArgumentException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		checkIllegalState();
		nQueueSyncTransactionFragmentReader qstfr = new nQueueSyncTransactionFragmentReader(this, context);
		// Registered under the same unique-id key as the other transactional readers.
		myQueueReaderManager.put(getQueueAttributes().getUniqueId(), qstfr);
		return qstfr;
	}

	/**
	 * Method used to obtain an asynchronous reader for the specified queue.
	 * The window of the supplied context is set to 0.
	 * 
	 * 
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueAsyncReader bound to the queue
	 * @throws nIllegalArgumentException
	 * @throws nSecurityException
	 */
	public nQueueAsyncReader createAsyncReader(nQueueReaderContext context) throws nIllegalArgumentException,
			nSecurityException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");

		checkIllegalState();
		context.setWindow(0);
		return new nQueueAsyncReader(this, context);
	}

	/**
	 * Method used to obtain an asynchronous reader for the specified queue.
	 * If the queue already has a subscriber it is removed and the new reader
	 * subscribed in its place.
	 * 
	 * 
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueAsyncReader bound to the queue
	 * @throws nIllegalArgumentException
	 * @throws nSecurityException
	 */
	public nQueueAsyncReader createAsyncReaderPrevious(nQueueReaderContext context) throws nIllegalArgumentException,
			nSecurityException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		checkIllegalState();
		context.setWindow(0);
		// true makes the reader replace an existing subscriber instead of failing with
		// nIllegalArgumentException.
		return new nQueueAsyncReader(this, context, true);
	}

	/**
	 * Method used to obtain an asynchronous transactional reader for the
	 * specified queue. A window of 0 in the context is raised to 1.
	 * 
	 * 
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueAsyncTransactionReader bound to the queue
	 * @throws nIllegalArgumentException
	 * @throws nSecurityException
	 */
	public nQueueAsyncTransactionReader createAsyncTransactionalReader(nQueueReaderContext context)
			throws nIllegalArgumentException, nSecurityException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		// A transactional async reader never runs with window 0. A zero window is raised to 1 and
		// other values are kept. This happens before the state check, so the context changes even
		// when the queue is obsolete.
		if (context.getWindow() == 0)
		{
			context.setWindow(1);
		}
		checkIllegalState();
		nQueueAsyncTransactionReader qstr = new nQueueAsyncTransactionReader(this, context);
		myQueueReaderManager.put(getQueueAttributes().getUniqueId(), qstr);
		return qstr;
	}

	/**
	 * Method used to obtain an asynchronous transactional reader for the
	 * specified queue, replacing any existing subscriber. A window of 0 in the
	 * context is raised to 1.
	 * 
	 * 
	 * @param context
	 *            A valid nQueueReaderContext
	 * @return An instance of nQueueAsyncTransactionReader bound to the queue
	 * @throws nIllegalArgumentException
	 * @throws nSecurityException
	 */
	public nQueueAsyncTransactionReader createAsyncTransactionalReaderPrevious(nQueueReaderContext context)
			throws nIllegalArgumentException, nSecurityException
	{
		if (context == null)
			throw new nIllegalArgumentException("Must supply a valid nQueueReaderContext");
		// Same window rule as createAsyncTransactionalReader: 0 becomes 1, and this is applied
		// before the state check.
		if (context.getWindow() == 0)
		{
			context.setWindow(1);
		}
		checkIllegalState();
		nQueueAsyncTransactionReader qstr = new nQueueAsyncTransactionReader(this, context, true);
		myQueueReaderManager.put(getQueueAttributes().getUniqueId(), qstr);
		return qstr;
	}

	private void removeReader(nQueueReader qr)
	{
		// Uses the same unique-id key that the create methods pass to put.
		this.myQueueReaderManager.remove(getQueueAttributes().getUniqueId(), qr);
	}

	/**
	 * Utility method used to destroy the specified nQueueReader and release it
	 * from this instances managed readers
	 * 
	 * @param qr
	 *            The reader to destroy
	 * @throws nUnexpectedResponseException
	 * @throws nSessionPausedException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 */
	public static void destroyReader(nQueueReader qr) throws nUnexpectedResponseException, nSessionPausedException,
			nSessionNotConnectedException, nRequestTimedOutException
	{
		// close runs first. If it throws, the reader stays registered with the manager.
		qr.close();
		qr.getQueue().removeReader(qr);
	}

	/**
	 * Same as destroyReader but it closes the reader locally.
	 * 
	 * @param qr nQueueReader
	 * @throws nUnexpectedResponseException
	 * @throws nSessionNotConnectedException
	 * @throws nRequestTimedOutException
	 */
	public static void destroyReaderLocally(nQueueReader qr) throws nUnexpectedResponseException, nSessionNotConnectedException, nRequestTimedOutException
	{
		// The reader is closed only locally, but it is still removed from the manager afterwards.
		qr.closeLocally();
		qr.getQueue().removeReader(qr);
	}

	/**
	 * This method returns the attributes of the queue.
	 * 
	 * @return nChannelAttributes
	 */
	public nChannelAttributes getQueueAttributes()
	{
		return getStoreAttributes();
	}

	/**
	 * This method is used to purge all of the events from a queue.
	 * 
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException 
	 */
	public void purge()
	throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		checkIllegalStateUnexpected();
		// The range runs from 0 to the last EID read at this moment, so events published after
		// that read fall outside it. The fourth argument is true here and false in
		// purgeEventsAsync.
		getBaseChannel().purgeEvents(0, getBaseChannel().getLastEID(), null, true, false);
	}
	
	/**
	 * This method is used to purge events from a queue which the events
	 * satisfying the supplied selector.
	 * 
	 * @param selector
	 *            Selector. If set to null, then all events will be deleted from
	 *            the queue
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException 
	 * @throws nSessionNotConnectedException 
	 * @throws nSessionPausedException 
	 * @throws nRequestTimedOutException 
	 * @throws nUnexpectedResponseException 
	 */
	public void purge(String selector)
	throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		checkIllegalStateUnexpected();
		getBaseChannel().purgeEvents(0, getBaseChannel().getLastEID(), selector, true, false);
	}

	/**
	 * This method is used to purge all of the events from a queue asynchronously.
	 * 
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException 
	 */
	public void purgeEventsAsync()
	throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		checkIllegalStateUnexpected();
		// The false fourth argument is the only difference from purge().
		getBaseChannel().purgeEvents(0, getBaseChannel().getLastEID(), null, false, false);
	}
	
	/**
	 * This method is used to asynchronously purge events from a queue which
	 * satisfy the supplied selector.
	 * 
	 * @param selector
	 *            Selector. If set to null, then all events will be deleted from
	 *            the queue
	 * @throws nSecurityException
	 * @throws nChannelNotFoundException
	 * @throws nSessionNotConnectedException
	 * @throws nSessionPausedException
	 * @throws nRequestTimedOutException
	 * @throws nUnexpectedResponseException 
	 */
	public void purgeEventsAsync(String selector)
	throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		checkIllegalStateUnexpected();
		getBaseChannel().purgeEvents(0, getBaseChannel().getLastEID(), selector, false, false);
	}

	/**
	 * This method is used to push the specified event into the queue.
	 * 
	 * @param evt The event to be put on the queue
	 * @return long always returns -1
	 * @exception nIllegalArgumentException
	 * @exception nSessionPausedException
	 * @exception nSecurityException
	 * @exception nRequestTimedOutException
	 * @exception nSessionNotConnectedException
	 * @exception nMaxBufferSizeExceededException
	 */
	public long push(nConsumeEvent evt) throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nRequestTimedOutException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		// Unsigned push. It returns -1 on every success.
		return push(evt, null);
	}

	/**
	 * This method is used to push the specified event into the queue.
	 * 
	 * @param eName the name of the document 
	 * @param myDoc the document to be put on the queue 
	 * @exception nSessionNotConnectedException
	 * @exception nSessionPausedException
	 * @exception nIllegalArgumentException
	 * @exception nSecurityException 
	 * @exception nMaxBufferSizeExceededException 
	 * @deprecated Publishing using a DOM requires conversion to bytes.
	 * @see com.zalvavio.nirvana.client.nQueue#push(nConsumeEvent evt) 
	 * 
	 */
	@Deprecated
	public void push(String eName, Document myDoc)
			throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException,
			nSecurityException, nMaxBufferSizeExceededException
	{
		push(eName, myDoc, null);
	}
	
	/**
	 * This method is used to push the specified event into the queue.
	 * 
	 * @param eName the name of the document 
	 * @param myDoc the document to be put on the queue 
	 * @param signer This is an optional nMessageSigner to sign the event with
	 * @exception nSessionNotConnectedException
	 * @exception nSessionPausedException
	 * @exception nIllegalArgumentException
	 * @exception nSecurityException 
	 * @exception nMaxBufferSizeExceededException 
	 * @deprecated 
	 * @see com.zalvavio.nirvana.client.nQueue#push(nConsumeEvent evt) 
	 */
	@Deprecated
	public void push(String eName, Document myDoc, nMessageSigner signer)
	throws nSessionNotConnectedException, nSessionPausedException, nIllegalArgumentException,
	nSecurityException, nMaxBufferSizeExceededException
	{
		if (myDoc == null)
			throw new nIllegalArgumentException("Must supply a non null Document object");
		checkIllegalState();
		// pubHelper is created on first use and then reused by every DOM push on this queue, with
		// the document swapped in through setDoc.
		if (pubHelper == null)
		{
			pubHelper = new xmlHelper(myDoc);
		}
		else
		{
			pubHelper.setDoc(myDoc);
		}
		getBaseChannel().publish(new nConsumeEvent(eName, pubHelper.encode(), true), signer);
	}

	/**
	 * This method is used to push the specified event into the queue.
	 * 
	 * @param evt The event to be put on the queue
	 * @param signer This is an optional nMessageSigner to sign the event with
	 * @return long always returns -1
	 * @exception nSessionNotConnectedException
	 * @exception nSessionPausedException
	 * @exception nIllegalArgumentException
	 * @exception nSecurityException 
	 * @exception nMaxBufferSizeExceededException This exception is thrown if the buffer size of an intervening server has been exceeded 
	 * @exception nRequestTimedOutException This exception is thrown if the request times out 
	 */
	public long push(nConsumeEvent evt, nMessageSigner signer)
	throws nIllegalArgumentException, nSessionPausedException, nSecurityException, nRequestTimedOutException, nSessionNotConnectedException, nMaxBufferSizeExceededException
	{
		if (evt == null)
			throw new nIllegalArgumentException("nConsumeEvent must be non null");
		checkIllegalState();
		// DOM events are converted to bytes before publishing. Byte events are passed through
		// untouched.
		if (evt.isDom())
		{
			if (pubHelper == null)
			{
				pubHelper = new xmlHelper();
			}
			evt.encodeDomToBytes(pubHelper);
		}
		getBaseChannel().publish(evt, signer);
		// No EID comes back from publish here, so -1 is returned whenever the call does not throw.
		return -1;
	}

	/**
	 * This method returns the number of events in the queue
	 * 
	 * @return int returns the number of events in this queue
	 */
	public int size()
	{
		try
		{
			// An obsolete queue and any failure both report 0, so 0 does not tell an empty queue
			// from an error.
			if (isStoreObjectInvalid())
			{
				return 0;
			}
			return getBaseChannel().getEventCount();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * This method allows a listener to be added to the queue to receive
	 * callbacks on the change in connection status for the queue. This method
	 * throws an IllegalArgumentException if null is passed as the listener
	 * 
	 * @param ccl
	 *            listener for connection events
	 * @throws nSessionPausedException
	 * @throws nUnexpectedResponseException
	 * @throws nIllegalArgumentException
	 * @throws nRequestTimedOutException
	 * @throws nSessionNotConnectedException
	 */
	public void addConnectionListener(nChannelConnectionListener ccl)
			throws nSessionPausedException, nUnexpectedResponseException, nIllegalArgumentException,
			nRequestTimedOutException, nSessionNotConnectedException
	{
		if (ccl == null)
			throw new nIllegalArgumentException("Must supply a valid nChannelConnectionListener");

		checkIllegalState();
		getBaseChannel().addConnectionListener(ccl);
	}

	/**
	 * This method is used to remove an already registered listener to receive
	 * connection events for the queue
	 * 
	 * @param ccl
	 *            The listener to remove
	 * @throws nSessionPausedException
	 * @throws nUnexpectedResponseException
	 * @throws nRequestTimedOutException
	 * @throws nSessionNotConnectedException
	 */
	public void removeConnectionListener(nChannelConnectionListener ccl)
			throws nSessionPausedException, nUnexpectedResponseException, nRequestTimedOutException,
			nSessionNotConnectedException
	{
		// There is no null check here, unlike addConnectionListener; the listener is handed to the
		// base channel as given.
		checkIllegalStateUnexpected();
		getBaseChannel().removeConnectionListener(ccl);
	}
	
	/**
	 * Used by methods that declare nIllegalArgumentException.
	 */
	private void checkIllegalState() throws nIllegalArgumentException
	{
		if (isStoreObjectInvalid())
		{
			throw createObsoleteException();
		}
	}
	
	/**
	 * Used by methods whose signatures lack nIllegalArgumentException. The obsolete-queue
	 * exception is attached as the cause of an nUnexpectedResponseException.
	 */
	private void checkIllegalStateUnexpected() throws nUnexpectedResponseException
	{
		if (isStoreObjectInvalid())
		{
			nUnexpectedResponseException nure = new nUnexpectedResponseException();
			nure.initCause(createObsoleteException());
			throw nure;
		}
	}
	
	private nIllegalArgumentException createObsoleteException()
	{
		return new nIllegalArgumentException("This queue object is obsolete please perform a findQueue and discard this object");
	}
	
}
