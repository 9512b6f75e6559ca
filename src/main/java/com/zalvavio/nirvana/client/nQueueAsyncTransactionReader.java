package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * Asynchronous Queue reader, events are pushed to a listener attached to the subscription
 *
 */
public final class nQueueAsyncTransactionReader extends nQueueAsyncReader implements nQueueTransactionReader
{
    /**
     * Standard Constructor.
     *
     * @param myQueue - The queue being subscribed to
     * @param myCtx - The context of the subscription
     */
    nQueueAsyncTransactionReader(nQueue myQueue, nQueueReaderContext myCtx) throws nIllegalArgumentException, nSecurityException
    {
        // This constructor always gives the reader its own nUnAckedEventManager, so commit and
        // rollback have outstanding events to track.
        super(myQueue, myCtx, new nUnAckedEventManager());
        // Takes the retry budget for commit and rollback from the context; doCommitOrRollback
        // reads myTimeout, not the context.
        myTimeout = myContext.getTimeout();
    }

    /**
     * Standard Constructor.
     *
     * @param myQueue - The queue being subscribed to
     * @param myCtx - The context of the subscription
     * @param bMaintainPriority - Should events be consumed in arrival order or maintain their priority from the server
     */
    nQueueAsyncTransactionReader(nQueue myQueue, nQueueReaderContext myCtx, boolean bMaintainPriority) throws nIllegalArgumentException, nSecurityException
    {
        super(myQueue, myCtx, bMaintainPriority, new nUnAckedEventManager());
        myTimeout = myContext.getTimeout();
    }

    /**
     * This will commit all outstanding events. 
     * 
     * @throws nSessionNotConnectedException 
     * @throws nSessionPausedException 
     * @throws nRequestTimedOutException 
     * @throws nIllegalStateException 
     */
    @Override
    public final void commit() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException
    {
        // testClosed also runs in commit(long, boolean); checking here fails before the chain of
        // delegations starts.
        testClosed();
        // -1 means every outstanding event: doCommitOrRollback swaps a negative eid for
        // Long.MAX_VALUE.
        commit(-1L);
    }

    @Override
    public final void commit(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        // Committing one eid includes that event itself.
        commit(eid, true);
    }

    @Override
    public final void commit(long eid, boolean bInclusive) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        testClosed();
        // The server request runs first; the local manager is updated only if it does not throw,
        // so a failed request leaves local state as it was.
        doCommitOrRollback(eid, true, bInclusive);
		getEventManager().commit(eid, bInclusive);		
    }

    @Override
    public final void rollback() throws nSessionNotConnectedException, nRequestTimedOutException, nSessionPausedException, nIllegalStateException
    {
        testClosed();
        // Rolls back from eid 0 with bExclusive false, which turns into an inclusive rollback in
        // doCommitOrRollback.
        rollback(0);
    }

    @Override
    public final void rollback(long eid) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        rollback(eid, false);
    }

    @Override
    public final void rollback(long eid, boolean bExclusive) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalStateException
    {
        testClosed();
        // The flag is flipped here because doCommitOrRollback expects "inclusive" while this
        // method takes "exclusive".
        doCommitOrRollback(eid, false, !bExclusive);
		getEventManager().rollback(eid, bExclusive);
    }
    
    @Override
    protected void receivedEvent(nConsumeEvent event)
    {
    	// Delivered events go to the unacked manager so a later commit or rollback can find their
    	// eids.
    	getEventManager().receivedEvent(event);
    }
}
