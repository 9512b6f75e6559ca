/*
 * Client-side cursor over the events of a channel, optionally through a named object. On
 * construction it registers with the connection's iterator manager and writes an initial
 * nChannelIterate request. Navigation methods send further requests, and handleResponse places the
 * returned nPublished events in myWindow. getPublishedEvent takes the head of that window, records
 * its EID in currentIdx and converts it for the caller. For named objects an unacked event manager
 * tracks delivered events; ack and rollback send their EIDs and commit them once handled. Public
 * operations synchronize on the instance, except that getNext releases the lock while it waits for
 * the server.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class nChannelIterator
{
	/**
	 * Counter shared by every iterator in the JVM; incrementAndGet gives each construction a
	 * distinct offset that is added to the session ID.
	 */
	private static final AtomicLong sUniqueId = new AtomicLong(0);
	public static final int INFINITE_WINDOW = 0;
	public static final int INFINITE_WINDOW_NEW_DURABLE = 2147483647;
	protected static final int SERVER_PROVIDED_WINDOW = -1;
	
	protected final long myChannelUniqueIdentifier;
	protected final long myUniqueId;
	protected final long myNamedId;
	private final int maxUnackedEvents;
	/**
	 * Events received but not yet handed out, consumed from index 0 in arrival order;
	 * processRequest clears it so events buffered for an earlier position are not returned.
	 */
	protected final List<nPublished> myWindow = new ArrayList<nPublished>();
	protected final String mySelector;
	protected final nChannel myChannel;
	protected boolean firstReq = true;
	
	private final long myStartEID;
	protected boolean isClosed = false;
	/**
	 * Starts at startEID - 1 and afterwards holds the EID of the last delivered event; getNext,
	 * getPrev and reconnect send it as their position.
	 */
	protected long currentIdx;
	protected final boolean autoAck;
	protected final nNamedObject myNamedObject;
	protected final nUnAckedEventManager myUnackedEventManager;
	private final nChannelIteratorManager myChannelIteratorManager;

	protected nChannelIterator(nChannel chan, long startEID, String selector, nNamedObject namedObject, boolean autoAck, int maxUnackedEvents)
	{
		// The unacked event manager exists only when a named object is given, so later code treats
		// a null manager as "no named object".
		if(namedObject != null)
		{
			myUnackedEventManager = new nUnAckedEventManager();
			namedObject.registerUnackedEventManager(myUnackedEventManager);
		}
		else
			myUnackedEventManager = null;
		
		myStartEID = startEID;
		myChannel = chan;
		myChannelUniqueIdentifier = myChannel.getBaseAttributes().getUniqueId();
		currentIdx = myStartEID - 1;
		mySelector = selector;
		this.autoAck = autoAck;
		// For example, a server session ID of 1000 and the third iterator created gives 1003.
		myUniqueId = myChannel.getConnectionManager().getServerProvidedSessionID() + sUniqueId.incrementAndGet();
		myNamedObject = namedObject;
		if(myNamedObject != null)
			myNamedId = myNamedObject.getID();
		else
			myNamedId = -1;
		this.maxUnackedEvents = maxUnackedEvents;
		myChannelIteratorManager = myChannel.getConnectionManager().getChannelIteratorManager();
		// Registered before the initial request is written, so the manager already knows this
		// iterator when a reply arrives.
		myChannelIteratorManager.put(this);
		nChannelIterate event = new nChannelIterate(myChannelUniqueIdentifier, myStartEID, 0, 5, mySelector, myNamedId, myUniqueId, this.autoAck);
		// The limit is set here unconditionally, whereas later requests set it only through
		// handleWindowSize.
		event.setMaxUnackedEvents(maxUnackedEvents);
		// Connection failures are swallowed so construction succeeds while disconnected; reconnect
		// can send an equivalent request later.
		try
		{
			myChannel.getBaseChannel().writeEvent(event);
		}
		catch (nSessionNotConnectedException e)
		{
			// Ok to continue
		}
		catch (nRequestTimedOutException e)
		{
			// Ok to continue
		}
		catch (nSessionPausedException e)
		{
			// Ok to continue
		}
	}
	
	public synchronized void close()
	{
		// Idempotent; isClosed is set before anything else so that any reply arriving afterwards
		// takes the rollback branch in handleResponse instead of filling myWindow.
		if(isClosed)
			return;
		isClosed = true;
		if(!myChannel.isStoreObjectInvalid())
		{
			nChannelIterate ev = new nChannelIterate(myChannelUniqueIdentifier, 0, 0, 6, null, myNamedId, myUniqueId, this.autoAck);
			try
			{				
				myChannel.getBaseChannel().writeEvent(ev);
			}
			catch (Exception e)
			{
				//ok, ignore it
			}
		}
		myWindow.clear();
		myChannelIteratorManager.remove(this);
		if(myNamedObject != null)
		{
			// For a queued named object, all still-tracked EIDs are rolled back before the manager
			// is unregistered; failures are ignored so close always completes.
			if(myNamedObject.isQueued())
			{
				try
				{
					rollback();
				}
				catch (Exception e)
				{
					//just ignore
				}			
			}
			myNamedObject.unregisterUnackedEventManager(myUnackedEventManager);
		}		
	}
	
	protected void reconnect() {
		// The request is built before currentIdx is reset, so it still carries the last delivered
		// EID even for channel type 4.
		nChannelIterate event = new nChannelIterate(myChannelUniqueIdentifier, currentIdx, 0, 5, mySelector, myNamedId, myUniqueId, this.autoAck);
		if(myChannel.getChannelAttributes().getType() == 4)
		{
			currentIdx = -1;
		}
		handleWindowSize(event);
		try
		{
			event.setSynchronous(false);
			myChannel.getBaseChannel().writeEvent(event);
		}
		catch (Exception e)
		{
			//ok, ignore it
		}

	}
	
	public void ack(long eid) throws nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException,
			nRequestTimedOutException, nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
	{
		// Defaults to a cumulative acknowledgement that does not wait.
		this.ack(eid, false, true);
	}
	
	public synchronized void ack(long eid, boolean waitAck, boolean cumulative) throws nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nRealmNotFoundException,
			nUnexpectedResponseException, nSelectorParserException
	{
		checkIllegalState();
		// Auto-ack iterators acknowledge on delivery, so an explicit ack does nothing.
		if(this.autoAck)
			return;
		if(myNamedObject != null)
		{
			long[] eids;
			// The manager expands eid into the EIDs to send, either every tracked EID up to it
			// (cumulative) or just that one.
			if(myUnackedEventManager != null)
				eids = myUnackedEventManager.getEIDs(eid, cumulative);
			else
				eids = new long[] {eid};				
			try
			{
				myChannel.getChannel().sendNamedAck(eids, myNamedId, true, waitAck);
			}
			catch (nIllegalArgumentException e)
			{
				throw new nUnexpectedResponseException("This channel object is obsolete please perform a " + 
			"findChannel and discard this object", e);	
			}
			// Committed only after sendNamedAck returns, so an exception leaves the EIDs tracked
			// for a retry or rollback.
			if(myUnackedEventManager != null)
				myUnackedEventManager.commit(eids);
		}
		else
		{
			// Without a named object the acknowledgement goes out as an iterate request, and the
			// reply is processed by handleResponse.
			nChannelIterate event = new nChannelIterate(myChannelUniqueIdentifier, eid, 0, 7, mySelector, myNamedId, myUniqueId, false);
			nEvent response = myChannel.getBaseChannel().writeEvent(event);
	
			handleResponse(response);
		}
	}
	
	public boolean isAutoAck()
	{
		return autoAck;
	}
	
	public synchronized void rollback() throws nRequestTimedOutException, nSessionPausedException,
			nSessionNotConnectedException, nRealmNotFoundException, nSecurityException,
			nUnexpectedResponseException, nChannelNotFoundException, nSelectorParserException
	{
		// Long.MAX_VALUE with a cumulative lookup selects every EID the manager still tracks.
		rollback(Long.MAX_VALUE);
	}
	

	public synchronized void rollback(long eid) throws nRequestTimedOutException, nSessionPausedException,
			nSessionNotConnectedException, nRealmNotFoundException, nSecurityException,
			nUnexpectedResponseException, nChannelNotFoundException, nSelectorParserException
	{
		// Applies only to shared or serial named objects on a valid store; the null check also
		// guarantees myUnackedEventManager exists below.
		if(myChannel.isStoreObjectInvalid() || myNamedObject == null || !(myNamedObject.isShared() || myNamedObject.isSerial() ) )
			return;		
		if(myNamedObject.isQueued() && isAutoAck())
			return;
		
		long eids[] = myUnackedEventManager.getEIDs(eid, true);
		// Nothing is sent when no events are outstanding.
		if(eids.length == 0)
			return;
		
		nChannelIterate event = new nChannelIterate(myChannelUniqueIdentifier, 8, myNamedObject.getID(), myUniqueId, eids);					
		nEvent response = myChannel.getBaseChannel().writeEvent(event);
		// The reply is expected to echo command 8, which handleResponse uses to commit the
		// rolled-back EIDs.
		handleResponse(response);
	}

	public synchronized nConsumeEvent getFirst() throws nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
	{
		// getFirst and getLast both send myStartEID and differ only in the command number.
		return processRequest(0, myStartEID);
	}
	
	public synchronized nConsumeEvent getLast() throws nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
	{
		return processRequest(1, myStartEID);
	}
	
	public synchronized nConsumeEvent getPrev() throws nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException
{
	// Before any navigation currentIdx is startEID - 1, so a first getPrev asks from startEID; for
	// example, startEID 10 gives 9 and then 10.
	if(firstReq) 
		currentIdx += 1;
	
	return processRequest(3, currentIdx);
}

	private nConsumeEvent processRequest(int command, long eid) throws nUnexpectedResponseException, nRealmNotFoundException, nSecurityException, nChannelNotFoundException,
			nSelectorParserException, nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException
{
	if(firstReq)
		firstReq = false;
	checkIllegalState();
	// Positional requests discard buffered events, because those belong to the previous position.
	myWindow.clear();
	
	nChannelIterate event = new nChannelIterate(myChannelUniqueIdentifier, eid, 0, command, mySelector, myNamedId, myUniqueId, this.autoAck);
	nEvent response = myChannel.getBaseChannel().writeEvent(event);
	handleResponse(response);
	return getPublishedEvent();
}


	public nConsumeEvent getNext() throws nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nSessionPausedException, nRealmNotFoundException,
			nUnexpectedResponseException, nSelectorParserException
	{
		try
		{
			// A timeout of -1 is sent to the server, and any timeout exception is turned into a
			// null result.
			return getNext(-1);
		} 
		catch (nRequestTimedOutException e)
		{
			return null;
		}
	}

	public nConsumeEvent getNext(long timeOut) throws nSecurityException, nChannelNotFoundException,
			nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
			nRealmNotFoundException, nUnexpectedResponseException, nSelectorParserException

	{
		checkIllegalState();
		nChannelIterate event = null;
		synchronized (this)
		{
			if (firstReq)
			{
				firstReq = false;
			}
			// Buffered events are returned without any network round trip.
			nConsumeEvent evt = getPublishedEvent();

			if (evt != null)
			{
				return evt;
			}

			event = new nChannelIterate(myChannelUniqueIdentifier, currentIdx, timeOut, 2, mySelector, myNamedId, myUniqueId, this.autoAck);

			handleWindowSize(event);
		}
		// Written outside the lock so close, ack and other synchronized calls can run while this
		// call blocks waiting for the reply.
		nEvent response = myChannel.getBaseChannel().writeEvent(event, -1);
		synchronized (this)
		{
			handleResponse(response);
			nConsumeEvent evt = getPublishedEvent();
			if (evt != null)
			{
				return evt;
			}
			
			// If nothing arrived, a positive timeout is reported as an exception; zero or negative
			// returns null.
			if (timeOut > 0)
			{
				throw new nRequestTimedOutException("Time out exceeded : " + timeOut);
			}
			else
			{
				return null;
			}
		}
	}

	protected void handleWindowSize(nChannelIterate event) {
		// The limit is sent only for shared or serial named objects, and only when it is not -1.
		boolean isSharedOrSerial = myNamedObject != null && (myNamedObject.isShared() || myNamedObject.isSerial()) && maxUnackedEvents != -1;
		if(isSharedOrSerial)
			event.setMaxUnackedEvents(maxUnackedEvents);
	}

	protected void handleResponse(nEvent response) throws nSecurityException,
			nUnexpectedResponseException, nSelectorParserException,
			nRealmNotFoundException, nChannelNotFoundException,
			nSessionNotConnectedException, nRequestTimedOutException,
			nSessionPausedException {
		if(response == null)
			return;
			
		// After close, any event carried by a late reply is rolled back instead of buffered;
		// errors are logged or ignored because the iterator is already closed.
		if(isClosed)
		{
			try
			{
				nPublished evt = null;
				if (response instanceof nChannelIterate)
				{
					evt = ((nChannelIterate) response).getEvent();
				}
				else if (response instanceof nPopQueue)
				{
					evt = ((nPopQueue) response).getEvent();
				}
	
				if (evt != null && evt.getEID() != -1 )
				{
					rollback(evt.getEID());
				}
			}
			catch(nRequestTimedOutException e)
			{
				nConstants.logger.warn( "Iterator closed, request timed out when trying to rollback events." );
				//just ignore this
			}
			catch(nSessionNotConnectedException e)
			{
				//session has died just continue
			}
			catch(nSessionPausedException e)
			{
				nConstants.logger.warn( "Session has been paused after iterator is closed." );
				//session has paused just continue
			}
			catch(Exception e)
			{
				nConstants.logger.warn( "Iterator closed, exception was raised.", e );
			}
			return;
		}
		if (response.getId() == 89)
		{
			nChannelIterate tempEvent = (nChannelIterate) response;
			// Command 8 is the one rollback sends, so its reply commits the listed EIDs; otherwise
			// a batch of events is preferred over a single event.
			if (tempEvent.getCommand() == 8)
			{
				if(myUnackedEventManager != null)
					myUnackedEventManager.commit(tempEvent.getAckEvents());
			}
			else if (tempEvent.getEvents() != null)
			{
				myWindow.addAll(tempEvent.getEvents());
			}
			else
			{
				nPublished evt = tempEvent.getEvent();
				if (evt != null)
					myWindow.add(evt);
			}
		} 
		else if (response.getId() == 33)
		{
			// A queue pop reply is logged in developer builds but its event is still buffered.
			if(nRuntime.sDevelopersBuild)
				nConstants.logger.log(new Exception("We should not have received a nPopQueue in a channel iterator"));
			nPopQueue event = (nPopQueue) response;
			nPublished evt = event.getEvent();
			
			if (evt != null)
				myWindow.add(evt);
		} 
		else if (response.getId() == 86)
		{
			// An ack reply commits the acknowledged EIDs in the manager.
			if(myUnackedEventManager != null)
				myUnackedEventManager.commit(((nAckEvent) response).getEIDs());
		}
		else
		{
			// Each check throws its matching exception if the reply carries one; only when none
			// applies is the reply reported as unexpected.
			nExceptionEventProcessor.checkSecurityException(response);
			try
			{
				nExceptionEventProcessor.checkChannelNotFound(response);
			}
			catch (nChannelNotFoundException e)
			{
				nConstants.logger.log("Can not locate channel : " + myChannel.getName());
				throw e;
			}
			nExceptionEventProcessor.checkSessionPausedException(response);
			nExceptionEventProcessor.checkSessionNotConnectedException(response);
			nExceptionEventProcessor.checkRequestTimeoutException(response);
			nExceptionEventProcessor.checkRealmNotFound(response);
			nExceptionEventProcessor.checkSelectorParser(response);

			nConstants.logger.log("nChannelIterator received a response from an unexpected type: " + response.getClass().getName());
			throw new nUnexpectedResponseException("channelIterator - " + response.getClass().getName());
		}
	}

	private synchronized nConsumeEvent getPublishedEvent() throws nSessionNotConnectedException, nSessionPausedException,
			nRequestTimedOutException, nUnexpectedResponseException
	{
		if (myWindow.size() > 0)
		{
			nPublished event = myWindow.remove(0);
			// Moves the cursor so the next getNext or reconnect continues after this event.
			currentIdx = event.getEID();
			nConsumeEvent ret = nConsumeEventConverter.nPublishedTonConsumeEvent(event);
			ret.setChannel(myChannel.getBaseChannel());
			ret.setDurable(myNamedObject);
			// Manually acknowledged events on a named object are tracked for a later ack or
			// rollback; all others go through the auto-ack check.
			if(!autoAck && myUnackedEventManager != null)
				myUnackedEventManager.receivedEvent(ret);
			else
				checkForAutoAck(ret);
			return ret;
		}
		return null;
	}
	private void checkForAutoAck(nConsumeEvent ret) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		if(isAutoAck())
		{
			if(myNamedObject != null && (myNamedObject.isShared() || myNamedObject.isSerial()))
			{
				// For a shared or serial, non-queued named object, auto-ack sends a single-EID
				// named acknowledgement as soon as the event is handed out.
				if (!myNamedObject.isQueued())
				{
					long[] ea = new long[1];
					ea[0] = ret.getEventID();
					try
					{
						myChannel.getChannel().
							sendNamedAck(ea, myNamedId, false, true);
					}
					catch (nIllegalArgumentException e)
					{
						throw new nUnexpectedResponseException("This channel object is obsolete please perform a " + 
					"findChannel and discard this object", e);
					}
				}
			}
		}
	}
	private void checkIllegalState() throws nUnexpectedResponseException
	{
		// Every operation that starts with this check fails fast once the channel's store object
		// is invalid.
		if (myChannel.isStoreObjectInvalid())
		{
			throw new nUnexpectedResponseException("This channel object is obsolete please perform a " + 
			"findChannel and discard this object", new nIllegalStateException("This channel object is obsolete please perform a " + 
			"findChannel and discard this object"));
		}
	}	
}
