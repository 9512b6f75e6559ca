/*
 * Transactional synchronous queue reader: received events go to the nUnAckedEventManager created
 * in the constructor. Commit and rollback first call doCommitOrRollback with the timeout, then let
 * the event manager commit or roll back. Closing rolls back first, then unregisters the reader
 * from the connection manager, then runs the parent close.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

/**
 * A synchronous transactional queue reader.
 *
 * 
 **/

public final class nQueueSyncTransactionReader extends nQueueSyncReader implements nQueueTransactionReader
{
	/**
	 * Constructor
	 * 
	 * @param q The queue which owns this sync reader
	 * @param ctx The attributes attached to this readers
	 */
	protected nQueueSyncTransactionReader(nQueue q, nQueueReaderContext ctx)
	{
		super(q,ctx,new nUnAckedEventManager());
		// A window of 0 on the context becomes 10 and any other value is kept.
		if (ctx.getWindow() == 0)
		    ctx.setWindow(10);

		this.myTimeout = this.myContext.getTimeout();
	}

    public final void commit() throws nSessionNotConnectedException, nSessionPausedException,
    		nRequestTimedOutException, nIllegalStateException
    {
        // The no-argument commit passes a timeout of -1 and waits for the acknowledgement.
        commit(-1);
    }

	public final void commit(long timeout) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		commit(timeout,true);
	}
	
	public final void commit(long timeout, boolean waitForAck) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		testClosed();
		doCommitOrRollback(timeout,true,waitForAck);
		getEventManager().commit(timeout,waitForAck);
	}
	
	public final void rollback() throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		// The no-argument rollback passes -1, and rollback(long) then passes waitForAck false.
		rollback(-1);
	}

	public final void rollback(long timeout) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		rollback(timeout,false);
	}

	public final void rollback(long timeout, boolean waitForAck) throws nSessionNotConnectedException, nSessionPausedException,nRequestTimedOutException, nIllegalStateException
	{
		testClosed();
		doCommitOrRollback(timeout,false,!waitForAck);
		getEventManager().rollback(timeout,waitForAck);
	}

	protected void receivedEvent(nConsumeEvent event)
	{
	    getEventManager().receivedEvent(event);
	}

	public void close()
	{
	    try
	    {
	        // Pending events are rolled back before the reader is unregistered, and failures are
	        // only logged. A disconnected session gets a short warning, the obsolete-queue state
	        // error is silent, and anything else is logged whole.
	        rollback();
        } catch (Exception e)
        {
            if (nConstants.logger.isWarningEnabled()){
                  
                if (e instanceof nSessionNotConnectedException){
                    nConstants.logger.warn("Failed to rollback-on-close - " + e);
                } else if (!(e instanceof nIllegalStateException && e.getMessage().contains("This queue object is obsolete please perform a findQueue and discard this object"))) {
                    nConstants.logger.warn(e);    
                }
                
            }
        }
		myQueue.getSession().myConnectionManager.closeQueueSyncReader(myQueue.getQueueAttributes().getUniqueId(), myUniqueReaderId,true);
		
		
		super.close();
	}
	
	protected int getWindowSize()
	{
		// A nonpositive window falls back to DEFAULT_WINDOW_SIZE; a window of 25 gives 25, and -1
		// gives the default.
		return this.myContext.getWindow() > 0 ?  this.myContext.getWindow() : nQueueReaderContext.DEFAULT_WINDOW_SIZE;
	}



}
