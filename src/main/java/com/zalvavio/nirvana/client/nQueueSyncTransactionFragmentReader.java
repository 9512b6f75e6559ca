package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * A synchronous transactional queue reader.
 *
 *
 **/

public final class nQueueSyncTransactionFragmentReader extends nQueueSyncFragmentReader implements nQueueTransactionReader
{
	/**
	 * Constructor
	 * 
	 * @param q The queue which owns this sync reader
	 * @param ctx The attributes attached to this readers
	 */
	nQueueSyncTransactionFragmentReader(nQueue q, nQueueReaderContext ctx)
	{
		// Each transactional reader gets its own unacknowledged-event manager, which holds
		// received events until commit or rollback.
		super(q,ctx,new nUnAckedEventManager());
		// A zero window is replaced with 10 before the superclass uses the context, so a
		// transactional reader never runs with an unbounded or empty window.
		if (ctx.getWindow() == 0)
		    ctx.setWindow(10);

		// The timeout is read from the context after the window fix-up, so it reflects the context
		// as the caller configured it.
		this.myTimeout = this.myContext.getTimeout();
	}
	
	/**
	 * Inherited from nQueueTransactionReader
	 * @exception nSessionNotConnectedException The session is not connected to a server
	 * @exception nSessionPausedException The session is paused
	 * @exception nRequestTimedOutException The request was not acknowledged within the timeout period
	 * @exception nIllegalStateException The queue object is in an obsolute state / requires a findQueue
	 */
	public final void commit() throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		testClosed();
		// A timeout of -1 is passed through unchanged to the commit overloads.
		commit(-1);
	}

	/**
	 * Inherited from nQueueTransactionReader
	 * @param timeout How long to wait for the commit to complete
	 * @exception nSessionNotConnectedException The session is not connected to a server
	 * @exception nSessionPausedException The session is paused
	 * @exception nRequestTimedOutException The request was not acknowledged within the timeout period
	 * @exception nIllegalStateException The queue object is in an obsolute state / requires a findQueue
	 */
	public final void commit(long timeout) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		// Commit waits for an acknowledgement by default.
		commit(timeout,true);
	}
	
	/**
	 * Inherited from nQueueTransactionReader
	 * @param timeout How long to wait for the commit to complete
	 * @param waitForAck Should the method wait for an acknowledgement
	 * @exception nSessionNotConnectedException The session is not connected to a server
	 * @exception nSessionPausedException The session is paused
	 * @exception nRequestTimedOutException The request was not acknowledged within the timeout period
	 * @exception nIllegalStateException The queue object is in an obsolute state / requires a findQueue
	 */
	public final void commit(long timeout, boolean waitForAck) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		testClosed();
		// The server-side commit runs first; if it throws, the local event manager is left
		// untouched and still holds the events.
		doCommitOrRollback(timeout,true,waitForAck);
		// The local unacknowledged events are committed only after the server request has returned
		// without error.
		getEventManager().commit(timeout, waitForAck);
	}
	
	/**
	 * Inherited from nQueueTransactionReader
	 * @exception nSessionNotConnectedException The session is not connected to a server
	 * @exception nSessionPausedException The session is paused
	 * @exception nRequestTimedOutException The request was not acknowledged within the timeout period
	 * @exception nIllegalStateException The queue object is in an obsolute state / requires a findQueue
	 */
	public final void rollback() throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		testClosed();
		rollback(-1);
	}

	/**
	 * Inherited from nQueueTransactionReader
	 * @param timeout How long to wait for the rollback to complete
	 * @exception nSessionNotConnectedException The session is not connected to a server
	 * @exception nSessionPausedException The session is paused
	 * @exception nRequestTimedOutException The request was not acknowledged within the timeout period
	 * @exception nIllegalStateException The queue object is in an obsolute state / requires a findQueue
	 */
	public final void rollback(long timeout) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		// Rollback does not wait for an acknowledgement by default, unlike commit.
		rollback(timeout,false);
	}

	/**
	 * Inherited from nQueueTransactionReader
	 * @param timeout How long to wait for the rollback to complete
	 * @param waitForAck Should the method wait for an acknowledgement
	 * @exception nSessionNotConnectedException The session is not connected to a server
	 * @exception nSessionPausedException The session is paused
	 * @exception nRequestTimedOutException The request was not acknowledged within the timeout period
	 * @exception nIllegalStateException The queue object is in an obsolute state / requires a findQueue
	 */
	public final void rollback(long timeout, boolean waitForAck) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		testClosed();
		// The acknowledgement flag is inverted here, so waitForAck=false sends true to
		// doCommitOrRollback, the opposite of what commit passes.
		doCommitOrRollback(timeout,false,!waitForAck);
		// The event manager receives the caller's flag unchanged, not the inverted one.
		getEventManager().rollback(timeout, waitForAck);
	}

}
