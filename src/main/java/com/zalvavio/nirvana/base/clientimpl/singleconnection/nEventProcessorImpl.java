package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.nirvana.base.clientimpl.nEventProcessor;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRequestResponseContainer;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends client events and pairs synchronous responses with their waiting callers through a map
 * keyed by request ID. All access to that map is synchronized on the map itself.
 */
class nEventProcessorImpl implements nEventProcessor {

	private final ClientEventDispatcher myClientEventDispatcher;
	private final ClientConnectionManagerImpl myConnectionManager;
	/**
	 * Hash of synchronous requests
	 */
	private final Long2ObjectOpenAddressingHashMap<nRequestResponseContainer> myEventHash;
	/**
	 * Counts callers currently inside writeEvent. close() keeps releasing requests until this
	 * count reaches zero.
	 */
	private final AtomicInteger myCurrentBusyThreads;
	
	nEventProcessorImpl( ClientConnectionManagerImpl connectManager, ClientEventDispatcher eventDispatcher) {
		myConnectionManager = connectManager;
		myClientEventDispatcher = eventDispatcher;
		myEventHash = new Long2ObjectOpenAddressingHashMap<nRequestResponseContainer>();
		myCurrentBusyThreads = new AtomicInteger(0);
	}

	@Override
	public nEvent writeEvent(nEvent evt) throws nSessionNotConnectedException, nRequestTimedOutException,
			nSessionPausedException {
		return writeEvent(evt, nConstants.getEVENTWAIT());
	}

	@Override
	public nEvent writeEvent(nEvent evt, long timeout) throws nSessionNotConnectedException,
			nRequestTimedOutException, nSessionPausedException {
		// The counter is decremented in finally, so it is balanced even when a check throws before
		// anything is written.
		try {
			myCurrentBusyThreads.incrementAndGet();
			/*
			 * Test for a valid connection.
			 */
			if (!myConnectionManager.isAlive())
				throw new nSessionNotConnectedException("Session has been closed");
			/*
			 * Test for a paused condition.
			 */
			if (myConnectionManager.isPaused() && evt.getId() != 36)
				throw new nSessionPausedException("Session is paused");
			// While disconnected, only an event with id 66 may pass. Any other event fails here.
			if (myConnectionManager.isDisconnected() && evt.getId() != 66)
				throw new nSessionNotConnectedException("Session has not not established yet");
	
			/*
			 * Grab a copy of the current connection to use. This ensures that
			 * even if the connection is reset whilst this operation is taking
			 * place we do not get NPEs. At worst we get an IOException when
			 * writing is performed.
			 */
			fConnection myConnection = myConnectionManager.getBaseConnection();

			/*
			 * Ensure we are not on the client event dispatcher thread. If we
			 * are and are trying to issue a synchronous request this would
			 * cause a deadlock situation as the receive thread would never get
			 * data while we block on the current thread thereby preventing the
			 * reply for the synchronous request.
			 */
			if (evt.isSynchronous()) {
				myConnectionManager.validateRunThreadIsSafe();
			}

			// Work out what kind of event it is
			/*
			 * An Synchronous event is either a Request event that extends
			 * nSynchronous (publish, join, leave, get attributes etc...) or a
			 * Response (connect response, join response etc...)
			 */
			boolean isSynchronous = (evt instanceof nSynchronous);
			// A request that implements nSynchronous is registered in the map even if
			// evt.isSynchronous() is false. In that case the entry is only removed later by a
			// matching response, releaseRequests or unblockThread.
			if (isSynchronous) {

				// Any negative timeout, for example -1, means wait with no limit.
				if (timeout <= -1)
					timeout = Long.MAX_VALUE;

				nRequestResponseContainer container = new nRequestResponseContainer((nSynchronous) evt);
				int requestID = ((nSynchronous) evt).getRequestId();
				// The session is checked again just before registering, to narrow the window in
				// which close() could miss this request.
				if (!myConnectionManager.isAlive())
					throw new nSessionNotConnectedException("Session has been closed");
				long waitStartTime = fTimer.getTicks();
				// The container is registered before the write so that a fast reply always finds
				// it. If the put came after the write, an early response would be treated as
				// asynchronous.
				synchronized (myEventHash) {
					myEventHash.put(requestID, container);
				}
				sendOutgoingEvent(myConnection, evt);
				if (evt.isSynchronous()) {
					container.waitForComplete(timeout);
				} else {
					return null;
				}

				if(!myConnectionManager.isAlive())
					throw new nSessionNotConnectedException("Session has been closed via another thread");
					
				// Record how long the response took
				myConnection.setCurrentResponseTime((int) (fTimer.getTicks() - waitStartTime));

				// Pick up response but make sure it is not null, i.e.
				// interrupted
				nEvent response = container.getResponse();
				// A null response means the wait ended without a reply: a pause, a release on
				// disconnect, or a timeout.
				if (response == null) {
					if (myConnectionManager.isPaused() || container.wasPaused()) {
						throw new nSessionPausedException("Session is paused");
					} else if (container.isClear()) {
						throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
					} else {
						// Only the timeout path removes its own entry. Pause and clear were
						// reached through releaseRequests, which already cleared the map.
						synchronized (myEventHash) {
							myEventHash.remove(((nSynchronous) evt).getRequestId());
						}
						if (myConnectionManager.isConnected()) {
							throw new nRequestTimedOutException("" + nConstants.getEVENTWAIT() + " Session"
									+ ": " + myConnectionManager.getClientAllocatedSessionID()
									+ " with SessionID: " + Long.toHexString(myConnectionManager.getServerProvidedSessionID())
									+ " last ID = " + requestID + " " + evt.getClass().toString());
						} else {
							throw new nSessionNotConnectedException("Session with the Realm has been disconnected");
						}
					}
				} else {
					return response;
				}
			} else {
				sendOutgoingEventNoWait(myConnection, evt);
				return null;
			}
		} finally {
			// Runs on every exit path, including the early return for non-waiting requests.
			myCurrentBusyThreads.decrementAndGet();
		}
	}

	/**
	 * Any write failure drops the current connection and is reported to the caller as not
	 * connected.
	 */
	private void sendOutgoingEvent(fConnection myConnection, nEvent out) throws nSessionNotConnectedException {
		try {
			myConnection.write(out);
		} catch (Exception e) {
			Constants.logger.error(e);
			/*
			 * Failure writing message so clear connection so next time around
			 * we make a new connection.
			 */
			myConnectionManager.clearConnection();
			throw new nSessionNotConnectedException(e.toString(), e);
		}
	}
	
	private void sendOutgoingEventNoWait(fConnection myConnection, nEvent out) throws nSessionNotConnectedException {
		try {
			myConnection.write(out, true, true);
		} catch (Exception e) {
			Constants.logger.error(e);
			/*
			 * Failure writing message so clear connection so next time around
			 * we make a new connection.
			 */
			myConnectionManager.clearConnection();
			throw new nSessionNotConnectedException(e.toString(), e);
		}
	}

	/**
	 * Responses are matched to waiting requests first. Anything left unmatched goes to the
	 * dispatcher as a server-originated event.
	 */
	public void processEvent(nEvent evt) {

		if(myConnectionManager.isAlive() == false)
		{
			//We are shutting down - no point in processing this event.
			return;
		}
		
		boolean eventHandled = false;
		// If we are synchronous then get the request response container
		boolean isSynchronous = (evt instanceof nSynchronous);
		if (isSynchronous && evt.isSynchronous()) {
			eventHandled = handleSynchronousEvents((nSynchronous) evt);
		}

		// If the container could not be found then handle this as an async
		// event. Either caused by an event published to the session or
		// the event type is not handled.
		if (!eventHandled) {
			myClientEventDispatcher.handleServerOriginatingEvent(evt);
		}
	}

	@Override
	public void close() {
		// Bounded to 100 rounds of 10 ms, so close waits about one second at most before returning
		// with threads possibly still busy.
		int p = 0;
		while (myCurrentBusyThreads.get() > 0 && p++ < 100) {
			// Free up any synchronous callers
			try {
				Thread.sleep(10);
			} catch (InterruptedException ignored) {
			}
			releaseRequests();
		}
	}

	/**
	 * Returns true only if a waiting request took the response.
	 */
	private boolean handleSynchronousEvents(nSynchronous evt) {
		nRequestResponseContainer resp = null;
		synchronized (myEventHash) {
			resp = myEventHash.remove(evt.getRequestId());
			// Removal happens under the same lock as registration, so each container receives at
			// most one response.
			if (resp == null && myConnectionManager.awaitingServerHandshake()) {
				// While awaiting the server handshake the response may not
				// carry the stored request ID, so fall back to the pending
				// request with event id 66.
				for (nRequestResponseContainer container : myEventHash.values()) {
					if (container.getRequest().getId() == 66) {
						resp = myEventHash.remove(container.getID());
						break;
					}
				}
			}
		}

		if (resp != null) {
			nSynchronous request = resp.getRequest();
			// The dispatcher sees the request and response before the waiting thread is woken by
			// setResponse.
			myClientEventDispatcher.handleClientResponseEvent(request, evt);
			resp.setResponse(evt);
			return true;
		} else {
			// A response may arrive for a request the client has already
			// timed out and removed; such responses are ignored.
			if (evt.getRequestId() != -1 && evt.getId() != 36) {
				if (Constants.logger.isWarningEnabled()) {
					nConstants.logger.warn(" Ignoring response to synchronous event with req id " + evt.getRequestId()
							+ " evt=" + evt + " Session: "	+ myConnectionManager.getClientAllocatedSessionID() 
							+ " SessionID "+ Long.toHexString(myConnectionManager.getServerProvidedSessionID()));
				}

				if (nRuntime.sDevelopersBuild) {
				}
			}
		}

		return false;
	}
	
	/**
	 * Wakes every waiter and empties the map. While paused, waiters see a pause; otherwise they
	 * see a disconnect.
	 */
	void releaseRequests() {
		synchronized (myEventHash) {
			for(nRequestResponseContainer container : myEventHash.values()) {
				if (myConnectionManager.isPaused()) {
					container.paused();
				} else {
					container.clear();
				}
			}
			myEventHash.clear();
		}
	}
	
	/**
	 * Releases only the requests issued by threads with the given name. Waiters on those requests
	 * get a disconnect.
	 */
	void unblockThread(String name) {
		synchronized(myEventHash) {
			Iterator<nRequestResponseContainer> it = myEventHash.iterator();
			while(it.hasNext()) {
				nRequestResponseContainer container = it.next();
				if(container.getThread().getName().equals(name)) {
					container.clear();
					it.remove();
				}
			}
		}
	}
}
