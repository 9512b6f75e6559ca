/*
 * Base for durables on topics: the constructor passes every argument straight to nDurable, and
 * every remove variant is refused with nIllegalStateException. The nested viewer registers itself
 * with its durable and reads events through a channel iterator opened from the durable's selector.
 * Once closed, the viewer deregisters and closes the iterator, and after that next throws.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

abstract class nBaseTopicDurable extends nDurable
{
	final static String DURABLE_PURGE_NOT_SUPPORTED_MSG = "Removal of events not permitted on this type of durable";

    nBaseTopicDurable(nChannel c, String sel, long eid, long nId, boolean purgeOnPause, boolean isInfinite,  long sessId, String myDurableName)
    {
		super(c,sel,eid,nId, purgeOnPause, isInfinite,sessId, myDurableName);
    }

 
	/**
	 * Params can not be used for topic durables.
	 */
	@Override
	public void remove(long d) throws nIllegalStateException
	{
		throw(new nIllegalStateException(DURABLE_PURGE_NOT_SUPPORTED_MSG));
	}
	/**
	 * Params can not be used for topic durables.
	 */
	@Override
	public void remove(long d, long nid) throws nIllegalStateException
	{
		throw(new nIllegalStateException(DURABLE_PURGE_NOT_SUPPORTED_MSG));
	}
	/**
	 * Params can not be used for topic durables.
	 */
	@Override
	public void removeAll() throws nIllegalStateException
	{
		throw(new nIllegalStateException(DURABLE_PURGE_NOT_SUPPORTED_MSG));
	}
	/**
	 * Params can not be used for topic durables.
	 */
	@Override
	public void remove(String s) throws nIllegalStateException
    {
		throw(new nIllegalStateException(DURABLE_PURGE_NOT_SUPPORTED_MSG));
    }

	static class nBaseDurableViewer extends nDurableViewer
    {
    	private final nChannelIterator myIterator;
		private final nChannel myChannel;
		private boolean isClosed = false;
    
    	nBaseDurableViewer(nBaseTopicDurable myDurable)throws nSessionPausedException,
							nRequestTimedOutException,
							nUnknownRemoteRealmException,
							nIllegalArgumentException,
							nSessionNotConnectedException,
							nIllegalChannelMode,
							nUnexpectedResponseException,
							nChannelNotFoundException,
							nSecurityException        
    	{
			super(myDurable);
			// Registers the viewer with the durable before the iterator is opened; close undoes
			// this with viewerDeleted.
			this.myDurable.viewerAdded(this);
			myChannel = this.getChannel();
			// The iterator starts from the durable's own selector, just after its last acknowledged
			// EID, so the viewer sees what the durable would deliver.
			myIterator =  myChannel.createIterator(this.myDurable.getSelector(),this.myDurable.getEID() + 1);
    	}

    	@Override
    	public synchronized void close() throws nSessionPausedException,
											nSessionNotConnectedException,
											nUnexpectedResponseException,
											nRequestTimedOutException
    	{
    		// The flag turns a second close into a no-op. It is set only after both steps succeed,
    		// so if the iterator close throws, a later close repeats viewerDeleted.
    		if (!isClosed)
    		{
				myDurable.viewerDeleted(this);
				myIterator.close();
				isClosed = true;
    		}
    	}

    	@Override
    	public synchronized nConsumeEvent next() throws nChannelNotFoundException,
											   nSelectorParserException,
											   nSecurityException,
											   nSessionNotConnectedException,
											   nRealmNotFoundException,
											   nSessionPausedException,
											   nUnexpectedResponseException,
											   nIllegalStateException
    	{
			if (!isClosed)
			{
				try
				{
					// Asks the iterator for its next event with an argument of 1. A timeout is
					// turned into a null return, so null means that no event was ready, not that
					// the viewer is closed.
					return (myIterator.getNext(1L));
				}
				catch (nRequestTimedOutException ex)
				{
					return null;
				}
			}
			// Reached only after close. The exception comes from nExceptionFactory and is cast to
			// nIllegalStateException.
			throw((nIllegalStateException)nExceptionFactory.getException(29, "Durable Viewer is closed"));
    	}
    
		nChannel getChannel()throws nSessionPausedException,
									nRequestTimedOutException,
									nUnknownRemoteRealmException,
									nIllegalArgumentException,
									nSessionNotConnectedException,
									nIllegalChannelMode,
									nUnexpectedResponseException,
									nChannelNotFoundException,
									nSecurityException
		{
	    	// Reads the channel straight from the durable without any remote call, even though the
	    	// throws clause lists many exceptions.
	    	return(myDurable.myChannel);
		}
    }
}
